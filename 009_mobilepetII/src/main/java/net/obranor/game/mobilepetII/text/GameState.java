/*
 * Keeps the pet game's task progress and picks which dialog to show after an interaction. update
 * clears the previous dialog and bonus list, then, by player.type, either walks a TextTables task
 * table through updateTasks or picks a random line that a running task's table row may replace.
 * Task rows are added through addTask, and they finish through the event type, the screen's caught
 * slots or its event log. State lives in one shared instance from getInstance, and several fields
 * are static.
 */
package net.obranor.game.mobilepetII.text;

import java.util.Random;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.screen.GameScreen;

public class GameState implements StateUpdater {
	/**
	 * -1 in these three fields means no dialog was chosen; hasDialog only tests dialogNum.
	 */
	public int dialogNum = -1;
	public int startDialog = -1;
	public int beginDialogNpc =-1;
	public byte[] bonus = null;
	public byte[] bonusNot = null;
	/* number of entries filled in bonus and bonusNot */
	public int bonusPoint = 0;
	/*
	 * Each row: task id, state (1 running, 2 finished), then columns 2 and
	 * 4-7 of the task table row it was added from.
	 */
	public byte[][] tasks = null;
	private static final byte MAX_TASKS = 15;
	private static final byte MAX_BONUS = 15;
	/**
	 * Index of the next free row in tasks; row 0 holds the starting task, so counting begins at 1.
	 * It is static, so it is shared even though the setter writes it through this.
	 */
	public static int nextTaskSlot = 1;
	/**
	 * Set by update only when type 13 or 18 yields no task dialog and a random line is used
	 * instead; cleared by clearDialog.
	 */
	public static boolean dialogPending = false;
	public static boolean choicePending = false;
	public static int selectedIndex = -1;
	private GameScreen screen;
	private Random random = new Random();
	private static GameState instance = null;

	private GameState(GameScreen screen) {
		this.screen = screen;
		tasks = new byte[MAX_TASKS][7];
		// Starting task: id 1, running, with columns 3 and 4 both 0, so completeTaskFor(18)
		// finishes it; e.g. an update with player.type 18 sets tasks[0][1] to 2.
		tasks[0] = new byte[] { 1, 1, 41, 0, 0, 18, 0 };
		nextTaskSlot = 1;
		bonus = new byte[MAX_BONUS];
		bonusNot = new byte[MAX_BONUS];
		bonusPoint = 0;
	}

	public void addTask(byte[][] table, int taskIndex) {
		// Rows whose status column 3 is not 1 are ignored, and once all 15 rows are used further
		// tasks are dropped.
		if ((table[taskIndex][3] == 1) && (nextTaskSlot < MAX_TASKS)) {
			tasks[nextTaskSlot] = new byte[] { table[taskIndex][1], 1,
					table[taskIndex][2], table[taskIndex][4],
					table[taskIndex][5], table[taskIndex][6],
					table[taskIndex][7] };
			nextTaskSlot++;
		}
	}

	public void reset() {
		resetBonus();
		clearDialog();
		if (tasks == null)
			tasks = new byte[MAX_TASKS][7];
		if (bonus == null)
			bonus = new byte[MAX_BONUS];
		if (bonusNot == null)
			bonusNot = new byte[MAX_BONUS];

		// One loop clears both bonus arrays, which relies on MAX_BONUS equaling MAX_TASKS.
		for (int i = 0; i < MAX_TASKS; i++) {
			for (int j = 0; j < 7; j++) {
				tasks[i][j] = 0;
			}
			bonus[i] = 0;
			bonusNot[i] = 0;
		}
		// Replaces the zeroed row 0 with the same starting task the constructor installs.
		tasks[0] = new byte[] { 1, 1, 41, 0, 0, 18, 0 };
		nextTaskSlot = 1;
		bonusPoint = 0;
	}

	/**
	 * The screen argument only matters on the first call; later calls return the existing instance
	 * unchanged.
	 */
	public static GameState getInstance(GameScreen screen) {
		if (instance == null)
			instance = new GameState(screen);
		return instance;
	}

	public void clearDialog() {
		this.dialogNum = -1;
		this.startDialog = -1;
		this.beginDialogNpc = -1;
		dialogPending = false;
		choicePending = false;
	}

	public void resetBonus() {
		bonusPoint = 0;
	}

	public void printDialogState() {
		System.out.println("dialognum is " + dialogNum);
		System.out.println("startDialog is " + startDialog);
		System.out.println("begindialogNPC is " + beginDialogNpc);
	}

