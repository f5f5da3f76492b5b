/*
 * A single thread runs a frame loop: each frame takes the last key pressed, passes it to the
 * handler of the current screen (held as GameManager's state), then repaints and sleeps out the
 * rest of the frame. Loading spreads the resources over seven frames and then opens the menu. On
 * the strategic map the player picks a neighbouring town and army 3 marches there. Arriving at a
 * selected town or one holding an army starts a battle on the stage's tile map; otherwise the
 * computer's turn may send an enemy army. Painting reads the same state, draws the matching
 * screen, and adds the message and pause overlays on top.
 */
package net.obranor.game.chwar;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.sms.SmsSender;
import app.sms.StringTable;

import com.nokia.mid.ui.FullCanvas;

import net.obranor.game.actor.ActorManager;
import net.obranor.game.actor2.Human;
import net.obranor.game.actor2.MapArray;
import net.obranor.game.actor2.MapManager;
import net.obranor.game.actor2.TileCoord;
import net.obranor.game.chwar.core.ObjectRegistry;
import net.obranor.game.media.SoundPlayer;
import net.obranor.game.text.TextRenderer;
import net.obranor.game.text.TypewriterText;
import net.obranor.game.ui.draw.ScreenWipe;
import net.obranor.game.ui.draw.ShapeDrawer;

