/*
 * Keeps the player's task list as a singleton and turns a meeting with a sprite into the next
 * taskId, taskStep and taskPhase for the caller to read, plus any rewards earned. handleEvent
 * clears that state, then either picks a random step or scans a task grid from GameData. The scan
 * first updates task progress from the sprite id, the event log and the item slots, then walks the
 * grid rows by their state column. Each task list row holds an id, a status (1 running, 2 ended),
 * completion fields and a target. taskCount and the done and failed flags are static and shared.
 */
package net.obranor.game.mobilepetII;

import java.util.Random;

public class TaskManager {

	private MobilePetCanvas gameData;

	/**
	 * Created on the first getInstance call and kept for the life of the program.
	 */
	private static TaskManager instance = null;

	/**
	 * Together with taskStep and taskPhase, -1 means no task was chosen by the last event.
	 */
	public int taskId = -1;

	public int  taskStep = -1;

	public int taskPhase = -1;

	public byte[] rewardTypes = null;

	public byte[] rewardValues = null;

	/**
	 * Number of filled entries in rewardTypes and rewardValues; reset at the start of each
	 * handleEvent.
	 */
	public int rewardCount = 0;

	/**
	 * Rows hold id, status, grid column 2, then grid columns 4 to 7; columns 3 and 4 pick how a
	 * task ends and column 5 holds its target.
	 */
	public byte[][] taskList = null;

	private final static byte maxTasks = 15;

	/**
	 * Next free row in taskList; row 0 always holds the starting task.
	 */
	public static int taskCount = 1;

	public static boolean taskDone = false;

	public static boolean taskFailed = false;

	private Random random = new Random();

	public static int selectedTask = -1;

	private TaskManager(MobilePetCanvas gameData) {
		this.gameData = gameData;
		taskList = new byte[maxTasks][7];
		// Starting task: id 1, running, ended by markTasksReady when the sprite id is 18, which
		// handleEvent passes for kind 18.
		taskList[0] = new byte[] { 1, 1, 41, 0, 0, 18, 0 };
		taskCount = 1;
		rewardTypes = new byte[15];
		rewardValues = new byte[15];
		rewardCount = 0;
	}

	public void addTask(byte[][] taskGrid, int taskId) {
		// Only grid rows whose state is 1 are copied; once 15 tasks are held, further tasks are
		// dropped without notice.
		if (taskGrid[taskId][3] == 1 && taskCount < maxTasks) {

			taskList[taskCount] = new byte[] { taskGrid[taskId][1], 1,
					taskGrid[taskId][2], taskGrid[taskId][4],
					taskGrid[taskId][5], taskGrid[taskId][6],
					taskGrid[taskId][7] };
			taskCount++;
		}

		for (int i = 0; i < taskList.length; i++) {
			for (int j = 0; j < taskList[i].length; j++) {
				System.out.println("playerTaskList[" + i + "][" + j + "] is "
						+ taskList[i][j]);
			}
		}
	}

	/**
	 * Zeroes every row and reward entry, then puts the starting task back, so the list matches a
	 * fresh instance.
	 */
	public void reset() {
		resetRewardCount();
		clearTaskState();
		if (taskList == null) {
			taskList = new byte[maxTasks][7];
		}
		if (rewardTypes == null) {
			rewardTypes = new byte[15];
		}
		if (rewardValues == null) {
			rewardValues = new byte[15];
		}
		for (int j = 0; j < maxTasks; j++)
			for (int k = 0; k < 7; k++) {
				taskList[j][k] = 0;
			}
		for (int j = 0; j < 15; j++) {
			rewardTypes[j] = 0;
			rewardValues[j] = 0;
		}
		taskList[0] = new byte[] { 1, 1, 41, 0, 0, 18, 0 };
		taskCount = 1;
		rewardCount = 0;
	}

	public static TaskManager getInstance(MobilePetCanvas gameData) {
		// Only the first caller's gameData is kept; later arguments are ignored.
		if (instance == null) {
			instance = new TaskManager(gameData);
		}
		return instance;
	}

	public void clearTaskState() {
		taskId = -1;
		taskStep = -1;
		taskPhase = -1;
		taskDone = false;
		taskFailed = false;
	}

	public void resetRewardCount() {
		rewardCount = 0;
	}

	private boolean hasTask() {
		if (taskId == -1) {
			return false;
		} else {
			return true;
		}
	}

	public void toggleTaskPhase() {
		// Flips between 0 and 1; any other value, such as -1, is left as it is.
		if (taskPhase == 0) {
			taskPhase = 1;
			return;
		}
		if (taskPhase == 1) {
			taskPhase = 0;
			return;
		}
	}