	public void printBonusState() {
		System.out.println("bounuspoint is " + bonusPoint);
		if (bonusPoint > 0) {
			for (int i = 0; i < bonusPoint; i++) {
				System.out.println("bonus[" + i + "] is " + bonus[i]);
				System.out.println("bonusnot[" + i + "] is " + bonusNot[i]);
			}
		}
	}

	private boolean hasDialog() {
		return dialogNum != -1;
	}

	/**
	 * Flips between 0 and 1; any other value, such as -1 after clearDialog, is left alone.
	 */
	public void toggleNpcStep() {
		if (beginDialogNpc == 0) {
			beginDialogNpc = 1;
		} else if (beginDialogNpc == 1) {
			beginDialogNpc = 0;
		} else
			return;
	}

	/**
	 * Walks table rows in order; column 3 is the row's status (0 not started, 1 running, 2 done)
	 * and is written back into the shared table. At most one task starts per call, because the
	 * loop returns right after addTask.
	 */
	private void updateTasks(byte[][] table, int eventType, Sprite s) {
		for (int i = 0; i < table.length; i++) {
			Sprite sprite = s;
			if ((tasks == null) || (tasks.length == 0)) {
				if (table[i][1] == 1) {
				}
			} else {
				// Runs before each row is examined so isTaskEnded below sees tasks just finished
				// by this event, the event log or the caught slots.
				completeTaskFor(eventType);
				checkEventLog();
				checkCatches();
				if (table[i][3] == 1) {
					System.out.println(".....run");
					if (isTaskEnded(table[i][1])) {
						table[i][3] = 2;
						// Column 30 names another task; when it is nonzero and that task is
						// running or finished, no bonus or closing dialog is given. Otherwise
						// column 32 decides on bonuses and a nonzero column 31 selects the closing
						// dialog from columns 27-29.
						if (table[i][30] != 0
								&& (table[i][30] == 0 || isTaskActive(table[i][30]))) {
							if (isTaskActive(table[i][30])) {
								table[i][3] = 2;
							}
						} else {
							if (table[i][32] == 1) {
								collectBonuses(table, i);
							}
							if (table[i][31] != 0) {
								this.dialogNum = table[i][27];
								this.startDialog = table[i][28];
								this.beginDialogNpc = table[i][29];
								return;
							}
						}
					} else {
						System.out.println("still run..");
						// Still running: shows the in-progress dialog and keeps scanning, so a
						// later row may overwrite it.
						this.dialogNum = table[i][24];
						this.startDialog = table[i][25];
						this.beginDialogNpc = table[i][26];
					}
				} else if (table[i][3] == 0) {
					System.out.println("not start");
					// Column 8 is the number of start conditions; zero starts the task at once
					// with the dialog from columns 21-23.
					if (table[i][8] == 0) {
						table[i][3] = 1;
						this.dialogNum = table[i][21];
						this.startDialog = table[i][22];
						this.beginDialogNpc = table[i][23];
					} else {
						System.out.println("have condition");
						if (checkConditions(sprite, table[i][8], table, i)) {
							table[i][3] = 1;
							this.dialogNum = table[i][21];
							this.startDialog = table[i][22];
							this.beginDialogNpc = table[i][23];
						}
					}
					if (table[i][3] == 1) {
						System.out.println("add Task");
						addTask(table, i);
						return;
					}
				} else if (table[i][3] == 2) {
					System.out.println("do nothing");
				}
			}
		}
	}

	/**
	 * Reads four (type, target, value) triples from columns 33-44. Type 0 with target 0, 1 or 2
	 * records bonus code 1, 2 or 3; type 1 with target 0 records code 4; value goes into bonusNot
	 * at the same index. Other combinations add nothing.
	 */
	private void collectBonuses(byte[][] table, int taskIndex) {
		for (int w = 33; w <= 42; w += 3) {
			byte type = table[taskIndex][w];
			byte target = table[taskIndex][(w + 1)];
			byte value = table[taskIndex][(w + 2)];
			switch (type) {
			case 0:
				switch (target) {
				case 0:
					bonus[bonusPoint] = 1;
					bonusNot[bonusPoint] = value;
					bonusPoint += 1;
					break;
				case 1:
					bonus[bonusPoint] = 2;
					bonusNot[bonusPoint] = value;
					bonusPoint += 1;
					break;
				case 2:
					bonus[bonusPoint] = 3;
					bonusNot[bonusPoint] = value;
					bonusPoint += 1;
					break;
				}
				break;
			case 1:
				switch (target) {
				case 0:
					bonus[bonusPoint] = 4;
					bonusNot[bonusPoint] = value;
					bonusPoint += 1;
				}
			}
		}
	}

