/*
 * Keeps the whole campaign in static fields: 19 towns built from the coordinate and adjacency
 * tables, up to four marching armies, and a table of characters keyed by sprite id. initTemplate
 * must run before initTerritories, which copies the template into every town and creates the
 * starting characters through createArmy and registerArmy. Each takeTurn call first moves
 * armyIndex through slots 0 to 2, raising a new army in an empty slot when no army stands in town
 * 1 and a name is free. It then picks a target town for that army by weighted chance, writing
 * chosenIndex and targetIndex, or sets GameManager.flowStep to 1 and eventCode to 4 to pass.
 */
package net.obranor.game.chwar;

import java.util.Enumeration;
import java.util.Hashtable;

import net.obranor.game.actor2.Human;
import net.obranor.game.actor2.MapManager;

/**
 * 游戏逻辑管理器
 */
public class GameManager2 {
	private static Territory templateTerritory = null; // 模板地形
	public static Territory[] territories = null; // 地形信息列表

	/**
	 * xs[i] and ys[i] give the pixel position of town i; both tables hold 19 entries, one per
	 * town.
	 */
	private final static int[] xs = { 179, 128, 96, 162, 48, 66, 25, 135, 189,
			70, 72, 116, 206, 140, 181, 61, 163, 105, 84 };
	private final static int[] ys = { 48, 81, 56, 115, 85, 115, 140, 149, 133,
			151, 181, 186, 178, 199, 219, 212, 246, 221, 244 };
	/**
	 * Row i lists up to four neighbouring town indices of town i, with -1 for an empty side.
	 * setNeighbors stores the row itself, so each town shares its row with this table.
	 */
	private final static byte[][] adjacency = { { -1, -1, 1, -1 },
			{ 0, 2, -1, 3 }, { -1, -1, 4, 1 }, { 8, 1, -1, 7 },
			{ 5, 2, -1, 6 }, { -1, 4, -1, 9 }, { -1, 4, -1, 9 },
			{ -1, 3, -1, 11 }, { -1, 3, 11, 12 }, { -1, 5, 6, 10 },
			{ 11, 9, -1, 15 }, { 8, 7, 10, 13 }, { -1, 8, -1, 14 },
			{ 16, -1, 11, 17 }, { -1, 12, -1, 16 }, { 17, 10, -1, 18 },
			{ 14, 13, 17, -1 }, { 16, 13, 15, 18 }, { -1, 17, 15, -1 } };

	// 人物名称库
	private final static String[] characterNames = { "田荣毅", "景监", "玄奇", "赵佗",
			"苏角", "董翳", " 王离", "夏说", " 陈余", "司马欣", "周胜", "司马仗", "蒙毅", "申阳",
			"郑昌", "蒙恬" };
	// 名称分配记录（为1时，该名称已经使用）
	public static byte[] usedNames = { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 1 };

	/**
	 * takeTurn cycles only through slots 0 to 2. Slot 3 holds the army from the last town, which
	 * findArmyIndexByCity and noPlayerArmyMoving leave out.
	 */
	public static Army[] armies = null; // 出征队伍
	public static int turn = 3; // 回合数
	public static int playerStart = 18; // 玩家开始的城镇
	public static int currentIndex = playerStart; // 当前选中的城镇索引
	/**
	 * armyIndex is -1 before the first turn and again after slot 2 has been passed; only
	 * advanceTurn changes it.
	 */
	public static int armyIndex = -1; // 当前选中的角色队伍索引
	public static int chosenIndex = -1; // 电脑选中的城镇索引
	public static int targetIndex = -1; // 电脑进攻的目标城镇索引

	// 游戏角色（包括己方和敌方游戏角色）
	public static Hashtable armiesById = new Hashtable();

	// 游戏是否结束
	public static boolean gameOver = false;

	/**
	 * 初始化模板地形
	 */
	public static void initTemplate() {
		// These values are placeholders: initTerritories overwrites the title, position and
		// neighbours of every copy, so only the selected, enemy and strength values carry over.
		byte[] neighbors = new byte[] { -1, -1, -1, -1 };
		templateTerritory = new Territory();
		templateTerritory.setSelected(true);
		templateTerritory.setEnemy(false);
		templateTerritory.setTitle("");
		templateTerritory.setStrength(1000);
		templateTerritory.setPosX(0);
		templateTerritory.setPosY(0);
		templateTerritory.setNeighbors(neighbors);
	}