	/*
	 * @param curTaskGrid @param spriteID @param sprite
	 */
	private void updateTasks(byte[][] curTaskGrid, int spriteID, Sprite sprite) {
		// Progress is refreshed on every row, so a row's state check sees what this event has just
		// completed. Row state column 3 is 0 not started, 1 running, 2 ended.
		for (int i = 0; i < curTaskGrid.length; i++) {
			if (taskList == null || taskList.length == 0) {
				if (curTaskGrid[i][1] == 1) {
				}
			} else {
				markTasksReady(spriteID);
				completeTasks();
				checkCatchItems();
				if (curTaskGrid[i][3] == 1) {
					System.out.println(".....run");
					// An ended row becomes 2. If column 30 names an active task, nothing more
					// happens; otherwise column 32 of 1 grants rewards, and a nonzero column 31
					// sets the values from columns 27 to 29 and stops the scan.
					if (isTaskEnded(curTaskGrid[i][1])) { // ended
						curTaskGrid[i][3] = 2;

						if (curTaskGrid[i][30] != 0
								&& (curTaskGrid[i][30] == 0 || isTaskActive(curTaskGrid[i][30]))) {
							if (isTaskActive(curTaskGrid[i][30])) {
								curTaskGrid[i][3] = 2;
							}
						} else {
							if (curTaskGrid[i][32] == 1) {
								collectRewards(curTaskGrid, i);
							}
							if (curTaskGrid[i][31] != 0) {
								taskId = curTaskGrid[i][27];
								taskStep = curTaskGrid[i][28];
								taskPhase = curTaskGrid[i][29];
								return;
							}
						}
					} else { // still running
						System.out.println("still run..");
						// A running row sets the values from columns 24 to 26 but does not stop
						// the scan, so a later row can replace them.
						taskId = curTaskGrid[i][24];
						taskStep = curTaskGrid[i][25];
						taskPhase = curTaskGrid[i][26];
					}
				} else if (curTaskGrid[i][3] == 0) {
					System.out.println("not start");
					// Column 8 is the condition count; 0 starts the row at once, otherwise every
					// condition must hold. A started row sets columns 21 to 23, joins taskList and
					// ends the scan.
					if (curTaskGrid[i][8] == 0) {
						curTaskGrid[i][3] = 1;
						taskId = curTaskGrid[i][21];
						taskStep = curTaskGrid[i][22];
						taskPhase = curTaskGrid[i][23];
					} else {
						System.out.println("have condition");
						if (checkConditions(sprite, curTaskGrid[i][8],
								curTaskGrid, i)) {
							curTaskGrid[i][3] = 1;
							taskId = curTaskGrid[i][21];
							taskStep = curTaskGrid[i][22];
							taskPhase = curTaskGrid[i][23];
						}
					}
					if (curTaskGrid[i][3] == 1) {
						System.out.println("add Task");
						this.addTask(curTaskGrid, i);
						return;
					}
				} else if (curTaskGrid[i][3] == 2) {
					System.out.println("do nothing");
				}
			}
		}
	}

	/**
	 * Adds the reward entries (columns 33 to 44) of a finished task.
	 * 
	 * @param curTaskGrid
	 * @param i
	 */
	private void collectRewards(byte[][] curTaskGrid, int i) {
		// Reads four triples at columns 33, 36, 39 and 42 of type, subtype and value. Type 0 with
		// subtype 0, 1 or 2 adds reward type 1, 2 or 3, and type 1 with subtype 0 adds type 4;
		// e.g. (0, 1, 50) adds type 2 with value 50.
		for (int j = 33; j <= 42; j += 3) {
			byte rewardValue;
			switch (curTaskGrid[i][j]) {
			case 0:
				switch (curTaskGrid[i][j + 1]) {
				case 0:
					rewardValue = curTaskGrid[i][j + 2];
					rewardTypes[rewardCount] = 1;
					rewardValues[rewardCount] = rewardValue;
					this.rewardCount++;
					break;
				case 1:
					rewardValue = curTaskGrid[i][j + 2];
					rewardTypes[rewardCount] = 2;
					rewardValues[rewardCount] = rewardValue;
					rewardCount++;
					break;
				case 2:
					rewardValue = curTaskGrid[i][j + 2];
					rewardTypes[rewardCount] = 3;
					rewardValues[rewardCount] = rewardValue;
					rewardCount++;
					break;
				}
				break;
			case 1:
				switch (curTaskGrid[i][j + 1]) {
				case 0:
					rewardValue = curTaskGrid[i][j + 2];
					rewardTypes[rewardCount] = 4;
					rewardValues[rewardCount] = rewardValue;
					rewardCount++;
					break;
				}
			}
		}
	}