	/**
	 * Condition z occupies columns 9+3z to 11+3z; e.g. with conditionNum 2 columns 9-14 are read.
	 * Type 1 targets 1, 2, 3 compare the sprite's flag, rate and weight against value; type 2
	 * target 4 needs task value finished. Returns true only when every condition counts, so a row
	 * with any type 0 or unknown condition never starts this way.
	 */
	private boolean checkConditions(Sprite age, int conditionNum,
			byte[][] table, int taskIndex) {
		int count = 0;

		for (int z = 0; z < conditionNum; z++) {
			byte type = table[taskIndex][(9 + z * 3)];
			byte target = table[taskIndex][(9 + z * 3 + 1)];
			byte value = table[taskIndex][(9 + z * 3 + 2)];
			switch (type) {
			case 0:
				// type 0 conditions never count as met
				break;
			case 1:
				switch (target) {
				case 1:
					if (age.flag >= value) {
						count++;
					}
					break;
				case 2:
					if (age.rate >= value) {
						count++;
					}
					break;
				case 3:
					if (age.weight >= value) {
						count++;
					}
					break;
				}
				break;
			case 2:
				System.out.println("should finish");
				switch (target) {
				case 4:
					byte taskID = value;
					System.out.println("taskID is ... " + taskID);
					if (isTaskEnded(taskID)) {
						count++;
						System.out.println("ok ... ++");
					}
					break;
				}
				break;
			}
		}
		if (count != conditionNum)
			return false;
		else
			return true;
	}

	/**
	 * Finishes running tasks whose columns 3 and 4 are both 0 and whose column 5 equals the event
	 * type update passes (13 or 18).
	 */
	private void completeTaskFor(int dead_id) {
		for (int w = 0; w < tasks.length; w++)
			if ((tasks[w][1] == 1) && (tasks[w][3] == 0) && (tasks[w][4] == 0)
					&& (dead_id == tasks[w][5]))
				tasks[w][1] = 2;
	}

	/**
	 * For running tasks with columns 3 and 4 both 1, counts caught slots whose first value equals
	 * column 5. Only an exact match with column 6 finishes the task; e.g. catchNum 2 with matches
	 * in slots 3 and 7 finishes it and zeroes both, while three matches do not. At most the first
	 * two matching slots are cleared.
	 */
	private void checkCatches() {
		for (int w = 0; w < tasks.length; w++)
			if ((tasks[w][1] == 1) && (tasks[w][3] == 1) && (tasks[w][4] == 1)) {
				System.out.println("heee............***.");
				byte catchNum = tasks[w][6];
				int count1 = 0;
				int taskSlot1 = -1;
				int taskSlot2 = -1;
				for (int z = 0; z < screen.caughtSlots.length; z++)
					if (screen.caughtSlots[z][0] == tasks[w][5]) {
						count1++;
						if (taskSlot1 == -1) {
							taskSlot1 = z;
						} else if (taskSlot2 == -1) {
							taskSlot2 = z;
						}
					}
				if (count1 == catchNum) {
					tasks[w][1] = 2;
					if (taskSlot1 != -1)
						screen.caughtSlots[taskSlot1][0] = 0;
					if (taskSlot2 != -1)
						screen.caughtSlots[taskSlot2][0] = 0;
				}

				System.out.println("catchNum is " + catchNum);
			}
	}

	/**
	 * Each match consumes its log entry by shifting later entries down, zeroing the freed last
	 * entry and lowering eventCount.
	 */
	private void checkEventLog() {
		if (screen.eventCount == 0)
			return;
		for (int q = 0; q < screen.eventCount; q++)
			for (int w = 0; w < tasks.length; w++)
				if ((tasks[w][1] == 1) && (tasks[w][3] == 2)
						&& (tasks[w][4] == 2)
						&& (screen.eventCount > 0)
						&& (tasks[w][5] == screen.eventLog[q])) {
					tasks[w][1] = 2;
					for (int k = q; k < screen.eventCount - 1; k++)
						screen.eventLog[k] = screen.eventLog[k + 1];
					screen.eventLog[screen.eventCount - 1] = 0;
					screen.eventCount -= 1;
					// q-- rechecks the entry shifted into position q, and break stops searching
					// tasks for the consumed entry.
					q--;
					break;
				}
	}