	/**
	 * 初始化角色信息和地形信息
	 */
	public static void initTerritories() {
		// Nineteen towns, matching the rows of xs, ys and adjacency. The four army slots include
		// slot 3, which is kept for the last town.
		territories = new Territory[19];
		armies = new Army[4]; // 必须为最大的人数

		for (byte i = 0; i < territories.length; i++) {
			territories[i] = templateTerritory.copy();
			territories[i].setTitle("");
			// Town 18 becomes an unselected enemy town with strength 1200, home of the 21001
			// character, which is registered with facing 1 and isPlayer false.
			if (i == territories.length - 1) {
				// 最后一块地方放置 21001 人物的队伍
				armies[3] = new Army();
				armies[3].setCurrentCity((byte) (territories.length - 1));
				armies[3].setCityId(createArmy((byte) 1, 21001, "韩信", false));
				armies[3].setDestination(-1);
				territories[i].setSelected(false);
				territories[i].setEnemy(true);
				territories[i].setStrength(1200);
				territories[i].setPosX(xs[i]);
				territories[i].setPosY(ys[i]);
				territories[i].setNeighbors(adjacency[i]);
			} else if (i == 0) {
				territories[i].setEnemy(true);
				createArmy((byte) 12, 21002, "张辽", true);
				territories[i].setEnemy(true);
				territories[i].setPosX(xs[i]);
				territories[i].setPosY(ys[i]);
				territories[i].setStrength(2000);
				territories[i].setNeighbors(adjacency[i]);
			} else {
				// Together with town 18, towns 15, 16 and 17 start unselected; every other town
				// keeps the template's selected state.
				if (i == 15 || i == 16 || i == 17) {
					territories[i].setSelected(false);
				}

				// This block runs for each of i = 8, 9 and 13, so createArmy is called three times
				// per slot, and only the Army objects from the i = 13 pass stay in armies. These
				// three armies start in towns 3, 13 and 6.
				if (i == 8 || i == 9 || i == 13) {
					armies[0] = new Army();
					armies[0].setCurrentCity(3);
					armies[0].setCityId(createArmy((byte) 2, 21002,
							characterNames[0], true));
					armies[0].setDestination(-1);
					armies[1] = new Army();
					armies[1].setCurrentCity(13);
					armies[1].setCityId(createArmy((byte) 1, 21003,
							characterNames[1], true));
					armies[1].setDestination(-1);
					armies[2] = new Army();
					armies[2].setCurrentCity(6);
					armies[2].setCityId(createArmy((byte) 4, 21004,
							characterNames[2], true));
					armies[2].setDestination(-1);
				}

				territories[i].setPosX(xs[i]);
				territories[i].setPosY(ys[i]);
				territories[i].setNeighbors(adjacency[i]);
			}
		}
	}

	/**
	 * 创建新兵
	 * 
	 * @return 新人物的 spriteId
	 */
	private static int createArmy(byte facing, int spriteId, String name,
			boolean isPlayer) {
		// Stats scale with facing, which callers pass as a head count (see pickLaunchCount). For
		// example, facing 2 with sprite 21002 gives maxX = startX + 100, defense = maxX + 4 and
		// attack + 160.
		Human newArmy = MapManager.getHuman(spriteId).copy();
		newArmy.setFacing(facing);
		newArmy.setMaxX(newArmy.getStartX() + 50 * newArmy.getFacing());
		newArmy.setAttack(newArmy.getStepCount() + 5
				* newArmy.getFacing());
		newArmy.setDefense(newArmy.getMaxX() + 2 * newArmy.getFacing());
		if (spriteId == 21001) {
			newArmy.setAttack(newArmy.getAttack() + 50 * newArmy.getFacing());
		} else {
			newArmy.setAttack(newArmy.getAttack() + 80 * newArmy.getFacing());
		}
		newArmy.resetState();
		newArmy.setName(name);
		newArmy.setPlayer(isPlayer);
		registerArmy(newArmy);
		// Army.setCityId stores this id, and getArmy later uses it as the lookup key.
		return newArmy.getSpriteId();
	}

