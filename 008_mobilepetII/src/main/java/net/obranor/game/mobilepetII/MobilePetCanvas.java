/*
 * Runs the game on one 128 by 128 full-screen canvas as a state machine over splash, title, help,
 * about, story, map, dialog, battle, result and pause states. A thread started by startGame
 * repeats one cycle: wait in pauseLoop while paused, paint through renderState, then advance the
 * current state in updateState and updateStateLogic, sleeping to fill 50 ms. Key callbacks only
 * change flags, cursors and timers that the next cycle reads, and changeState is the usual way
 * into a state, running its entry setup and remembering previousState. Update and paint share the
 * map: updateFighterTile writes each fighter's index plus 10 into the collision map, and drawTile
 * draws that fighter there and clears the marker. Level changes go through checkLevelExit, which
 * loads a map and lets setupLevelSprites rebuild the fighters array.
 */
package net.obranor.game.mobilepetII;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 内容：继承Canvas类，游戏核心类
public class MobilePetCanvas extends FullCanvas implements Runnable {

	/**
	 * Owning MIDlet; supplies the sprite, logo and UI images drawn here and the quit call used by
	 * the title menu.
	 */
	gameMidlet midlet;
	Display display;// 窗口
	/**
	 * The logical screen size; many drawing calls below use the literal 128 and its half, 64,
	 * instead.
	 */
	final int screenWidth = 128, screenHeight = 128;
	Thread gameThread = null;
	private RecordStore recordStore = null;
	/**
	 * Keeps run looping; the title menu's quit option clears it before asking the MIDlet to quit.
	 */
	boolean running;
	/**
	 * Set by entering the pause menu, by hideNotify and by the 9 key that opens the status screen.
	 */
	volatile boolean paused;// key handlers clear it while pauseLoop spins on it
	private Random random = new Random();
	// state 为当前状态, previousState 为上一状态, 在 changeState 中切换
	public int state = -1, previousState = -1, stunTimer = -1;
	/**
	 * Kept as bytes so they can be passed to changeState and exitState; the constructor starts in
	 * STATE_SPLASH.
	 */
	public static final byte STATE_MAP = 101, STATE_PAUSE_MENU = 102, STATE_TITLE = 103, STATE_HELP = 104,
			STATE_ABOUT = 105, STATE_STORY = 106, STATE_SPLASH = 115, STATE_BATTLE = 107, STATE_DIALOG = 110,
			STATE_RESULT = 111;

	/**
	 * drawMapView keeps its camera here: levelState and levelPhase are the pixel scroll in x and
	 * y, spriteIndex and screenY the first and last visible columns, screenX and viewState the
	 * first and last visible rows; mapRows counts tiles across and mapCols tiles down.
	 */
	MapLoader map = null;// 当前关卡地图
	/**
	 * Levels 1, 2 to 4, 5 to 7, 8 to 10 and 11 to 15 belong to areas 1 to 5; setupLevelSprites and
	 * checkLevelExit switch on it.
	 */
	private static byte currentLevel = 0;// 当前关卡
	private static byte spareByte = 0;
	public TaskManager gameData = null;
	/**
	 * redrawNeeded makes the next paint clear to black once; dirty asks the title, dialog and
	 * result screens to redraw parts they otherwise draw only once.
	 */
	private static boolean redrawNeeded = false, firstFrame = false,
			dirty = false;// 清屏标志，首帧标志，局部重绘标志
	private static boolean endFlag = false;// 剧情结束标志
	// 左、右、上、下方向键按下标志
	private static boolean leftHeld = false, rightHeld = false, upHeld = false, downHeld = false;
	/**
	 * Frame counter shared by several states with a different meaning in each: splash timing, the
	 * locked-area notice on the map, the story exit delay, the result countdown and the battle
	 * hint blink; several entries into a state reset it.
	 */
	static int animationValue = 0;
	private DirectGraphics directGraphics = null;
	static int pathCounter = 0;
	/**
	 * needsClear asks the dialog and story screens to repaint their background after the pause
	 * menu covered them; textResume lets the typewriter redraw a page it had stopped on.
	 */
	private static boolean needsClear = false, textResume = false;

	Sprite leftButton = null, rightButton = null;
	public Sprite player = null;// 主角
	public Sprite petSprite = null;// 当前宠物
	/**
	 * Fixed map characters; their kinds 13, 15, 18, 19 and 21 are the values drawMapState switches
	 * on to choose dialogue, and bossSprite is built from itemButton.
	 */
	Sprite menuButton = null, itemButton = null, extraButton = null, bossSprite = null, exitButton = null;
	Sprite[] mapSprites = null;
	/**
	 * Element i is marked in the collision map as i plus 10, so the array order must match what
	 * drawTile reads back.
	 */
	public Sprite[] fighters = null;// 当前关卡中的精灵, 0 为主角
	public int fighterCount = -1;
	/**
	 * Milliseconds spent on the last paint and update, used by run to decide how long to sleep.
	 */
	long frameTime;// 每帧耗时
	/**
	 * Set in drawTile to 11 during battle and otherwise to 10 + fighters.length - 1, so marker
	 * values from 10 up to it map to fighter indexes; with four fighters the range is 10 to 13.
	 */
	public int tileLimit;// 碰撞图中精灵编号的上限

	private static String siteUrl = "www.studio.example";
	/**
	 * Refreshed from the record store each time the title state is entered; the Continue option
	 * works only when it is 1.
	 */
	private byte saveStatus = 0;// 1 表示有存档
	private static final String titleText = "随身宠闯禁地";
	/**
	 * 1 is the opening story, 2 the one shown on first reaching level 10, 3 the final one that
	 * returns to the title; -1 means none is running.
	 */
	private static byte endingStage = -1;// 剧情序号
	private static String[] mapNames = null;
	/**
	 * Null makes drawMapState choose the text array again from the engaged character's kind; it is
	 * nulled when a dialog ends.
	 */
	private static String[] speciesNames = null;// 当前对话的文本
	private static final String keyHint = "9键";
	private String levelSuffix = "级";
	private String moneyLabel = "钱:";
	private static final String emptyString = "", vsLabel = "VS";
	private int menuIndex = 0;// 当前页第一个字的位置
	/**
	 * True while the instant text mode is on a bracket character, which is then not drawn.
	 */
	private static boolean inBracket = false;
	/**
	 * Values 1 to 3 pick areaNames entries 0 to 2; the notice shows on level 1 while
	 * animationValue is above 0.
	 */
	private static int lockedArea = -1;// 未被允许进入的区域
	private static final String keyText10 = "长老未批准进入";
	String areaNames[] = { "爪哇洞", "宠物森林", "试练塔" };
	private int helpPage = 0;
	/**
	 * Wraps over 0 to 4, the five title options handled by handleMenuAction.
	 */
	private int menuCursor = 0;// 主菜单光标
	/**
	 * Wraps over 0 to 3: map, diary, bag and pet stats.
	 */
	private int tabIndex = 0;// 状态界面的页签
	/**
	 * Wraps over 0 to 2, matching the order of continueOptions.
	 */
	private int optionCursor = 0;// 暂停菜单光标
	/**
	 * textSpeed zero tells the next drawTypewriterText call to start a new text, after which it
	 * holds the characters per line; textLength is that text's length and textCounter how many
	 * characters have been written.
	 */
	private int textSpeed = 0, textLength = 0, textCounter = 0;
	private static boolean textDone = false, textPaused = false;
	/**
	 * Delay in milliseconds slept after each typewriter step: 150 by default, 10 after the 5 key
	 * or FIRE speeds the text up.
	 */
	private long idleTimer;
	/**
	 * Position of the dialog text box, set to 5, 93 while a dialog is drawn and reset to 0 on
	 * leaving dialog or result.
	 */
	public int boxX, boxY;
	public int selectedFighter;
	/**
	 * areaIndex is the current area, 1 to 5, used from 1 to index area names and map boxes;
	 * maxArea is the highest area reached.
	 */
	public int areaIndex, maxArea;
	/**
	 * Index into fighters of the character the player is talking to, or -1; set on touching a
	 * non-monster and cleared when its turnCount runs out.
	 */
	private int activeFighter;
	public static boolean storySeen = false;
	public static boolean soundOn = false;
	public int money = 0, winScore = 0, loseScore = 0, winBonus = 0;
	/**
	 * Progress counter shared by drawFlash and drawWipe; entering the map or a battle sets it back
	 * to 0.
	 */
	private int shakeLevel = 0;
	private byte[] unusedBuffer = null;
	private int[] fighterDigits = null;// 战斗双方等级的各位数字
	public Sprite[] battleFighters = null;// 战斗中的玩家和对手
	/**
	 * Game flags in five rows of two; row 1 column 1 is the heal count that the battle 1 key
	 * spends, and row 2 column 1 is story progress that decides extra characters on levels 1 and
	 * 15.
	 */
	public byte[][] flags = null;
	public byte rewardLevel = 0;
	/**
	 * Up to five logged event codes, with eventCount as the next free index; 90 is logged when the
	 * quest item is picked up and 81 after the second story.
	 */
	public byte[] eventLog = new byte[5];
	public byte eventCount = 0;
	/**
	 * Per ball: [0] 1-based image/kind index (0 means empty), [1] level (strength), [2] lives /
	 * 127, [3] lives % 127.
	 */
	public byte[][] itemSlots = new byte[2][4];// 两个宠物球中的宠物
	/**
	 * Index 0 belongs to the pet in use and indexes 1 and 2 to the two balls; swapPartyMember
	 * exchanges index 0 with slot + 1 together with the pet.
	 */
	public byte[] partyAttack = new byte[3];
	public byte[] partyDefense = new byte[3];
	/**
	 * pathLength is the next free index; trackPath compares the last seven floors against
	 * GameData.patternBytes.
	 */
	private byte[] playerPath = new byte[15];// 走过的关卡记录
	private byte pathLength = 0;
	/**
	 * Last tower level from 11 to 15 that trackPath recorded, used to decide when the floor record
	 * restarts.
	 */
	private byte pathState = 0;
	/**
	 * battleMode is true while the 9 key status screen is open; mapReady gates the area banner
	 * and, while true, blocks that 9 key, as does battleFlag.
	 */
	private static boolean mapReady = false, battleFlag = false, battleMode = false, confirmHeld = false;

	/**
	 * Indexed by pet image number minus one; the values go into range and timer, which
	 * updateFighterTile subtracts from x and y to get a sprite's top-left drawing corner.
	 */
	public static final byte tileBaseAttack[] = { 10, 13, 15, 11, 9, 8, 10, 21, 16, 16, 21, 10, 9, 9, 9, 9, 9, 10, 9, 9, },
			tileBaseDefense[] = { 19, 27, 17, 13, 14, 24, 17, 33, 26, 28, 46, 30, 26, 26, 26, 26, 26, 30, 26, 26, };

	private static final String levelLabel = "等级", expLabel = "经验", lifeLabel = "生命:", dialogTitle = "攻击:",
			defenseLabel = "防御:", bagLabel = "背包", exitHint = "按9键退出", mapTitle = "地图", diaryLabel = "日记",
			petAttributeLabel = "宠物属性", onBodyLabel = "身上:";
	public static final String petBallLabel = "宠物球:", ballLabel = "球";
	/**
	 * Order matches optionCursor: resume, quit to title, save.
	 */
	private static final String[] continueOptions = { "继续游戏", "退出游戏", "保存游戏" };// 暂停子菜单

	/**
	 * Builds the map with 16 by 16 tiles before the sprites, which take their images from the
	 * MIDlet, then sets new-game values and the task manager and starts on the splash screen;
	 * startGame must still be called to run the frame loop.
	 */
	public MobilePetCanvas(Display display, gameMidlet midlet) {
		this.display = display;
		this.midlet = midlet;
		map = new MapLoader(this.midlet, this, 16, 16);// 设置游戏格子大小16*16
		redrawNeeded = true;
		firstFrame = true;
		initSprites();
		resetState();
		gameData = TaskManager.getInstance(this);
		animationValue = 0;
		state = STATE_SPLASH;
	}

	/**
	 * Puts money, flag rows 0 and 1, the two balls and the party bonuses back to new-game values,
	 * with 500 money and 20 in the heal count; other flag rows are left as they are, so resetGame
	 * zeroes them first.
	 */
	private void resetState() {
		rewardLevel = 2;
		if (flags == null) {
			flags = new byte[5][2];
		}

		flags[0][0] = 0x50;
		flags[0][1] = 0;
		flags[1][0] = 0x52;
		flags[1][1] = 20;
		money = 500;
		maxArea = 1;
		storySeen = false;
		for (int i = 0; i < itemSlots.length; i++) {
			for (int j = 0; j < itemSlots[0].length; j++) {
				itemSlots[i][j] = 0;
			}
		}
		for (int i = 0; i < 3; i++) {
			partyAttack[i] = 0;
			partyDefense[i] = 0;
		}
	}

	/**
	 * Asks the title screen to redraw itself when the canvas becomes visible again.
	 */
	public void showNotify() {
		if (state == STATE_TITLE) {
			dirty = true;
		}
	}

	/**
	 * Moves any running play state into the pause menu when the canvas is hidden, painting it at
	 * once. For dialog and story, stepping textCounter back one with textResume set lets the next
	 * typewriter call redraw the whole stopped page over the cleared panel and stop again at the
	 * same page end.
	 */
	public void hideNotify() {
		if (state == STATE_MAP || state == STATE_BATTLE
				|| state == STATE_DIALOG || state == STATE_STORY) {
			if (state == STATE_DIALOG || state == STATE_STORY) {
				needsClear = true;

				if (textPaused) {
					textResume = true;
					textCounter--;
				}
			}

			paused = true;
			changeState(STATE_PAUSE_MENU);
			repaint();
			serviceRepaints();
			Thread.yield();
		}

	}

	/**
	 * Creates the player and fixed map characters from MIDlet images and one template sprite per
	 * level image, with size 1 to 7 so each size minus one indexes the stat tables; the starting
	 * pet is copied from the first template.
	 */
	private void initSprites() {
		player = new Sprite(midlet.playerImage, (byte) 12, 2, 3);
		menuButton = new Sprite(midlet.fatherImage, (byte) 13, 1, 1);
		itemButton = new Sprite(midlet.npcImage, (byte) 15, 1, 1);
		extraButton = new Sprite(midlet.peterImage, (byte) 18, 1, 1);
		bossSprite = new Sprite(itemButton, (byte) 19);
		exitButton = new Sprite(midlet.icon, (byte) 21, 1, 1);
		player.size = 12;
		menuButton.size = 13;
		itemButton.size = 15;
		extraButton.size = 18;
		bossSprite.size = 19;
		exitButton.size = 20;

		player.setSpeed(1, 1, 1, 3);
		player.setSpeed(8, 22);
		menuButton.setSpeed(8, 22);
		itemButton.setSpeed(6, 22);
		extraButton.setSpeed(8, 23);
		exitButton.setSpeed(8, 23);
		mapSprites = new Sprite[7];
		for (int i = 0; i < 7; i++) {
			mapSprites[i] = new Sprite(midlet.levelImages[i], (byte) (i + 22), 1, 1);
			mapSprites[i].size = i + 1;
		}
		createPetSprite(1);// 初始宠物
	}