	/**
	 * 
	 * @param sprite
	 * @param conditionCount
	 * @param curTaskGrid
	 * @param i
	 * @return
	 */
	private boolean checkConditions(Sprite sprite, int conditionCount,
			byte[][] curTaskGrid, int i) {
		int checkConditionOK = 0;
		byte conditionValue;
		// Condition j is the triple at columns 9 + 3j to 11 + 3j, e.g. two conditions use columns
		// 9 to 14; the row starts only when every one of them is counted.
		for (int j = 0; j < conditionCount; j++) {
			switch (curTaskGrid[i][9 + j * 3]) {
			// Type 0 reads a value but adds nothing to the count.
			case 0:
				switch (curTaskGrid[i][9 + j * 3 + 1]) {
				case 0:
					conditionValue = curTaskGrid[i][9 + j * 3 + 2];
					break;
				}
				break;
			// The sprite field must be at least the value: subtype 1 checks lives, 2 checks
			// strength, 3 checks tick.
			case 1:
				conditionValue = curTaskGrid[i][9 + j * 3 + 2];
				switch (curTaskGrid[i][9 + j * 3 + 1]) {
				case 1:
					if (sprite.lives >= conditionValue) {
						checkConditionOK++;
					}
					break;
				case 2:
					if (sprite.strength >= conditionValue) {
						checkConditionOK++;
					}
					break;
				case 3:
					if (sprite.tick >= conditionValue) {
						checkConditionOK++;
					}
					break;
				}
				break;
			case 2: // task
				System.out.println("should finish");
				switch (curTaskGrid[i][9 + j * 3 + 1]) {
				// Satisfied when the named task has ended in taskList.
				case 4:
					conditionValue = curTaskGrid[i][9 + j * 3 + 2];
					System.out.println("taskID is ... " + conditionValue);
					if (isTaskEnded(conditionValue)) {
						checkConditionOK++;
						System.out.println("ok ... ++");
					}
					break;
				}
				break;
			}
		}
		if (checkConditionOK == conditionCount) { // task begins
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Marks running tasks whose target is the given sprite id as finished.
	 * 
	 * @param spriteID
	 */
	private void markTasksReady(int spriteID) {
		// Tasks with completion fields 0 and 0 end when the met sprite's id equals column 5.
		for (int j = 0; j < taskList.length; j++) {
			if (taskList[j][1] == 1 && taskList[j][3] == 0
					&& taskList[j][4] == 0 && spriteID == taskList[j][5]) {
				taskList[j][1] = 2;
			}
		}
	}

	/**
	 * Finishes catch tasks when the item slots hold the required number of
	 * matching entries, and clears up to two of those slots.
	 */
	private void checkCatchItems() {
		for (int j = 0; j < taskList.length; j++) {
			if (taskList[j][1] == 1 && taskList[j][3] == 1
					&& taskList[j][4] == 1) {
				System.out.println("heee............***.");
				// Column 6 is the required count and must equal the matching slots exactly; e.g. 2
				// needed with 3 matching slots does not finish. At most the first two matches are
				// cleared.
				byte catchNum = taskList[j][6];
				int slotNum = 0, firstArrayIndex = -1, secondArrayIndex = -1;
				for (int k = 0; k < gameData.itemSlots.length; k++) {
					if (gameData.itemSlots[k][0] == taskList[j][5]) {
						slotNum++;
						if (firstArrayIndex == -1) {
							firstArrayIndex = k;
						} else {
							if (secondArrayIndex == -1) {
								secondArrayIndex = k;
							}
						}
					}
				}
				if (slotNum == catchNum) {
					taskList[j][1] = 2;
					if (firstArrayIndex != -1) {
						gameData.itemSlots[firstArrayIndex][0] = 0;
					}
					if (secondArrayIndex != -1) {
						gameData.itemSlots[secondArrayIndex][0] = 0;
					}
				}
				System.out.println("catchNum is " + catchNum);
			}
		}
	}

	/**
	 * Finishes running tasks whose target appears in the event log and
	 * consumes the matching log entries.
	 */
	private void completeTasks() {
		// Tasks with completion fields 2 and 2 end when column 5 equals an entry in the event log.
		if (gameData.eventCount == 0) {
			return;
		}
		for (int k = 0; k < gameData.eventCount; k++) {
			for (int j = 0; j < taskList.length; j++) {
				if (taskList[j][1] == 1 && taskList[j][3] == 2
						&& taskList[j][4] == 2 && gameData.eventCount > 0
						&& taskList[j][5] == (gameData.eventLog[k])) {
					taskList[j][1] = 2;
					// The later entries move down over the used one, so one log entry ends at
					// most one task and the log stays packed for the next append.
					gameData.eventCount--;
					System.arraycopy(gameData.eventLog, k + 1, gameData.eventLog, k, gameData.eventCount - k);
					gameData.eventLog[gameData.eventCount] = 0;
					// The shifted entry now sits at index k, so the index is stepped back to test
					// it on the next pass.
					k--;
					break;
				}
			}
		}
	}

	/**
	 * 
	 * @param taskId
	 * @return
	 */
	private boolean isTaskEnded(int taskId) {
		for (int k = 0; k < taskList.length; k++) {
			// Status 2 means ended; zeroed rows have status 0 and never match.
			if (taskId == taskList[k][0] && taskList[k][1] == 2) {
				System.out.println("task end");
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param taskId
	 * @return
	 */
	private boolean isTaskActive(int taskId) {
		for (int k = 0; k < taskList.length; k++) {
			// Running or ended both count, so this is true for any task ever added.
			if (taskId == taskList[k][0]
					&& (taskList[k][1] == 2 || taskList[k][1] == 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param sprite
	 * @param player
	 */
	public void handleEvent(Sprite sprite, Sprite player) {
		byte[][] curTaskGrid = null;
		// Starts each event from a clean state so hasTask only sees what this event sets.
		clearTaskState();
		resetRewardCount();
		// Kinds 16, 17 and 14 only pick a random step; 13 and 18 scan their grid and fall back to
		// a random step with the done or failed flag; 21, 19, 20 and 15 pick a random step that a
		// running task in their grid can override. Other kinds leave everything at -1.
		switch (sprite.kind) {
		case 16:
			randomizeTask(0, 2);
			break;
		case 13:
			updateTasks(GameData.zoneGridA, 13, player);
			if (!(hasTask())) {
				randomizeTask(0, 2);
				taskDone = true;
			}
			break;
		case 17:
			randomizeTask(0, 2);
			break;
		case 18:
			updateTasks(GameData.zoneGridB, 18, player);
			if (!(hasTask())) {
				randomizeTask(0, 2);
				taskFailed = true;
			}
			break;
		case 21:
			randomizeTask(1, 2);
			for (int j = 0; j < taskList.length; j++) {
				// A grid row is [task id, taskId, taskStep, taskPhase]; the last running match
				// wins.
				for (int k = 0; k < GameData.zoneGridF.length; k++) {
					if (taskList[j][0] == GameData.zoneGridF[k][0]
							&& taskList[j][1] == 1) {
						taskPhase = GameData.zoneGridF[k][3];
						taskId = GameData.zoneGridF[k][1];
						taskStep = GameData.zoneGridF[k][2];
					}
				}
			}
			break;
		case 19:
			randomizeTask(8, 2);
			for (int j = 0; j < taskList.length; j++) {
				for (int k = 0; k < GameData.zoneGridD.length; k++) {
					if (taskList[j][0] == GameData.zoneGridD[k][0]
							&& taskList[j][1] == 1) {
						taskPhase = GameData.zoneGridD[k][3];
						taskId = GameData.zoneGridD[k][1];
						taskStep = GameData.zoneGridD[k][2];
					}
				}
			}
			break;
		case 20:
			randomizeTask(9, 2);
			for (int j = 0; j < taskList.length; j++) {
				for (int k = 0; k < GameData.zoneGridC.length; k++) {
					if (taskList[j][0] == GameData.zoneGridC[k][0]
							&& taskList[j][1] == 1) {
						taskPhase = GameData.zoneGridC[k][3];
						taskId = GameData.zoneGridC[k][1];
						taskStep = GameData.zoneGridC[k][2];
					}
				}
			}
			System.out.println("............over............herre");
			break;
		case 14:
			randomizeTask(0, 1);
			break;
		case 15:
			randomizeTask(4, 2);
			for (int j = 0; j < taskList.length; j++) {
				for (int k = 0; k < GameData.zoneGridE.length; k++) {
					if (taskList[j][0] == GameData.zoneGridE[k][0]
							&& taskList[j][1] == 1) {
						taskPhase = GameData.zoneGridE[k][3];
						taskId = GameData.zoneGridE[k][1];
						taskStep = GameData.zoneGridE[k][2];
					}
				}
			}
			break;
		}
	}

	/*
	 * @return
	 */
	public byte[][] getTaskList() {
		// Returns the live array, so changes by the caller affect this manager.
		return taskList;
	}

	/**
	 * @param min
	 * @param range
	 */
	private void randomizeTask(int min, int range) {
		// The remainder lies between -(range - 1) and range - 1, so its absolute value is 0 to
		// range - 1; e.g. (8, 2) gives step 8 or 9.
		int value = Math.abs(random.nextInt() % range) + min;
		taskPhase = 1;
		taskId = 1;
		taskStep = value;
	}

	/**
	 * @return the taskCount
	 */
	public int getTaskCount() {
		return taskCount;
	}

	/**
	 * @param taskCount
	 *            the taskCount to set
	 */
	public void setTaskCount(int taskCount) {
		// Writes the static field, so the value is shared with every user of the class.
		this.taskCount = taskCount;
	}
}