	/**
	 * 注册为游戏人物
	 */
	private static void registerArmy(Human army) {
		// The table is keyed by sprite id, so registering a second character with the same id
		// replaces the first.
		armiesById.put(new Integer(army.getSpriteId()), army);
	}

	/**
	 * 获得游戏人物
	 */
	public static Human getArmy(int spriteId) {
		return (Human) armiesById.get(new Integer(spriteId));
	}

	/**
	 * 按类型查找游戏人物
	 */
	public static Human findArmyByType(int type) {
		// Returns the first match in Hashtable enumeration order, which need not be insertion
		// order; returns null when there is none.
		for (Enumeration en = armiesById.elements(); en.hasMoreElements();) {
			Human temp = (Human) en.nextElement();
			if (temp.getId() == type) {
				return temp;
			}
		}

		return null;
	}

	/**
	 * 寻找一个闲散的人物
	 */
	public static Human findIdleArmy() {
		// A character counts as idle if it is a player character that no army in slots 0 to 2
		// refers to; a null slot refers to nothing, and slot 3 is not checked.
		for (Enumeration en = armiesById.elements(); en.hasMoreElements();) {
			Human temp = (Human) en.nextElement();
			if (temp.isPlayer()
					&& (armies[0] == null || temp.getSpriteId() != armies[0]
							.getCityId())
					&& (armies[1] == null || temp.getSpriteId() != armies[1]
							.getCityId())
					&& (armies[2] == null || temp.getSpriteId() != armies[2]
							.getCityId())) {
				return temp;
			}
		}

		return null;
	}