	public void stopGame() {
	}

	/**
	 * Sets the loop flags before starting the frame thread, since run reads running from its first
	 * pass.
	 */
	public void startGame() {
		running = true;
		paused = false;
		new Thread(this).start();

	}

	/**
	 * Holds the frame thread while paused. With the status screen on its map tab it keeps
	 * animating at about 50 ms per step; in the pause menu it repaints without sleeping; in other
	 * paused states it loops until a key handler or menu choice clears paused.
	 */
	public void pauseLoop() {
		while (paused) {

			if ((this.tabIndex == 0) && (battleMode == true)
					&& (state == STATE_MAP)) {
				long millis = System.currentTimeMillis();
				animationValue++;
				repaint();
				millis = System.currentTimeMillis() - millis;
				if (millis < 50) {
					sleepMillis(50 - millis);
				}
			} else if (state == STATE_PAUSE_MENU) {
				repaint();
			}
		}
	}

	/**
	 * Frame pacing. For example, a 12 ms frame sleeps 38 ms, and a frame over 50 ms does not
	 * sleep. The paint is finished before each update: drawTile clears the sprite markers that
	 * the update writes again, and a level change rebuilds the map the paint reads.
	 */
	public void run() {// 重绘、更新后休眠至每帧50ms
		while (running) {
			// Runs first, so a paused game neither paints nor updates in this loop until paused is
			// cleared.
			pauseLoop();
			frameTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			updateState();
			updateStateLogic();
			frameTime = System.currentTimeMillis() - frameTime;
			if (frameTime < 50) {
				sleepMillis(50 - frameTime);
			}
		}

	}

	/**
	 * Redraws the tile range from the last drawMapView call without moving the camera; rows run
	 * from screenX to viewState and columns from spriteIndex to screenY.
	 */
	public void drawAllTiles(Graphics graphics) {
		for (int i = map.screenX; i <= map.viewState; i++) {
			for (int j = map.spriteIndex; j <= map.screenY; j++) {
				drawTile(graphics, j, i);
			}
		}
	}

	// 以实体为中心计算可见区域并绘制地图
	public void drawMapView(Graphics graphics, int entityX, int entityY) {
		// Centres the view on the entity, clamped to the map. Example: with 20 tiles of 16 px
		// across, the map is 320 wide and the largest scroll is 192; an entity at x 300 gives 236,
		// clamped to 192, so the first column is 12 and the last is 12 + 8 + 3 = 23, clamped to
		// 19.
		map.levelState = entityX - 64;
		map.levelPhase = entityY - 64;
		if (map.levelState < 0) {
			map.levelState = 0;
		}
		if (map.levelPhase < 0) {
			map.levelPhase = 0;
		}

		if (map.levelState >= (map.tileWidth * map.mapRows - 128)) {
			map.levelState = (map.tileWidth * map.mapRows - 128);
		}
		if (map.levelPhase > (map.tileHeight * map.mapCols - 128)) {
			map.levelPhase = (map.tileHeight * map.mapCols - 128);
		}

		map.spriteIndex = map.levelState / map.tileWidth;
		map.screenX = (map.levelPhase) / map.tileHeight;
		// Three tiles beyond the eight that fit on screen are included, then clamped to the last
		// column and row.
		map.screenY = (map.spriteIndex) + ((128) / map.tileWidth) + 3;
		map.viewState = map.screenX + ((128) / map.tileHeight) + 3;
		if (map.screenY >= map.mapRows) {
			map.screenY = map.mapRows - 1;
		}
		if (map.viewState >= map.mapCols) {
			map.viewState = map.mapCols - 1;
		}
		graphics.setColor(0xFFFFFF);
		for (int i = map.screenX; i <= map.viewState; i++) {
			for (int j = map.spriteIndex; j <= map.screenY; j++) {
				// A tile that throws is logged and skipped, so the rest of the view is still
				// drawn.
				try {
					drawTile(graphics, j, i);
				} catch (Exception e) {
					System.out.println("paintTile wrong");
					e.printStackTrace();
				}
			}
		}
	}

	// 输入要绘制的图块x，y，坐标
	public void drawTile(Graphics graphics, int x, int y) {
		if (x >= 0 && y >= 0) {
			graphics.drawImage(map.tileImages[map.tileMap[y][x] - 1],
					x * map.tileWidth - map.levelState,
					y * map.tileHeight - map.levelPhase,
					Graphics.LEFT | Graphics.TOP);

			if (state == STATE_BATTLE) {
				tileLimit = 11;
			} else {
				tileLimit = 10 + fighters.length - 1;
			}

			// 碰撞图中的 10 以上的值表示站在该格的精灵
			if (map.collisionMap[x][y] >= 0xA
					&& map.collisionMap[x][y] <= MobilePetCanvas.this.tileLimit) {
				// Marker minus 10 is the fighter index; a marker of 12 draws fighters[2].
				int doCode = map.collisionMap[x][y] - 0xA;

				if (state != STATE_BATTLE) {

					int w = 0;// 怪物上下浮动

					// 绘制怪物的阴影
					if (fighters[doCode].kind >= 0x16) {
						// Monsters, kind 22 and above, get an ellipse shadow at their feet and bob
						// down one pixel on even animationValue frames.
						graphics.setColor(0x000000);
						graphics.fillArc(fighters[doCode].x - map.levelState
								- 6, fighters[doCode].y
								- MobilePetCanvas.this.map.levelPhase - 4, 12,
								8, 0, 360);
						if (animationValue % 2 == 0)
							w = 1;
					}
					// A flipped fighter is drawn through DirectGraphics with a horizontal flip, so
					// the frame column is counted from the right: with 4 columns and frame 1 the
					// image is shifted left by two frame widths.
					if (fighters[doCode].flipped) {
						graphics.setClip(
								fighters[doCode].startCol
										- MobilePetCanvas.this.map.levelState,
								fighters[doCode].startRow
										- MobilePetCanvas.this.map.levelPhase,
								fighters[doCode].frameWidth,
								fighters[doCode].frameHeight);
						graphics.clipRect(
								fighters[doCode].startCol
										- MobilePetCanvas.this.map.levelState,
								fighters[doCode].startRow
										- MobilePetCanvas.this.map.levelPhase,
								fighters[doCode].frameWidth,
								fighters[doCode].frameHeight);

						// 水平翻转绘制
						this.directGraphics = DirectUtils.getDirectGraphics(graphics);
						this.directGraphics.drawImage(
								fighters[doCode].image,
								-fighters[doCode].frameWidth
										* (fighters[doCode].frameCols - 1 - fighters[doCode].frames[fighters[doCode].frameIndex])
										+ fighters[doCode].startCol
										- MobilePetCanvas.this.map.levelState,
								-fighters[doCode].frameHeight
										* fighters[doCode].rowIndex
										+ fighters[doCode].startRow
										- MobilePetCanvas.this.map.levelPhase,
								Graphics.LEFT | Graphics.TOP,
								DirectGraphics.FLIP_HORIZONTAL);
					} else {

						graphics.setClip(
								fighters[doCode].startCol
										- MobilePetCanvas.this.map.levelState,
								fighters[doCode].startRow
										- MobilePetCanvas.this.map.levelPhase,
								fighters[doCode].frameWidth,
								fighters[doCode].frameHeight);
						graphics.drawImage(
								fighters[doCode].image,
								-fighters[doCode].frameWidth
										* fighters[doCode].frames[fighters[doCode].frameIndex]
										+ fighters[doCode].startCol
										- MobilePetCanvas.this.map.levelState,
								-fighters[doCode].frameHeight
										* fighters[doCode].rowIndex
										+ fighters[doCode].startRow
										- MobilePetCanvas.this.map.levelPhase
										+ w,
								Graphics.TOP | Graphics.LEFT);
					}

				}
				// 恢复对屏幕的裁剪
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// The marker is cleared once handled and the next update writes it again from the
				// fighter's current tile, so a moving fighter leaves no stale marker; during
				// battle markers are cleared without drawing any fighter.
				map.collisionMap[x][y] = 0;
			}
			drawTileEffects(graphics, x, y);
		}
	}