/**
 * 游戏界面: drives the screens. The screen is GameManager's state; 8 (battle), 9 (defeat), 11
 * (town won), 22 (computer's turn) and 24 (locked, SMS revive) are the values GameManager itself
 * reads and sets, the others belong to this canvas.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Set in load step 0; paintMap sizes the cursor frame from imageSelected.
	 */
	public static Image imageArmy, imageHero, imageNormal, imageSelected, imageEnemy, imageSelectedEnemy;

	public static final byte ST_LOADING = -1;
	public static final byte ST_MENU = 1;
	public static final byte ST_STORY = 2;
	public static final byte ST_HELP = 3;
	public static final byte ST_SETTINGS = 4;
	public static final byte ST_MAP = 5;
	public static final byte ST_MARCH = 6;
	public static final byte ST_TAUNT = 7;
	public static final byte ST_BATTLE = 8;
	public static final byte ST_DEFEAT = 9;
	public static final byte ST_WON = 11;
	public static final byte ST_EQUIP = 12;
	public static final byte ST_ENDING = 13;
	public static final byte ST_ENEMY_MARCH = 14;
	/**
	 * These two take GameManager's own constants, so the canvas and GameManager agree on the
	 * values they both set and read.
	 */
	public static final byte ST_COMPUTER = GameManager.STATE_DONE;
	public static final byte ST_LOCKED = GameManager.STATE_LOCKED;

	public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5;
	public static final int KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7;

	// 计费短信（号码与内容由运营商配置，此处为占位）
	private static final String SMS_NUMBER = "00000";

	/**
	 * The fixed 240 by 320 screen: painting, the box layouts and the viewport clamping all compute
	 * from these two values.
	 */
	private static final int WIDTH = 240;
	private static final int HEIGHT = 320;
	/**
	 * Load step 5 fills this many actor slots, pairing /data/actorN.dat with /img/actorN.png for N
	 * from 0 to 4.
	 */
	private static final int ACTOR_SLOTS = 5;

	private MIDlet midlet;
	private Thread thread;
	/**
	 * Cleared by destroy and read by the loop each frame; volatile makes the change visible to the
	 * loop's thread.
	 */
	private volatile boolean running;
	/**
	 * start replaces this with 1000 / fps; for example, 15 fps gives 66 ms.
	 */
	private int frameDelay = 100;

	public GameManager manager;
	private Image corner;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// 按键：按下的键在下一帧处理，方向键按住时持续移动
	private volatile int pendingKey;
	/**
	 * pendingKey keeps one press until the next frame takes it, and a second press within the same
	 * frame overwrites it. heldKey stays set until that same key is released, which lets battle
	 * walking go on while a direction is held.
	 */
	private volatile int heldKey;
	/**
	 * Records that the hero moved on the last battle frame, so refresh runs once when the
	 * direction stops.
	 */
	private boolean walking;

	public int loadStep;
	public int menuIndex;
	private String[] menuItems;
	public int settingsIndex;
	private int[] storyQueue;
	private int storyPos;
	private byte afterStory;
	public int cursorSlot;
	/**
	 * Stays -1 until the first battle. A win at town 0 leads to the ending; a win anywhere else
	 * hands over to the computer's turn.
	 */
	public int battleTown = -1;
	/**
	 * Index into GameManager2.armies of the enemy army that moves during ST_ENEMY_MARCH.
	 */
	public int marchingArmy = -1;
	/**
	 * Battle progress from computeProgress, drawn as an 84-pixel bar whose maximum is also 84.
	 */
	public int progress;
	public int equipRow, equipCol;
	private String taunt;
	private String general;
	private long stateTime;
	private String message;
	private long messageTime;
	/**
	 * -1 while no tip is shown; otherwise the turnFlags index (0 to 2) of the tip on screen, shown
	 * since tipTime.
	 */
	private int tipShown = -1;
	private long tipTime;
	/**
	 * flyPos[0][k] and flyPos[1][k] are the current x and y of the k-th picked-up item flying to
	 * the HUD; 0, 0 means that flight has not started.
	 */
	private int[][] flyPos = new int[2][4];

	public GameCanvas() {
	}

	public void init() {
		// Returns to the loading state and restarts at step 0, so the next frames load everything
		// again.
		GameManager.setState(ST_LOADING);
		loadStep = 0;
	}

	public void start(MIDlet midlet, int fps) {
		this.midlet = midlet;
		// Integer division: fps must be above 0, or this throws ArithmeticException.
		frameDelay = 1000 / fps;
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void setPaused(boolean paused) {
		GameManager.paused = paused;
	}

	public void pause() {
		GameManager.paused = true;
		GameManager.pauseTime = System.currentTimeMillis();
		SoundPlayer.stopCurrent();
	}

	public void destroy() {
		running = false;
		SoundPlayer.stopCurrent();
	}

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			try {
				// Taking and clearing the key handles each press once; a key that arrives during
				// update waits for the next frame.
				int key = pendingKey;
				pendingKey = 0;
				// While paused, update is skipped, so no game logic runs; only nonzero keys reach
				// pausedKey.
				if (GameManager.paused) {
					if (key != 0) pausedKey(key);
				} else {
					update(key);
				}
			} catch (Exception e) {
				// An exception ends only this frame's logic; the loop goes on and still paints.
				e.printStackTrace();
			}
			// Stops before repainting when destroy ran during this frame, for example from the
			// menu's exit entry.
			if (!running) break;
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - begin;
			try {
				// Sleeps for the rest of the frame but never less than 10 ms: with 100 ms frames,
				// a 30 ms frame sleeps 70 ms and a 120 ms frame sleeps 10 ms.
				Thread.sleep(Math.max(10, frameDelay - spent));
			} catch (InterruptedException e) {
			}
		}
	}

	protected void keyPressed(int keyCode) {
		pendingKey = keyCode;
		heldKey = keyCode;
	}

	protected void keyReleased(int keyCode) {
		// Releasing some other key leaves heldKey alone, and a newer press has already replaced
		// it, so only the last key pressed counts as held.
		if (heldKey == keyCode) heldKey = 0;
	}

	private void setState(byte state) {
		// Unlike calling GameManager.setState directly, this also stamps stateTime, which the 2.5
		// s taunt and the 1 s ending timeout measure from.
		GameManager.setState(state);
		stateTime = System.currentTimeMillis();
	}

	private void show(String text) {
		// paint shows the message for 1.5 s from messageTime and then clears it.
		message = text;
		messageTime = System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- 逻辑

	private void update(int key) throws Exception {
		// Some handlers run every frame even with key 0 (loading, both marches, the computer's
		// turn, battle), so they move on over time without input.
		switch (GameManager.getState()) {
		case ST_LOADING:
			load();
			break;
		case ST_MENU:
			menuKey(key);
			break;
		case ST_STORY:
			storyKey(key);
			break;
		case ST_HELP:
			if (key != 0) toMenu();
			break;
		case ST_SETTINGS:
			settingsKey(key);
			break;
		case ST_MAP:
			// updateFrame can change the state, so map keys are handled only if the screen is
			// still the map afterwards.
			manager.updateFrame(0, 0, -1, -1);
			if (GameManager.getState() == ST_MAP) mapKey(key);
			break;
		case ST_MARCH:
			marchStep();
			break;
		case ST_COMPUTER:
			computerTurn();
			break;
		case ST_ENEMY_MARCH:
			enemyMarchStep();
			break;
		case ST_TAUNT:
			// The taunt gives way to battle on FIRE or 5, or by itself 2.5 s after it was entered.
			if (key == KEY_FIRE || key == '5' || System.currentTimeMillis() - stateTime > 2500) {
				setState(ST_BATTLE);
			}
			break;
		case ST_BATTLE:
			battleTick(key);
			break;
		case ST_WON:
			if (key == KEY_FIRE || key == '5') {
				if (battleTown == 0) {
					TextRenderer.reset();
					setState(ST_ENDING);
				} else {
					setState(ST_COMPUTER);
				}
			}
			break;
		case ST_EQUIP:
			equipKey(key);
			break;
		case ST_DEFEAT:
			if (key == KEY_FIRE || key == '5') toMenu();
			break;
		case ST_LOCKED:
			lockedKey(key);
			break;
		case ST_ENDING:
			// The ending returns to the menu on any key, or once TextRenderer.active is 0 and at
			// least a second has passed since the ending began.
			if (key != 0 || (TextRenderer.active == 0 && System.currentTimeMillis() - stateTime > 1000)) toMenu();
			break;
		}
	}

	private InputStream open(String path) {
		return getClass().getResourceAsStream(path);
	}

	/**
	 * 载入资源，一帧一步。图片表必须先于地图载入（载入地图会改写 MapManager 的图片计数，其后的 loadImages 将跳过前面的条目）。
	 */
	private void load() throws Exception {
		// One case runs per frame and loadStep counts the steps done, which the loading bar draws
		// as 160 * loadStep / 7 pixels (after four steps, 91 pixels).
		switch (loadStep) {
		case 0:
			imageNormal = Image.createImage("/img/town_normal.png");
			imageSelected = Image.createImage("/img/town_selected.png");
			imageEnemy = Image.createImage("/img/town_enemy.png");
			imageSelectedEnemy = Image.createImage("/img/town_selected_enemy.png");
			imageArmy = Image.createImage("/img/army.png");
			imageHero = Image.createImage("/img/hero.png");
			Painter.sprites = Image.createImage("/img/num.png");
			corner = Image.createImage("/img/corner.png");
			break;
		case 1:
			MapManager.loadImages(new DataInputStream(open("/data/gameimg.xconf")));
			break;
		case 2:
			MapManager.loadTiles(new DataInputStream(open("/data/gameiteam.xconf")));
			break;
		case 3:
			MapManager.loadFixities(new DataInputStream(open("/data/gamefixity.xconf")));
			break;
		case 4:
			MapManager.loadHumans(new DataInputStream(open("/data/gamehuman.xconf")));
			break;
		case 5:
			// Slots are allocated before loadActor fills them.
			ActorManager.allocate(ACTOR_SLOTS);
			for (int i = 0; i < ACTOR_SLOTS; i++) {
				ActorManager.loadActor(i, "/data/actor" + i + ".dat", Image.createImage("/img/actor" + i + ".png"));
			}
			break;
		case 6:
			SoundPlayer.init(5, (byte) 0);
			// Settings are read before SoundPlayer.enabled is copied from soundEnabled.
			GameManager.loadSettings();
			SoundPlayer.enabled = GameManager.soundEnabled;
			manager = new GameManager();
			// ObjectRegistry is given the same manager instance the canvas uses.
			ObjectRegistry.manager = manager;
			// 先载入一张地图，使地图数组在第一场战斗前就存在
			MapManager.loadMapArray(new DataInputStream(open(GameManager.MAP_PATHS[0])));
			break;
		default:
			// Step 7 opens the menu and returns without incrementing; the state is no longer
			// loading, so load is not called again.
			toMenu();
			return;
		}
		loadStep++;
	}

	private void toMenu() {
		Vector items = new Vector();
		items.addElement("新游戏");
		// The continue entry appears only when save data exists, so the menu has four or five
		// items; menuKey therefore picks actions by label, not by position.
		if (GameManager.hasSaveData()) items.addElement("继续游戏");
		items.addElement("设置");
		items.addElement("帮助");
		items.addElement("退出");
		menuItems = new String[items.size()];
		items.copyInto(menuItems);
		// Also clears the pause, since pausedKey's right soft and the defeat and ending screens
		// all come here.
		menuIndex = 0;
		GameManager.paused = false;
		setState(ST_MENU);
	}

	private void menuKey(int key) {
		if (key == KEY_UP || key == '2') {
			// Adding length - 1 instead of subtracting 1 keeps the value non-negative: from 0 with
			// 5 items, (0 + 4) mod 5 = 4, the last entry.
			menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
		} else if (key == KEY_DOWN || key == '8') {
			menuIndex = (menuIndex + 1) % menuItems.length;
		} else if (key == KEY_FIRE || key == '5') {
			String item = menuItems[menuIndex];
			if (item.equals("新游戏")) {
				newGame();
			} else if (item.equals("继续游戏")) {
				continueGame();
			} else if (item.equals("设置")) {
				settingsIndex = 0;
				setState(ST_SETTINGS);
			} else if (item.equals("帮助")) {
				setState(ST_HELP);
			} else {
				// Any label not matched above is the exit entry: the loop is stopped before the
				// MIDlet is told it is destroyed.
				destroy();
				midlet.notifyDestroyed();
			}
		}
	}

	/** 清空上一局的人物，使战略层只有本局的韩信与秦军 */
	private void clearCampaign() {
		if (GameManager2.armies != null) {
			GameManager2.clearArmies();
		}
		GameManager2.resetState();
	}

	private void newGame() {
		// Unlike continueGame, this resets GameManager first and shows stories 0 and 2 before the
		// map, instead of restoring the save.
		GameManager.resetAll();
		clearCampaign();
		GameManager2.initTemplate();
		GameManager2.initTerritories();
		manager.reset();
		// The hero is the campaign's ID_PLAYER army, so the manager and the strategic layer work
		// on the same object.
		manager.setHero(GameManager2.findArmyByType(GameManager.ID_PLAYER));
		cursorSlot = 0;
		startStory(new int[] { 0, 2 }, ST_MAP);
	}

	private void continueGame() {
		clearCampaign();
		GameManager2.initTemplate();
		GameManager2.initTerritories();
		// restoreGame runs after the template and the territories are rebuilt, and before the
		// manager is reset and given the hero.
		GameManager.restoreGame();
		manager.reset();
		manager.setHero(GameManager2.findArmyByType(GameManager.ID_PLAYER));
		cursorSlot = 0;
		setState(ST_MAP);
	}

	private void startStory(int[] stories, byte after) {
		storyQueue = stories;
		storyPos = 0;
		afterStory = after;
		TypewriterText.reset();
		setState(ST_STORY);
	}

	private void storyKey(int key) {
		if (key == KEY_SOFT_RIGHT) {
			// Right soft moves storyPos past the end, so the check below goes to afterStory in the
			// same frame.
			storyPos = storyQueue.length;
		} else if (key == KEY_FIRE || key == '5') {
			// While the text waits, FIRE asks it to go on and the same story stays; once it is
			// done, FIRE moves to the next story with a fresh typewriter.
			if (TypewriterText.state == TypewriterText.STATE_WAITING) {
				TypewriterText.requestAdvance();
				return;
			} else if (TypewriterText.state == TypewriterText.STATE_DONE) {
				storyPos++;
				TypewriterText.reset();
			}
		}
		// Checked every frame, so the screen leaves as soon as the queue is used up.
		if (storyPos >= storyQueue.length) {
			setState(afterStory);
		}
	}

	private void settingsKey(int key) {
		if (key == KEY_UP || key == '2' || key == KEY_DOWN || key == '8') {
			// There are two entries, so 1 - index toggles between 0 and 1 for either direction.
			settingsIndex = 1 - settingsIndex;
		} else if (key == KEY_FIRE || key == '5') {
			if (settingsIndex == 0) {
				// Only the tip setting is saved here; the sound toggle takes effect at once but
				// saveSettings is not called for it.
				GameManager.settingEnabled = !GameManager.settingEnabled;
				GameManager.saveSettings();
			} else {
				GameManager.soundEnabled = !GameManager.soundEnabled;
				SoundPlayer.enabled = GameManager.soundEnabled;
				if (!SoundPlayer.enabled) SoundPlayer.stopCurrent();
			}
		} else if (key == KEY_SOFT_RIGHT || key == KEY_SOFT_LEFT) {
			toMenu();
		}
	}

	// ---------------------------------------------------------------- 战略地图

	/** 当前光标所指的邻接城镇，-1 表示没有 */
	public int cursorTown() {
		// Scans forward from cursorSlot, wrapping, for the first neighbour that is not -1, and
		// stores that slot so the cursor rests on a real town. For example, neighbours {-1, 4, -1,
		// 7} with cursorSlot 2 give slot 3 and town 7. Returns -1 when every entry is -1 or the
		// array is empty.
		byte[] neighbors = GameManager2.getSelectedNeighbors();
		for (int i = 0; i < neighbors.length; i++) {
			int slot = (cursorSlot + i) % neighbors.length;
			if (neighbors[slot] != -1) {
				cursorSlot = slot;
				return neighbors[slot];
			}
		}
		return -1;
	}

	private void moveCursor(int step) {
		byte[] neighbors = GameManager2.getSelectedNeighbors();
		for (int i = 1; i <= neighbors.length; i++) {
			// Adding length * i keeps the sum non-negative for step -1: with 4 slots, slot 0, step
			// -1 and i = 1, (0 - 1 + 4) mod 4 = 3. cursorSlot itself is tried last, and nothing
			// changes when every neighbour is -1.
			int slot = (cursorSlot + step * i + neighbors.length * i) % neighbors.length;
			if (neighbors[slot] != -1) {
				cursorSlot = slot;
				return;
			}
		}
	}

	private void mapKey(int key) {
		// 1、7、4、5 键移动光标，6 键确定（见帮助）；方向键与确定键同样可用
		if (key == '1' || key == '4' || key == KEY_UP || key == KEY_LEFT) {
			moveCursor(-1);
		} else if (key == '7' || key == '5' || key == KEY_DOWN || key == KEY_RIGHT) {
			moveCursor(1);
		} else if (key == '6' || key == KEY_FIRE) {
			int town = cursorTown();
			if (town != -1) {
				// Army 3 is the one the player sends, here and in marchStep.
				GameManager2.armies[3].setDestination(town);
				setState(ST_MARCH);
			}
		} else if (key == KEY_SOFT_LEFT) {
			equipRow = 0;
			equipCol = 0;
			setState(ST_EQUIP);
		} else if (key == KEY_SOFT_RIGHT) {
			pause();
		}
	}

	private void marchStep() throws Exception {
		// updateFrame can change the state, and the march then stops for this frame.
		manager.updateFrame(0, 0, -1, -1);
		if (GameManager.getState() != ST_MARCH) return;
		Army army = GameManager2.armies[3];
		// One step per frame until the army arrives.
		army.moveStep();
		if (army.isArrived()) {
			int town = army.getCurrentCity();
			GameManager2.currentIndex = town;
			cursorSlot = 0;
			// The march becomes a battle when the town is selected or an army stands in it;
			// otherwise the turn passes to the computer.
			if (GameManager2.territories[town].isSelected() || GameManager2.findArmyIndexByCity(town) != -1) {
				startBattle(town);
			} else {
				setState(ST_COMPUTER);
			}
		}
	}

	private void computerTurn() {
		// targetIndex and eventCode are cleared first, so a target found after updateFrame comes
		// from this turn.
		GameManager2.targetIndex = -1;
		GameManager.eventCode = -1;
		manager.updateFrame(0, 0, -1, -1);
		if (GameManager.getState() != ST_COMPUTER) return;
		int index = GameManager2.armyIndex;
		// The enemy marches only when updateFrame chose a target and the army slot is filled;
		// otherwise a message says the enemy holds, and play returns to the map.
		if (GameManager2.targetIndex != -1 && index != -1 && GameManager2.armies[index] != null) {
			marchingArmy = index;
			GameManager2.armies[index].setDestination(GameManager2.targetIndex);
			setState(ST_ENEMY_MARCH);
		} else {
			show("秦军按兵不动");
			setState(ST_MAP);
		}
	}

	private void enemyMarchStep() throws Exception {
		Army army = GameManager2.armies[marchingArmy];
		army.moveStep();
		if (!army.isArrived()) return;
		int town = army.getCurrentCity();
		// Reaching the hero's town (currentIndex) starts a battle there.
		if (town == GameManager2.currentIndex) {
			startBattle(town);
			return;
		}
		// 无人防守的城镇被秦军占领
		GameManager2.territories[town].setSelected(true);
		setState(ST_MAP);
		// updateFrame runs once more after the return to the map.
		manager.updateFrame(0, 0, -1, -1);
	}

	// ---------------------------------------------------------------- 战斗

	private void startBattle(int town) throws Exception {
		battleTown = town;
		Territory territory = GameManager2.territories[town];
		// The town is set to STATE_OWNED as the battle starts, before its outcome.
		territory.setState(Territory.STATE_OWNED);
		GameManager.chooseStage();
		manager.reset();
		MapManager.overlay = null;
		// chooseStage picks currentStage, which selects the map file; the overlay is cleared
		// before the load.
		MapManager.loadMapArray(new DataInputStream(open(GameManager.MAP_PATHS[GameManager.currentStage])));
		MapManager.processEvents();
		MapArray map = MapManager.getMapArray();

		// 地图上的韩信换成战略层的韩信，使升级和存档作用在同一人身上
		Human hero = GameManager2.findArmyByType(GameManager.ID_PLAYER);
		Human mapHero = manager.getHero();
		// The map's own hero is removed and the campaign hero takes its tile and size; if the map
		// has no hero, the campaign hero keeps its own position.
		if (mapHero != null && mapHero != hero) {
			manager.removeUnit(mapHero, false);
			place(hero, mapHero);
		}
		manager.setHero(hero);
		manager.registerUnit(map, hero, hero.getPosition());
		hero.standCheck(true);

		// 守城敌将：咸阳为 initTerritories 为它所建的张辽，其余为驻在该城的出征队伍
		Human enemy = null;
		if (town == 0) {
			// If several armies carry that name, the last one enumerated is used; if none does,
			// enemy stays null.
			for (Enumeration en = GameManager2.armiesById.elements(); en.hasMoreElements();) {
				Human army = (Human) en.nextElement();
				if ("张辽".equals(army.getName())) enemy = army;
			}
		} else if (GameManager2.findArmyIndexByCity(town) != -1) {
			enemy = GameManager2.getArmy(GameManager2.armies[GameManager2.findArmyIndexByCity(town)].getCityId());
		}
		general = null;
		Vector units = manager.getUnits();
		// Walking from the end keeps the remaining indices valid if removeUnit takes units out of
		// this vector. Every unit in the enemy id range is removed, and only the first one met
		// (the highest index) is replaced by the general, because enemy is set to null afterwards.
		for (int i = units.size() - 1; i >= 0; i--) {
			Human unit = (Human) units.elementAt(i);
			if (unit.getId() >= GameManager.ID_ENEMY_LIGHT && unit.getId() <= GameManager.ID_ENEMY_ELITE) {
				manager.removeUnit(unit, true);
				if (enemy != null) {
					place(enemy, unit);
					manager.addUnit(enemy);
					manager.registerUnit(map, enemy, enemy.getPosition());
					enemy.standCheck(true);
					general = enemy.getName();
					enemy = null;
				}
			}
		}
		GameManager.resetRound();
		progress = 0;
		// Clears the four item flights from the last battle.
		for (int k = 0; k < 4; k++) GameManager.itemCounts[0][k] = 0;
		ScreenWipe.screenHeight = HEIGHT;
		ScreenWipe.reset();
		if (general != null) {
			// The taunt story index is 5 + |nextInt mod 6|, so 5 to 10.
			taunt = GameManager.getStory(5 + Math.abs(GameManager.random.nextInt() % 6));
			setState(ST_TAUNT);
		} else {
			setState(ST_BATTLE);
		}
		// The viewport is computed here so the first battle frame already centres on the hero.
		updateViewport();
	}

	private static void place(Human human, Human at) {
		TileCoord position = at.getPosition();
		// Both the position and the target position take at's tile, along with its width and
		// height.
		human.setPosition(position);
		human.setTargetPosition(position);
		human.setWidth(at.getWidth());
		human.setHeight(at.getHeight());
	}

	private int directionOf(int key) {
		// Human.walk 的方向码：0 右，1 右上，2 上，3 左上，4 左，5 左下，6 下，7 右下
		switch (key) {
		case KEY_RIGHT: case '6': return 0;
		case '3': return 1;
		case KEY_UP: case '2': return 2;
		case '1': return 3;
		case KEY_LEFT: case '4': return 4;
		case '7': return 5;
		case KEY_DOWN: case '8': return 6;
		case '9': return 7;
		}
		// Keys with no direction, 0 included, give -1.
		return -1;
	}

	private void battleTick(int key) {
		Human hero = manager.getHero();
		if (key == KEY_SOFT_RIGHT) {
			// Pausing skips the rest of the tick, including movement and updateFrame.
			pause();
			return;
		}
		if (key == KEY_FIRE || key == '5') {
			// 连击：上一击的动作刚放完时再按，接下一段
			if (hero.getKind() != Human.STATE_2) {
				long now = System.currentTimeMillis();
				// A press within 800 ms of lastFrame with sceneIndex below 3 moves on a step;
				// anything else starts again at 1. Presses at 0, 500 and 1000 ms give 1, 2 and 3,
				// and the next one gives 1 again, since 3 is not below 3. Presses are ignored
				// while the hero is in STATE_2.
				if (GameManager.lastFrame != 0L && now - GameManager.lastFrame < 800 && GameManager.sceneIndex < 3) {
					GameManager.sceneIndex++;
				} else {
					GameManager.sceneIndex = 1;
				}
				manager.showHint();
			}
		} else if (key == KEY_SOFT_LEFT) {
			// 怒气满时施放大招
			if (GameManager.bonusTurns >= GameManager.bonusAmount && hero.getKind() != Human.STATE_2) {
				// Casting uses up the whole gauge.
				GameManager.bonusTurns = 0;
				manager.showMessage("big");
			}
		} else if (key == '*') {
			// '*', '#' and '0' use items 19, 20 and 21, in the same order as the HUD columns and
			// the tip keys.
			manager.useItem(GameManager.ITEM_ID_19);
		} else if (key == '#') {
			manager.useItem(GameManager.ITEM_ID_20);
		} else if (key == '0') {
			manager.useItem(GameManager.ITEM_ID_21);
		}
		// The held key comes first, so walking goes on while it is held; a tap already released
		// before this frame still moves once through key.
		int direction = directionOf(heldKey);
		if (direction == -1 && key != 0) direction = directionOf(key);
		if (direction != -1) {
			manager.heroHasFlag((byte) direction);
			walking = true;
		} else if (walking) {
			// When movement stops, refresh runs once.
			walking = false;
			manager.refresh();
		}

		// The viewport is updated before updateFrame, so the tile bounds match the hero's current
		// position.
		updateViewport();
		manager.updateFrame(minRow, minCol, maxRow, maxCol);
		// Progress is read only while the battle goes on; computeProgress can switch to ST_WON
		// without setState, so stateTime is stamped here.
		if (GameManager.getState() == ST_BATTLE) {
			progress = manager.computeProgress();
			if (GameManager.getState() == ST_WON) {
				stateTime = System.currentTimeMillis();
			}
		}
		// Events 7 and 9 each show a message, and the code is reset so each shows once.
		if (GameManager.eventCode == 7) {
			show("物品数量不足");
			GameManager.eventCode = -1;
		} else if (GameManager.eventCode == 9) {
			show("附近没有敌人");
			GameManager.eventCode = -1;
		}
		// Tips appear only with the setting on: the first turnFlags entry equal to 1 is shown for
		// 2.5 s, then marked 2 so it is not shown again. Only one tip shows at a time.
		if (tipShown == -1 && GameManager.settingEnabled) {
			for (int i = 0; i < 3; i++) {
				if (GameManager.turnFlags[i] == 1) {
					tipShown = i;
					tipTime = System.currentTimeMillis();
					break;
				}
			}
		} else if (tipShown != -1 && System.currentTimeMillis() - tipTime > 2500) {
			GameManager.turnFlags[tipShown] = 2;
			tipShown = -1;
		}
	}

	/**
	 * Set by updateViewport and read by paintBattle.
	 */
	private int offsetX, offsetY, minRow, minCol, maxRow, maxCol;

	private void updateViewport() {
		Human hero = manager.getHero();
		MapArray map = MapManager.getMapArray();
		// The centre is the hero's tile in pixels, plus its pixel offset, plus four times its
		// width (its height for y).
		int centerX = hero.getPosition().col * TileCoord.getTileWidth() + hero.getPixelX() + hero.getWidth() * 4;
		int centerY = hero.getPosition().row * TileCoord.getTileHeight() + hero.getPixelY() + hero.getHeight() * 4;
		// Clamped between WIDTH minus the map's pixel width and 0. With 16-pixel tiles and 30 rows
		// (480 pixels) the lower bound is -240: a centre at 100 gives min(0, 20) = 0, and a centre
		// at 400 gives max(-240, -280) = -240.
		offsetX = Math.max(WIDTH - map.getRows() * TileCoord.getTileWidth(), Math.min(0, WIDTH / 2 - centerX));
		// 地图上端停在 30 像素高的状态栏之下
		offsetY = Math.max(HEIGHT - map.getColumns() * TileCoord.getTileHeight(), Math.min(30, HEIGHT / 2 - centerY));
		Viewport.offsetX = offsetX;
		Viewport.offsetY = offsetY;
		// The visible tile range: with offsetY -50 and 16-pixel tiles, rows 3 to 23. With offsetY
		// 30, minRow becomes -1, which paintBattle clamps to 0.
		minRow = -offsetY / TileCoord.getTileHeight();
		maxRow = (-offsetY + HEIGHT - 1) / TileCoord.getTileHeight();
		minCol = -offsetX / TileCoord.getTileWidth();
		maxCol = (-offsetX + WIDTH - 1) / TileCoord.getTileWidth();
	}

	private void lockedKey(int key) {
		// A sent message (state 5) revives on the next frame without a key.
		if (SmsSender.state == 5) {
			revive();
		} else if (key == KEY_SOFT_LEFT || key == KEY_FIRE || key == '5') {
			// A stored save flag is used first and cleared, reviving with no send. A message is
			// sent only when the sender is idle or has failed, so none is sent while one is in
			// progress.
			if (GameManager.loadSaveFlag()) {
				GameManager.saveFlag(false);
				revive();
			} else if (SmsSender.state == -1 || SmsSender.state == 6) {
				SmsSender.send(SMS_NUMBER, StringTable.currentKey);
			}
		} else if (key == KEY_SOFT_RIGHT) {
			GameManager.saveFlag(false);
			setState(ST_DEFEAT);
		}
	}

	private void revive() {
		Human hero = manager.getHero();
		hero.setMaxX(hero.getMaxX());
		hero.standCheck(true);
		// paintLocked reads territory 18 to choose its title, so it is unmarked here.
		GameManager2.territories[18].setSelected(false);
		// The sender goes back to -1 so the next lock starts fresh, and play returns to
		// GameManager.savedState.
		SmsSender.reset();
		setState(GameManager.savedState);
	}

	private void equipKey(int key) {
		if (key == KEY_UP || key == '2') {
			// (row + 2) mod 3 steps back one row with wrap-around over three: 0 becomes 2.
			equipRow = (equipRow + 2) % 3;
		} else if (key == KEY_DOWN || key == '8') {
			equipRow = (equipRow + 1) % 3;
		} else if (key == KEY_LEFT || key == '4') {
			equipCol = (equipCol + 2) % 3;
		} else if (key == KEY_RIGHT || key == '6') {
			equipCol = (equipCol + 1) % 3;
		} else if (key == KEY_FIRE || key == '5') {
			// slotItems row 0 holds the worn item of each slot, and row equipRow + 1 holds that
			// slot's three choices. Choosing one copies it into row 0 and re-applies the bonuses;
			// 0 marks an empty choice and is ignored.
			int item = GameManager.slotItems[equipRow + 1][equipCol];
			if (item != 0) {
				GameManager.slotItems[0][equipRow] = item;
				GameManager.applyBonuses(GameManager2.findArmyByType(GameManager.ID_PLAYER));
			}
		} else if (key == KEY_SOFT_RIGHT || key == KEY_SOFT_LEFT) {
			setState(ST_MAP);
		}
	}

	private void pausedKey(int key) {
		// FIRE, 5 and left soft resume; right soft goes to the menu, which clears the pause.
		if (key == KEY_FIRE || key == '5' || key == KEY_SOFT_LEFT) {
			GameManager.paused = false;
		} else if (key == KEY_SOFT_RIGHT) {
			toMenu();
		}
	}

	// ---------------------------------------------------------------- 绘制

	protected void paint(Graphics g) {
		g.setClip(0, 0, WIDTH, HEIGHT);
		g.setFont(font);
		g.setColor(0);
		// Every frame first clears the whole screen to black.
		g.fillRect(0, 0, WIDTH, HEIGHT);
		switch (GameManager.getState()) {
		case ST_LOADING:
			g.setColor(0xffffff);
			g.drawString("载入中", WIDTH / 2, 140, Graphics.TOP | Graphics.HCENTER);
			g.drawRect(40, 170, 160, 8);
			g.fillRect(40, 170, 160 * loadStep / 7, 8);
			break;
		case ST_MENU:
			paintMenu(g);
			break;
		case ST_STORY:
			paintStory(g);
			break;
		case ST_HELP:
			box(g, 10, 60, WIDTH - 20, 160);
			g.setColor(0xffffff);
			TextRenderer.drawText(g, 0xffffff, GameManager.getStory(3), 20, 75, 15);
			break;
		case ST_SETTINGS:
			box(g, 30, 100, WIDTH - 60, 90);
			g.setColor(settingsIndex == 0 ? 0xffff00 : 0xffffff);
			g.drawString("物品提示：" + (GameManager.settingEnabled ? "开" : "关"), 50, 120, 0);
			g.setColor(settingsIndex == 1 ? 0xffff00 : 0xffffff);
			g.drawString("声音：" + (GameManager.soundEnabled ? "开" : "关"), 50, 150, 0);
			softKeys(g, null, "返回");
			break;
		case ST_MAP:
		case ST_MARCH:
		case ST_COMPUTER:
		case ST_ENEMY_MARCH:
			paintMap(g);
			break;
		case ST_TAUNT:
			paintBattle(g);
			// The taunt is drawn over the battle view.
			ScreenWipe.drawBars(g, 0, 12, WIDTH, WIDTH, true);
			box(g, 10, 230, WIDTH - 20, 70);
			g.setColor(0xff0000);
			g.drawString(general, 20, 236, 0);
			TextRenderer.drawText(g, 0xffffff, taunt, 20, 254, 13);
			break;
		case ST_BATTLE:
			paintBattle(g);
			break;
		case ST_WON:
			paintBattle(g);
			box(g, 30, 110, WIDTH - 60, 100);
			g.setColor(0xffff00);
			g.drawString("攻克城池", WIDTH / 2, 120, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString("斩敌 " + GameManager.killCount + "  金 " + GameManager.goldCoins, WIDTH / 2, 145, Graphics.TOP | Graphics.HCENTER);
			g.drawString("等级 " + manager.getHero().getFacing(), WIDTH / 2, 170, Graphics.TOP | Graphics.HCENTER);
			break;
		case ST_EQUIP:
			paintEquip(g);
			break;
		case ST_DEFEAT:
			g.setColor(0xff0000);
			g.drawString("兵败", WIDTH / 2, 140, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString("按 5 键返回", WIDTH / 2, 170, Graphics.TOP | Graphics.HCENTER);
			break;
		case ST_LOCKED:
			paintLocked(g);
			break;
		case ST_ENDING:
			TextRenderer.drawScrolling(g, 0xffffff, GameManager.getStory(4), 20, 40, WIDTH - 40, 240, 15, 100L, 1);
			// Restores the full-screen clip before the overlays below.
			g.setClip(0, 0, WIDTH, HEIGHT);
			break;
		}
		if (message != null) {
			// The message's expiry is checked here, so it lasts 1.5 s of painted frames.
			if (System.currentTimeMillis() - messageTime > 1500) {
				message = null;
			} else {
				box(g, 40, 140, WIDTH - 80, 30);
				g.setColor(0xffffff);
				g.drawString(message, WIDTH / 2, 148, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The pause box goes over every screen except loading.
		if (GameManager.paused && GameManager.getState() != ST_LOADING) {
			box(g, 50, 120, WIDTH - 100, 60);
			g.setColor(0xffffff);
			g.drawString("暂停", WIDTH / 2, 128, Graphics.TOP | Graphics.HCENTER);
			g.drawString("5 继续  右软键 主菜单", WIDTH / 2, 152, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void drawLine(Graphics g, int rgb, int x1, int y1, int x2, int y2) {
		g.setColor(rgb);
		g.drawLine(x1, y1, x2, y2);
	}

	private void box(Graphics g, int x, int y, int w, int h) {
		// The border colours and widths are set on ShapeDrawer for each box, and the clip is reset
		// after drawing.
		ShapeDrawer.setBorderArrays(new int[] { 0xc08040, 0x603010 }, new int[] { 2, 1 });
		ShapeDrawer.drawBorder(g, corner, 0x202030, x, y, w, h);
		g.setClip(0, 0, WIDTH, HEIGHT);
	}

	private void softKeys(Graphics g, String left, String right) {
		g.setColor(0xffffff);
		if (left != null) g.drawString(left, 2, HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (right != null) g.drawString(right, WIDTH - 2, HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void paintMenu(Graphics g) {
		g.setColor(0xffd080);
		g.drawString("楚汉", WIDTH / 2, 60, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < menuItems.length; i++) {
			g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
			g.drawString(menuItems[i], WIDTH / 2, 130 + i * 26, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void paintStory(Graphics g) {
		box(g, 10, 40, WIDTH - 20, 240);
		// Past the last story only the frame is drawn, since storyQueue[storyPos] would be out of
		// range.
		if (storyPos >= storyQueue.length) return;
		g.setColor(0xffffff);
		TypewriterText.lineHeight = 18;
		String text = GameManager.getStory(storyQueue[storyPos]);
		TypewriterText.drawTyping(g, text, 20, 55, 15, 11, 40, false);
		softKeys(g, null, "跳过");
	}

	private void paintMap(Graphics g) {
		g.setColor(0x305020);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		Territory[] territories = GameManager2.territories;
		for (int i = 0; i < territories.length; i++) {
			territories[i].drawLinks(g);
		}
		for (int i = 0; i < territories.length; i++) {
			territories[i].draw(g);
		}
		// The cursor frame is drawn only while the player chooses, not during marches or the
		// computer's turn.
		if (GameManager.getState() == ST_MAP) {
			int town = cursorTown();
			if (town != -1) {
				g.setColor(0xffff00);
				g.drawRect(territories[town].getPosX() - 2, territories[town].getPosY() - 2,
						imageSelected.getWidth() + 3, imageSelected.getHeight() + 3);
			}
		}
		for (int i = 0; i < GameManager2.armies.length; i++) {
			// An army is drawn only when its slot is filled and getArmy finds it by its city id.
			if (GameManager2.armies[i] != null && GameManager2.getArmy(GameManager2.armies[i].getCityId()) != null) {
				GameManager2.armies[i].draw(g);
			}
		}
		Human hero = GameManager2.findArmyByType(GameManager.ID_PLAYER);
		g.setColor(0xffffff);
		g.drawString("韩信 等级" + hero.getFacing() + " 金" + GameManager.goldCoins, 2, 2, 0);
		if (GameManager.getState() == ST_COMPUTER || GameManager.getState() == ST_ENEMY_MARCH) {
			g.drawString("秦军行动", WIDTH - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}
		softKeys(g, "装备", "暂停");
	}

	private void paintBattle(Graphics g) {
		MapArray map = MapManager.getMapArray();
		MapManager.drawTiles(g, offsetX, offsetY);
		// Draws rows from minRow - 2 to maxRow + 5 and columns from minCol - 2 to maxCol + 3,
		// capped by getColumns and getRows the same way updateViewport does.
		MapManager.drawCells(g, offsetX, offsetY, Math.max(0, minRow - 2), Math.min(map.getColumns(), maxRow + 5),
				Math.max(0, minCol - 2), Math.min(map.getRows(), maxCol + 3), System.currentTimeMillis());
		g.setClip(0, 0, WIDTH, HEIGHT);
		paintHud(g);
	}

	private void bar(Graphics g, int x, int y, int w, int value, int max, int color) {
		g.setColor(0x404040);
		g.fillRect(x, y, w, 5);
		// The max > 0 check avoids dividing by zero, and the width is clamped to 0..w: a value of
		// 30 out of 120 over 84 pixels gives 21 pixels.
		if (max > 0) {
			g.setColor(color);
			g.fillRect(x, y, Math.max(0, Math.min(w, value * w / max)), 5);
		}
	}

	private void paintHud(Graphics g) {
		Human hero = manager.getHero();
		g.setColor(0x000000);
		g.fillRect(0, 0, WIDTH, 30);
		g.setColor(0xffffff);
		g.drawString("等级" + hero.getFacing(), 2, 1, 0);
		bar(g, 50, 3, 84, hero.getHp(), hero.getMaxX(), 0xff2020);
		bar(g, 50, 11, 84, GameManager.bonusTurns, GameManager.bonusAmount, 0xffc000);
		bar(g, 50, 19, 84, progress, 84, 0x20a0ff);
		g.setColor(0xffffff);
		g.drawString("斩" + GameManager.killCount, 140, 1, 0);
		int[] hudX = { 140, 175, 210 };
		for (int i = 0; i < 3; i++) {
			// Each item shows the first character of its name followed by its stock, at x 140, 175
			// and 210.
			g.drawString(GameManager.getItemName(GameManager.ITEM_ID_19 + i).substring(0, 1) + GameManager.itemStock[i], hudX[i], 15, 0);
		}
		// 拾取的物品飞向状态栏
		for (int k = 0; k < 4; k++) {
			int kind = GameManager.itemCounts[0][k];
			if (kind == 0) continue;
			// A flight starts at itemCounts rows 1 and 2 and moves a third of the remaining
			// distance each frame: x from 20 toward 140 goes 60, 86, 104 and so on. Integer
			// division stalls once the gap is below 3, so a flight ends within 4 pixels and frees
			// its slot.
			if (flyPos[0][k] == 0 && flyPos[1][k] == 0) {
				flyPos[0][k] = GameManager.itemCounts[1][k];
				flyPos[1][k] = GameManager.itemCounts[2][k];
			}
			int tx = k < 3 ? hudX[k] : 140;
			flyPos[0][k] += (tx - flyPos[0][k]) / 3;
			flyPos[1][k] += (15 - flyPos[1][k]) / 3;
			String name = GameManager.getItemName(kind);
			g.setColor(0xffff80);
			g.drawString(name == null ? "+" : name, flyPos[0][k], flyPos[1][k], 0);
			if (Math.abs(tx - flyPos[0][k]) < 4 && Math.abs(15 - flyPos[1][k]) < 4) {
				GameManager.itemCounts[0][k] = 0;
				flyPos[0][k] = 0;
				flyPos[1][k] = 0;
			}
		}
		if (tipShown != -1) {
			String[] keys = { "*", "#", "0" };
			box(g, 20, 270, WIDTH - 40, 30);
			g.setColor(0xffffff);
			g.drawString("获得" + GameManager.getItemName(GameManager.ITEM_ID_19 + tipShown)
					+ "，按" + keys[tipShown] + "键使用", 30, 278, 0);
		}
	}

	private void paintEquip(Graphics g) {
		Human hero = GameManager2.findArmyByType(GameManager.ID_PLAYER);
		String[] slots = { "武器", "护甲", "饰品" };
		g.setColor(0xffffff);
		g.drawString("等级" + hero.getFacing() + " 生命" + hero.getHp() + "/" + hero.getMaxX(), 5, 5, 0);
		g.drawString("攻" + hero.getAttack() + " 防" + hero.getDefense() + " 金" + GameManager.goldCoins, 5, 22, 0);
		for (int r = 0; r < 3; r++) {
			int y = 50 + r * 70;
			String worn = GameManager.getItemName(GameManager.slotItems[0][r]);
			g.setColor(0xffd080);
			g.drawString(slots[r] + "：" + (worn == null ? "无" : worn), 5, y, 0);
			for (int c = 0; c < 3; c++) {
				String name = GameManager.getItemName(GameManager.slotItems[r + 1][c]);
				g.setColor(r == equipRow && c == equipCol ? 0xffff00 : 0xffffff);
				g.drawString(name == null ? "－" : name, 10 + c * 78, y + 22, 0);
			}
		}
		// Shows the stats of the highlighted choice.
		int[] stats = GameManager.getStats(GameManager.slotItems[equipRow + 1][equipCol]);
		g.setColor(0xffffff);
		g.drawString("攻" + stats[0] + " 防" + stats[1] + " 生命" + stats[2], 5, 262, 0);
		softKeys(g, null, "返回");
	}

	private void paintLocked(Graphics g) {
		box(g, 20, 90, WIDTH - 40, 140);
		g.setColor(0xff4040);
		g.drawString(GameManager2.territories[18].isSelected() ? "大本营失守" : "韩信阵亡", WIDTH / 2, 100, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xffffff);
		String text;
		// -1 prompts to send, 5 and 6 report the result, and the steps in between read as sending.
		switch (SmsSender.state) {
		case -1:
			text = "发送短信可原地复活";
			break;
		case 5:
			text = "发送成功";
			break;
		case 6:
			text = "发送失败";
			break;
		default:
			text = "发送中……";
			break;
		}
		g.drawString(text, WIDTH / 2, 140, Graphics.TOP | Graphics.HCENTER);
		softKeys(g, "发送", "放弃");
	}
}