	/**
	 * Empty rows have id 0 and state 0, so they never count as ended.
	 */
	private boolean isTaskEnded(int taskID) {
		for (int w = 0; w < tasks.length; w++) {
			if ((taskID == tasks[w][0]) && (tasks[w][1] == 2)) {
				System.out.println("task end");
				return true;
			}
		}
		return false;
	}

	/**
	 * A task counts once it is running or finished.
	 */
	private boolean isTaskActive(int taskID) {
		for (int w = 0; w < tasks.length; w++) {
			if ((taskID == tasks[w][0])
					&& ((tasks[w][1] == 2) || (tasks[w][1] == 1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Types 13 and 18 use the task tables with a random fallback; 15, 19, 20 and 21 pick a random
	 * line and then let the last running task found in their table replace it; 14, 16 and 17 only
	 * pick a random line; other types leave the dialog cleared.
	 */
	public void update(Sprite player, Sprite event) {
		clearDialog();
		resetBonus();
		switch (player.type) {
		case 13:
			updateTasks(TextTables.firstByteTable, 13, event);
			if (!hasDialog()) {
				startRandomDialog(0, 5);
				dialogPending = true;
			}
			break;
		case 16:
			startRandomDialog(0, 5);
			break;
		case 17:
			startRandomDialog(0, 5);
			break;
		case 18:
			updateTasks(TextTables.secondByteTable, 18, event);
			if (!hasDialog()) {
				startRandomDialog(0, 5);
				choicePending = true;
			}
			break;
		case 14:
			startRandomDialog(0, 1);
			break;
		case 15:
			startRandomDialog(4, 4);
			// Each table row is (task id, dialogNum, startDialog, beginDialogNpc); later matches
			// overwrite earlier ones.
			for (int i = 0; i < tasks.length; i++) {
				for (int j = 0; j < TextTables.thirdByteTable.length; j++) {
					if ((tasks[i][0] == TextTables.thirdByteTable[j][0])
							&& (tasks[i][1] == 1)) {
						beginDialogNpc = TextTables.thirdByteTable[j][3];
						dialogNum = TextTables.thirdByteTable[j][1];
						startDialog = TextTables.thirdByteTable[j][2];
					}
				}
			}
			break;
		case 19:
			startRandomDialog(9, 2);
			for (int i = 0; i < tasks.length; i++) {
				for (int j = 0; j < TextTables.fifthByteTable.length; j++) {
					if ((tasks[i][0] == TextTables.fifthByteTable[j][0])
							&& (tasks[i][1] == 1)) {
						beginDialogNpc = TextTables.fifthByteTable[j][3];
						dialogNum = TextTables.fifthByteTable[j][1];
						startDialog = TextTables.fifthByteTable[j][2];
					}
				}
			}
			break;
		case 20:
			startRandomDialog(9, 2);
			for (int i = 0; i < tasks.length; i++) {
				for (int j = 0; j < TextTables.fourthByteTable.length; j++) {
					if ((tasks[i][0] == TextTables.fourthByteTable[j][0])
							&& (tasks[i][1] == 1)) {
						beginDialogNpc = TextTables.fourthByteTable[j][3];
						dialogNum = TextTables.fourthByteTable[j][1];
						startDialog = TextTables.fourthByteTable[j][2];
					}
				}
			}
			System.out.println("............over............herre");
			break;
		case 21:
			startRandomDialog(1, 2);
			for (int i = 0; i < tasks.length; i++) {
				for (int j = 0; j < TextTables.sixthByteTable.length; j++) {
					if ((tasks[i][0] == TextTables.sixthByteTable[j][0])
							&& (tasks[i][1] == 1)) {
						beginDialogNpc = TextTables.sixthByteTable[j][3];
						dialogNum = TextTables.sixthByteTable[j][1];
						startDialog = TextTables.sixthByteTable[j][2];
					}
				}
			}
		}
		printDialogState();
		printBonusState();
	}

	public byte[][] getTasks() {
		return tasks;
	}

	private void startRandomDialog(int base, int range) {
		// Math.abs of the remainder keeps the offset in 0..range-1, so e.g. base 9, range 2 yields
		// 9 or 10; range must be positive.
		int textNum = base + Math.abs(this.random.nextInt() % range);
		beginDialogNpc = 1;
		dialogNum = 1;
		startDialog = textNum;
	}

	public int getNextTaskSlot() {
		return nextTaskSlot;
	}

	public void setNextTaskSlot(int nextTaskSlot) {
		this.nextTaskSlot = nextTaskSlot;
	}
}