	// 画图块上的附加物件
	private void drawTileEffects(Graphics graphics, int b, int c) {
		if (map.collisionMap[b][c] == 35) {
			if ((MapLoader.currentMapId >= 1 && MapLoader.currentMapId <= 4)
					|| (MapLoader.currentMapId >= 8 && MapLoader.currentMapId <= 10)) {
				switch (map.collisionMap[b][c]) {
				case 35:
					graphics.drawImage(
							midlet.idImage,
							(1 + b) * 16 - map.levelState,
							(1 + c) * 16 - map.levelPhase,
							Graphics.BOTTOM | Graphics.RIGHT
					);
					break;

				default:
					break;
				}
			}
		}
		if (map.collisionMap[b][c] == 0x26) {
			if (MapLoader.currentMapId >= 0xb
					&& MapLoader.currentMapId <= 0xf) {
					switch (map.collisionMap[b][c]) {
					case 0x26:
						// Uses the directGraphics field, obtained in renderState on the first
						// paint or replaced by the last flipped fighter draw.
						this.directGraphics.drawImage(
								this.midlet.dialogImage,
								(1 + b) * 16 - this.map.levelState ,
								(1 + c) * 16 - this.map.levelPhase,
								Graphics.BOTTOM | Graphics.RIGHT,
							DirectGraphics.FLIP_HORIZONTAL);
						graphics.drawImage(
								this.midlet.dialogImage,
								(1 + b) * 16 - this.map.levelState - 6,
								(1 + c) * 16 - this.map.levelPhase,
								 Graphics.BOTTOM | Graphics.RIGHT);
						break;

					default:
						break;
					}
			}
		}
		// setupLevelSprites places the item at decor cell 10, 8 and updateFighterTile clears it on
		// pickup, so it is drawn only until collected.
		if (MapLoader.currentMapId == 2 && b > 9 && c > 7) {
			if (this.map.decorMap[b][c] == 90)
				graphics.drawImage(this.midlet.bookImage, (1 + b) * 16
						- this.map.levelState,
						(1 + c) * 16 - this.map.levelPhase,
						Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * All drawing goes through renderState, so paint stays one dispatch on state.
	 */
	protected void paint(Graphics graphics) {
		renderState(graphics);

	}

	// 将宠物球中的宠物与当前宠物交换
	private void swapPartyMember(int slot) {
		// Requires a non-empty slot, since the slot's image number minus one indexes levelImages;
		// callers check that first, and -1 does nothing. Example: a ball holding size 3 gives the
		// pet levelImages[2] and range 15, timer 17 from the tables, while the old pet is packed
		// into the same slot.
		if (slot == -1)
			return;
		byte[] memberInfo = new byte[4];
		for (int i = 0; i < 4; i++) {
			memberInfo[i] = itemSlots[slot][i];
		}
		itemSlots[slot][0] = (byte) petSprite.size;
		itemSlots[slot][1] = (byte) petSprite.strength;
		itemSlots[slot][2] = (byte) (petSprite.lives / 127);
		itemSlots[slot][3] = (byte) (petSprite.lives % 127);
		petSprite.size = memberInfo[0];
		petSprite.setImage(midlet.levelImages[memberInfo[0] - 1]);
		petSprite.frameWidth = midlet.levelImages[memberInfo[0] - 1].getWidth();
		petSprite.frameHeight = midlet.levelImages[memberInfo[0] - 1]
				.getHeight();
		petSprite.strength = memberInfo[1];
		petSprite.lives = 127 * memberInfo[2] + memberInfo[3];
		petSprite.range = MobilePetCanvas.tileBaseAttack[petSprite.size - 1];
		petSprite.timer = MobilePetCanvas.tileBaseDefense[petSprite.size - 1];

		byte memberInfo_1 = partyAttack[slot + 1];
		byte memberInfo_2 = partyDefense[slot + 1];
		partyAttack[slot + 1] = partyAttack[0];
		partyDefense[slot + 1] = partyDefense[0];
		partyAttack[0] = memberInfo_1;
		partyDefense[0] = memberInfo_2;
		memberInfo = null;

		collectGarbage();

	}

	/**
	 * Any release clears every direction and confirm flag, so releasing one of two held keys stops
	 * both.
	 */
	protected void keyReleased(int keyCode) {
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		downHeld = false;
		confirmHeld = false;
		player.setAnimation(-1, GameData.requiredStates);
	}

	/**
	 * Digit keys are matched by their codes, 50 for 2 through 57 for 9 and 0x31 to 0x34 for 1 to
	 * 4, next to the game action of the same key; key code -6 opens the pause menu from play
	 * states.
	 */
	protected void keyPressed(int keyCode) {

		int i = getGameAction(keyCode);

		if (((state == STATE_MAP) || (state == STATE_BATTLE)
				|| (state == STATE_STORY) || (state == STATE_DIALOG))
				&& (keyCode == -6)) {// 暂停
			// Same preparation as hideNotify, so the interrupted text page can be redrawn on
			// resume.
			if ((state == STATE_DIALOG) || (state == STATE_STORY)) {
				needsClear = true;
				if (textPaused) {
					textResume = true;
					textCounter--;
				}
			}
			changeState(STATE_PAUSE_MENU);

			return;
		}

		switch (state) {

		case STATE_MAP:

			// While the status screen is open, left and right change its tab, wrapping over 0 to
			// 3; the held flag is still set, but movement does not run because the loop is paused.
			if ((i == Canvas.RIGHT) || (keyCode == 54)) {
				player.startAnimation();
				rightHeld = true;
				if (battleMode) {
					tabIndex++;
					textSpeed = 0;
					if (tabIndex == 4) {
						tabIndex = 0;
					}
					repaint();

				}
				// Setting the engaged character's turnCount to 2 makes updateBattleFighter end the
				// conversation within a frame or two once the player moves.
				if (activeFighter != -1) {
					fighters[activeFighter].turnCount = 2;
				}
				break;
			} else if ((i == Canvas.LEFT) || (keyCode == 52)) {
				player.startAnimation();

				leftHeld = true;
				if (battleMode) {
					tabIndex--;
					textSpeed = 0;
					if (tabIndex == -1) {
						tabIndex = 3;
					}
					repaint();
				}
				if (activeFighter != -1) {
					fighters[activeFighter].turnCount = 2;
				}

				break;
			} else if (((i == Canvas.UP) || (keyCode == 50)) && !(battleMode && tabIndex == 2)) {// on the bag tab 2 picks ball 2

				player.startAnimation();
				upHeld = true;
				if (activeFighter != -1) {
					fighters[activeFighter].turnCount = 2;
				}
				break;

			} else if ((i == Canvas.DOWN) || (keyCode == 56)) {
				player.startAnimation();
				downHeld = true;
				if (activeFighter != -1) {
					fighters[activeFighter].turnCount = 2;
				}
				break;

			} else if (((keyCode == 53) || (i == Canvas.FIRE))
					&& (player.talking) && (battleMode == false) ) {
				// The 5 key or FIRE starts a dialog only while player.talking is set, which
				// updateBattleFighter keeps true while a character is engaged, and only with the
				// status screen closed.
				if ((activeFighter != -1) && (state != STATE_DIALOG)) {

					gameData.handleEvent(fighters[activeFighter], petSprite);

					changeState(STATE_DIALOG);
				}

				break;

			} else if ((mapReady == false) && (keyCode == 57)
					&& (battleFlag == false)) {// 打开或关闭状态界面
				// The 9 key toggles the status screen and paused together, so pauseLoop holds the
				// game while the screen is shown; it opens on the map tab.
				battleMode = !battleMode;
				tabIndex = 0;
				paused = !paused;
				if (paused) {
					repaint();
				}

				break;

			} else if ((battleMode == true) && (tabIndex == 2)) {// 背包页, 1/2 键换出宠物
				int slot = -1;
				if (keyCode == 0x31) {
					if (itemSlots[0][0] != 0) {
						swapPartyMember(0);
						repaint();
					}

				} else if (keyCode == 0x32) {
					if (itemSlots[1][0] != 0) {
						swapPartyMember(1);
						repaint();
					}

				}

				break;
			}

			break;

		case STATE_PAUSE_MENU:
			// Confirm acts on the highlighted option. Resume sets state back directly without
			// changeState, so no entry setup runs again; it unpauses unless the status screen was
			// open, except after a dialog or story, where needsClear forces the unpause. Quit
			// resets the game and goes to the title; save runs only when no save is in progress
			// and returns the cursor to resume on success.
			if ((keyCode == -6) || (keyCode == 53) || (i == Canvas.FIRE)) {
				switch (optionCursor) {
				case 0:
					if (needsClear) {
						paused = false;
						state = previousState;

					} else {

						state = previousState;
						if (battleMode == false) {
							paused = false;
						}
						repaint();

					}
					break;
				case 1:
					previousState = -1;
					resetGame();
					changeState(STATE_TITLE);
					paused = false;
					menuCursor = 0;
					break;
				case 2:
					if (!GameRecords.saving && GameRecords.saveGame(recordStore, this)) {
						optionCursor = 0;
					}
					break;
				}
				break;
			}

			// Up and down move the cursor over the three options with wrap-around.
			if (i == Canvas.UP) {
				optionCursor--;
				if (optionCursor == -1) {
					optionCursor = 2;
				}
			} else if (i == Canvas.DOWN) {
				optionCursor++;
				if (optionCursor == 3) {
					optionCursor = 0;
				}
			}
			break;
		case STATE_TITLE:

			// Left/right or 4/6 cycle through the five title options; confirm runs the highlighted
			// one.
			if ((i == Canvas.RIGHT) || (keyCode == 54)) {
				menuCursor++;
				if (menuCursor == 5) {
					menuCursor = 0;
				}
				dirty = true;
			} else if ((i == Canvas.LEFT) || (keyCode == 52)) {
				menuCursor--;
				if (menuCursor == -1) {
					menuCursor = 4;
				}
				dirty = true;
			} else if ((keyCode == -6) || (i == Canvas.FIRE) || (keyCode == 53)) {
				handleMenuAction(menuCursor);
			}
			break;
		case STATE_HELP:
			// Help pages wrap over 0 to 3; key code -7 returns to the title.
			if ((i == Canvas.DOWN) || (i == Canvas.FIRE) || (keyCode == 55)
					|| (keyCode == -6) || (keyCode == 53)) {
				helpPage++;
				if (helpPage == 4) {
					helpPage = 0;
				}
			} else if ((i == Canvas.UP) || (keyCode == 50)) {
				helpPage--;
				if (helpPage == -1) {
					helpPage = 3;
				}
			} else if (keyCode == -7) {
				exitState(STATE_HELP);
				changeState(STATE_TITLE);
			}
			break;
		case STATE_ABOUT:
			// Same paging as help, except that the forward digit is 8 instead of 7.
			if (keyCode == -7) {
				exitState(STATE_ABOUT);
				changeState(STATE_TITLE);
			}

			if ((i == Canvas.DOWN) || (i == Canvas.FIRE) || (keyCode == 56)
					|| (keyCode == -6) || (keyCode == 53)) {
				helpPage++;
				if (helpPage == 4) {
					helpPage = 0;
				}
			} else if ((i == Canvas.UP) || (keyCode == 50)) {
				helpPage--;
				if (helpPage == -1) {
					helpPage = 3;
				}
			}
			break;
		case STATE_STORY:
		case STATE_DIALOG:
			if ((textPaused == false) && ((keyCode == 53) || (i == Canvas.FIRE))) {// 加快文字显示
				// Lowers the per-character sleep from 150 ms to 10 ms.
				idleTimer = 10;
			}
			if ((textPaused == true) && ((i == Canvas.FIRE) || (keyCode == 53))) {// 翻页
				textPaused = false;
				// Clearing textPaused lets the next page start, back at 150 ms per character.
				idleTimer = 150;
			}
			break;
		case STATE_BATTLE:
			// The 5 key or FIRE opens or closes the battle menu only when the pet's tick is 21. It
			// also sets skillTimer to -30 and battleTimer to 135, which the menu uses, plus 2, as
			// the position of the heal count.
			if ((keyCode == 53) || (i == Canvas.FIRE)) {
				System.out.println("this.fighters[0].sprite_magic is "
						+ battleFighters[0].tick);
				if (battleFighters[0].tick == 21) {
					BattleRules.skillTimer = -30;
					BattleRules.battleTimer = 135;
					BattleRules.battleInit = !BattleRules.battleInit;
					animationValue = 0;
				}
				break;
			} else if ((BattleRules.battleInit) && (BattleRules.skillTimer >= 1)) {
				// Menu keys 1 to 4 are accepted only while the menu is open and BattleRules has
				// raised skillTimer to at least 1.
				if (keyCode == 0x34) {// 逃跑
					// Fleeing sends the enemy home and sets state straight to the map, so the
					// level's fighters are kept as they are.
					this.battleFighters[1].resetToHome();
					keepClearOf(this.player, this.battleFighters[1]);
					animationValue = 0;
					this.collectGarbage();
					this.state = STATE_MAP;
					break;
				}
				if (keyCode == 0x31) {// 加血
					// Healing needs a remaining heal in flags[1][1]; it costs 20 tick, floored at
					// 0, and closes the menu.
					if (flags[1][1] > 0) {
						animationValue = 0;
						BattleRules.regenHp(this.battleFighters[0]);
						flags[1][1]--;
						this.battleFighters[0].tick -= 20;
						if (this.battleFighters[0].tick < 0) {
							this.battleFighters[0].tick = 0;
						}

						BattleRules.skillTimer = -30;
						BattleRules.battleTimer = 135;
						BattleRules.battleInit = !BattleRules.battleInit;
						break;
					}
					if (flags[1][1] == 0) {
					}
					break;
				}
				if (keyCode == 0x32) {// 魔法
					// Magic starts a 15-frame timer with the enemy inactive; updateState counts it
					// down and then takes the enemy's target's elseSlot + 5 from its health.
					animationValue = 0;
					this.battleFighters[0].tick = 0;
					this.battleFighters[0].counter = 0;
					BattleRules.timer2 = 15;
					this.battleFighters[1].inactive = true;
					BattleRules.battleInit = false;
					break;
				}
				if (keyCode == 0x33) {// 捕捉
					animationValue = 0;
					// Catch chance: the enemy's hpPercent result capped at 80, minus its petLV
					// value and a third of its strength, floored at 1. Example: 95 is capped to
					// 80, and with petLV 10 and strength 9 the chance is 80 - 10 - 3 = 67, so a
					// roll from 1 to 100 must be below 67. Kinds 0x32 to 0x34 get -1 and can never
					// be caught.
					int petHp = 80;
					if ((petHp = BattleRules.hpPercent(this.battleFighters[1],
							this.battleFighters[0])) > 80) {
						petHp = 80;
					}
					System.out.println("rate is " + petHp);
					petHp -= BattleRules.petLV[this.battleFighters[1].size - 1];
					if ((petHp -= (this.battleFighters[1].strength / 3)) < 1) {
						petHp = 1;
					}
					// 这三种怪物无法捕捉
					if ((this.battleFighters[1].kind == 0x32)
							|| (this.battleFighters[1].kind == 0x33)
							|| (this.battleFighters[1].kind == 0x34)) {
						petHp = -1;
					}
					if (((1 + Math
							.abs((this.random.nextInt()) % 100)) < petHp)) {
						System.out.println("success catch...");
						TaskManager.selectedTask = 0x0;
						// Option 200 keeps the caught monster off the map for 200 map frames
						// before updateState sends it home. The catch goes into the first empty
						// ball, or replaces ball 1 when both are full.
						this.battleFighters[1].option = 200;
						if (this.itemSlots[0][0] == 0)
							this.storeFighterInSlot(1,
									this.battleFighters[1]);
						else if (this.itemSlots[1][0] == 0)
							this.storeFighterInSlot(2,
									this.battleFighters[1]);
						else
							this.storeFighterInSlot(1,
									this.battleFighters[1]);
						// State is set to the map first, so changeState records it as
						// previousState and the result screen returns there.
						this.state = STATE_MAP;
						this.collectGarbage();
						this.changeState(STATE_RESULT);
						break;
					} else {
						// A failed catch shows the failure text for 10 battle paints, empties the
						// pet's tick and closes the menu.
						BattleRules.timer_time = 10;
						this.battleFighters[0].tick = 0;
						BattleRules.skillTimer = -30;
						BattleRules.battleTimer = 135;
						BattleRules.battleInit = !BattleRules.battleInit;
					}
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Packs a fighter into ball 1 or 2 in the itemSlots layout; any other number is ignored.
	 */
	private void storeFighterInSlot(int i, Sprite spr) {
		switch (i) {
		case 1:
			itemSlots[0][0] = (byte) spr.size;
			itemSlots[0][1] = (byte) spr.strength;
			itemSlots[0][2] = (byte) (spr.lives / 127);
			itemSlots[0][3] = (byte) (spr.lives % 127);
			break;
		case 2:
			itemSlots[1][0] = (byte) spr.size;
			itemSlots[1][1] = (byte) spr.strength;
			itemSlots[1][2] = (byte) (spr.lives / 127);
			itemSlots[1][3] = (byte) (spr.lives % 127);
			break;

		default:
			break;
		}
	}

	/**
	 * Advances state timers and fighters once per frame, after the paint. On the map it handles
	 * only fighters inside the visible tiles plus a margin of up to 20 px, counts monster
	 * cooldowns, writes collision markers, and turns contact with the player into a battle or a
	 * conversation.
	 */
	private void updateState() {

		switch (state) {

		case STATE_MAP:

			// Cycles 0 to 99; checkLevelExit sets 30 to show the locked-area notice, which then
			// stays up for the 70 frames until the counter wraps to 0.
			if (animationValue < 100) {
				animationValue++;
				if (animationValue == 100)
					animationValue = 0;
			}
			for (int j = 0; j < fighters.length; j++) {
				if (fighters[j].option == 0) {
					if ((fighters[j].x >= (map.spriteIndex * 16 - 20))
							&& (fighters[j].x <= (map.screenY * 16 + 20))
							&& (fighters[j].y >= (map.screenX * 16 - 10))
							&& (fighters[j].y <= (map.viewState * 16 + 20))) {
						if (fighters[j].kind >= 22
								&& fighters[j].turnCount > 0) {
							fighters[j].turnCount--;
						}

						updateFighterTile(fighters[j], j);

						// The first monster touched with its cooldown at 0 fires its event and,
						// unless that event opened a result screen, starts a battle with a
						// 30-frame cooldown; returning skips the remaining fighters this frame.
						if (j != 0 && fighters[0].collidesWith(fighters[j])) {
							// 碰到怪物
							if (fighters[j].kind >= 22) {
								if (fighters[j].turnCount == 0) {// 冷却时间已过
									triggerEvent(fighters[j].kind);

									if (state != STATE_RESULT) {

										fighters[j].turnCount = 30;
										startBattle(fighters[j]);
										changeState(STATE_BATTLE);
									}
									return;
								}
							} else {
								// Touching a non-monster character engages it for 200 countdown
								// steps and stops both sprites.
								fighters[j].turnCount = 200;
								if (activeFighter != -1 && activeFighter != j) {
									fighters[activeFighter].startAnimation();
								}
								activeFighter = j;
								fighters[j].setAnimation(-1,
										GameData.requiredStates);
								fighters[0].speed = 0;
								fighters[activeFighter].speed = 0;
								fighters[0].advance(1, false);
							}
						}
					}
				} else if (fighters[j].option > 0) {
					// A positive option is a respawn countdown: at 0 the fighter returns home with
					// a 10-frame cooldown; negative options, set for beaten bosses, keep it out of
					// both branches.
					fighters[j].option--;
					if (fighters[j].option == 0) {
						fighters[j].resetToHome();
						fighters[j].turnCount = 10;
					}
				}
			}
			break;
		case STATE_STORY:
			if (textDone) {
				animationValue++;
			}
			break;
		case STATE_BATTLE:
			// Counts down the magic timer started by the 2 key; when it reaches 0 the enemy takes
			// target.elseSlot + 5 damage, floored at 0, and becomes active again.
			if (BattleRules.timer2 > 0) {
				BattleRules.timer2--;
				if (BattleRules.timer2 == 0) {
					battleFighters[1].inactive = false;
					BattleRules.pauseControl = false;
					battleFighters[1].health -= battleFighters[1].target.elseSlot + 5;
					if (battleFighters[1].health < 0) {
						battleFighters[1].health = 0;
					}
				}
			}
			for (int i = 0; i < battleFighters.length; i++) {
				// Recomputes each fighter's top-left drawing corner from its position and table
				// offsets before BattleRules moves it.
				battleFighters[i].startCol = battleFighters[i].x - battleFighters[i].range;
				battleFighters[i].startRow = battleFighters[i].y - battleFighters[i].timer;
				try {
					BattleRules.updateFrame(battleFighters[i], map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (battleFighters[i].health == 0) {
					repaint();
					// A defeated enemy of kinds 50 to 52 is a boss: option -1 keeps it off the
					// map, the state goes straight back to the map and grantBossReward runs; other
					// enemies go through onVictory. A defeated pet sends the enemy home and moves
					// the player clear before onDefeat.
					if (i == 1) {
						if (battleFighters[1].kind != 50 && battleFighters[1].kind != 51
								&& battleFighters[1].kind != 52) {
							BattleRules.onVictory(battleFighters[0], this);
						} else {
							battleFighters[1].option = -1;
							BattleRules.grantExperience(battleFighters[0], this);
							collectGarbage();
							state = STATE_MAP;
							grantBossReward(battleFighters[1].kind);
						}
					} else if (i == 0) {
						battleFighters[1].resetToHome();
						keepClearOf(player, battleFighters[1]);
						BattleRules.onDefeat(battleFighters[0], this);
					}
				}
			}
			BattleRules.addSkillCharge();
			if (BattleRules.battleInit) {
				// While the menu is open animationValue is held at 5000, which stops the key hint
				// that drawBattleScreen blinks only below that value.
				animationValue = 5000;
			}
			break;
		case STATE_DIALOG:
			// Keeps writing markers during a dialog, so the map redrawn behind the text still
			// shows the characters.
			for (int i = 0; i < fighters.length; i++) {
				updateFighterTile(fighters[i], i);
			}
			break;
		case STATE_RESULT:
			// Counts down the 30 frames set on entering the result state; updateStateLogic leaves
			// the state at 0.
			if (animationValue > 0) {
				animationValue--;
			}
			break;
		case STATE_SPLASH:
			// Drives the splash timing in renderState: first logo below 80 frames, second below
			// 160, then the title.
			animationValue++;
			break;

		default:
			break;
		}
	}

	/**
	 * Applies player movement and character wandering on the map, leaves the story once it has
	 * finished, and animates the battle sprites.
	 */
	private void updateStateLogic() {
		switch (state) {
		case STATE_MAP:
			player.updateAnimation();

			// A horizontal move is applied only when no vertical key is held, and the reverse as
			// well, so there is no diagonal movement.
			if (rightHeld && !upHeld && !downHeld) {
				player.moveRight(map.tileWidth * (map.mapRows) - 2);
			}
			if (leftHeld && !upHeld && !downHeld) {
				player.moveLeft(2);
			}
			if (upHeld && !leftHeld && !rightHeld) {
				player.moveUp(10);
			}

			if (downHeld && !leftHeld && !rightHeld) {
				player.moveDown(map.tileHeight
						* (map.mapCols));

			}
			player.updateBounds();

			player.moveIfFree(map, 1);

			// Only visible, active non-player fighters wander; each one's boundLeft value picks
			// the updateBattleFighter mode.
			for (int j = 0; j < fighters.length; j++)
				if ((j != 0) && (fighters[j].option == 0)) {
					if ((fighters[j].x >= (map.spriteIndex * 16 - 20))
							&& (fighters[j].x <= (map.screenY * 16 + 20))
							&& (fighters[j].y >= (map.screenX * 16 - 10))
							&& (fighters[j].y <= (map.viewState * 16 + 20))) {

						fighters[j].updateAnimation();

						updateBattleFighter(fighters[j], fighters[j].boundLeft);

					}
				}

			break;
		case STATE_STORY:
			if (textDone) {
				endFlag = true;
			}
			// animationValue rises only after the text is done, so the story ends 26 frames after
			// its last character. Stage 2 records its progress, and stages 1 and 2 then load level
			// 1 in area 1; stage 3 resets the game and returns to the title.
			if (animationValue > 25) {
				exitState(STATE_STORY);
				System.out.println("exitState....");
				if (endingStage == 2) {
					dirty = false;
					redrawNeeded = true;
					flags[2][1] = 3;
					eventLog[eventCount] = 81;
					eventCount++;
					gameData.taskList[8][2]++;
				} else if (endingStage == 3) {
					if (textDone) {
						endFlag = true;
					}
					System.out.println(".....to menu...");
					previousState = -1;
					endingStage = -1;
					resetGame();
					state = STATE_TITLE;
					changeState(STATE_TITLE);
					paused = false;
					menuCursor = 0;
					break;
				}
				endingStage = -1;
				currentLevel = 1;
				areaIndex = 1;
				map.loadMap(currentLevel);
				changeState(STATE_MAP);
			}
			break;
		case STATE_BATTLE:
			battleFighters[0].updateAnimation();
			battleFighters[1].updateAnimation();
			break;
		case STATE_RESULT:
			if (animationValue == 0) {
				exitState(STATE_RESULT);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Undoes the per-state text and timer fields when leaving a state, with textSpeed 0 so the
	 * next text starts fresh. Dialog and result go straight back to previousState here without
	 * changeState's entry setup; other states change nothing.
	 */
	private void exitState(byte state1) {

		switch (state1) {

		case STATE_TITLE:
			redrawNeeded = true;
			break;
		case STATE_STORY:
			animationValue = 0;
			textCounter = 0;
			textSpeed = 0;
			idleTimer = 0;

			endFlag = false;
			textDone = false;
			textPaused = false;
			redrawNeeded = true;

			// The player is placed at 32, 64 only when the story is still the current state.
			if (this.state == STATE_STORY) {
				player.setPosition(32, 64, false);
			}
			break;
		case STATE_DIALOG:
			boxX = 0;
			boxY = 0;
			selectedFighter = -1;
			animationValue = 0;

			textCounter = 0;
			textSpeed = 0;
			idleTimer = 0;
			endFlag = false;
			textDone = false;
			textPaused = false;

			state = previousState;
			redrawNeeded = true;
			break;
		case STATE_RESULT:
			boxX = 0;
			boxY = 0;
			selectedFighter = -1;
			animationValue = 0;
			textCounter = 0;
			textSpeed = 0;
			idleTimer = 0;
			endFlag = false;
			textDone = false;
			textPaused = false;
			animationValue = 0;

			TaskManager.selectedTask = -1;
			if (gameData.rewardCount != 0) {
				this.gameData.rewardCount = 0;
			}
			this.state = this.previousState;
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the screen once after redrawNeeded, gets the DirectGraphics wrapper on the first
	 * paint and reuses it, then draws the current state.
	 */
	private void renderState(Graphics graphics) {
		if (redrawNeeded) {
			clearScreen(graphics);
			redrawNeeded = false;
		}
		if (directGraphics == null) {
			directGraphics = DirectUtils.getDirectGraphics(graphics);
		}

		switch (state) {
		case STATE_MAP:
			drawMapScreen(graphics);
			break;
		case STATE_PAUSE_MENU:
			drawPauseMenu(graphics);
			break;
		case STATE_TITLE:
			drawTitleScreen(graphics);
			break;
		case STATE_HELP:
			drawHelpScreen(graphics);
			break;
		case STATE_ABOUT:
			drawAboutScreen(graphics);
			break;
		case STATE_STORY:
			drawStoryScreen(graphics);
			break;
		case STATE_BATTLE:
			drawBattleScreen(graphics);
			break;
		case STATE_DIALOG:
			drawMapState(graphics);
			break;
		case STATE_RESULT:
			drawResultScreen(graphics);
			break;
		case STATE_SPLASH:
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, 128, 128);
			// The splash shows the first logo for 80 frames and the second with the site text
			// until frame 160; each logo reference and the text are then nulled so their memory
			// can be collected, and the title follows.
			if (animationValue < 80) {
				graphics.drawImage(midlet.logo2, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
				break;
			}
			if (animationValue < 160) {
				midlet.logo2 = null;
				graphics.drawImage(midlet.logo3, 64, 20, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0);
				graphics.drawString(siteUrl, 64, 103, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			midlet.logo3 = null;
			siteUrl = null;
			collectGarbage();
			animationValue = 0;
			changeState(STATE_TITLE);
			break;
		default:
			break;
		}

	}

	/**
	 * Runs the entry setup for the new state, then records the old state as previousState. If
	 * setup throws, the error is logged and the state is not changed, because the assignment comes
	 * after the switch.
	 */
	public void changeState(byte newState) {

		try {
			switch (newState) {
			case STATE_MAP:
				redrawNeeded = true;
				shakeLevel = 0;
				activeFighter = -1;
				animationValue = 0;
				// Rebuilds the fighters for currentLevel; checkLevelExit and the Continue option
				// load that level's map before calling this.
				setupLevelSprites();
				break;
			case STATE_PAUSE_MENU:
				optionCursor = 0;
				// paused makes pauseLoop hold the frame thread while it keeps repainting the menu.
				paused = true;
				break;

			case STATE_TITLE:
				redrawNeeded = true;
				dirty = true;
				menuCursor = 0;
				saveStatus = 0;
				// The Continue option is enabled only when the record store reports a save.
				if (GameRecords.isSaveAvailable(recordStore)) {
					saveStatus = 1;
				}

				collectGarbage();
				break;
			case STATE_HELP:
				redrawNeeded = true;
				helpPage = 0;
				break;
			case STATE_ABOUT:
				helpPage = 0;
				redrawNeeded = true;
				break;

			case STATE_STORY:
				dirty = true;
				redrawNeeded = true;
				textDone = false;
				textPaused = false;
				endFlag = false;
				animationValue = 0;
				break;
			case STATE_BATTLE:
				redrawNeeded = true;
				animationValue = 0;
				BattleRules.timer_time = 0;
				BattleRules.setupLayout(map);
				for (int i = 0; i < battleFighters.length; i++) {
					BattleRules.initBattle(battleFighters[i], this);
				}
				pathCounter = 0;
				shakeLevel = 0;
				BattleRules.setupLayout(map);
				break;
			case STATE_DIALOG:
				textDone = false;
				textPaused = false;
				endFlag = false;
				animationValue = 0;
				textSpeed = 0;
				dirty = true;
				break;
			case STATE_RESULT:
				textDone = false;
				textPaused = false;
				endFlag = false;
				animationValue = 0;
				textSpeed = 0;
				// The result screen stays for 30 frames, counted down by updateState.
				animationValue = 30;
				dirty = true;
				break;
			default:
				break;
			}
			// previousState is what dialog, result and the pause menu return to.
			previousState = state;
			state = newState;

		} catch (Exception e) {
			System.out.println("enterOtherState wrong happend");
			e.printStackTrace();
		}
	}

	/**
	 * Shows one of four credit pages, five lines each, 17 px apart.
	 */
	private void drawAboutScreen(Graphics graphics) {

		clearScreen(graphics);
		graphics.setColor(0xffffff);
		graphics.drawString("==关于==", 64, 8, Graphics.TOP | Graphics.HCENTER);

		for (int i = 0; i < 5; i++) {
			graphics.drawString(GameData.creditsText[helpPage][i], 5, 26 + 17
					* i, Graphics.TOP | Graphics.LEFT);
		}

		// 页码
		graphics.drawString((helpPage + 1) + "/" + 4, 64, 128 - 15, Graphics.TOP | Graphics.HCENTER);

		graphics.drawString(" 翻页                        退出", 0, 128 - 15,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Shows six lines of the current help page, with the page count taken from the help text.
	 */
	private void drawHelpScreen(Graphics graphics) {
		clearScreen(graphics);
		graphics.setColor(0xffffff);
		graphics.drawString("=游戏帮助=", 64, 8, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < 6; i++) {
			graphics.drawString(GameData.helpText[helpPage][i], 5, 26 + 17 * i,
					Graphics.TOP | Graphics.LEFT);

		}

		// 页码
		graphics.drawString((helpPage + 1) + "/" + GameData.helpText.length, 64,
				128 - 15, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(" 翻页                        退出", 0, 113,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Only the highlighted option is drawn, under the title.
	 */
	private void drawTitleScreen(Graphics graphics) {

		graphics.setColor(10276388);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_LARGE));
		graphics.setColor(16711680);

		graphics.drawString(titleText, 64, 30, 0x10 | Graphics.HCENTER);

		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		graphics.setColor(0xFFFFFF);
		// 无存档时 "继续" 项显示为红色
		if(menuCursor == 1){
			if(saveStatus == 0)
			graphics.setColor(16711680);
		}
		graphics.drawString(GameData.menuOptions[menuCursor], 67, 98,
				0x10 | Graphics.HCENTER);
	}

	/**
	 * Types the story for the current stage into an 8 by 8 character grid on black, one more
	 * character per frame, then sleeps idleTimer; once the text is done, drawFlash closes a
	 * coloured border in from the screen edge.
	 */
	private void drawStoryScreen(Graphics graphics) {
		if (needsClear) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			needsClear = false;
		}

		if (!endFlag) {
			if (endingStage == 1) {
				drawTypewriterText(graphics, 8, 8,
						"宠物岛发生了大嘴花袭击人的事件，卡林及时赶到击退了大嘴花。当询问长老此事时，长老在困惑的同时决定让卡林去宠物平原寻找宠物学家比特先生。"
						, 0, 12, 5, 104, false, false, true, false, 0);
			} else if (endingStage == 2) {
				drawTypewriterText(
						graphics,
						8,
						8,
						"..!神兽受伤了,卡林和神兽交谈后取得了森林水晶,回到了宠物村.",
						0, 12, 5, 104, false, false, true, false, 0);
			} else if (endingStage == 3) {
				drawTypewriterText(
						graphics,
						8,
						8,
						" 卡林终于找到了那堵墙。此时一个神秘人出现了。他身后竟然跟着克雷斯特，他向卡林发起了攻击，因为实力悬殊太大，神秘人使用魔法把卡林击晕了。很久以后，卡林醒来，发现自己在黑暗中：这里是哪里？身上的宠物呢？",
						0, 12, 5, 104, false, false, true, false, 0);
			}
			sleepMillis(idleTimer);
		}

		if (endFlag) {
			drawFlash(graphics, 14344394);
		}
	}

	/**
	 * Draws the battle: a fixed tile background, the level header, both health and energy bars,
	 * hint and failure text, each fighter with its shadow and effect, the menu when open, and the
	 * wipe on top.
	 */
	private void drawBattleScreen(Graphics graphics) {
		for (int i = 0; i < GameData.terrainGrid[0].length; i++) {
			for (int j = 0; j < GameData.terrainGrid.length; j++) {
				// terrainGrid is indexed row first and holds 1-based tile numbers.
				graphics.drawImage(midlet.map02Tiles[GameData.terrainGrid[j][i] - 1],
						i * 16, j * 16, Graphics.TOP | Graphics.LEFT);
			}
		}

		this.drawVersusHeader(graphics);

		for (int i = 0; i < this.battleFighters.length; i++) {
			this.drawHealthBar(graphics, this.battleFighters[i]);
			this.drawEnergyBar(graphics, this.battleFighters[i]);
		}

		// The hint is hidden one frame in every 40 while the pet's tick is 19 and no catch failure
		// is showing.
		if (this.battleFighters[0].tick == 19 && BattleRules.timer_time == 0
				&& animationValue < 5000) {
			animationValue++;
			graphics.setColor(0xFF);
			if (animationValue % 40 != 0) {
				graphics.drawString("按5键切换战斗菜单", 64, 108, Graphics.HCENTER
						| Graphics.TOP);
			}
		}
		// Decrements in paint, so the failure text lasts 10 paints.
		if (BattleRules.timer_time > 0) {
			BattleRules.timer_time--;
			graphics.setColor(0xFF0000);
			graphics.drawString("捕捉失败", 64, 108, Graphics.HCENTER
					| Graphics.TOP);
		}
		for (int i = 0; i < this.battleFighters.length; i++) {
			graphics.setColor(0);

			// The clip limits the fill to the 12 by 8 shadow under the fighter.
			graphics.setClip(this.battleFighters[i].x - this.map.levelState - 6,
					 this.battleFighters[i].y - this.map.levelPhase
							- 4, 12, 8);

			graphics.fillArc(this.battleFighters[i].x - this.map.levelState - 6,
					 this.battleFighters[i].y - this.map.levelPhase
							- 4, 12, 8, 0, 360);
			this.battleFighters[i].paint(graphics, this.battleFighters[i].startCol
					- this.map.levelState, this.battleFighters[i].startRow
					- this.map.levelPhase, DirectGraphics.FLIP_HORIZONTAL,
					this.directGraphics);

			// An inactive fighter, hit by magic, flashes l1Image above it on every third value of
			// timer2.
			if (this.battleFighters[i].inactive) {
				int k = this.battleFighters[i].x - this.map.levelState;
				int j = this.battleFighters[i].y - this.map.levelPhase;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				System.out.println("SpriteAttackAI.ligingtingtime is "
						+ BattleRules.timer2);

				if (BattleRules.timer2 % 3 == 0)
					graphics.drawImage(midlet.l1Image, k, j,
							 Graphics.BOTTOM| Graphics.HCENTER);

			} else if (this.battleFighters[i].enabled) {
				graphics.setClip( this.battleFighters[i].x
						- this.map.levelState - 8, this.battleFighters[i].y
						- this.map.levelPhase - 15, 16, 15);
				graphics.drawImage(this.midlet.effectImage,
						this.battleFighters[i].x - this.map.levelState,
						this.battleFighters[i].y - this.map.levelPhase,
						 Graphics.BOTTOM| Graphics.HCENTER);
			}
		}
		// 战斗菜单
		if (BattleRules.battleInit) {
			// The menu lists heal, magic, catch and flee on keys 1 to 4 and draws the heal count
			// at skillTimer, battleTimer.
			graphics.setClip( 0, 0, screenWidth, screenHeight);
			drawBox(graphics, 0, 25, 40, 84, 16314528, 9457704);
			graphics.setColor(0xFF);
			graphics.drawString("加血1", 4, 32, 20);
			graphics.drawString("魔法2", 4, 49,  20);
			graphics.drawString("捕捉3", 4, 66,  20);
			graphics.drawString("逃跑4", 4, 83, 20);

			graphics.drawString(flags[1][1] + "", BattleRules.skillTimer + 2,
					 BattleRules.battleTimer + 2, 20);
			if (this.battleFighters[1].kind != 0x32
					&& this.battleFighters[1].kind != 0x33
					&& this.battleFighters[1].kind == 0x34) {
			}

		}

		graphics.setClip( 0, 0, screenWidth, screenHeight);
		drawWipe(graphics);
	}

	/**
	 * Types the current dialog line, chosen by gameData.taskStep, into a 9 by 2 grid with the
	 * panel and page pauses, then sleeps idleTimer.
	 */
	private void drawTextLines(Graphics graphics, String[] msginput0) {
		drawTypewriterText(graphics, 9, 2, msginput0[gameData.taskStep], 10053171, boxX, boxY, 91, true, true, false, false, 0);
		sleepMillis(idleTimer);

	}

	// 对话状态的绘制
	private void drawMapState(Graphics graphics) {
		// Redraws the map behind the dialog only when dirty or after a pause, then ends the dialog
		// or types the next line. When taskId reaches 0 it pays money rewards and shows them on
		// the result screen, or returns to the map.
		if (dirty) {
			drawMapView(graphics, player.x, player.y);
			dirty = false;
		}

		if (needsClear) {
			drawMapView(graphics, player.x, player.y);
			drawHeaderPanel(graphics, this.boxX - 10, this.boxY - 10, 0);
			needsClear = false;
		}
		// taskId counts the lines left, and 0 ends the dialog. The text choice is cleared so the
		// next dialog picks its lines again from the NPC's kind.
		if (gameData.taskId == 0) {// 对话结束
			mapNames = null;
			speciesNames = null;
			collectGarbage();

			if (gameData.rewardCount > 0) {
				System.out.println("here have bounds"
						+ gameData.rewardCount);

				for (int i = 0; i < gameData.rewardCount; i++) {
					switch (gameData.rewardTypes[i]) {
					case 1:// 获得奖励钱
						// Type 1 rewards pay ten times their value: a value of 5 adds 50.
						money += gameData.rewardValues[i] * 10;
						break;
					default:
						break;
					}
				}

				exitState(STATE_DIALOG);
				// The map is set and painted first, so changeState records it as the state to
				// return to and the result text appears over it.
				this.state = STATE_MAP;
				repaint();
				serviceRepaints();
				TaskManager.selectedTask = 100;
				changeState(STATE_RESULT);

				return;
			}
			exitState(STATE_DIALOG);
			this.state = STATE_MAP;
			return;
		}

		boxX = 5;
		boxY = 93;

		if (speciesNames == null) {
			// Picks the text set by the engaged character's kind, with alternate sets for kinds 13
			// and 18 depending on task state.
			switch (fighters[activeFighter].kind) {
			case 13:
				if (TaskManager.taskDone) {
					speciesNames = GameData.creatureFacts;
					break;
				}
				speciesNames = GameData.npcDialogue;
				break;
			case 15:
				speciesNames = GameData.bookTexts;
				break;
			case 18:
				if (TaskManager.taskFailed) {
					speciesNames = GameData.ambientTexts;
					break;
				}
				speciesNames = GameData.dialogueLines;
				break;
			case 19:
				speciesNames = GameData.hunterDialogue;
				break;
			case 21:
				speciesNames = GameData.noteTexts;
				break;
			default:
				break;
			}
		}
		drawTextLines(graphics, speciesNames);

		// After a line finishes, the next step is taken and the map is redrawn to clear the panel;
		// textSpeed 0 restarts the typewriter for the new line.
		if (textDone && this.gameData.taskId > 0) {// 进入下一段对话
			this.gameData.taskId--;
			this.gameData.taskStep++;
			this.gameData.toggleTaskPhase();
			endFlag = false;
			animationValue = 0;
			textSpeed = 0;

			drawMapView(graphics, player.x, player.y);
		}

	}

	/**
	 * Draws the three options 40 px apart with the hand cursor beside the chosen one, and the save
	 * message while a save is running.
	 */
	private void drawPauseMenu(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(continueOptions[0], 64, 13, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(continueOptions[1], 64, 53, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(continueOptions[2], 64, 93, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(midlet.handImage, 20, 15 + optionCursor * 40, 20);
		graphics.drawString("                                           确定 ", 5, 110, 20);
		if (GameRecords.saving) {
			graphics.setColor(0xFFFFFF);
			graphics.drawString(GameRecords.savingMessage, 64, 98, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Draws the result text only once per entry, when dirty, and leaves it on screen for the
	 * countdown. selectedTask picks the message: 1 victory with score and bonus, 2 defeat, 100 the
	 * list of task rewards, and other values an event message by that index.
	 */
	private void drawResultScreen(Graphics graphics) {
		if (dirty) {

			String infoText = null;

			if (TaskManager.selectedTask == 1) {
				graphics.setColor(16711680);
				graphics.drawString("胜利", 64, 33, 0x10 | Graphics.HCENTER);

				infoText = GameData.eventMessages[TaskManager.selectedTask] + ":"
						+ winScore
						+ GameData.eventMessages[3]
						+ ":"
						+ winBonus;

			} else if (TaskManager.selectedTask == 2) {
				graphics.drawString("失败", 64, 33, 0x10 | Graphics.HCENTER);

				infoText = GameData.eventMessages[TaskManager.selectedTask] + ":"
						+ loseScore;

			}
			// 任务奖励
			else if (TaskManager.selectedTask == 100) {
				infoText = "";
				System.out.println("bouuspoint is "
						+ gameData.rewardCount);
				for (int i = 0; i < gameData.rewardCount; i++) {
					switch (gameData.rewardTypes[i]) {
					case 1:
						System.out.println("bouns money");
						infoText += GameData.moneyMessages[0]
								+ (gameData.rewardValues[i] * 10);
						break;
					case 2:
						// A type 2 reward replaces any text built so far.
						infoText = "告示牌更新了。";
						break;
					default:
						break;
					}

				}

				System.out.println("......info is " + infoText.length());
			} else {
				infoText = GameData.eventMessages[TaskManager.selectedTask];
			}

			graphics.setClip(20, 40, 135, 60);
			// Instant mode writes the whole message in one call, in a 7 by 5 grid inside the clip
			// set above.
			drawTypewriterText(graphics, 7, 5,
					infoText, 0, 30, 60, 91, false, true, false, true, 1);
			graphics.setClip(0, 0, screenWidth, screenHeight);

			dirty = false;
		}
	}

	private void drawMapScreen(Graphics graphics) {
		// Draws the map around the player, the 9 key hint, money, area banner and status screen,
		// and on level 1 the notice for a locked area.
		drawMapView(graphics, player.x, player.y);

		graphics.setColor(0xFF0000);
		graphics.drawString(keyHint, 102, 113, 20);
		drawMoney(graphics, 1, 1);

		drawAreaBanner(graphics);

		drawStatusFrame(graphics);
		if (currentLevel == 1) {
			if (lockedArea != -1) {
				if (animationValue > 0) {// 提示区域未开放
					drawBox(graphics, 0, 102, 128, 26, 9457704, 16248735);
					graphics.setColor(0xffffff);
					graphics.drawString(keyText10 + areaNames[lockedArea - 1],
							screenWidth / 2, 105, 0x10 | Graphics.HCENTER);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	/*
	 * 画状态界面：地图、日记、背包、宠物属性
	 */
	private void drawStatusFrame(Graphics graphics) {
		// Draws the status screen over the map while it is open, for the tab in tabIndex.
		if (!battleMode) {
			return;
		}

		drawStatusFrameBody(graphics);

		graphics.drawImage(midlet.handImage, 100, 3, Graphics.TOP
				| Graphics.RIGHT);
		this.directGraphics.drawImage(midlet.handImage, 27, 3, Graphics.TOP
				| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

		graphics.setColor(0x00FF00);
		switch (tabIndex) {
		case 0:
			graphics.drawString("地图", 64, 1, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(13382604);
			int nares_layer = 0;// 区域内的层数
			if (currentLevel == 1) {
				nares_layer = 0;
			} else if (currentLevel >= 2 && currentLevel <= 4) {
				nares_layer = currentLevel - 1;
			} else if (currentLevel >= 5 && currentLevel <= 7) {
				nares_layer = currentLevel - 4;
			} else if (currentLevel >= 8 && currentLevel <= 0xA) {
				nares_layer = currentLevel - 7;
			} else if (currentLevel >= 0xB && currentLevel <= 0xF) {
				nares_layer = currentLevel - 0xA;
			}
			// Shows the floor number within an area. Example: level 6 is in area 3 and shows the
			// area name followed by 6 - 4 = 2; level 1 shows no number.
			if (nares_layer != 0) {
				graphics.drawString(GameData.areaNames[areaIndex - 1]
						+ nares_layer, 75, 26, Graphics.TOP
						| Graphics.LEFT);
			} else {
				graphics.drawString(GameData.areaNames[areaIndex - 1], 75, 26,
						Graphics.TOP | Graphics.LEFT);
			}

			for (int i = 0; i < 5; i++) {
				drawBox(graphics, GameData.areaCodeBytes[i][0],
						GameData.areaCodeBytes[i][1], 20, 20, 16314576,
						15906332);
			}
			graphics.setColor(16711680);
			// A 4 by 4 red square marks the current area at the centre of its 20 by 20 box.
			graphics.setClip(
					GameData.areaCodeBytes[areaIndex - 1][0] + 8,
					GameData.areaCodeBytes[areaIndex - 1][1] + 8, 4,  4);
			graphics.fillRect(GameData.areaCodeBytes[areaIndex - 1][0] + 8,
					GameData.areaCodeBytes[areaIndex - 1][1] + 8, 4,  4);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			break;
		case 1:
			graphics.drawString("日记", 64, 1, 0x10 | Graphics.HCENTER);
			int item_count = 0;
			byte[] itemPagetext = new byte[4];
			// Collects the third byte of each task whose second byte is 1 and shows the first one;
			// item and hint texts are indexed by that value minus 41.
			if (gameData.getTaskCount() > 0) {
				System.out.println(".....ooo");
				for (int i = 0; i < gameData.getTaskCount(); i++) {
					if (gameData.getTaskList()[i][1] == 1) {
						itemPagetext[item_count] = gameData.getTaskList()[i][2];
						item_count++;
					}
				}
				graphics.setColor(0x4E93F1);
				graphics.drawString(GameData.itemNames[itemPagetext[0] - 41], 7, 20, 20);

				if (!textDone) {
					drawTypewriterText(graphics, 9, 4,
							GameData.questHints[itemPagetext[0] - 41], 5779488, 3, 40,
							123, false, false, true, true, 0);
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			break;
		case 2:// 背包
			graphics.drawString("背包", 64, 1, 0x10 | Graphics.HCENTER);
			graphics.setColor(0xffffff);

			graphics.drawString("身上:", 15, 27, 20);
			graphics.drawString("宠物球:", 2, 56, 20);
			graphics.drawImage(petSprite.image, 45, 27, 20);
			// An empty ball shows catchImage, a filled one the image of its stored kind.
			if (itemSlots[0][0] == 0) {
				graphics.drawImage(midlet.catchImage, 52, 58, 3);
			} else {
				graphics.drawImage(midlet.levelImages[itemSlots[0][0] - 1],
						51, 58, 3);
			}
			if (itemSlots[1][0] == 0) {
				graphics.drawImage(midlet.catchImage, 82, 58, 3);
			} else {
				graphics.drawImage(midlet.levelImages[itemSlots[1][0] - 1],
						81, 58, 3);

			}
			graphics.setColor(16711680);
			graphics.drawString("1", 54, 68, 20);
			graphics.drawString("2", 84, 68, 20);

			graphics.setColor(0xffffff);
			graphics.drawLine(0, 78, 127, 78);
			break;

		// 宠物属性
		case 3:
			graphics.drawString("宠物属性", 64, 1, 0x10 | Graphics.HCENTER);
			drawBox(graphics, 5, 19, 32, 32, 15906332, 16314576);
			graphics.setColor(0xffffff);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString("等级", 45, 21, 20);
			graphics.drawString("生命:", 45, 38, 20);
			graphics.drawString("攻击:", 10, 65, 20);
			graphics.drawString("防御:", 70, 65, 20);
			graphics.drawString("经验", 10, 85, 20);
			graphics.drawImage(petSprite.image, 21, 35, 3);
			graphics.setColor(5762581);
			graphics.drawString(petSprite.strength + "", 80, 21, 20);
			graphics.drawString(BattleRules.MStatus(petSprite) + "", 80, 38,
					20);
			graphics.drawString(BattleRules.MDefence(petSprite)
					+ partyAttack[0] + "", 45, 65, 20);
			graphics.drawString(BattleRules.MPow(petSprite)
					+ partyDefense[0] + "", 105, 65, 20);

			// 升级所需经验
			petSprite.level = (50 * petSprite.strength * (petSprite.strength + 7))
					* (1 + BattleRules.petLV[petSprite.size - 1] / 2);
			// The level value computed just above is the experience needed: 50 × strength ×
			// (strength + 7) × (1 + petLV / 2) with integer division, so strength 3 with petLV 2
			// needs 50 × 3 × 10 × 2 = 3000.
			graphics.drawString(petSprite.lives + "/" + petSprite.level, 45, 85,
					20);
			break;
		default:
			break;
		}

	}

	/**
	 * Fills a panel inset 5 px from x and 3 px from top and bottom, clipped to a full-width band;
	 * the clip is left set for the caller.
	 */
	public void fillPanel(Graphics graphics, int x, int y, int width, int height) {

		graphics.setClip(0, y - 1, 128, height + 1);
		graphics.setColor(9457704);

		graphics.fillRect(x + 5, y + 3, (width), (height - 3 - 3));
	}

	/**
	 * Draws a framed box: an edge in color, a ring two pixels wide in color2 and a core in color.
	 * The clip is left on the box, so callers reset it afterwards.
	 */
	public void drawBox(Graphics graphics, int x, int y, int width, int height,
			int color, int color2) {
		graphics.setClip( x, y, width, height);
		graphics.setColor(color);
		graphics.drawRect( x, y, width, height);
		graphics.drawRect( x + 1, y + 1, width - 2, height - 2);

		graphics.setColor(color2);

		graphics.fillRect( x + 1, y + 1, width - 2, height - 2);

		graphics.setColor(color);
		graphics.fillRect( x + 3, y + 3, width - 6, height - 6);
	}

	/**
	 * Resets the clip to the whole screen and fills the rectangle only when filled is true.
	 */
	public void fillPanelBackground(Graphics graphics, int x, int y, boolean filled, int width, int height,
			int unused) {
		graphics.setClip(0, 0, 128, 128);
		if (filled) {
			graphics.setColor(9457704);
			graphics.fillRect(x, y, width, height);
		}
	}

	/**
	 * Paints the status screen frame: full background, top and bottom bars 17 px high with edge
	 * lines, and the exit hint.
	 */
	private void drawStatusFrameBody(Graphics graphics) {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(5779488);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(9457704);
		graphics.fillRect(0, 0, 128, 17);
		graphics.fillRect(0, 111, 128, 17);
		graphics.setColor(13142096);
		graphics.drawLine(0, 1, 127, 1);
		graphics.drawLine(0, 126, 127, 126);
		graphics.setColor(0);
		graphics.drawLine(0, 16, 127, 16);
		graphics.drawLine(0, 111, 127, 111);
		graphics.setColor(0xFFFFFF);
		graphics.drawLine(127, 0, 127, 128);
		graphics.setColor(0x00FF00);
		if (battleMode) {
			graphics.drawString("按9键退出", 64, 112, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void drawMoney(Graphics graphics, int x, int y) {
		graphics.setColor(16711680);
		graphics.drawString(moneyLabel + money, x + 1, y, 20);
	}

	/**
	 * Shows the area name at the top right while mapReady is set, except when the player is in the
	 * top right corner, within 66 px of the right edge and at y 31 or less.
	 */
	private void drawAreaBanner(Graphics graphics) {
		if (!mapReady) {
			return;
		}
		graphics.setClip(0, 0, 128, 40);
		if (player.x < map.mapRows * map.tileWidth - 66 || player.y > 31) {
			graphics.setColor(16711680);
			if (MapLoader.currentMapId == 1) {
				graphics.drawString(GameData.areaNames[0], 96, 7, Graphics.TOP | Graphics.HCENTER);
			} else if (MapLoader.currentMapId >= 2) {
				graphics.drawString(GameData.areaNames[1], 96, 7, Graphics.TOP | Graphics.HCENTER);
			}
		}
		graphics.setClip(0, 0, 128, 128);
	}

	private void drawHealthBar(Graphics graphics, Sprite fighter) {
		// Health is scaled in thousandths before dividing to keep integer precision. Example: 30
		// of 120 health gives 30 × 1000 / 120 = 250, then 20 × 250 / 1000 = 5, so lost is 15. The
		// pet, kind 22, fills from the left bar's left edge; the enemy fills leftwards from the
		// right bar's right end.
		int lost = 20 - 20 * (fighter.health * 1000 / fighter.maxHp) / 1000;
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(34, 4, 22, 6);
		graphics.drawRect(72, 4, 22, 6);
		graphics.setColor(16054459);
		graphics.fillRect(73, 5, 20, 4);
		graphics.setColor(16711680);
		if (fighter.kind == 22) {
			graphics.setColor(16054459);
			graphics.fillRect(35, 5, 20, 4);
			graphics.setColor(16711680);
			graphics.fillRect(35, 5, lost, 4);
		} else {
			graphics.fillRect(93 - lost, 5, lost, 4);
		}
	}

	private void drawEnergyBar(Graphics graphics, Sprite fighter) {
		// Tick 0 gives a full 19 px bar and tick 19 an empty one.
		int length = 19 - fighter.tick;
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(34, 12, 22, 5);
		graphics.drawRect(72, 12, 22, 5);
		graphics.setColor(0xFF);
		if (fighter.kind == 22) {
			graphics.fillRect(35, 13, length, 3);
		} else {
			graphics.fillRect(93 - length, 13, length, 3);
		}
	}

	/**
	 * Shows both fighters' strength with the level suffix on either side of VS.
	 */
	private void drawVersusHeader(Graphics graphics) {
		if (battleFighters == null) {
			return;
		}
		graphics.setClip(0, 0, 128, 32);
		graphics.setColor(16711680);
		graphics.drawString(battleFighters[0].strength + levelSuffix, 1, 1, 20);
		graphics.drawString(battleFighters[1].strength + levelSuffix, 127, 1, Graphics.TOP | Graphics.RIGHT);
		graphics.drawString("VS", 64, 4, Graphics.TOP | Graphics.HCENTER);
		graphics.setClip(0, 0, 128, 128);
	}

	// 把双方等级拆成十进制各位
	private void buildFighterDigits() {
		if (fighterDigits == null) {
			fighterDigits = new int[4];
		}
		int unused = 0;
		for (int i = 0; i < fighterDigits.length; i++) {
			fighterDigits[i] = 0;
		}
		for (int i = 0; i < battleFighters.length; i++) {
			int level = battleFighters[i].strength;
			int pos = i * 2;
			// Each fighter gets two digit slots, ones first: strength 27 for fighter 0 puts 7 at
			// index 0 and 2 at index 1, and fighter 1 starts at index 2.
			while (level > 9) {
				fighterDigits[pos] = level % 10;
				level /= 10;
				pos++;
			}
			fighterDigits[pos] = level;
		}
	}

	/**
	 * index is 1-based into mapSprites; the copy is built with 22, the lowest kind that drawTile
	 * and updateState treat as a monster, and the two-argument setSpeed gets the same table pair
	 * that swapPartyMember stores as range and timer.
	 */
	private void createPetSprite(int index) {
		petSprite = new Sprite(mapSprites[index - 1], (byte) 22);
		petSprite.setSpeed(1, 1, 1, 2);
		petSprite.setSpeed(tileBaseAttack[petSprite.size - 1], tileBaseDefense[petSprite.size - 1]);
	}

	/**
	 * Runs a title option: 0 restores two zone tables from their starting copies and plays the
	 * opening story; 1, only with a save, loads level 1 and the save and refreshes the pet's image
	 * and offsets from its stored size before entering the map; 2 and 3 open help and about; 4
	 * ends the loop and quits.
	 */
	private void handleMenuAction(int option) {
		switch (option) {
		case 0:// 新游戏
			for (int i = 0; i < GameData.zoneGridG.length; i++) {
				for (int j = 0; j < GameData.zoneGridG[0].length; j++) {
					GameData.zoneGridA[i][j] = GameData.zoneGridG[i][j];
				}
			}
			for (int i = 0; i < GameData.zoneGridH.length; i++) {
				for (int j = 0; j < GameData.zoneGridH[0].length; j++) {
					GameData.zoneGridB[i][j] = GameData.zoneGridH[i][j];
				}
			}
			changeState(STATE_STORY);
			endingStage = 1;
			break;
		case 1:// 继续游戏
			if (saveStatus == 1) {
				currentLevel = 1;
				areaIndex = 1;
				// The level 1 map is loaded before the save is read and before changeState builds
				// the fighters for it.
				map.loadMap(currentLevel);
				GameRecords.readGameInfo(recordStore, this);
				if (petSprite != null) {
					petSprite.setImage(midlet.levelImages[petSprite.size - 1]);
					petSprite.frameWidth = midlet.levelImages[petSprite.size - 1].getWidth();
					petSprite.frameHeight = midlet.levelImages[petSprite.size - 1].getHeight();
					petSprite.range = tileBaseAttack[petSprite.size - 1];
					petSprite.timer = tileBaseDefense[petSprite.size - 1];
				}
				changeState(STATE_MAP);
				player.setPosition(32, 64, false);
				player.rowIndex = 1;
				player.setFrames(GameData.playerStates);
			}
			break;
		case 2:
			changeState(STATE_HELP);
			break;
		case 3:
			changeState(STATE_ABOUT);
			break;
		case 4:
			running = false;
			midlet.quit();
			break;
		default:
			break;
		}
	}

	// 逐字显示文本, 每页 columns 列 rows 行
	public void drawTypewriterText(Graphics graphics, int columns, int rows, String text, int color, int x, int y,
			int width, boolean pauseAtPage, boolean drawPanel, boolean fillBackground, boolean instant, int style) {
		// The typewriter keeps its state in fields across paints, so one text at a time can be in
		// progress; textSpeed 0 starts a new one. Each page holds columns × rows characters in 13
		// by 15 px cells; at each page start the panel or background is drawn and menuIndex marks
		// the page's first character. Example: with 9 columns and 2 rows a page is 18 characters,
		// and character 20 sits at column 2, row 0 of the second page, 26 px right of x.
		if (this.textSpeed == 0) {
			textCounter = 0;
			this.menuIndex = 0;
			textDone = false;
			textPaused = false;
			this.textSpeed = columns;
			textLength = text.length();
			idleTimer = 150L;
		}
		// A paused page is left as drawn until a key clears textPaused or textResume asks for a
		// redraw.
		if (textPaused && !textResume) {
			return;
		}
		if (textCounter % (this.textSpeed * rows) == 0) {
			this.menuIndex = textCounter;
			if (drawPanel) {
				drawHeaderPanel(graphics, x - 5, y - 4, style);
			}
			if (fillBackground) {
				graphics.setColor(color);
				graphics.fillRect(x, y, width, rows * 15);
			}
		}
		if (instant) {
			// Instant mode writes every remaining character in this one call.
			while (textCounter < textLength) {
				if (textCounter < textLength) {
					int charX = x + textCounter % this.textSpeed * 13;
					int charY = y + textCounter / this.textSpeed % rows * 15;
					if (!instant) {
						graphics.setColor(268435455);
					}
					if (instant) {
						// 方括号内的文字用绿色显示, 括号本身不画
						if (instant && text.charAt(textCounter) == '[') {
							graphics.setColor(3394560);
							inBracket = true;
						} else if (textCounter > 1 && instant && text.charAt(textCounter) == ']') {
							graphics.setColor(268435455);
							inBracket = true;
						} else {
							inBracket = false;
							// The green set at '[' stays for the following characters until ']'
							// sets the normal colour back.
							if (graphics.getColor() != 3394560) {
								graphics.setColor(268435455);
							}
						}
					}
					// Each character is clipped to its own cell, so a wide glyph does not spill
					// into the next one.
					graphics.setClip(charX, charY, 13, 15);
					if (!inBracket) {
						graphics.drawString(String.valueOf(text.charAt(textCounter)), charX, charY, 20);
					}
					textCounter++;
					// With pauseAtPage, reaching a page boundary sets textPaused, and the page
					// waits for the 5 key or FIRE.
					if (textCounter % (this.textSpeed * rows) == 0 && pauseAtPage) {
						textPaused = true;
					}
					continue;
				}
				if (text != null) {
					text = null;
					collectGarbage();
				}
				sleepMillis(1000L);
				textDone = true;
			}
		} else {
			if (textResume) {
				textResume = false;
			}
			if (textCounter < textLength) {
				graphics.setColor(268435455);
				if (style == 2) {
					graphics.setColor(0);
				}
				// Redraws the page from its first character up to the new one, so the page is
				// complete again after the map behind it was repainted.
				for (int i = this.menuIndex; i < textCounter + 1; i++) {
					int charX = x + i % this.textSpeed * 13;
					int charY = y + i / this.textSpeed % rows * 15;
					graphics.setClip(charX, charY, 13, 15);
					graphics.drawString(String.valueOf(text.charAt(i)), charX, charY, 20);
				}
				textCounter++;
				if (textCounter % (this.textSpeed * rows) == 0 && pauseAtPage) {
					textPaused = true;
				}
			} else {
				if (text != null) {
					text = null;
					collectGarbage();
				}
				// At the end it sleeps one second before textDone lets the caller move on.
				sleepMillis(1000L);
				textDone = true;
			}
		}
	}

	// 按当前关卡布置精灵
	private void setupLevelSprites() {
		// Builds the fighters array for currentLevel. In each listed level index 0 is the player;
		// most levels copy templates from mapSprites using per-level tables of template numbers,
		// levels, tile positions, movement bytes and animation rows, and a few slots hold fixed
		// characters or bosses when task or flag conditions hold.
		byte[] kinds = null;
		byte[] levels = null;
		byte[] tileXs = null;
		byte[] tileYs = null;
		byte[][] patterns = null;
		byte[] rows = null;
		if (unusedBuffer != null) {
			unusedBuffer = null;
		}
		// The old array is dropped and memory collected before the new one is built.
		if (fighters != null) {
			fighters = null;
			collectGarbage();
		}
		collectGarbage();
		switch (currentLevel) {
		case 1:
			fighterCount = 4;
			// The extra character is added as the last fighter only while the story flag is 2 or
			// 3.
			if (flags != null && flags[2][1] >= 2 && flags[2][1] < 4) {
				extraButton.setSpeed(1, 1, 1, 1);
				extraButton.setPosition(144, 32, true);
				extraButton.rowIndex = 0;
				extraButton.setFrames(GameData.requiredStates);
				extraButton.setBounds(0, 0, 0, 0, 0);
				fighterCount++;
				fighters = new Sprite[fighterCount];
				fighters[fighterCount - 1] = extraButton;
			} else {
				fighters = new Sprite[fighterCount];
			}
			fighters[0] = player;
			fighters[1] = menuButton;
			fighters[2] = itemButton;
			fighters[3] = exitButton;
			itemButton.setSpeed(1, 1, 1, 0);
			player.rowIndex = 1;
			player.setFrames(GameData.playerStates);
			menuButton.setPosition(80, 112, false);
			menuButton.rowIndex = 0;
			menuButton.setFrames(GameData.requiredStates);
			exitButton.setPosition(176, 32, false);
			exitButton.rowIndex = 0;
			exitButton.setFrames(GameData.requiredStates);
			itemButton.setPosition(32, 160, false);
			itemButton.rowIndex = 0;
			itemButton.setFrames(GameData.requiredStates);
			menuButton.setBounds(0, 0, 0, 0, 0);
			exitButton.setBounds(0, 0, 0, 0, 0);
			itemButton.setBounds(0, 0, 0, 0, 0);
			break;
		case 2:
		case 3:
		case 4:
			// Each table's first entry belongs to the player slot and is not used for copying.
			if (currentLevel == 2) {
				fighterCount = 4;
				kinds = new byte[] { 22, 1, 6, 6 };
				levels = new byte[] { 0, 1, 1, 1 };
				tileXs = new byte[] { 0, 4, 8, 8 };
				tileYs = new byte[] { 0, 5, 6, 10 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 15, 15, 15, 15 }, { 1, 15, 15, 15, 15 },
						{ 1, 15, 15, 15, 15 } };
				rows = new byte[] { 0, 0, 0, 0 };
			} else if (currentLevel == 3) {
				fighterCount = 3;
				kinds = new byte[] { 22, 6, 1 };
				levels = new byte[] { 0, 2, 2 };
				tileXs = new byte[] { 0, 4, 10 };
				tileYs = new byte[] { 0, 6, 7 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 10, 10, 15, 15 }, { 1, 10, 10, 15, 15 } };
				rows = new byte[] { 0, 0, 0 };
				// The extra fourth slot on level 3 and fifth on level 4 lie beyond the tables, so
				// the loop below fills them separately.
				if (TaskManager.taskCount == 4 && gameData.taskList[3][1] == 1 && currentLevel == 3) {
					fighterCount++;
				}
			} else if (currentLevel == 4) {
				fighterCount = 4;
				kinds = new byte[] { 22, 6, 1, 3 };
				levels = new byte[] { 0, 2, 2, 3 };
				tileXs = new byte[] { 0, 7, 9, 6 };
				tileYs = new byte[] { 0, 12, 7, 5 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 10, 10, 15, 15 }, { 1, 10, 10, 15, 15 },
						{ 1, 10, 10, 15, 15 } };
				rows = new byte[] { 0, 0, 0, 0 };
				if (TaskManager.taskCount < 6 && currentLevel == 4) {
					fighterCount++;
				}
			}
			fighters = new Sprite[fighterCount];
			for (int i = 0; i < fighterCount; i++) {
				if (i == 0) {
					fighters[0] = player;
					player.rowIndex = 0;
					player.setFrames(GameData.playerStates);
				} else if (i == 3 && currentLevel == 3) {
					// Uses the template object mapSprites[1] itself as the level 3 boss, with kind
					// 50 and bounds set from its home.
					fighters[i] = mapSprites[1];
					fighters[i].kind = 50;
					fighters[i].setSpeed(1, 1, 1, 1);
					fighters[i].setPosition(96, 144, true);
					fighters[i].rowIndex = 0;
					fighters[i].setFrames(GameData.requiredStates);
					fighters[i].setBoundsFromHome(0, 0, 0, 0, 0);
					fighters[i].range = tileBaseAttack[1];
					fighters[i].timer = tileBaseDefense[1];
				} else if (i == 4 && currentLevel == 4) {
					fighters[i] = extraButton;
					extraButton.setSpeed(1, 1, 1, 1);
					extraButton.setPosition(144, 256, true);
					extraButton.rowIndex = 0;
					extraButton.setFrames(GameData.requiredStates);
					extraButton.setBounds(0, 0, 0, 0, 0);
					extraButton.range = 8;
					extraButton.timer = 23;
				} else {
					// Copies are built with 24 + i. If the pet's strength is at least 5 above the
					// table level, strength / 5 is added: a level 3 slot against a strength 12 pet
					// gets 3 + 2 = 5.
					fighters[i] = new Sprite(mapSprites[kinds[i] - 1], (byte) (24 + i));
					fighters[i].setPosition(tileXs[i] * 16, tileYs[i] * 16, true);
					fighters[i].range = tileBaseAttack[kinds[i] - 1];
					fighters[i].timer = tileBaseDefense[kinds[i] - 1];
					if (petSprite.strength - levels[i] >= 5) {
						fighters[i].setSpeed(1, 1, levels[i] + petSprite.strength / 5, 1);
					} else {
						fighters[i].setSpeed(1, 1, levels[i], 1);
					}
					fighters[i].setBoundsFromBytes(patterns[i]);
					fighters[i].rowIndex = rows[i];
					fighters[i].setFrames(GameData.requiredStates);
				}
			}
			// 未拾取时放置任务物品
			if (TaskManager.taskCount == 2 && gameData.taskList[1][1] == 1 && currentLevel == 2
					&& eventLog != null) {
				// The quest item is placed on level 2 while its task is active and no 90 has been
				// logged yet.
				int found = 0;
				for (int i = 0; i < eventLog.length; i++) {
					if (eventLog[i] == 90) {
						found++;
					}
				}
				if (found == 0) {
					map.decorMap[10][8] = 90;
				}
			}
			break;
		case 5:
		case 6:
		case 7:
			if (currentLevel == 5) {
				fighterCount = 2;
				kinds = new byte[] { 22, 6 };
				levels = new byte[] { 0, 3 };
				tileXs = new byte[] { 0, 6 };
				tileYs = new byte[] { 0, 6 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 15, 15, 15, 15 } };
				rows = new byte[] { 0, 0 };
			} else if (currentLevel == 6) {
				fighterCount = 3;
				kinds = new byte[] { 22, 3, 6 };
				levels = new byte[] { 0, 3, 2 };
				tileXs = new byte[] { 0, 10, 6 };
				tileYs = new byte[] { 0, 5, 6 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 10, 10, 15, 15 }, { 1, 15, 15, 10, 10 } };
				rows = new byte[] { 0, 0, 0 };
			} else if (currentLevel == 7) {
				fighterCount = 2;
				kinds = new byte[] { 22, 6 };
				levels = new byte[] { 0, 3 };
				tileXs = new byte[] { 0, 7 };
				tileYs = new byte[] { 0, 6 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 15, 15, 15, 15 } };
				rows = new byte[] { 0, 0 };
			}
			fighters = new Sprite[fighterCount];
			for (int i = 0; i < fighterCount; i++) {
				if (i == 0) {
					fighters[0] = player;
					player.rowIndex = 1;
					player.setFrames(GameData.playerStates);
				} else {
					fighters[i] = new Sprite(mapSprites[kinds[i] - 1], (byte) (24 + i));
					// On level 7 the second fighter is given kind 51, one of the boss kinds
					// handled in updateState.
					if (currentLevel == 7 && i == 1) {
						fighters[i].kind = 51;
					}
					fighters[i].setPosition(tileXs[i] * 16, tileYs[i] * 16, true);
					fighters[i].range = tileBaseAttack[kinds[i] - 1];
					fighters[i].timer = tileBaseDefense[kinds[i] - 1];
					if (petSprite.strength - levels[i] >= 5) {
						fighters[i].setSpeed(1, 1, levels[i] + petSprite.strength / 5, 2);
					} else {
						fighters[i].setSpeed(1, 1, levels[i], 2);
					}
					fighters[i].setBoundsFromBytes(patterns[i]);
					fighters[i].rowIndex = rows[i];
					fighters[i].setFrames(GameData.requiredStates);
				}
			}
			break;
		case 8:
		case 9:
		case 10:
			if (currentLevel == 8) {
				fighterCount = 3;
				kinds = new byte[] { 22, 6, 3 };
				levels = new byte[] { 0, 3, 3 };
				tileXs = new byte[] { 0, 8, 4 };
				tileYs = new byte[] { 0, 7, 9 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 15, 15, 10, 15 }, { 1, 15, 10, 10, 15 } };
				rows = new byte[] { 0, 0, 0 };
			} else if (currentLevel == 9) {
				fighterCount = 3;
				kinds = new byte[] { 22, 22, 6 };
				levels = new byte[] { 0, 0, 3 };
				tileXs = new byte[] { 0, 0, 5 };
				tileYs = new byte[] { 0, 0, 5 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 1, 15, 15, 15, 15 } };
				rows = new byte[] { 0, 0, 0 };
			} else if (currentLevel == 10) {
				fighterCount = 3;
				kinds = new byte[] { 22, 6, 3 };
				levels = new byte[] { 0, 3, 3 };
				tileXs = new byte[] { 0, 4, 8 };
				tileYs = new byte[] { 0, 8, 8 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 15, 15, 15, 10 }, { 1, 10, 15, 15, 10 } };
				rows = new byte[] { 0, 0, 0 };
			}
			fighters = new Sprite[fighterCount];
			for (int i = 0; i < fighterCount; i++) {
				if (i == 0) {
					fighters[0] = player;
					player.rowIndex = 1;
					player.setFrames(GameData.playerStates);
				} else if (currentLevel == 9 && i == 1) {
					// On level 9 the second slot is the fixed bossSprite placed at 176, 64.
					fighters[i] = bossSprite;
					bossSprite.setSpeed(1, 1, 1, 1);
					bossSprite.rowIndex = 0;
					bossSprite.setSpeed(8, 23);
					bossSprite.setFrames(GameData.requiredStates);
					bossSprite.setPosition(176, 64, false);
					bossSprite.setBounds(0, 0, 0, 0, 0);
				} else {
					fighters[i] = new Sprite(mapSprites[kinds[i] - 1], (byte) (24 + i));
					fighters[i].setPosition(tileXs[i] * 16, tileYs[i] * 16, true);
					fighters[i].range = tileBaseAttack[kinds[i] - 1];
					fighters[i].timer = tileBaseDefense[kinds[i] - 1];
					if (petSprite.strength - levels[i] >= 5) {
						fighters[i].setSpeed(1, 1, levels[i] + petSprite.strength / 5, 2);
					} else {
						fighters[i].setSpeed(1, 1, levels[i], 2);
					}
					fighters[i].setBoundsFromBytes(patterns[i]);
					fighters[i].rowIndex = rows[i];
					fighters[i].setFrames(GameData.requiredStates);
				}
			}
			break;
		case 11:
		case 12:
		case 13:
		case 14:
			if (currentLevel == 11) {
				fighterCount = 3;
				kinds = new byte[] { 22, 6, 3 };
				levels = new byte[] { 0, 3, 3 };
				tileXs = new byte[] { 0, 5, 4 };
				tileYs = new byte[] { 0, 4, 8 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 13, 13, 13, 13 }, { 1, 13, 13, 13, 15 } };
				rows = new byte[] { 0, 0, 0 };
			} else if (currentLevel == 12) {
				fighterCount = 3;
				kinds = new byte[] { 22, 3, 6 };
				levels = new byte[] { 0, 3, 3 };
				tileXs = new byte[] { 0, 8, 3 };
				tileYs = new byte[] { 0, 6, 3 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 15, 15, 15, 15 }, { 1, 10, 10, 10, 10 } };
				rows = new byte[] { 0, 0, 0 };
			} else if (currentLevel == 13) {
				fighterCount = 3;
				kinds = new byte[] { 22, 3, 3 };
				levels = new byte[] { 0, 3, 3 };
				tileXs = new byte[] { 0, 7, 2 };
				tileYs = new byte[] { 0, 6, 7 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 15, 15, 15, 15 }, { 1, 10, 10, 10, 10 } };
				rows = new byte[] { 0, 0, 0 };
			} else if (currentLevel == 14) {
				fighterCount = 2;
				kinds = new byte[] { 22, 3 };
				levels = new byte[] { 0, 3 };
				tileXs = new byte[] { 0, 4 };
				tileYs = new byte[] { 0, 5 };
				patterns = new byte[][] { { 0, 0, 0, 0, 0 }, { 1, 10, 10, 15, 15 } };
				rows = new byte[] { 0, 0 };
			}
			fighters = new Sprite[fighterCount];
			for (int i = 0; i < fighterCount; i++) {
				if (i == 0) {
					fighters[0] = player;
					player.rowIndex = 1;
					player.setFrames(GameData.playerStates);
				} else {
					fighters[i] = new Sprite(mapSprites[kinds[i] - 1], (byte) (24 + i));
					fighters[i].setPosition(tileXs[i] * 16, tileYs[i] * 16, true);
					fighters[i].range = tileBaseAttack[kinds[i] - 1];
					fighters[i].timer = tileBaseDefense[kinds[i] - 1];
					if (petSprite.strength - levels[i] >= 5) {
						fighters[i].setSpeed(1, 1, levels[i] + petSprite.strength / 5, 2);
					} else {
						fighters[i].setSpeed(1, 1, levels[i], 2);
					}
					fighters[i].setBoundsFromBytes(patterns[i]);
					fighters[i].rowIndex = rows[i];
					fighters[i].setFrames(GameData.requiredStates);
				}
			}
			break;
		case 15:
			// Level 15 gets the guard with kind 52, again the template object mapSprites[5]
			// itself, only while task 10 is active and the story flag is not 4; otherwise the
			// player is alone.
			if (this.gameData.taskList[10][1] == 1 && currentLevel == 15 && flags[2][1] != 4) {
				fighterCount = 2;
				fighters = new Sprite[fighterCount];
				fighters[0] = player;
				player.rowIndex = 1;
				player.setFrames(GameData.playerStates);
				fighters[1] = mapSprites[5];
				fighters[1].kind = 52;
				fighters[1].setSpeed(1, 1, 3, 1);
				fighters[1].strength = 3;
				fighters[1].setPosition(80, 64, true);
				fighters[1].rowIndex = 0;
				fighters[1].setFrames(GameData.requiredStates);
				fighters[1].setBoundsFromHome(1, 15, 10, 10, 15);
				fighters[1].range = 8;
				fighters[1].timer = 24;
				break;
			}
			fighterCount = 1;
			fighters = new Sprite[1];
			fighters[0] = player;
			player.rowIndex = 1;
			player.setFrames(GameData.playerStates);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws a full-width box from the second coordinate down to the bottom of the screen.
	 */
	private void drawHeaderPanel(Graphics graphics, int x1, int x2, int i) {
		drawBox(graphics, 0, x2, 128, 128 - x2, 9457704, 16248735);
	}

	// 玩家与对手的出发点太近时把玩家挪开
	private void keepClearOf(Sprite sprite, Sprite other) {
		// Example: a player within 16 px of the enemy's home on both axes is moved 25 px left of
		// and 2 px above that home.
		if (Math.abs(sprite.x - other.homeX) < 16 && Math.abs(sprite.y - other.homeY) < 16) {
			sprite.x = other.homeX - 25;
			sprite.y = other.homeY - 2;
		}
	}

	// 地图上非玩家精灵的移动
	private void updateBattleFighter(Sprite fighter, int mode) {
		// While a character is engaged no one wanders; its turnCount drops once per call, so with
		// three visible wanderers 200 steps last about 67 frames, and at 0 the player's speed
		// returns to 3 and talking ends.
		if (activeFighter != -1) {
			fighters[activeFighter].turnCount--;
			if (fighters[activeFighter].turnCount == 0) {
				player.speed = 3;
				fighters[activeFighter].startAnimation();
				activeFighter = -1;
				fighters[0].talking = false;
			} else {
				fighters[0].talking = true;
			}
			return;
		}
		// Mode 1 re-picks a direction when exactly at home and, with true, when moveIfFree returns
		// true; mode 2 re-picks with false when moveIfFree returns true; other values leave the
		// fighter still.
		switch (mode) {
		case 1:
		case 2:
			if (mode == 1) {
				fighter.think(true, random);
				if (Math.abs(fighter.x - fighter.homeX) == 0 && Math.abs(fighter.y - fighter.homeY) == 0) {
					fighter.chooseDirection(false, random);
					fighter.think(true, random);
				}
			} else if (mode == 2) {
				fighter.think(true, random);
			}
			fighter.updateBounds();
			if (fighter.moveIfFree(map, 1)) {
				if (mode == 2) {
					fighter.chooseDirection(false, random);
					break;
				}
				if (mode == 1) {
					fighter.chooseDirection(true, random);
				}
			}
			break;
		default:
			break;
		}
	}

	private void clearPlayerPath() {
		// Zeroes only the used part and resets the length; an empty record is left alone.
		if (playerPath != null && playerPath.length > 0 && pathLength >= 1) {
			for (int i = 0; i < pathLength; i++) {
				playerPath[i] = 0;
			}
			pathLength = 0;
		}
	}

	private void appendPath(byte level) {
		playerPath[pathLength] = level;
		pathLength++;
	}

	// 记录试炼塔中走过的楼层, 走对秘密路线返回 100
	private byte trackPath(byte level) {
		// Records tower floors as they are entered. Moving back down restarts the record (11 after
		// 12, 14 or 15; 12 after 13; 13 after 14; 14 after 15), and level 1 or floor 15 clears it.
		// Target 100 compares the last seven floors, minus 10, with GameData.patternBytes: seven
		// matches return 100, otherwise 1, and a failed check restarts the record at floor 11.
		// Level 1 returns -1 and other targets 0.
		switch (level) {
		case 1:
			clearPlayerPath();
			return -1;
		case 11:
			if (pathState == 12 || pathState == 14 || pathState == 15) {
				clearPlayerPath();
			}
			appendPath((byte) 11);
			break;
		case 12:
			if (pathState == 13) {
				clearPlayerPath();
			}
			appendPath((byte) 12);
			break;
		case 13:
			if (pathState == 14) {
				clearPlayerPath();
			}
			appendPath((byte) 13);
			break;
		case 14:
			if (pathState == 15) {
				clearPlayerPath();
			}
			appendPath((byte) 14);
			break;
		case 15:
			clearPlayerPath();
			break;
		case 100:
			if (pathLength >= 7) {
				int matches = 0;
				for (int i = pathLength - 7; i < pathLength; i++) {
					System.out.println("this.player_path[" + i + "]-10 is " + (playerPath[i] - 10));
					if (playerPath[i] - 10 == GameData.patternBytes[i - pathLength + 7]) {
						matches++;
					}
				}
				if (matches == 7) {
					clearPlayerPath();
					pathState = 15;
					return 100;
				}
				clearPlayerPath();
				appendPath((byte) 11);
				return 1;
			}
			return 1;
		default:
			break;
		}
		if (level >= 11 && level <= 15) {
			pathState = level;
		}
		return 0;
	}

	// 检查玩家是否踩到关卡出口, 切换关卡时返回 true
	private boolean checkLevelExit(int tileX, int tileY) {
		// Exits are checked only near the map edges, or anywhere in area 5. A decor value from 21
		// to 69 at the player's tile is an exit whose target level and arrival point come from
		// GameData tables at that value minus 21. Returns true only after a new map was loaded, so
		// updateFighterTile stops using the old tile.
		boolean changed = false;
		lockedArea = -1;
		if (player != null && areaIndex != 5 && player.x > 35 && player.x < map.mapCols * 16 - 40 && player.y > 40
				&& player.y < map.mapCols * 16 - 40) {
			return false;
		}
		if (map.decorMap[tileX][tileY] >= 21 && map.decorMap[tileX][tileY] <= 69) {
			byte target = GameData.spawnTable[map.decorMap[tileX][tileY] - 21];
			System.out.println("go is " + target);
			System.out.println("player x is " + GameData.positionX[map.decorMap[tileX][tileY] - 21]);
			System.out.println("player y is " + GameData.positionY[map.decorMap[tileX][tileY] - 21]);
			// Areas 3, 4 and 5 stay closed until the second byte of tasks 5, 8 and 10 reaches 1; a
			// blocked exit sets animationValue to 30 to show the locked-area notice.
			if (gameData.taskList[5][1] < 1 && target >= 5 && target <= 7) {
				target = 0;
				lockedArea = 1;
				animationValue = 30;
			}
			if (gameData.taskList[8][1] < 1 && target >= 8 && target <= 10) {
				target = 0;
				lockedArea = 2;
				animationValue = 30;
			}
			if (gameData.taskList[10][1] < 1 && target >= 11 && target <= 15) {
				target = 0;
				lockedArea = 3;
				animationValue = 30;
			}
			// With task 11 done, the exit to level 11 starts the final story instead.
			if (gameData.taskList[11][1] == 1 && target == 11) {
				System.out.println("game over....");
				currentLevel = 0;
				endingStage = 3;
				state = STATE_STORY;
				changeState(STATE_STORY);
				return false;
			}
			if (target != 0) {
				// Zeroing the position marks that no arrival point has been chosen yet; the tower
				// results from trackPath set their own.
				player.x = 0;
				player.y = 0;
				byte pathResult = trackPath(target);
				// Result 1 sends the player back to the first tower floor at 80, 32, and 100 to
				// floor 15 at 80, 132.
				if (pathResult == 1) {
					target = 11;
					player.x = 80;
					player.y = 32;
				} else if (pathResult == 100) {
					target = 15;
					player.x = 80;
					player.y = 132;
				}
				currentLevel = target;
				// The first arrival at level 10 plays the second story instead of loading the
				// level.
				if (currentLevel == 10 && !storySeen) {
					endingStage = 2;
					storySeen = true;
					changeState(STATE_STORY);
					return false;
				}
				if (currentLevel == 1) {
					areaIndex = 1;
				} else if (currentLevel >= 2 && currentLevel <= 4) {
					areaIndex = 2;
				} else if (currentLevel >= 5 && currentLevel <= 7) {
					areaIndex = 3;
				} else if (currentLevel >= 8 && currentLevel <= 10) {
					areaIndex = 4;
				} else if (currentLevel >= 11 && currentLevel <= 15) {
					areaIndex = 5;
				}
				if (areaIndex > maxArea) {
					maxArea = areaIndex;
				}
				// Otherwise the arrival point comes from the exit's table entry.
				if (player.x == 0 && player.y == 0) {
					player.x = GameData.positionX[map.decorMap[tileX][tileY] - 21];
					player.y = GameData.positionY[map.decorMap[tileX][tileY] - 21];
				}
				map.loadMap(currentLevel);
				System.out.println("....herre....");
				changeState(STATE_MAP);
				changed = true;
			}
		}
		return changed;
	}

	// 更新精灵动画帧及其在碰撞图中的位置
	private void updateFighterTile(Sprite fighter, int index) {
		// Steps the animation frame with wrap-around, sets the drawing corner, then finds the tile
		// under x + range, y + 4. Example: x 100 with range 10 gives column 110 / 16 = 6, and y 60
		// gives row 64 / 16 = 4; results are clamped into the map.
		fighter.frameIndex = (fighter.frameIndex + 1) % fighter.frames.length;
		fighter.startCol = fighter.x - fighter.range;
		fighter.startRow = fighter.y - fighter.timer;
		int tileX = (fighter.x + fighter.range) / 16;
		int tileY = (fighter.y + 4) / 16;
		if (tileX < 0) {
			tileX = 0;
		}
		if (tileY < 0) {
			tileY = 0;
		}
		if (tileX > map.mapRows - 1) {
			tileX = map.mapRows - 1;
		}
		if (tileY > map.mapCols - 1) {
			tileY = map.mapCols - 1;
		}
		// A failing exit check is logged and the frame continues on the current map.
		try {
			if (fighter == player && checkLevelExit(tileX, tileY)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 拾取任务物品
		if (map.decorMap[tileX][tileY] == 90) {
			// Any fighter stepping on it logs 90, removes it from the map and fires its event.
			eventLog[eventCount] = 90;
			eventCount++;
			map.decorMap[tileX][tileY] = 0;
			triggerEvent(90);
		}
		// A marker is written only on an empty tile or one already holding this fighter, so when
		// two share a tile the lower index, written first, is the one drawn, and tiles holding map
		// values such as 35 are never marked.
		if (map.collisionMap[tileX][tileY] == 0 || map.collisionMap[tileX][tileY] == index + 10) {
			map.collisionMap[tileX][tileY] = (byte) (index + 10);
		}
	}

	/**
	 * Looks up the zoneGridI rows whose first byte is kind and takes the second byte as the task
	 * to show; that byte is then set to 100, so each row fires once. Values -1 and 100 show
	 * nothing; others open the result screen.
	 */
	private void triggerEvent(int kind) {
		for (int i = 0; i < GameData.zoneGridI.length; i++) {
			if (GameData.zoneGridI[i][0] == kind) {
				TaskManager.selectedTask = GameData.zoneGridI[i][1];
				GameData.zoneGridI[i][1] = 100;
				if (TaskManager.selectedTask != -1) {
					if (TaskManager.selectedTask != 100) {
						changeState(STATE_RESULT);
					}
				}
			}
		}
	}

	/**
	 * For each zoneGridJ row whose column 1 is the boss kind, logs column 2, and if that is 81
	 * adds column 3 to the story flag and raises rewardLevel up to 3. Column 5 is the task shown;
	 * column 4 counts remaining showings: 1 turns the task into 100 after this one, values below
	 * 10 count down, and 10 or more repeat without limit. Example: a count of 2 shows the result
	 * on the first two wins only.
	 */
	private void grantBossReward(int kind) {
		TaskManager.selectedTask = -1;
		for (int i = 0; i < GameData.zoneGridJ.length; i++) {
			if (GameData.zoneGridJ[i][1] == kind) {
				eventLog[eventCount] = GameData.zoneGridJ[i][2];
				eventCount++;
				if (GameData.zoneGridJ[i][2] == 81) {
					flags[2][0] = GameData.zoneGridJ[i][2];
					flags[2][1] += GameData.zoneGridJ[i][3];
					rewardLevel++;
					if (rewardLevel > 3) {
						rewardLevel = 3;
					}
				}
				TaskManager.selectedTask = GameData.zoneGridJ[i][5];
				if (GameData.zoneGridJ[i][4] == 1) {
					GameData.zoneGridJ[i][5] = 100;
				} else if (GameData.zoneGridJ[i][4] < 10) {
					GameData.zoneGridJ[i][4]--;
				}
				if (TaskManager.selectedTask != -1) {
					if (TaskManager.selectedTask != 100) {
						changeState(STATE_RESULT);
					}
				}
			}
		}
	}

	// 准备宠物与敌人的战斗
	private void startBattle(Sprite enemy) {
		// Places pet and enemy three and five tiles from the view's top-left corner, on tile
		// centres; abs(nextInt % 11) is above 5 for 5 of its 11 values, which puts the pet nearer
		// the corner. Both are made each other's target.
		if (battleFighters == null) {
			battleFighters = new Sprite[2];
		}
		petSprite.setFrames(GameData.requiredStates);
		enemy.setFrames(GameData.requiredStates);
		if (Math.abs(random.nextInt() % 11) > 5) {
			petSprite.setPosition((this.map.spriteIndex + 3) * this.map.tileWidth + 8,
					(this.map.screenX + 3) * this.map.tileHeight + 8, false);
			enemy.setPosition((this.map.spriteIndex + 5) * this.map.tileWidth + 8,
					(this.map.screenX + 5) * this.map.tileHeight + 8, false);
		} else {
			petSprite.setPosition((this.map.spriteIndex + 5) * this.map.tileWidth + 8,
					(this.map.screenX + 5) * this.map.tileHeight + 8, false);
			enemy.setPosition((this.map.spriteIndex + 3) * this.map.tileWidth + 8,
					(this.map.screenX + 3) * this.map.tileHeight + 8, false);
		}
		petSprite.setTarget(enemy);
		enemy.setTarget(petSprite);
		battleFighters[0] = petSprite;
		battleFighters[1] = enemy;
		buildFighterDigits();
		MapLoader.battleActive = true;
	}

	/**
	 * Clears run-specific progress before the title is shown: fighters, all flags, the event log,
	 * the story stage, new-game values through resetState, the task manager, and the status and
	 * text flags.
	 */
	private void resetGame() {
		if (fighters != null && fighters.length > 0) {
			fighters = null;
		}
		for (int i = 0; i < flags.length; i++) {
			for (int j = 0; j < flags[i].length; j++) {
				flags[i][j] = 0;
			}
		}
		eventCount = 0;
		for (int i = 0; i < eventLog.length; i++) {
			eventLog[i] = 0;
		}
		endingStage = -1;
		resetState();
		gameData.reset();
		mapReady = false;
		battleFlag = false;
		battleMode = false;
		needsClear = false;
		textResume = false;
		textSpeed = 0;
		collectGarbage();
	}

	public void collectGarbage() {
		// Requests collection, then sleeps 50 ms, so each call adds 50 ms to the frame it runs in.
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (InterruptedException e) {
		}
	}

	// 由外向内逐渐加宽的边框
	private void drawFlash(Graphics graphics, int color) {
		// Each paint draws shakeLevel nested rectangles, then grows it by 4 up to 108 and sleeps
		// 10 ms.
		graphics.setColor(color);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < shakeLevel; i++) {
			graphics.drawRect(0 + i, 0 + i, screenWidth - 2 * i, screenHeight - 2 * i);
		}
		if (shakeLevel < 105) {
			shakeLevel += 4;
		}
		sleepMillis(10L);
	}

	// 进入战斗时的百叶窗过渡
	private void drawWipe(Graphics graphics) {
		// Strips start 16 px and 15 px wide and narrow by shakeLevel, which grows 2 per paint up
		// to 32; after 8 paints the widths reach 0 or less, fillRect draws nothing, and the battle
		// scene shows fully.
		graphics.setColor(255, 255, 255);
		for (int i = 0; i < 15; i++) {
			graphics.setColor(15725265);
			graphics.fillRect(0 + i * 16, 0, 16 - shakeLevel, 128);
			graphics.fillRect(0, 0 + i * 16, screenWidth, 15 - shakeLevel);
			graphics.setColor(16776960);
		}
		if (shakeLevel < 32) {
			shakeLevel += 2;
		}
		sleepMillis(5L);
	}

	private void sleepMillis(long millis) {
		// An interrupted sleep just returns early.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