	/**
	 * 查找游戏队伍对应的索引
	 */
	public static int indexOfArmy(Human army) {
		for (int i = 0; i < armies.length; i++) {
			if (armies[i] != null && armies[i].getCityId() == army.getSpriteId()) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 删除游戏人物
	 */
	public static void removeArmy(Human army) {
		// Removes the character from the table first, then clears any slot whose cityId matches
		// it, slot 3 included.
		armiesById.remove(new Integer(army.getSpriteId()));
		int index = indexOfArmy(army);
		if (index != -1) {
			armies[index] = null;
		}
	}

	/**
	 * 根据所在城镇查找对应队伍的索引（不含最后一支队伍）
	 */
	public static int findArmyIndexByCity(int cityIndex) {
		// The bound of armies.length - 1 leaves out slot 3. If several armies stand in one town,
		// the lowest slot is returned.
		for (byte i = 0; i < armies.length - 1; i++) {
			if (armies[i] != null && armies[i].getCurrentCity() == cityIndex) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * @return Returns the territories.
	 */
	public static Territory[] getTerritories() {
		return territories;
	}

	/**
	 * 查找己方所属的地形块
	 */
	public static byte findPlayerIndex() {
		// Returns -1 when no town is owned. Towns built by initTerritories start neutral, because
		// copy does not carry the state over.
		for (byte i = 0; i < territories.length; i++) {
			if (territories[i].getState() == Territory.STATE_OWNED) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 以当前所选地形块为准获得邻接地形块
	 */
	public static byte[] getSelectedNeighbors() {
		// Returns the shared adjacency row, so writing into it changes the table for every town
		// that uses that row.
		return territories[currentIndex].getNeighbors();
	}

	/**
	 * 以当前己方军队所在的地形块为准获得可选邻接地形块
	 */
	public static byte[] getAvailableNeighbors() {
		// Scans the unselected towns, skipping the current town unless it is an enemy. It returns
		// the neighbour row of the first such town that borders a selected town. If none does, the
		// result is the row of the last town scanned, or all -1 when no town was scanned.
		byte[] neighbors = new byte[] { -1, -1, -1, -1 };
		for (int i = 0; i < territories.length; i++) {
			if (!territories[i].isSelected()) {
				if (!territories[i].isEnemy() && i == currentIndex) {
					continue;
				}
				neighbors = territories[i].getNeighbors();
				for (byte j = 0; j < neighbors.length; j++) {
					if (neighbors[j] != -1 && territories[neighbors[j]].isSelected()) {
						return neighbors;
					}
				}
			}
		}
		return neighbors;
	}

	/**
	 * 轮到电脑走
	 */
	public static void takeTurn() {
		// advanceTurn may end the game, or leave the slot empty when no name is free or an army
		// waits in town 1; an empty slot makes the computer pass.
		advanceTurn();

		if (armyIndex == -1) {
			// 已经全部分配
			gameOver = true;
			return;
		} else if (armies[armyIndex] == null) {
			GameManager.flowStep = 1;
			GameManager.eventCode = 4;
			return;
		}

		// 选中队伍，从可选城镇中获取一些城镇，然后根据选择的概率选中
		byte step = (byte) Math.abs(GameManager.random.nextInt() % 100);
		chosenIndex = armies[armyIndex].getCurrentCity();
		// The first candidate is an unselected neighbour. The second is a selected neighbour with
		// a higher index and no army from slots 0 to 2 in it. -1 means there is no candidate.
		int randTown1 = pickNeighbor(chosenIndex, (byte) 1); // 选中的第一个城镇
		int randTown2 = pickNeighbor(chosenIndex, (byte) 0); // 选中的第二个城镇

		// When the army stands in town 0, the weighting is skipped and town 1 becomes the target.
		if (chosenIndex > 0) {
			// 根据电脑目前的土地拥有量进行策略进攻
			byte freeCapitals = countFreeTerritories(); // 自由城镇数量

			// 进攻概率
			int defendPro = 0;

			// These checks use > 0, so a neighbour of index 0 is treated as no neighbour.
			if (randTown1 > 0 && randTown2 > 0) {
				// 两种邻接城镇都存在
				defendPro = 50;

				// Example: both kinds exist, currentIndex is 10 and 10 towns are free. Since 10 >=
				// 19/2 = 9 but < 19*2/3 = 12, defendPro is 60. Steps 0 to 59 pick town 1, steps 60 to 79 pick town
				// 2, and steps 80 to 99 pick no target.
				if (currentIndex <= 4) {
					// currentIndex here is the player's selected town, not chosenIndex.
					defendPro = 70;
				} else {
					if (freeCapitals >= territories.length * 2 / 3) {
						defendPro = 70;
					} else if (freeCapitals >= territories.length / 2) {
						defendPro = 60;
					}
				}

				if (step < defendPro) {
					targetIndex = randTown1;
				} else if (step < defendPro + 20) {
					targetIndex = randTown2;
				} else {
					GameManager.flowStep = 1;
					GameManager.eventCode = 4;
				}
			} else if (randTown1 > 0 && randTown2 <= 0) {
				// 只有第一种邻接城镇
				defendPro = 70;

				// With only one kind of candidate, the chance rises to 70, 80 or 90 percent under
				// the same rules; any other step passes.
				if (currentIndex <= 4) {
					defendPro = 90;
				} else {
					if (freeCapitals >= territories.length * 2 / 3) {
						defendPro = 90;
					} else if (freeCapitals >= territories.length / 2) {
						defendPro = 80;
					}
				}

				if (step < defendPro) {
					targetIndex = randTown1;
				} else {
					GameManager.flowStep = 1;
					GameManager.eventCode = 4;
				}
			} else if (randTown1 <= 0 && randTown2 > 0) {
				// 只有第二种邻接城镇
				defendPro = 70;

				if (currentIndex <= 4) {
					defendPro = 90;
				} else {
					if (freeCapitals >= territories.length * 2 / 3) {
						defendPro = 90;
					} else if (freeCapitals >= territories.length / 2) {
						defendPro = 80;
					}
				}

				if (step < defendPro) {
					targetIndex = randTown2;
				} else {
					GameManager.flowStep = 1;
					GameManager.eventCode = 4;
				}
			} else {
				// With no candidate of either kind, the computer passes and the game also ends.
				GameManager.flowStep = 1;
				GameManager.eventCode = 4;
				gameOver = true;
			}
		} else {
			targetIndex = 1;
		}
	}

	/**
	 * 改变当前队伍，必要时创建新的出征队伍
	 */
	private static void advanceTurn() {
		// The cursor runs -1, 0, 1, 2, then back to -1 with gameOver set.
		if (armyIndex == -1) {
			armyIndex = 0;
		} else {
			armyIndex++;
		}
		if (armyIndex > 2) {
			// 已经全部分配
			armyIndex = -1;
			gameOver = true;
			return;
		} else if (armies[armyIndex] != null || !noPlayerArmyMoving()) {
			return;
		}

		// pickUnusedName marks the chosen name as used right away.
		String armyName = pickUnusedName();
		if (armyName == null) {
			return; // 获取名称失败
		}

		// In cases 0 and 1, an occupied town 1 falls through to the next slot. A new army starts
		// in town 0, with a head count from pickLaunchCount and a random type.
		switch (armyIndex) {
		case 0:
			if (findArmyIndexByCity(1) == -1) {
				armies[armyIndex] = new Army();
				armies[armyIndex].setCurrentCity(0);
				armies[armyIndex].setCityId(createArmy(pickLaunchCount(),
						randomArmyType(), armyName, true));
				// turn grows by one for each army raised.
				turn++;
				return;
			} else {
				armyIndex = 1;
			}

		case 1:
			if (findArmyIndexByCity(1) == -1) {
				armies[armyIndex] = new Army();
				armies[armyIndex].setCurrentCity(0);
				armies[armyIndex].setCityId(createArmy(pickLaunchCount(),
						randomArmyType(), armyName, true));
				turn++;
				return;
			} else {
				armyIndex = 2;
			}
		case 2:
			if (findArmyIndexByCity(1) == -1) {
				armies[armyIndex] = new Army();
				armies[armyIndex].setCurrentCity(0);
				armies[armyIndex].setCityId(createArmy(pickLaunchCount(),
						randomArmyType(), armyName, true));
				turn++;
			} else {
				// 已经全部分配
				armyIndex = -1;
				gameOver = true;
			}

			break;
		}
	}

	/**
	 * 获取邻接的城镇，如果为负数则没有
	 */
	private static int pickNeighbor(int currentIndex, byte step) {
		int[] indices = null;
		if (step == 0) {
			indices = collectTargets(currentIndex, true);
		} else {
			indices = collectTargets(currentIndex, false);
		}

		if (indices == null) { // 没有符合条件的邻接城镇
			return -1;
		}

		// Picks one candidate by a random index.
		return indices[Math.abs(GameManager.random.nextInt()) % indices.length];
	}

	/**
	 * 获取可用邻接城镇数
	 */
	private static byte countTargets(int currentIndex, boolean isSelf) {
		// countTargets must apply exactly the same tests as collectTargets, which sizes its result
		// from this count. If the two differ, that array ends up too short or partly unfilled.
		byte[] neighbors = territories[currentIndex].getNeighbors();
		byte count = 0;

		for (byte i = 0; i < neighbors.length; i++) {
			// A selected neighbour counts only if no army from slots 0 to 2 stands there and its
			// index is above the current town, so these moves always go toward higher indices.
			if (isSelf) {
				if (neighbors[i] != -1 && territories[neighbors[i]].isSelected()
						&& findArmyIndexByCity(neighbors[i]) == -1
						&& neighbors[i] > currentIndex) {
					count++;
				}
			} else {
				if (neighbors[i] != -1
						&& !territories[neighbors[i]].isSelected()) {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * 获取可用邻接城镇对应的邻接城镇索引
	 */
	private static int[] collectTargets(int currentIndex, boolean isSelf) {
		byte[] neighbors = territories[currentIndex].getNeighbors();

		byte count = countTargets(currentIndex, isSelf);
		if (count <= 0) {
			return null;
		}

		int[] indices = new int[count];
		int index = 0;

		for (byte i = 0; i < neighbors.length; i++) {
			if (isSelf) {
				if (neighbors[i] != -1 && territories[neighbors[i]].isSelected()
						&& findArmyIndexByCity(neighbors[i]) == -1
						&& neighbors[i] > currentIndex) {
					indices[index] = neighbors[i];
					index++;
				}
			} else {
				if (neighbors[i] != -1
						&& !territories[neighbors[i]].isSelected()) {
					indices[index] = neighbors[i];
					index++;
				}
			}
		}

		return indices;
	}

	/**
	 * 获取空闲地皮的数量
	 */
	private static byte countFreeTerritories() {
		// Counts unselected towns; right after initTerritories that is towns 15 to 18, so 4.
		byte num = 0;
		for (byte i = 0; i < territories.length; i++) {
			if (!territories[i].isSelected()) {
				num++;
			}
		}
		return num;
	}

	/**
	 * 获取出征人数
	 */
	private static byte pickLaunchCount() {
		// If the 21001 character's facing f is above 1, returns f - 1, f or f + 1 with equal
		// chance, for example 2, 3 or 4 when f is 3; otherwise returns 1. The 21001 character must
		// be registered, since its facing is read directly.
		byte count = 1;
		Human guanYu = GameManager2.findArmyByType(21001);
		if (guanYu.getFacing() > 1) {
			// 在 21001 人物的 facing 值附近随机决定出征人数
			switch (Math.abs(GameManager.random.nextInt() % 3)) {
			case 0:
				count = (byte) (guanYu.getFacing() - 1);
				break;
			case 1:
				count = guanYu.getFacing();
				break;
			case 2:
				count = (byte) (guanYu.getFacing() + 1);
				break;
			}
		}
		return count;
	}

	/**
	 * 随机兵种
	 */
	private static int randomArmyType() {
		// For Integer.MIN_VALUE, abs stays negative and the remainder is -2, which the default
		// case maps to 21002.
		switch (Math.abs(GameManager.random.nextInt()) % 3) {
		case 0:
			return 21002;
		case 1:
			return 21003;
		case 2:
			return 21004;
		default:
			return 21002;
		}
	}

	/**
	 * 随机获取一名称
	 */
	private static String pickUnusedName() {
		// Collects the free names in table order, picks one at random, then marks as used the
		// first table entry with that string. Returns null once every name is taken.
		byte count = 0;
		for (byte i = 0; i < usedNames.length; i++) {
			if (usedNames[i] == 0) {
				count++;
			}
		}

		if (count == 0) {
			return null;
		}

		String[] availableNames = new String[count];
		byte i = 0;
		for (byte j = 0; j < characterNames.length; j++) {
			if (usedNames[j] == 0) {
				availableNames[i] = characterNames[j];
				i++;
			}
		}

		// 保存随机值
		byte rand = (byte) (Math.abs(GameManager.random.nextInt()) % availableNames.length);

		// 标记为已经使用
		for (byte j = 0; j < characterNames.length; j++) {
			if (characterNames[j].equals(availableNames[rand])) {
				usedNames[j] = 1;
				break;
			}
		}

		return availableNames[rand];
	}

	/**
	 * 设置地形块选中状态（不含最后三块）
	 */
	public static void setAllSelected(boolean isSeleted) {
		// Only towns 0 to 15 change; the last three (16, 17, 18) keep their state.
		for (int i = 0; i < territories.length - 3; i++) {
			territories[i].setSelected(isSeleted);
		}
	}

	/**
	 * 不存在位于城镇 1 的队伍
	 */
	private static boolean noPlayerArmyMoving() {
		// Only slots 0 to 2 are checked.
		for (int i = 0; i < armies.length - 1; i++) {
			if (armies[i] != null && armies[i].getCurrentCity() == 1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 清空游戏
	 */
	public static void clearArmies() {
		// Afterwards armies is null, so initTerritories must run again before any method that
		// indexes it.
		for (byte i = 0; i < armies.length; i++) {
			armies[i] = null;
		}
		armies = null;
		armiesById.clear();
	}

	/**
	 * 重置游戏
	 */
	public static void resetState() {
		// resetState leaves armiesById untouched; only clearArmies empties it.
		if (territories != null) {
			for (byte i = 0; i < territories.length; i++) {
				territories[i] = null;
			}
		}

		if (armies != null) {
			for (byte i = 0; i < armies.length; i++) {
				armies[i] = null;
			}
		}

		if (usedNames == null) {
			usedNames = new byte[23];
		}
		for (byte i = 0; i < usedNames.length; i++) {
			// Restores the starting flags: names 0, 1, 2 and 15 are marked used, as in the field's
			// initial value.
			if (i == 0 || i == 1 || i == 2 || i == 15) {
				usedNames[i] = 1;
			} else {
				usedNames[i] = 0;
			}
		}
		armies = null;
		territories = null;

		// These are the same opening values as the field initializers.
		turn = 3;
		playerStart = 18;
		currentIndex = playerStart;
		armyIndex = -1;
		chosenIndex = -1;
		targetIndex = -1;

		gameOver = false;
	}
}
