/*
 * Runs every screen of the game on one full-screen canvas. A Timer task calls repaint and
 * serviceRepaints every 60 ms, and each paint reads GameProgress.getState() and calls one draw
 * method, which both renders that screen and advances its timers, animations and scripted steps.
 * Key presses and releases change the same fields and GameProgress statics that the next frame
 * reads, so most screens are small state machines split between a draw method and a case in
 * keyPressed. Loading is spread over frames: in state 5 each paint runs one step of loadStage,
 * which reads shared tables once, then the current room's data, renders the map into an off-screen
 * buffer and finally switches to the story or map state. Room reloads and battle entry and exit
 * run at the midpoint of drawFade, while the screen is fully covered. Timers such as
 * stateStartTime, animStep and the sliding flags are shared by many screens, so each screen zeroes
 * them when its step ends.
 */
package net.obranor.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.actor.Actor;
import net.obranor.actor.Fighter;
import net.obranor.actor.MapManager;
import net.obranor.actor.Tile;
import net.obranor.game.actor.ActorManager;
import net.obranor.game.audio.SoundManager;

/**
 * Every menu, map walk and card battle is drawn and driven from this one FullCanvas, which gives
 * the whole screen to paint and passes the soft keys to keyPressed as the codes -6 and -7.
 */
public class GameCanvas extends FullCanvas {
	/**
	 * Negative codes that keyPressed and keyReleased compare with the raw keyCode for the arrows
	 * and the select key; each direction is also accepted on its number key (2, 8, 4, 6, and 5 for
	 * select).
	 */
	public static byte KEY_LEFT_ARROW = -3;
	public static byte KEY_RIGHT_ARROW = -4;
	public static byte KEY_UP_ARROW = -1;
	public static byte KEY_DOWN_ARROW = -2;
	public static byte KEY_SELECT = -5;

	/**
	 * Number keys carry their ASCII character values, 48 for '0' up to 57 for '9', the same values
	 * the platform reports for the keypad digits.
	 */
	public static final byte KEY_0 = 48;
	public static final byte KEY_1 = 49;
	public static final byte KEY_2 = 50;
	public static final byte KEY_3 = 51;
	public static final byte KEY_4 = 52;
	public static final byte KEY_5 = 53;
	public static final byte KEY_6 = 54;
	public static final byte KEY_7 = 55;
	public static final byte KEY_8 = 56;
	public static final byte KEY_9 = 57;
	
	/**
	 * '#' (35) and '*' (42) are ASCII too; KEY_POUND opens the card screen from the map, and the
	 * two soft keys serve as OK, back and pause.
	 */
	public static final byte KEY_POUND = 35;
	public static final byte KEY_STAR = 42;
	public static final byte KEY_SOFT_LEFT = -6;
	public static final byte KEY_SOFT_RIGHT = -7;
	
	// repaint period in milliseconds
	private final int FRAME_DELAY = 60;
	
	/**
	 * Layout is computed from these fixed sizes, not from getWidth or getHeight, so every centred
	 * position assumes a 240 by 320 screen.
	 */
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	
	/**
	 * Small for body text and menus, medium for battle results, large bold for screen titles and
	 * the level banner.
	 */
	private Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

	/**
	 * Set and cleared inside drawImageFlipped on each call; it holds nothing between calls.
	 */
	private static DirectGraphics directGraphics = null;
	/**
	 * Flip values match the Nokia DirectGraphics manipulation flags and the rotations are in
	 * degrees; drawImageFlipped passes whichever one it gets straight through.
	 */
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_270 = 270;

	private GameMidlet midlet;
	
	/**
	 * Guards start so that only one repaint Timer is created; later calls only clear paused.
	 */
	private boolean timerStarted = false;
	/**
	 * While true, drawScreen shows only the pause menu and keyPressed only navigates it, so no
	 * game step runs, though wall-clock timers keep counting.
	 */
	private boolean paused = false;
	
	/**
	 * One text box shared by every screen; each setup call replaces whatever text another screen
	 * left in it, so a screen must set it up before drawing it.
	 */
	private TextBox messageBox = new TextBox();
	/**
	 * Read by the final load step: true sends the player to the story text and arms the battle
	 * tutorial, false goes straight to the map.
	 */
	private boolean firstEntry = true;
	/**
	 * Shared start time in milliseconds for the current animation; zero means not started,
	 * hasElapsed stamps it on first use, and screens zero it when a step ends.
	 */
	private long stateStartTime = 0;
	private int logoStage = 0;
	/**
	 * Title carousel labels. Index 1 is drawn grey while no save exists and index 2 is swapped for
	 * the music-off label while music is off; keyPressed acts on mainMenuIndex, not on the text.
	 */
	private String menuItems[] = { "开始游戏", "继续游戏", "音乐 开", "游戏帮助", "关于", "退出游戏" };
	/**
	 * Pause items in the order keyPressed handles them: resume, music toggle, main menu, quit.
	 */
	private String pauseItems[] = { "返回游戏", "音乐 开", "主菜单", "退出游戏" };
	private int mainMenuIndex = 0;
	private int pauseMenuIndex = 0;
	/**
	 * 0 shows the blinking prompt on the title; any key sets it to 1, which shows the carousel.
	 * Leaving the music-option screen sets it back to 0.
	 */
	private int titleState = 0;
	
	/**
	 * Last loading step. Only steps 0 to 9 do work; 10 to 19 only move the progress bar, and step
	 * 20 repeats each frame until the loading text may end.
	 */
	private final int LOAD_STEPS = 20;
	private int loadStep = 0;  //载入游戏的步骤
	/**
	 * Five card slots use base indices 0, 3, 6, 9 and 12 of these tables, and an animation offset
	 * of -3 to 3 moves each card through the points between its slot and the neighbouring one.
	 */
	private int[] spriteX = { -31, -24, -19, -14, -9, -4, 2, 7, 11, 14, 14, 14, 14 };			//动画变化坐标X数组
	private int[] spriteY = { 253, 253, 253, 253, 255, 258, 262, 266, 270, 276, 285, 299, 314};  //动画变化坐标Y数组
	/**
	 * cardAnimating runs the three-step carousel shift in drawBattleHud; cardHidden hides the
	 * current card while a spent one is replaced.
	 */
	private boolean cardAnimating = false;
	private boolean cardHidden = false;
	/**
	 * Four points of the attack-card flight; indices 0 to 2 are animation frames and index 3 is
	 * the fixed origin for the slot-21 animation.
	 */
	private int[] hitOffsetX = { 105,  68, 33,   0}; //攻击定坐标X数组
	private int[] hitOffsetY = { 285, 264, 238, 217}; //攻击动画定坐标Y数组

	private Image logoBbox;
	private Image logoMonlernet;
	private Image logoImage;
	private Image logoSp;

	private Image titleImage;
	private Image pageUpImage;
	private Image pageMiddleImage;
	private Image pageBottomImage;
	private Image mainScreen;
	private Image canvasImage;
	private Image footerImage;
	private Image girlImage;
	public static Image[] levelImages;
	public static Image[] typeImages;
	
	private Image fightBgImage;
	private Image faceBox;
	private Image[] faceImages;
	private Image playerFace;
	private Image magicBox;
	private Image energyBox;
	private Image lightCloseImage;
	private Image lightOpenImage;
	private Image cardBox;
	private Image msgBox1;
	private Image msgBox2;
	private Image bloodImage;
	private Image magicImage;
	private Image lockImage;
	public static Image iconImage;
	
	private Image fingerImage;
	private Image okImage;
	private Image backImage;
	private Image bagImage;
	private Image arrowImage;
	private Image keyImage;
	private Image phoneImage;
	private Image olderFace;
	private Image copyrightImage;
	private Image cameraImage;
	public static Image shadowImage;
	public static Image buttonImage;
	
	/**
	 * Off-screen 256 by 336 image that load step 9 renders the map into once; drawMap then blits
	 * it instead of redrawing tiles each frame.
	 */
	private Image mapBuffer;
	/**
	 * Screen position of the map's top-left corner, zero or negative when the map is larger than
	 * the screen; updateCamera sets it each map frame and drawMap and MapManager.drawLayer read
	 * it.
	 */
	public static int mapOffsetX = 0;
	public static int mapOffsetY = 0;
	/**
	 * Held movement keys: bit 0x01 up, 0x02 down, 0x04 left, 0x08 right. keyPressed sets bits,
	 * keyReleased clears them, and pause or a fade clears all of them.
	 */
	private int keyMask = 0;
	/**
	 * Tile range that updateViewport computes around the screen; drawLayer and the AI loop in
	 * drawGame only handle sprites inside it.
	 */
	private int viewTop = 0;
	private int viewLeft = 0;
	private int viewBottom = 0;
	private int viewRight = 0;
	
	private final String storyText = "一封神秘的邮件寄到了我们的冒险家蒂娜的手上。信封上除了写“伟大的冒险家蒂娜收”以外，没有留下任何东西。信封里装着一张年代久远的羊皮纸地图，传说中的阿奴比斯金字塔标志出现在地图中央。阿奴比斯金字塔里蕴藏着能控制生死的《死亡之书》，可惜却很少有人知道金字塔的具体位置，或许它本身就只是一个传说，而这份地图却清晰的指出了金字塔的所在。带着对地图的疑惑与《死亡之书》的向往，蒂娜终于在地图的指引下找到了金字塔的入口。";
	private final String endingText = "带着《死亡之书》,我们的蒂娜终于逃出了阿奴比斯金字塔。随着《死亡之书》的离去，阿奴比斯也化作一堆尘土消失在浩瀚的沙漠中。然而，神秘的邮件，金字塔中的菲蓝萨斯手下，一切的困惑都还捆荛着我们的主角。而蒂娜在带着《死亡之书》在回国的路上又会有什么新的冒险呢，期待后续精彩内容。";
	private final String creditsText = "某某游戏发行商~www.publisher.example~客服电话：~000-00000000~邮箱：~service@publisher.example^版权所有：~某某游戏工作室~www.studio.example~游戏版本：V1.0";
	private final String introText = "      传说阿奴比斯金字塔里蕴藏着神秘的《死亡之书》，冒险家蒂娜终于找到了金字塔的入口，费劲千辛万苦拿到《死亡之书》以后，却被国际犯罪集团菲蓝萨斯跟踪，女冒险家与坏人展开了殊死搏斗....^    游戏为迷宫探险游戏，游戏方式为拣钥匙开门或者触发机关开门。在迷宫中有大量的敌人，主角遇敌转入回合制卡片战斗模式。当主角拿到生死之书以后，犯罪集团的人会捉拿主角，主角必须躲避他们以逃出金字塔。^2468键：上下左右~5键：确定~右软键：进入属性菜单~左软键：暂停";
	
	/**
	 * Page stage of the help text, read from messageBox on each page turn and used to choose the
	 * heading above the page.
	 */
	private int helpTab = 0;
	
	/**
	 * Phone dialogue per level, indexed [currentLevel - 1][progress]. updateSlide steps progress
	 * after each closed line and sets it back to 0 after the last one, which ends the dialogue.
	 */
	private final String dialogLines[][] = {
		{
				"   嘟。。。嘟。。。",
				"您好，小姐。",
				"查里，帮我查一下阿奴比斯金字塔的资料，我的武器好象在这里失去了作用，子弹对这些亡灵战士来说一点用处都没有。",
				"小姐，资料显示，传说阿奴比斯金字塔受《死亡之书》的影响，所有的行动都是以卡片方式进行，在这个世界里，只有卡片上记载的攻击才有效。小姐，要战胜这些敌人，你只有使用卡片作为武器攻击，请你用右软键查看你的背包，受《死亡之书》的影响，你在战斗中的所有行动都变成了卡片。在战斗中，使用这些卡片，就会出现卡片上所描述的效果。地图上会出现一些稀有的卡片，你拣到这些卡片，在卡片菜单里就可以装备（右软键调出）并在战斗中使用了。",
				"谢谢，查里，替我看好家。",
				"是的，小姐。"
		},
		{
				"   嘟。。。嘟。。。",
				"您好，小姐，第一层主要让您熟悉各种开门的方式，您要掌握哟。"
		},
		{
				"   嘟。。。嘟。。。",
				"您好，小姐。",
				"查里，这里怎么这么黑呢？",
				"金字塔里有许多灯台，您需要找到灯台并点亮它。",
				"谢了，查里。"
		},
		{
				"   嘟。。。。。。嘟。。。。。。",
				"您好，小姐。",
				"查理，这房间显得很怪异，房间有四出口，中间有一个石碑，除此之外什么都没有",
				"这里是阿匹斯神的房间，传说阿匹斯神掌管着虚空的世界，每一个房间都只有一个正确的出口，您 需要查看中间石碑上的文字以得到出口的提示。如果进错门口，自动回到第一个房间。",
				"谢了，查里"
		},
		{
				"   嘟。。。嘟。。。",
				"您好，小姐。",
				"查里，什么事？",
				"信件的来源查清楚了，是菲蓝萨斯干的。",
				"似乎我中了一个圈套。",
				"他们想利用你找到死亡之书的下落，以获得神秘的力量",
				"谢了，查里，等我好消息。"
		},
		{
				"看来你们的阴谋得逞了，我顺利得到了《死亡之书》，而你们正好赶上了，并要抢走它。",
				"为了那破书送掉性命可不值，快把《死亡之书》交出来。",
				"那么你们就来取吧。"
		}
	};
	
	/**
	 * Entry 0 closes the full scripted fight; the shorter sequences use entries 2 * currentLevel -
	 * 5 and 2 * currentLevel - 4, so level 3 uses entries 1 and 2.
	 */
	private final String fightLines[] = {
			"菲蓝萨斯的手下怎么会在这里？莫非他们也在寻找《死亡之书》？",
			"嘿，我说你看到有人从这里过没？",
			"没，你眼花了吧。",
			"妈的，转了半天又回到这鬼地方了。鬼知道这石碑上的文字代表什么",
			"嘘小声点，好象有东西过来了。",
			"愚蠢的人们，打开了死亡之书，你们的厄运便会到来。"
	};
	
	/**
	 * One entry is picked at random as the loading-screen text for a new or continued game.
	 */
	private final String hintLines[] = {
			"门需要触发机关或者用宝石才能打开",
			"地图中拣到的卡片",
			"传说阿奴比斯的世界中，所有行动都是靠卡片来完成的",
			"通过右软键进入背包。"
	};
	
	/**
	 * Hint text per room, indexed by the room code (cursor >> 4) * 3 + (cursor & 0x0F), the same
	 * code the room files use.
	 */
	private final String roomHints[] = {
			"阿匹斯神的房间通向四个虚空的地方。出口的编号为上左下右（1234），没有人能够活着走出去。~第一个房间:~没有点火的火焰台数量，它代表着正确的入口。",
			"第二个房间:~它被挡住了",
			"第九个房间:~在我的背后，你看到真正的出口了么？",
			"第四个房间:~算算这里的木乃伊，那是入口的反方向",
			"第三个房间:~宝石失去了光泽，它象征着正确的入口",
			"第八个房间:~这里只能有1个人活着出去",
			"第五个房间:~第三个房间的入口的反方向",
			"第六个房间:~一直朝前走，不要回头",
			"第七个房间:~狭长的入口"
	};
	
	/**
	 * Frame around the HUD part each tutorial line explains, as x, y, width and height for
	 * drawCorners; entry i belongs to tutorialLines[i], so both tables keep the same length of 10.
	 */
	private final int[][] hitRects = {
			{1, 1, 239, 319},
			{5, 265, 23, 32},
			{21, 290, 10, 10},
			{5, 269, 22, 22},
			{36, 0, 46, 10},
			{36, 9, 46, 10},
			{36, 18, 9, 9},
			{0, 36, 21, 21},
			{53, 276, 184, 42},
			{32, 160, 180, 70}
	};
	
	private final String[] tutorialLines = {
			"战斗前先了解一下信息吧",
			"当前选定的卡片，5键使用，左右键切换不同卡片",
			"使用卡片需要消耗的气槽点数 ",
			"锁代表不能使用，因为还没有足够的气槽点数，或者NPC正在攻击你",
			"人物当前生命值",
			"战斗气槽，使用普通攻击时，或者被攻击会上涨， ",
			"一旦战斗气槽涨满，气槽点数便会增加，并且点亮",
			"显示人物的魔法状态，如处于防御加强状态等",
			"战斗信息提示框，同时也会显示卡片信息",
			"战斗双方"
			
	};
	/**
	 * Tutorial line on show; it goes back to 0 when the last line is passed.
	 */
	private int tutorialIndex = 0;
	/**
	 * Starts true so no tutorial runs until the final load step of a first entry clears it;
	 * passing the last tutorial line sets it true again.
	 */
	private boolean tutorialDone = true;
	/**
	 * While true, drawScreen paints the fade over the current screen and keyPressed drops every
	 * key; drawFade clears it when the bars have opened again.
	 */
	public static boolean transitioning = false;

	/**
	 * Set by Continue so that load step 6 rebuilds the per-room masks from scratch; the final load
	 * step clears it.
	 */
	private boolean loadFromSave = false;
	/**
	 * gameStarting and loadingDone hold the final load step until the loading text has scrolled
	 * through once after all steps are done.
	 */
	private boolean gameStarting = false;
	private boolean loadingDone = false;
	/**
	 * Room data name, "l" plus level plus room code, such as l12 for level 1 room 2; steps 5 and 6
	 * of loadStage open it with the .map and .dat suffixes.
	 */
	private String mapResourceName;
	/**
	 * Position of the scrolling effect text relative to its clip; drawScrollingText moves and
	 * wraps it, and the battle and card screens share it.
	 */
	private int scrollX;
	/**
	 * Slide flags shared by the title carousel and the card screen; a slide runs until animStep
	 * reaches its end and then both are cleared.
	 */
	private boolean slidingNext = false;
	private boolean slidingPrev = false;
	/**
	 * Set when a key closes a message, so that updateSlide, once the box is down, advances the
	 * dialogue or fight script instead of only ending the message.
	 */
	private boolean pendingAdvance = false;
	/**
	 * Height in pixels by which the message box has risen above the bottom edge.
	 */
	public static int slideOffset = 0;
	/**
	 * slideIn raises the box and slideOut lowers it; with both false the box rests fully raised.
	 */
	private boolean slideIn = true;
	private boolean slideOut = false;
	/**
	 * Step counter shared by the menu slide, card slide, battle carousel, level banner and fade;
	 * each user resets it to 0 when it finishes.
	 */
	private int animStep = 0;

	/**
	 * Side bars start 40 pixels behind so that, at 10 pixels a frame, both reach the centre on the
	 * same frame: fadeX goes from -40 to 120 and fadeY from 0 to 160 in 16 frames.
	 */
	private int fadeX = -40;
	private int fadeY = 0;
	/**
	 * Fade phase: 0 closes the bars, 1 runs the switch once while the screen is covered, 2 opens
	 * them.
	 */
	private byte fadeState;
	/**
	 * Start time of the attack-card flight in battle phase 4; zero means not started.
	 */
	private long fightStartTime = 0;
	/**
	 * Direction of the battle carousel: true moves on to the next card, false back to the previous
	 * one.
	 */
	private boolean playerTurn = true;
	private int animTick = 0;
	private boolean fightShown = false;

	/**
	 * Map pixel the screen centres on; it follows the player in state 8 and is panned by
	 * moveToTarget in scripted scenes.
	 */
	private int cameraX = 0;
	private int cameraY = 0;
	/**
	 * Pixel that moveToTarget pans the camera towards.
	 */
	private int targetX;
	private int targetY;
	/**
	 * While false, the arrows beside the card on the card screen blink 3 pixels inward every other
	 * 200 ms.
	 */
	private boolean dialogState = false;
	/**
	 * Time the card screen first drew; the header banner slides in over the first 400 ms after it.
	 */
	private long panelStartTime = 0;
	private long flashStart = 0;
	/**
	 * Start time and count of rapid 0 presses on the map.
	 */
	private long keyPressStart;
	private int secretCount;
	
	/**
	 * Keeps the MIDlet only to end the application from the quit confirmation.
	 */
	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
	}
	
	/**
	 * Starts the repaint loop on the first call; with schedule rather than scheduleAtFixedRate, a
	 * slow paint pushes the next frame back instead of queuing catch-up frames. Later calls resume
	 * a paused game only when shouldContinue is true.
	 */
	public void start(boolean shouldContinue) {
		if (!this.timerStarted) {
			Timer timer = new Timer();
			timer.schedule(new RepaintTask(this), 0, FRAME_DELAY);
			timerStarted = true;
		} else if(this.paused && shouldContinue){
			this.paused = false;
		}
	}
	
	/**
	 * Held directions are cleared so walking does not resume by itself. Only the listed in-game
	 * states can pause; menus and loading ignore it. Music stops when on: GameProgress.musicOn is
	 * the flag the music menu items toggle.
	 */
	public void pause() {
		keyMask = 0;
		if (GameProgress.getState() == 9 ||
			GameProgress.getState() == 6 ||
			GameProgress.getState() == 11 ||
			GameProgress.getState() == 8 ||
			GameProgress.getState() == 14 ||
			GameProgress.getState() == 15 ||
			GameProgress.getState() == 13) {
			if (GameProgress.musicOn) SoundManager.rewind();
			this.pauseMenuIndex = 0;
			this.paused = true;
		}
	}
	
	public void reset() {
	}
	
	/**
	 * Loads every image, then the three music tracks and the 22 actor animations, in one try
	 * block: the first resource that fails stops the rest, so fields after it stay null and the
	 * exception is only printed.
	 */
	public void loadImages() {
		try {
			logoBbox = Image.createImage("/image/logo_bbox.png");
			logoMonlernet = Image.createImage("/image/logo_monlernet.png");
			logoImage = Image.createImage("/image/logo.png");
			logoSp = Image.createImage("/image/logo_sp.png");
			mainScreen = Image.createImage("/image/mainScreen.png");
			titleImage = Image.createImage("/image/title.png");
			pageUpImage = Image.createImage("/image/page_up.png");
			pageMiddleImage = Image.createImage("/image/page_middle.png");
			pageBottomImage = Image.createImage("/image/page_bottom.png");
			backImage = Image.createImage("/image/back.png");
			okImage = Image.createImage("/image/ok.png");
			fingerImage = Image.createImage("/image/finger.png");
			bagImage = Image.createImage("/image/bag.png");
			arrowImage = Image.createImage("/image/arrow.png");
			keyImage = Image.createImage("/image/key.png");
			copyrightImage = Image.createImage("/image/obranor_right.png");
			cameraImage = Image.createImage("/image/camera.png");
			shadowImage = Image.createImage("/image/shadow.png");
			buttonImage = Image.createImage("/image/button.png");
			
			// Numbered images are loaded from index 0, so level_0.png to level_2.png and
			// type_0.png to type_13.png must exist.
			levelImages = new Image[3];
			for (int i = 0; i < levelImages.length; i++) {
				levelImages[i] = Image.createImage("/image/level_" + i + ".png");
			}
			
			typeImages = new Image[14];
			for (int i = 0; i < typeImages.length; i++) {
				typeImages[i] = Image.createImage("/image/type_" + i + ".png");
			}
			
			footerImage = Image.createImage("/image/footer.png");
			canvasImage = Image.createImage("/image/canvas.png");
			girlImage = Image.createImage("/image/girl.png");
			
			fightBgImage = Image.createImage("/image/fightBG.png");
			faceBox = Image.createImage("/image/faceBox.png");
			magicBox = Image.createImage("/image/magicBox.png");
			energyBox = Image.createImage("/image/energyBox.png");
			lightCloseImage = Image.createImage("/image/lightClose.png");
			lightOpenImage = Image.createImage("/image/lightOpen.png");
			cardBox = Image.createImage("/image/cardBox.png");
			msgBox1 = Image.createImage("/image/msgBox1.png");
			msgBox2 = Image.createImage("/image/msgBox2.png");
			bloodImage = Image.createImage("/image/blood.png");
			magicImage = Image.createImage("/image/magic.png");
			lockImage = Image.createImage("/image/lock.png");
			iconImage = Image.createImage("/image/tubiao.png");
			
			// Enemy faces are looked up as unitType - 21002, so these seven cover unit types 21002
			// to 21008.
			faceImages = new Image[7];
			for (int i = 0; i < faceImages.length; i++) {
				faceImages[i] = Image.createImage("/image/face_" + i + ".png");
			}
			playerFace = Image.createImage("/image/face_player.png");
			phoneImage = Image.createImage("/image/phone.png");
			olderFace = Image.createImage("/image/older.png");
			
			// Buffer size does not depend on the map size; drawMap repeats it to cover larger
			// maps.
			mapBuffer = Image.createImage(256, 336);
			
			GameProgress.hasSave();
			
			//音乐
			SoundManager.init(3, (byte) 1);
			// Track indices follow this load order: the title menu plays 0, the map 1 and the
			// battle 2.
			SoundManager.loadPlayer(getClass().getResourceAsStream("/sound/bg.mid"), "audio/midi");
			SoundManager.loadPlayer(getClass().getResourceAsStream("/sound/play.mid"), "audio/midi");
			SoundManager.loadPlayer(getClass().getResourceAsStream("/sound/fight.mid"), "audio/midi");
			
			//载入动画
			ActorManager.initActors(22);
			// Slot numbers are fixed; slots 2 and 3, and 19 and 20, load the same data twice, and
			// slot 21 is the animation drawBattle plays through setActionFrame after an attack
			// card lands.
			ActorManager.loadActor(0, "/data/zhujue.dat", "/image/game/zhujue.png");
			ActorManager.loadActor(1, "/data/bianfu.dat", "/image/game/bianfu.png");
			ActorManager.loadActor(2, "/data/munaiyi.dat", "/image/game/munaiyi.png");
			ActorManager.loadActor(3, "/data/munaiyi.dat", "/image/game/munaiyi.png");
			ActorManager.loadActor(4, "/data/kuijia.dat", "/image/game/kuijia.png");
			ActorManager.loadActor(5, "/data/goutou.dat", "/image/game/goutou.png");
			ActorManager.loadActor(6, "/data/zousi.dat", "/image/game/zousi.png");
			ActorManager.loadActor(7, "/data/boss.dat", "/image/game/boss.png");
			ActorManager.loadActor(8, "/data/baoshi.dat", "/image/game/baoshi.png");
			ActorManager.loadActor(9, "/data/men.dat", "/image/game/men.png");
			ActorManager.loadActor(10, "/data/xuanzhuan.dat", "/image/game/xuanzhuan.png");
			ActorManager.loadActor(11, "/data/jiguan.dat", "/image/game/jiguan.png");
			ActorManager.loadActor(12, "/data/touxiang.dat", "/image/game/touxiang.png");
			ActorManager.loadActor(13, "/data/huo1.dat", "/image/game/huo1.png");
			ActorManager.loadActor(14, "/data/huo2.dat", "/image/game/huo2.png");
			ActorManager.loadActor(15, "/data/reset.dat", "/image/game/reset.png");
			ActorManager.loadActor(16, "/data/book.dat", "/image/game/book.png");
			ActorManager.loadActor(17, "/data/fire.dat", "/image/game/fire.png");
			ActorManager.loadActor(18, "/data/light.dat", "/image/game/light.png");
			ActorManager.loadActor(19, "/data/zhongdu.dat", "/image/game/zhongdu.png");
			ActorManager.loadActor(20, "/data/zhongdu.dat", "/image/game/zhongdu.png");
			ActorManager.loadActor(21, "/data/fly.dat", "/image/game/fly.png");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs one load step per call. drawScreen calls it once per frame in state 5, and drawFade
	 * calls it in a loop to reload a room within one frame. Steps 0 to 4 read tables shared by all
	 * rooms, 5 to 9 load the current room, and step 20 finishes; because it sets loadStep back to
	 * 5, later reloads skip the shared tables. Any exception is printed and the step still counts
	 * as done.
	 */
	private void loadStage() {
		try {
			DataInputStream dis = null;
			switch (loadStep) {
				case 0: {
					
					dis = new DataInputStream(getClass().getResourceAsStream("/data/gameiteam.xconf"));
					MapManager.loadLinks(dis);
					dis.close();
					break;
				}
				case 1: {
					
					dis = new DataInputStream(getClass().getResourceAsStream("/data/gameimg.xconf"));
					MapManager.loadImages(dis);
					dis.close();
					break;
				}
				case 2: {
					
					dis = new DataInputStream(getClass().getResourceAsStream("/data/gamehuman.xconf"));
					MapManager.loadTiles(dis);
					dis.close();
					break;
				}
				// Step 3 has no case, so like steps 10 to 19 it only advances the counter.
				case 4: {
					
					dis = new DataInputStream(getClass().getResourceAsStream("/data/gamefixity.xconf"));
					MapManager.loadZones(dis);
					dis.close();
					break;
				}
				case 5: {
					
					// Setting this flag makes drawCameraMask return at once, so the dark window
					// around the camera is off for the loaded room.
					GameProgress.shouldContinue = true;
					
					// A normal load starts at room 0 of the current level; a dirty reload keeps
					// the name drawFade chose.
					if (!GameProgress.dirty) {
						mapResourceName = "l" + GameProgress.currentLevel + "" + 0;
					}
					dis = new DataInputStream(getClass().getResourceAsStream("/data/" + mapResourceName + ".map"));
					MapManager.loadMapData(dis);
					dis.close();
					break;
				}
				case 6: {
					
					// On level 4 the room file follows the cursor's room code: cursor 0x12 gives 1
					// * 3 + 2 = 5 and the file l45.dat.
					if (GameProgress.currentLevel == 4) mapResourceName = mapResourceName = "l" + GameProgress.currentLevel + "" + (((GameProgress.cursor >> 4) * 3) + ((GameProgress.cursor & 0x0F)));
					dis = new DataInputStream(getClass().getResourceAsStream("/data/" + mapResourceName + ".dat"));
					int len = 0;
					// Each trigger int packs two 16-bit halves, so 0x00050009 gives [5, 9]; a
					// count of 0 leaves the table null.
					len = dis.readInt();
					if (GameProgress.triggerTable != null) {
						GameProgress.triggerTable = null;
					}
					if (len > 0) {
						GameProgress.triggerTable = new int[len][2];
					}
					for (int i = 0; i < len; i++) {
						int index = dis.readInt();
						GameProgress.triggerTable[i][0] = index >> 16;
						GameProgress.triggerTable[i][1] = index & 0xffff;
					}
					len = dis.readInt();
					if (GameProgress.eventTable != null) {
						GameProgress.eventTable = null;
					}
					if (len > 0) {
						GameProgress.eventTable = new int[len][3];
					}
					// Counts events whose type byte is 1, to size the spawn table below.
					int doors = 0;
					// The per-room masks are rebuilt only on a first load or a load from save.
					// Otherwise they keep earlier visits. Their length is levelBits[currentLevel
					// - 1], so currentLevel is 1-based and the room code must be below that size.
					if (GameProgress.isFirstLoad || loadFromSave) {
						GameProgress.dropMask = null;
						GameProgress.dropMask = new int[GameProgress.levelBits[GameProgress.currentLevel - 1]];
					}
					// Each event shifts one more set bit into the room's drop mask: a fresh mask
					// with three events goes 0, 1, 3, 7, while a kept mask gains three more bits
					// on each reload.
					for (int i = 0; i < len; i++) {
						int code = (GameProgress.cursor >> 4) * 3 + (GameProgress.cursor & 0x0F);
						GameProgress.dropMask[code] = (GameProgress.dropMask[code] << 1) + 1;
						int index = dis.readInt();
						// The first int splits into its upper bits and low byte, so 0x00001203
						// gives 18 and 3; the second int's low byte is the event type and its
						// upper 24 bits are the payload kept in spawns.
						GameProgress.eventTable[i][0] = index >> 8;
						GameProgress.eventTable[i][1] = index & 0xff;
						GameProgress.eventTable[i][2] = dis.readInt();
						if ((GameProgress.eventTable[i][2] & 0xff) == 1) {
							doors++;
						}
					}
					if (GameProgress.spawns != null) {
						GameProgress.spawns = null;
					}
					// Slot 0 is left for the int read after the door table; slots 1 onward take
					// the payloads of type-1 events in file order, so two such events give a table
					// of length 3.
					GameProgress.spawns = new int[doors + 1];
					int count = 1;
					for (int i = 0; i < len; i++) {
						if ((GameProgress.eventTable[i][2] & 0xff) == 1) {
							GameProgress.spawns[count++] = GameProgress.eventTable[i][2] >> 8;
						}
					}
					if (GameProgress.zones != null) {
						GameProgress.zones = null;
					}
					len = dis.readInt();
					if (len > 0) {
						GameProgress.zones = new int[len][7];
					}
					// Zone ints split into bytes, so 0x0A141E28 gives 10, 20, 30, 40, and the
					// second int gives its top 16 bits and two low bytes. The top field of each
					// keeps its sign because >> is an arithmetic shift.
					for (int i = 0; i < len; i++) {
						int index1 = dis.readInt();
						GameProgress.zones[i][0] = index1 >> 24;
						GameProgress.zones[i][1] = index1 >> 16 & 0xff;
						GameProgress.zones[i][2] = index1 >> 8 & 0xff;
						GameProgress.zones[i][3] = index1 & 0xff;
						int index2 = dis.readInt();
						GameProgress.zones[i][4] = index2 >> 16;
						GameProgress.zones[i][5] = index2 >> 8 & 0xff;
						GameProgress.zones[i][6] = index2 & 0xff;
					}
					if (GameProgress.doorTable != null) {
						GameProgress.doorTable = null;
					}
					len = dis.readInt();
					if (len > 0) {
						GameProgress.doorTable = new int[len];
					}
					if (GameProgress.isFirstLoad || loadFromSave) {
						GameProgress.doneMask = null;
						GameProgress.doneMask = new int[GameProgress.levelBits[GameProgress.currentLevel - 1]];
					}
					// doneMask gains one bit per door entry, the same way the drop mask does per
					// event.
					for (int i = 0; i < len; i++) {
						int code = (GameProgress.cursor >> 4) * 3 + (GameProgress.cursor & 0x0F);
						GameProgress.doneMask[code] = (GameProgress.doneMask[code] << 1) + 1;
						GameProgress.doorTable[i] = dis.readInt();
					}
					// Read after the door table because that is the file order; its low byte is
					// the argument step 7 passes to the player's stand pose.
					GameProgress.spawns[0] = dis.readInt();
					if (GameProgress.portalTable != null) {
						GameProgress.portalTable = null;
					}
					len = dis.readInt();
					if (len > 0) {
						GameProgress.portalTable = new int[len][3];
					}
					if (GameProgress.isFirstLoad || loadFromSave) {
						GameProgress.keyMask = null;
						GameProgress.keyMask = new int[GameProgress.levelBits[GameProgress.currentLevel - 1]];
					}
					// Each portal row holds two stage ids split from one int, which drawFight uses
					// as the first and second figures to pan to, plus one more int; the room's
					// keyMask entry gains a bit per row.
					for (int i = 0; i < len; i++) {
						int code = (GameProgress.cursor >> 4) * 3 + (GameProgress.cursor & 0x0F);
						GameProgress.keyMask[code] = (GameProgress.keyMask[code] << 1) + 1;
						int index = dis.readInt();
						GameProgress.portalTable[i][0] = index >> 16;
						GameProgress.portalTable[i][1] = index & 0xffff;
						GameProgress.portalTable[i][2] = dis.readInt();
					}
					// Placed fighters: each int gives the row in the top 16 bits, the column in
					// the next byte and the type in the low byte plus 21000, so 0x000C0803 gives
					// row 12, column 8, type 21003.
					len = dis.readInt();
					for (int i = 0; i < len; i++) {
						int index = dis.readInt();
						int row = index >> 16;
						int col = index >> 8 & 0xff;
						int type = (index & 0xff) + 21000;
						// Tile takes (col, row) in that order; elsewhere positionRef().row is
						// multiplied by the tile width, so that field carries the horizontal
						// index. The template's position and offsets are set before copyFighter,
						// and the result of copyFighter is what gets placed and registered.
						Fighter baseSprite = MapManager.getTile(type);
						Tile position = new Tile(col, row);
						baseSprite.setPrevPosition(position);
						baseSprite.setPosition(position);
						baseSprite.setOffsetY(2);
						baseSprite.setOffsetX(2);
						Fighter runtimeSprite = baseSprite.copyFighter();
						runtimeSprite.initHitFlags(true);
						// Fighters go into the map cells as kind 1; the zone actors placed
						// elsewhere use kind 2.
						MapManager.getMapData().placeCell(runtimeSprite.getUnitType(), runtimeSprite.getSpriteId(), (byte) 1, position, runtimeSprite.getOffsetXValue(), runtimeSprite.getOffsetYValue());
						runtimeSprite.clearHitFlags(type);
						GameProgress.registerStage(runtimeSprite);
					}
					dis.close();
					break;
				}
				case 7: {
					
					MapManager.processTriggers();
					
					// Room code 4 always gets one extra zone (31016) at tile (10, 22), sized 4 by
					// 2, and one more bit in keyMask[4]. That needs levelBits for the level to be
					// above 4.
					if (((GameProgress.cursor >> 4) * 3 + (GameProgress.cursor & 0x0F)) == 4) {
						GameProgress.keyMask[4] = (GameProgress.keyMask[4] << 1) + 1;
						Actor baseSprite = MapManager.getZone(31016);
						Tile position = new Tile(10, 22);
						baseSprite.setPosition(position);
						baseSprite.setWidth(4);
						baseSprite.setHeight(2);
						Actor runtimeSprite = baseSprite.copy();
						GameProgress.registerActor(runtimeSprite);
						MapManager.getMapData().placeCell(runtimeSprite.getId(), runtimeSprite.getSpriteId(), (byte) 2, position, runtimeSprite.getHeight(), runtimeSprite.getWidth());
					}
					// The player's stand pose takes the low byte of spawns[0], read at the end of
					// step 6.
					GameProgress.currentStage.setPose("stand", (byte) 1, (byte) (GameProgress.spawns[0] & 0xff));
					break;
				}
				case 8: {
					
					// Runs on every load, including drawFade reloads, since the final step
					// restarts the counter at 5.
					GameProgress.loadGame();
					GameProgress.updateActors();
					break;
				}
				case 9: {
					
					// Offsets and view are zeroed before updateCamera centres on the player, then
					// the map is rendered once into the buffer at the origin; later map frames
					// only blit that buffer.
					mapOffsetX = 0;
					mapOffsetY = 0;
					viewTop = 0;
					viewLeft = 0;
					viewBottom = 0;
					viewRight = 0;
					updateCamera();
					MapManager.drawMap(mapBuffer.getGraphics(), 0, 0);
					break;
				}
				case LOAD_STEPS: {
					
					// Rewinds the music before the next screen starts its own track.
					if (GameProgress.musicOn) SoundManager.rewind();
					// On a start from the menu this step repeats every frame until drawLoading
					// reports the loading text finished and clears gameStarting.
					if (gameStarting && !loadingDone) {
						break;
					}
					// Restarting at 5 makes later reloads skip steps 0 to 4, and the early return
					// below skips the increment that would undo it.
					loadStep = 5;
					stateStartTime = 0;
					// Returning to the title later lands on the Continue item.
					mainMenuIndex = 1;
					transitioning = false;
					loadFromSave = false;
					// Starts the effect text just left of the bag icon: with a 30-pixel bag it
					// starts 240 - 60 - 1 = 179 pixels into its clip.
					scrollX = SCREEN_WIDTH - (bagImage.getWidth() << 1) - 1;
					if (firstEntry) {
						tutorialDone = false;
						messageBox.setup(storyText, 140, 160, 0, smallFont);
						GameProgress.setState((byte) 6);
						firstEntry = false;
					} else {
						// When a phone dialogue is pending, its current line is loaded so the map
						// opens with it.
						if (GameProgress.penalty == 2) {
							messageBox.setup(dialogLines[GameProgress.currentLevel - 1][GameProgress.progress], 200, 44, 0, smallFont);
						}
						GameProgress.setState((byte) 8);
					}
					return;
				}
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clamped so that, once every step has run, step 20 runs again on each call until it can
		// finish.
		loadStep++;
		if (loadStep > LOAD_STEPS) loadStep = LOAD_STEPS;
	}
	
	/**
	 * A failure anywhere in a frame paints a black screen with the exception text in red instead
	 * of letting it escape the repaint.
	 */
	protected void paint(Graphics g) {
		try {
			drawScreen(g);
		} catch (Exception e) {
			g.setColor(0x000000);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setColor(0xFF0000);
			g.drawString(e.toString(), 10, 10, 0);
			e.printStackTrace();
		}
	}
	
	/**
	 * One screen is drawn per frame: paused overrides the state, the state picks one draw method,
	 * and a running fade is painted last over it.
	 */
	private void drawScreen(Graphics g) {
		if (paused) {
			drawPause(g);
			return;
		}
		switch (GameProgress.getState()) {
			case -1:
				drawLogo(g);
				break;
			case 0:
				drawMainMenu(g);
				break;
			case 1:
				drawHelp(g);
				break;
			case 2:
				drawAbout(g);
				break;
			case 3:
				drawMusicOption(g);
				break;
			case 4:
				drawMessage(g);
				break;
			case 5:
				drawLoading(g);
				loadStage();
				break;
			case 6:
				drawStory(g);
				break;
			case 7:
				drawTutorial(g);
				break;
			case 8:
				// While restoring, the map is drawn without movement, AI or messages, and the
				// level banner starts only after the fade has finished.
				if (GameProgress.restoring) {
					updateCamera();
					drawMap(g);
					drawCameraMask(g);
					g.drawImage(bagImage, SCREEN_WIDTH - bagImage.getWidth(), SCREEN_HEIGHT - bagImage.getHeight(), 0);
					if (!transitioning) {
						drawLevelTitle(g);
						break;
					}
				} else {
					drawGame(g);
					break;
				}
				break;
			case 9:
				drawBattle(g);
				break;
			case 13:
				drawFight(g);
				break;
			case 14:
				drawExplore(g);
				break;
			case 15:
				drawMapScene(g);
				break;
			case 16:
				drawEnding(g);
				break;
			case 18:
				drawCardInfo(g);
				break;
			case 25:
				drawQuitConfirm(g);
				break;
			default:
				break;
		}
		if (transitioning) drawFade(g);
	
	}
	
	/**
	 * Shows four logos for 1.5 s each, then drops their images and moves to the music-option
	 * screen, state 3.
	 */
	private void drawLogo(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		switch (logoStage) {
			case 0: {
				g.drawImage(logoMonlernet, SCREEN_WIDTH / 2 - logoMonlernet.getWidth() / 2, SCREEN_HEIGHT / 2 - logoMonlernet.getHeight() / 2, 0);
				// hasElapsed stamps the start on this logo's first frame; zeroing stateStartTime
				// makes the next logo time itself from its own first frame.
				if (hasElapsed(1500)) {
					stateStartTime = 0;
					logoStage = 1;
				}
				break;
			}
			case 1: {
				g.drawImage(logoBbox, SCREEN_WIDTH / 2 - logoBbox.getWidth() / 2, SCREEN_HEIGHT / 2 - logoBbox.getHeight() / 2, 0);
				if (hasElapsed(1500)) {
					stateStartTime = 0;
					logoStage = 2;
				}
				break;
			}
			case 2: {
				g.drawImage(logoSp, SCREEN_WIDTH / 2 - logoSp.getWidth() / 2, SCREEN_HEIGHT / 2 - logoSp.getHeight() / 2, 0);
				if (hasElapsed(1500)) {
					stateStartTime = 0;
					logoStage = 3;
				}
				break;
			}
			case 3: {
				g.drawImage(logoImage, SCREEN_WIDTH / 2 - logoImage.getWidth() / 2, SCREEN_HEIGHT / 2 - logoImage.getHeight() / 2, 0);
				if (hasElapsed(1500)) {
					stateStartTime = 0;
					logoStage = 0;
					// The logo images are released once shown, since no other screen draws them.
					logoBbox = null;
					logoMonlernet = null;
					logoImage = null;
					logoSp = null;
					GameProgress.setState((byte) 3);
					return;
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Draws the string eight times in the outline colour, one pixel off in every direction, then
	 * once in the inside colour on top, giving a one-pixel border.
	 */
	public final static void drawOutlinedText(Graphics g, String s, int x,
	                                          int y, int insideColor, int outsideColor) {
		g.setColor(outsideColor);
		g.drawString(s, x - 1, y - 1, 0);
		g.drawString(s, x, y - 1, 0);
		g.drawString(s, x + 1, y - 1, 0);
		g.drawString(s, x - 1, y, 0);
		g.drawString(s, x + 1, y, 0);
		g.drawString(s, x - 1, y + 1, 0);
		g.drawString(s, x, y + 1, 0);
		g.drawString(s, x + 1, y + 1, 0);
		g.setColor(insideColor);
		g.drawString(s, x, y, 0);
	}
	
	/**
	 * The shadow is skipped when shadowColor is zero or negative, so black cannot serve as a
	 * shadow colour; callers here pass grey 0x808080.
	 */
	public static void drawShadowText(Graphics g, int mainColor, String s, int x, int y, int shadowColor) {
		if (shadowColor > 0) {
			g.setColor(shadowColor);
			g.drawString(s, x + 1, y + 1, 0);
		}
		g.setColor(mainColor);
		g.drawString(s, x, y, 0);
	}
	
	/**
	 * Moves the text 3 pixels left per frame inside the clip; once its right end passes startX it
	 * restarts at the clip's right edge, so a 100-pixel text in a 140-pixel clip loops every (140
	 * + 101) / 3, about 81 frames. Width is measured with smallFont whatever font is set, and the
	 * clip is reset to the full screen afterwards.
	 */
	public void drawScrollingText(Graphics g, String text, int color, int startX, int y, int width, int height) {
		g.setClip(startX, y, width, height);
		scrollX -= 3;
		if (scrollX < -stringWidth(smallFont, text)) {
			scrollX = width;
		}
		drawShadowText(g, color, text, startX + scrollX, y, 0x808080);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
	
	/**
	 * Draws through DirectGraphics with a top-left anchor and the given manipulation, so one image
	 * serves as both halves of mirrored panels and all four corners of framed ones.
	 */
	public static void drawImageFlipped(Graphics g, Image aImg, int destX, int destY, int flip) {
		directGraphics = DirectUtils.getDirectGraphics(g);
		directGraphics.drawImage(aImg, destX, destY, 0, flip);
		directGraphics = null;
	}

	/**
	 * Builds the parchment from the bottom up, ending at y 265: bottom piece, middleCount middle
	 * pieces, then the top piece. Each row is a left half ending at x 120 plus its mirror starting
	 * there.
	 */
	private void drawScrollBar(Graphics g, int middleCount) {
		int bgY = 265 - pageBottomImage.getHeight();
		g.drawImage(pageBottomImage, SCREEN_WIDTH / 2 - pageBottomImage.getWidth(), bgY, 0);
		drawImageFlipped(g, pageBottomImage, SCREEN_WIDTH / 2, bgY, FLIP_HORIZONTAL);
		for (int i = 0; i < middleCount; i++) {
			bgY -= pageMiddleImage.getHeight();
			g.drawImage(pageMiddleImage, SCREEN_WIDTH / 2 - pageMiddleImage.getWidth(), bgY, 0);
			drawImageFlipped(g, pageMiddleImage, SCREEN_WIDTH / 2, bgY, FLIP_HORIZONTAL);
		}
		bgY -= pageUpImage.getHeight();
		g.drawImage(pageUpImage, SCREEN_WIDTH / 2 - pageUpImage.getWidth(), bgY, 0);
		drawImageFlipped(g, pageUpImage, SCREEN_WIDTH / 2, bgY, FLIP_HORIZONTAL);
	}
	
	private void drawSoftKeys(Graphics g, boolean drawLeft, boolean drawRight) {
		if (drawLeft) g.drawImage(okImage, 0, SCREEN_HEIGHT - okImage.getHeight(), 0);
		if (drawRight) g.drawImage(backImage, SCREEN_WIDTH - backImage.getWidth(), SCREEN_HEIGHT - okImage.getHeight(), 0);
	}
	
	/**
	 * The finger marks whichever of on or off matches musicOn; the up and down keys in keyPressed
	 * change that flag directly.
	 */
	private void drawMusicOption(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setFont(smallFont);
		drawScrollBar(g, 5);
		drawOutlinedText(g, "是否开启音乐？", centerX(smallFont, "是否开启音乐？"), 110, 0xFFFFFF, 0x245DA9);
		drawOutlinedText(g, "开", centerX(smallFont, "开"), 150, 0xFFFFFF, 0x245DA9);
		drawOutlinedText(g, "关", centerX(smallFont, "关"), 180, 0xFFFFFF, 0x245DA9);
		if (GameProgress.musicOn) {
			g.drawImage(fingerImage, SCREEN_WIDTH / 2 - fingerImage.getWidth() - fingerImage.getWidth(), 150, 0);
		} else {
			g.drawImage(fingerImage, SCREEN_WIDTH / 2 - fingerImage.getWidth() - fingerImage.getWidth(), 180, 0);
		}
		drawSoftKeys(g, true, false);
	}
	
	/**
	 * Draws the title each frame and calls play for track 0 while music is on. In title state 0
	 * the prompt shows for 150 ms of every 300 ms cycle; in state 1 the current item is drawn at x
	 * 140 inside a clip 80 pixels wide.
	 */
	private void drawMainMenu(Graphics g) {
		if (GameProgress.musicOn) SoundManager.play(0, -1);
		
		g.drawImage(mainScreen, 0, 0, 0);
		g.drawImage(copyrightImage, 140 - copyrightImage.getWidth() / 2, 285, 0);
		
		g.setFont(smallFont);
		
		if (titleState == 0) {
			if (stateStartTime == 0) {
				stateStartTime = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - stateStartTime < 150) {
				drawOutlinedText(g, "按任意键继续", 140 - stringWidth(smallFont, "按任意键继续") / 2, 243, 0xFFFFFF, 0x245DA9);
			} else if (System.currentTimeMillis() - stateStartTime > 300) {
				stateStartTime = 0;
			}
		} else {
			g.setClip(100, 240, 80, 25);
			
			int offset = 0;
			int ext = 0xFFFFFF;
			int in = 0x245DA9;
			// Continue is greyed out while no save exists, and selecting it then does nothing.
			if (mainMenuIndex == 1 && !GameProgress.hasSave) {
				ext = 0xA8A8A8;
				in = 0x082878;
			}
			// A slide advances one step when more than animStep * 100 ms have passed since it
			// began, so its nine steps take about 0.8 s and move each label 10 pixels per step.
			if (slidingNext || slidingPrev) {
				if (hasElapsed(animStep * 100)) {
					animStep++;
					if (animStep >= 9) {
						animStep = 0;
						stateStartTime = 0;
						slidingPrev = false;
						slidingNext = false;
					}
				}
				offset = animStep * 10;
				int eExt = 0xFFFFFF;
				int eIn = 0x245DA9;
				// mainMenuIndex has already moved: on a next slide the old item starts at the
				// centre, 140, and moves right out of the clip, while the new one starts at 60 and
				// reaches 140 at step 8, 60 + 80.
				if (slidingNext) {
					int end = mainMenuIndex - 1 < 0 ? menuItems.length - 1 : mainMenuIndex - 1;
					if (end == 1 && !GameProgress.hasSave) {
						eExt = 0xA8A8A8;
						eIn = 0x082878;
					}
					if (!GameProgress.musicOn && end == 2) {
						drawOutlinedText(g, "音乐 关", 140 - stringWidth(smallFont, "音乐 关") / 2 + offset, 243, 0xFFFFFF, 0x245DA9);
					} else {
						drawOutlinedText(g, menuItems[end], 140 - stringWidth(smallFont, menuItems[end]) / 2 + offset, 243, eExt, eIn);
					}
					
					if (!GameProgress.musicOn && mainMenuIndex == 2) {
						drawOutlinedText(g, "音乐 关", 60 - stringWidth(smallFont, menuItems[mainMenuIndex]) / 2 + offset, 243, 0xFFFFFF, 0x245DA9);
					} else {
						drawOutlinedText(g, menuItems[mainMenuIndex], 60 - stringWidth(smallFont, menuItems[mainMenuIndex]) / 2 + offset, 243, ext, in);
					}
				} else if (slidingPrev) {
					// A previous slide mirrors this: the old item leaves to the left and the new
					// one comes in from 220.
					int end = (mainMenuIndex + 1) % menuItems.length;
					if (end == 1 && !GameProgress.hasSave) {
						eExt = 0xA8A8A8;
						eIn = 0x082878;
					}
					if (!GameProgress.musicOn && end == 2) {
						drawOutlinedText(g, "音乐 关", 140 - stringWidth(smallFont, "音乐 关") / 2 - offset, 243, 0xFFFFFF, 0x245DA9);
					} else {
						drawOutlinedText(g, menuItems[end], 140 - stringWidth(smallFont, menuItems[end]) / 2 - offset, 243, eExt, eIn);
					}
					if (!GameProgress.musicOn && mainMenuIndex == 2) {
						drawOutlinedText(g, "音乐 关", 220 - stringWidth(smallFont, menuItems[mainMenuIndex]) / 2 - offset, 243, 0xFFFFFF, 0x245DA9);
					} else {
						drawOutlinedText(g, menuItems[mainMenuIndex], 220 - stringWidth(smallFont, menuItems[mainMenuIndex]) / 2 - offset, 243, ext, in);
					}
				}
			}
			// At rest only the current item is drawn, centred on x 140.
			if (!slidingNext && !slidingPrev) {
				if (!GameProgress.musicOn && mainMenuIndex == 2) {
					drawOutlinedText(g, "音乐 关", 140 - stringWidth(smallFont, menuItems[mainMenuIndex]) / 2, 243, 0xFFFFFF, 0x245DA9);
				} else {
					drawOutlinedText(g, menuItems[mainMenuIndex], 140 - stringWidth(smallFont, menuItems[mainMenuIndex]) / 2, 243, ext, in);
				}
			}
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
	}
	
	/**
	 * Help pages come from messageBox; helpTab picks one of three headings and the footer shows
	 * page number over page count.
	 */
	private void drawHelp(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(titleImage, SCREEN_WIDTH / 2 - titleImage.getWidth() / 2, 0, 0);
		drawScrollBar(g, 5);
		g.setFont(boldFont);
		drawOutlinedText(g, "游戏帮助", centerX(boldFont, "游戏帮助") + 5, 27 - boldFont.getHeight() / 2, 0xFFFFFF, 0x245DA9);
		g.setFont(smallFont);
		g.setColor(0x000000);
		switch (helpTab) {
			case 0:
				drawShadowText(g, 0, "--游戏描述--", centerX(smallFont, "--游戏描述--"), 80, 0x808080);
				break;
			case 1:
				drawShadowText(g, 0, "--游戏规则--", centerX(smallFont, "--游戏规则--"), 80, 0x808080);
				break;
			case 2:
				drawShadowText(g, 0, "--操作说明--", centerX(smallFont, "--操作说明--"), 80, 0x808080);
				break;
		}
		g.setColor(0xffffff);
		g.setFont(smallFont);
		g.drawString(messageBox.getPageNumber() + " / " + messageBox.getPageCount(), centerX(smallFont, messageBox.getPageNumber() + " / " + messageBox.getPageCount()), SCREEN_HEIGHT - smallFont.getHeight(), 0);
		messageBox.drawPage(g, 50, 110);
		drawSoftKeys(g, true, true);
	}
	
	/**
	 * Same layout as help, with a fixed heading and the text starting higher.
	 */
	private void drawAbout(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(titleImage, SCREEN_WIDTH / 2 - titleImage.getWidth() / 2, 0, 0);
		drawScrollBar(g, 5);
		g.setFont(boldFont);
		drawOutlinedText(g, "关于", centerX(boldFont, "关于"), 15 - boldFont.getHeight() / 2, 0xFFFFFF, 0x245DA9);
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		g.drawString(messageBox.getPageNumber() + " / " + messageBox.getPageCount(), centerX(smallFont, messageBox.getPageNumber() + " / " + messageBox.getPageCount()), SCREEN_HEIGHT - smallFont.getHeight(), 0);
		messageBox.drawPage(g, 50, 75);
		drawSoftKeys(g, true, true);
	}
	
	/**
	 * Dialog frame: left cap, middleCount middle pieces, then the cap mirrored, so its width is
	 * two caps plus middleCount middles.
	 */
	private void drawDialogBox(Graphics g, int x, int y, int middleCount) {
		g.drawImage(msgBox1, x, y, 0);
		int fX = x + msgBox1.getWidth();
		for (int i = 0; i < middleCount; i++) {
			g.drawImage(msgBox2, fX, y, 0);
			fX += msgBox2.getWidth();
		}
		drawImageFlipped(g, msgBox1, fX, y, FLIP_HORIZONTAL);
	}
	
	/**
	 * Moves the message box and returns how high it stands above the bottom edge. It rises 3
	 * pixels a frame to msgBox1's height (16 frames for a 48-pixel box), rests, then falls 3
	 * pixels a frame. With over true it leaves by itself 1 s after arriving; with over false it
	 * rests until a key in keyPressed sets slideOut.
	 */
	private int updateSlide(boolean over) {
		if (slideIn) {
			slideOffset += 3;
			if (slideOffset >= msgBox1.getHeight()) {
				slideOffset = msgBox1.getHeight();
				stateStartTime = 0;
				slideIn = false;
			}
		} else if (slideOut) {
			slideOffset -= 3;
			if (slideOffset <= 0) {
				slideOut = false;
				slideIn = true;
				// Once the box is down the message ends; code 9 first calls checkPenalty, which
				// may set another code before the test below.
				if (GameProgress.penalty == 9) {
					GameProgress.checkPenalty();
				}
				// Codes other than dialogue 2, 5, fight script 12 and room hint 15 simply end
				// here; those four end or continue only after a key has set pendingAdvance.
				if (GameProgress.penalty != 2 && GameProgress.penalty != 5
						&& GameProgress.penalty != 12 && GameProgress.penalty != 15) {
					GameProgress.penalty = 0;
				} else if (pendingAdvance) {
					pendingAdvance = false;
					// Dialogue steps to its next line and loads it, so the box slides in again
					// with it; after the last line progress returns to 0 and the dialogue ends.
					if (GameProgress.penalty == 2) {
						if (GameProgress.progress < dialogLines[GameProgress.currentLevel - 1].length - 1) {
							GameProgress.progress++;
							messageBox.setup(dialogLines[GameProgress.currentLevel - 1][GameProgress.progress], 200, 44, 0, smallFont);
						} else {
							GameProgress.progress = 0;
							GameProgress.penalty = 0;
						}
					} else if (GameProgress.penalty == 15) {
						GameProgress.penalty = 0;
					} else if (GameProgress.penalty == 12) {
						// A closed fight-script line resumes drawFight: 8 goes to its return step
						// 9, 10 to the second pan 3 (or straight to the return pan 6 on level 5),
						// and 11 to the return pan 6.
						GameProgress.progress = 0;
						GameProgress.penalty = 0;
						if (GameProgress.gameState == 8) {
							GameProgress.gameState = 9;
						}
						else if (GameProgress.gameState == 10) {
							GameProgress.gameState = 3;
							if (GameProgress.currentLevel == 5) GameProgress.gameState = 6;
						}
						else if (GameProgress.gameState == 11) {
							GameProgress.gameState = 6;
						}
					}
				}
			}
		} else {
			if (over) {
				if (hasElapsed(1000)) {
					stateStartTime = 0;
					slideOut = true;
				}
			}
		}
		return slideOffset;
	}
	
	/**
	 * Draws the message overlay chosen by GameProgress.penalty; 0 means none. Codes 8, 10 and 17
	 * draw nothing: they set up the text and switch to 9, 11 or 15, which draw it from the next
	 * frame. Codes 3, 4, 6, 13, 14 and 16 pass true to updateSlide and close a second after
	 * arriving; the others wait for a key.
	 */
	private void drawMessage(Graphics g) {
		if (GameProgress.penalty == 0) return;
		int offset = 0;
		g.setFont(smallFont);
		switch (GameProgress.penalty) {
			case 1: {
				g.setColor(0x000000);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawScrollBar(g, 5);
				messageBox.drawPage(g, 50, 80);
				drawSoftKeys(g, true, true);
				break;
			}
			case 2: {
				offset = updateSlide(false);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				if (GameProgress.progress == 0) {
					if (GameProgress.currentLevel == 6) {
						g.drawImage(playerFace, 7, SCREEN_HEIGHT - offset + 5, 0);
					} else {
						g.drawImage(phoneImage, 7, SCREEN_HEIGHT - offset + 5, 0);
					}
					messageBox.drawPage(g, 42, SCREEN_HEIGHT - offset + 5);
				} else {
					if (GameProgress.progress % 2 != 0) {
						if (GameProgress.currentLevel == 6) {
							g.drawImage(faceImages[5], 195, SCREEN_HEIGHT - offset + 5, 0);
						} else {
							g.drawImage(olderFace, 195, SCREEN_HEIGHT - offset + 5, 0);
						}
						messageBox.drawPage(g, 7, SCREEN_HEIGHT - offset + 5);
					} else {
						g.drawImage(playerFace, 7, SCREEN_HEIGHT - offset + 5, 0);
						messageBox.drawPage(g, 42, SCREEN_HEIGHT - offset + 5);
					}
				}
				break;
			}
			// Card pickup: shows the card at index GameProgress.counter of the player's actions,
			// with its name.
			case 3: {
				offset = updateSlide(true);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				Skill skill = (Skill) GameProgress.currentStage.actions.elementAt(GameProgress.counter);
				skill.draw(g, 6, SCREEN_HEIGHT - offset + 4);
				drawShadowText(g, 0, "拾得卡片：", 38, SCREEN_HEIGHT - offset + 2, 0x808080);
				drawShadowText(g, 0, Skill.skillName(((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.counter)).getSkillType()), 38, SCREEN_HEIGHT - offset + 4 + smallFont.getHeight(), 0x808080);
				break;
			}
			case 4: {
				offset = updateSlide(true);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				drawShadowText(g, 0, "拾得一把钥匙", 6, SCREEN_HEIGHT - offset + 4, 0x808080);
				break;
			}
			case 5: {
				offset = updateSlide(false);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				break;
			}
			// Door message: the text depends on whether the low byte of the current actor's
			// actionState is 2.
			case 6: {
				offset = updateSlide(true);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				if ((GameProgress.currentActor.actionState & 0xFF) != 2) {
					drawShadowText(g, 0, "必须触碰机关才能开门", 6, SCREEN_HEIGHT - offset + 4, 0x808080);
				} else {
					drawShadowText(g, 0, "门是乎被锁上", 6, SCREEN_HEIGHT - offset + 4, 0x808080);
				}
				break;
			}
			// Fight talk: even progress lines show the enemy's face, odd ones the player's; the
			// face index is unitType - 21002, so type 21004 uses faceImages[2].
			case 7: {
				offset = updateSlide(false);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				if (GameProgress.progress % 2 == 0) {
					g.drawImage(faceImages[GameProgress.otherStage.getUnitType() - 21002], 135, SCREEN_HEIGHT - offset + 5, 0);
					messageBox.drawPage(g, 7, SCREEN_HEIGHT - offset + 5);
				} else {
					g.drawImage(playerFace, 7, SCREEN_HEIGHT - offset + 5, 0);
					messageBox.drawPage(g, 42, SCREEN_HEIGHT - offset + 5);
				}
				break;
			}
			// Codes 8, 10 and 17 each last one frame.
			case 8: {
				GameProgress.penalty = 9;
				messageBox.setup("拉下了机关，似乎某扇门被打开了", 230, 44, 0, smallFont);
				break;
			}
			case 9: {
				offset = updateSlide(false);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				messageBox.drawPage(g, 8, SCREEN_HEIGHT - offset + 5);
				break;
			}
			case 10: {
				GameProgress.penalty = 11;
				messageBox.setup("石柱推到错误的位置，你便无法过关，是否重新开始。", 230, 44, 0, smallFont);
				break;
			}
			// Restart question: a fixed box above the soft-key icons; keyPressed answers it with
			// select or the right soft key.
			case 11: {
				drawDialogBox(g, 0, SCREEN_HEIGHT - 48 - backImage.getHeight(), 11);
				messageBox.drawPage(g, 8, SCREEN_HEIGHT - 48 - backImage.getHeight() + 5);
				drawSoftKeys(g, true, true);
				break;
			}
			case 12: {
				offset = updateSlide(false);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				messageBox.drawPage(g, 8, SCREEN_HEIGHT - offset + 5);
				break;
			}
			case 13: {
				offset = updateSlide(true);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				drawShadowText(g, 0, "用钥匙打开了门", 6, SCREEN_HEIGHT - offset + 4, 0x808080);
				break;
			}
			// Basic-card notice: no frame, only text 55 pixels above the bottom, timed by the same
			// slide.
			case 14: {
				updateSlide(true);
				g.setFont(smallFont);
				drawShadowText(g, 0, "基本卡片,不能选择", centerX(smallFont, "基本卡片,不能选择"), SCREEN_HEIGHT - 55, 0x808080);
				break;
			}
			case 15: {
				offset = updateSlide(false);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				messageBox.drawPage(g, 8, SCREEN_HEIGHT - offset + 5);
				break;
			}
			case 16: {
				offset = updateSlide(true);
				drawDialogBox(g, 0, SCREEN_HEIGHT - offset, 11);
				drawShadowText(g, 0, "进错房间，回到第一个房间", 6, SCREEN_HEIGHT - offset + 4, 0x808080);
				break;
			}
			// The room hint is chosen by the same room code the room files use.
			case 17: {
				messageBox.setup(roomHints[(GameProgress.cursor >> 4) * 3 + (GameProgress.cursor & 0x0F)], 224, 40, 0, smallFont);
				GameProgress.penalty = 15;
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Loading screen: the hint scrolls in the upper panel and a 132-pixel bar shows progress. When
	 * the text finishes before loading ends it starts again, so it loops until loadStep reaches
	 * LOAD_STEPS; the first finish after that clears gameStarting, which releases the final load
	 * step.
	 */
	private void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0xE2CE9B);
		
		g.fillRect(55, 55, 128, 100);
		g.fillRect(50, 210, 138, 6);
		g.setColor(0xA77C5F);
		g.drawRect(56, 56, 125, 97);
		g.drawRect(51, 211, 133, 3);
		
		loadingDone = messageBox.drawScrolling(g, 60, 63, 3);
		if (loadingDone) {
			if (loadStep < LOAD_STEPS) {
				loadingDone = false;
				messageBox.resetScroll();
			} else {
				gameStarting = false;
			}
		}
		
		g.setColor(0x000000);
		// Black covers the unfilled part of the bar: at loadStep 10 it starts at 52 + 66 = 118 and
		// is 66 pixels wide, so half the bar shows.
		g.fillRect(52 + loadStep * 132 / LOAD_STEPS, 212, 132 - loadStep * 132 / LOAD_STEPS, 2);
		g.setFont(smallFont);
		drawOutlinedText(g, "载入资源中...", centerX(smallFont, "载入资源中..."), 230, 0xFFFF00, 0x000000);
	}
	
	/**
	 * Scrolls the opening story; when it ends, the level's first dialogue line is loaded and the
	 * map state starts. A key can skip it the same way.
	 */
	private void drawStory(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawScrollBar(g, 5);
		if (messageBox.drawScrolling(g, 50, 80, 2)) {
			messageBox.setup(dialogLines[GameProgress.currentLevel - 1][GameProgress.progress], 200, 44, 0, smallFont);
			GameProgress.setState((byte) 8);
		}
	}
	
	/**
	 * State 7 shows only a heading over the parchment.
	 */
	private void drawTutorial(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawScrollBar(g, 5);
		drawOutlinedText(g, "新手教学", centerX(plainFont, "新手教学"), SCREEN_HEIGHT / 2, 0xFFFFFF, 0x245DA9);
	}
	
	/**
	 * Clears the screen, blits the pre-rendered map buffer at the map offset, then lets MapManager
	 * draw the sprites inside the view window.
	 */
	private void drawMap(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		int mapZoneNumX = 0;
		int mapZoneNumY = 0;
		// Buffer copies per axis are rounded up: a 960-pixel-wide map gives 960 / 256 = 3 with 192
		// left over, so 4 across, and a 640-pixel-tall one 2 down.
		if ((MapManager.getMapData().getCols() * Tile.getTileWidth()) % mapBuffer.getWidth() == 0) {
			mapZoneNumX = (MapManager.getMapData().getCols() * Tile.getTileWidth()) / mapBuffer.getWidth();
		} else {
			mapZoneNumX = (MapManager.getMapData().getCols() * Tile.getTileWidth()) / mapBuffer.getWidth() + 1;
		}
		if ((MapManager.getMapData().getRows() * Tile.getTileHeight()) % mapBuffer.getHeight() == 0) {
			mapZoneNumY = (MapManager.getMapData().getRows() * Tile.getTileHeight()) / mapBuffer.getHeight();
		} else {
			mapZoneNumY = (MapManager.getMapData().getRows() * Tile.getTileHeight()) / mapBuffer.getHeight() + 1;
		}
		// Copies are laid one buffer width and height apart, starting at the map offset.
		for (int i = 0; i < mapZoneNumX; i++) {
			for (int j = 0; j < mapZoneNumY; j++) {
				int drawX = mapOffsetX;
				int drawY = mapOffsetY;
				g.drawImage(mapBuffer, drawX + mapBuffer.getWidth() * i, drawY + mapBuffer.getHeight() * j, 0);
			}
		}

		//sprites drawing
		MapManager.drawLayer(g, mapOffsetX, mapOffsetY, viewTop, viewBottom, viewLeft, viewRight, 100L);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
	
	/**
	 * Darkens everything outside a window around the camera point, shifted 5 pixels right and up.
	 * The four quarters are the camera image plain, mirrored, flipped and rotated 180 degrees,
	 * giving a window twice the image size, and four black rectangles cover the rest.
	 */
	private void drawCameraMask(Graphics g) {
		if (GameProgress.shouldContinue) return;
		int ox = cameraX + mapOffsetX + 5;
		int oy = cameraY + mapOffsetY - 5;
		g.drawImage(cameraImage, ox - cameraImage.getWidth(), oy - cameraImage.getHeight(), 0);
		drawImageFlipped(g, cameraImage, ox, oy - cameraImage.getHeight(), FLIP_HORIZONTAL);
		drawImageFlipped(g, cameraImage, ox - cameraImage.getWidth(), oy, FLIP_VERTICAL);
		drawImageFlipped(g, cameraImage, ox, oy, ROTATE_180);
		g.setColor(0x000000);
		int leftX = ox - cameraImage.getWidth();
		if (leftX < 0) {
			leftX = 0;
		}
		int topY = oy - cameraImage.getHeight();
		if (topY < 0) {
			topY = 0;
		}
		// With a 60 by 60 image and the window centre at (130, 150), the window spans 70 to 190
		// across and 90 to 210 down, and the fills cover above 90, below 210 and the strips beside
		// it. The left and top starts are clamped at 0 so a window near the edge gives no negative
		// sizes.
		g.fillRect(0, 0, SCREEN_WIDTH, topY);
		g.fillRect(0, oy + cameraImage.getHeight(), SCREEN_WIDTH, SCREEN_HEIGHT - (oy + cameraImage.getHeight()));
		g.fillRect(0, topY, leftX, 2 * cameraImage.getHeight());
		g.fillRect(ox + cameraImage.getWidth(), topY, SCREEN_WIDTH - (ox + cameraImage.getWidth()), 2 * cameraImage.getHeight());
	}
	
	/**
	 * Turns the map offset into the tile range to draw, with a two-tile margin before and after,
	 * clamped to the map. With 16-pixel tiles and mapOffsetY -400 the rows run from 25 - 2 = 23 to
	 * 23 + 20 + 2 = 45.
	 */
	private void updateViewport() {
		if (mapOffsetY > 0) {
			viewTop = 0;
		} else {
			viewTop = Math.abs(mapOffsetY) / Tile.getTileHeight() - 2;
		}
		viewBottom = viewTop + SCREEN_HEIGHT / Tile.getTileHeight() + 2;
		if (mapOffsetX > 0) {
			viewLeft = 0;
		} else {
			viewLeft = Math.abs(mapOffsetX) / Tile.getTileWidth() - 2;
		}
		viewRight = viewLeft + SCREEN_WIDTH / Tile.getTileWidth() + 2;
		if (viewTop < 0) {
			viewTop = 0;
		}
		if (viewBottom > MapManager.getMapData().getRows()) {
			viewBottom = MapManager.getMapData().getRows();
		}
		if (viewLeft < 0) {
			viewLeft = 0;
		}
		if (viewRight > MapManager.getMapData().getCols()) {
			viewRight = MapManager.getMapData().getCols();
		}
	}
	
	/**
	 * Returns true once more than the given number of ms have passed since stateStartTime,
	 * stamping it first if zero. Callers zero stateStartTime to restart the count; those passing
	 * animStep * 100 get one step per 100 ms, all measured from the same start.
	 */
	private boolean hasElapsed(int i) {
		if (stateStartTime == 0) {
			stateStartTime = System.currentTimeMillis();
		}
		if ((System.currentTimeMillis() - stateStartTime) > i) {
			return true;
		}
		return false;
	}
	
	/**
	 * Closes four bars from the screen edges, runs the pending switch once in phase 1 while
	 * everything is covered, then opens them again.
	 */
	private void drawFade(Graphics g) {
		switch (fadeState) {
			case 0: {
				fadeX += 10;
				fadeY += 10;
				if (fadeX >= SCREEN_WIDTH / 2 && fadeY >= SCREEN_HEIGHT / 2) {
					fadeX = SCREEN_WIDTH / 2;
					fadeY = SCREEN_HEIGHT / 2;
					fadeState = 1;
				}
				break;
			}
			// Runs once, with the screen fully covered. It leaves the map fight (state 13),
			// reloads the room when dirty, or else switches to flag. For a battle (9) it also
			// resets both fighters' poses.
			case 1: {
				if (GameProgress.getState() == 13) {
					GameProgress.setState((byte) 8);
					GameProgress.otherStage.drawRange();
					GameProgress.removeStage(GameProgress.otherStage);
					GameProgress.otherStage = null;
				} else if (GameProgress.dirty) {
					// Reload path: the room is rebuilt by running all remaining load steps within
					// this one frame.
					GameProgress.resetGame();
					// dirty is set again after resetGame so that load step 5 keeps the room name
					// chosen here instead of falling back to room 0.
					GameProgress.dirty = true;
					if (GameProgress.isFirstLoad) {
						GameProgress.progress = 0;
						mapResourceName = "l" + GameProgress.currentLevel + "" + 0;
						GameProgress.cursor = 0;
						// After an earlier full load loadStep is 5, so this runs steps 5 to 20 in
						// 16 calls; step 20 puts loadStep back at 5 and clears transitioning.
						for (int i = loadStep; i <= LOAD_STEPS; i++) loadStage();
						GameProgress.restoring = true;
						GameProgress.isFirstLoad = false;
					} else {
						// The player re-enters the room given by the cursor; on level 4, step 6
						// rebuilds the name from the cursor anyway.
						int code = (GameProgress.cursor >> 4) * 3 + (GameProgress.cursor & 0x0F);
						if (GameProgress.currentLevel == 4) {
							mapResourceName = "l" + GameProgress.currentLevel + "" + 0;
						} else {
							mapResourceName = "l" + GameProgress.currentLevel + "" + code;
						}
						for (int i = loadStep; i <= LOAD_STEPS; i++) loadStage();
						GameProgress.placeStand();
					}
					// Set after the loops because the final load step cleared it; without it the
					// opening half of the fade would not be drawn.
					transitioning = true;
					GameProgress.saveGame();
				} else {
					// No reload: the state stored in GameProgress.flag takes over, and entering a
					// battle also resets the card indices and both fighters to their stand pose.
					GameProgress.setState(GameProgress.flag);
					if (GameProgress.getState() == 9) {
						GameProgress.currentStage.updateIndices(0);
						GameProgress.currentStage.setPose("stand", (byte) 1, (byte) 0);
						GameProgress.otherStage.setPose("stand", (byte) 1, (byte) 4);
					}
				}
				if (GameProgress.musicOn) {
					SoundManager.rewind();
				}
				// Collection is requested here, while the covered screen hides any pause it
				// causes.
				System.gc();
				fadeState = 2;
				break;
			}
			// When both bars are fully back the fade ends; after a restore the level's current
			// dialogue line is queued as message 2.
			case 2: {
				fadeX -= 10;
				fadeY -= 10;
				if (fadeX <= 0 && fadeY <= 0) {
					fadeX = -40;
					fadeY = 0;
					fadeState = 0;
					animStep = 0;
					stateStartTime = 0;
					transitioning = false;
					GameProgress.dirty = false;
					if (GameProgress.restoring) {
						messageBox.setup(dialogLines[GameProgress.currentLevel - 1][GameProgress.progress], 200, 44, 0, smallFont);
						GameProgress.penalty = 2;
						GameProgress.isFirstLoad = false;
					}
				}
				break;
			}
			default:
				break;
		}
		// Top and bottom bars are fadeY tall and the side bars fadeX wide; a size of zero or less
		// draws nothing, so the side bars stay hidden for the first four frames.
		g.setColor(0xD0BC82);
		g.fillRect(0, 0, SCREEN_WIDTH, fadeY);
		g.fillRect(0, SCREEN_HEIGHT - fadeY, SCREEN_WIDTH, fadeY);
		g.fillRect(0, fadeY, fadeX, SCREEN_HEIGHT - (fadeY << 1));
		g.fillRect(SCREEN_WIDTH - fadeX, fadeY, fadeX, SCREEN_HEIGHT - (fadeY << 1));
	}
	
	/**
	 * Map walking: applies held keys, runs cursor handling and the AI of nearby fighters, then
	 * draws map, mask, key icons, bag icon and any message. Movement and AI stop while a message
	 * or fade is up.
	 */
	private void drawGame(Graphics g) {
		if (GameProgress.musicOn) SoundManager.play(1, -1);
		
		// One direction moves per frame, tested as up, down, left, right, so holding two
		// directions walks in the first of them.
		if (!transitioning && GameProgress.penalty == 0) {
			if ((keyMask & 0x01) != 0 && GameProgress.getState() == 8) {
				GameProgress.currentStage.move((byte) 2);
			} else if ((keyMask & 0x02) != 0 && GameProgress.getState() == 8) {
				GameProgress.currentStage.move((byte) 6);
			} else if ((keyMask & 0x04) != 0 && GameProgress.getState() == 8) {
				GameProgress.currentStage.move((byte) 4);
			} else if ((keyMask & 0x08) != 0 && GameProgress.getState() == 8) {
				GameProgress.currentStage.move((byte) 0);
			} else if ((keyMask & 0x0F) == 0 && GameProgress.getState() == 8) {
				GameProgress.currentStage.returnToStand(true);
			}
			if (GameProgress.penalty == 0) {
				GameProgress.handleCursor();
				
				// AI runs only for fighters inside the view window; positionRef().row is tested
				// against the left and right bounds because it holds the horizontal index.
				for (Enumeration en = GameProgress.stageTable.elements(); en.hasMoreElements();) {
					Fighter baseStage = (Fighter) en.nextElement();
					if (baseStage.positionRef().row >= viewLeft && baseStage.positionRef().row <= viewRight && baseStage.positionRef().col >= viewTop && baseStage.positionRef().col <= viewBottom) {
						baseStage.updateAi();
					}
				}
			}
		}
		updateCamera();
		drawMap(g);
		drawCameraMask(g);
		// One key icon per kind with a count above zero, placed from the right edge 15 pixels
		// apart; kind j is the 13 by 11 strip at y j * 11 of keyImage.
		int offset = 1;
		for (int j = 0; j < 3; j++) {
			//钥匙 ↓
			if (GameProgress.itemCounts[j] > 0) {
				g.drawRegion(keyImage, 0, j * 11, 13, 11, 0, SCREEN_WIDTH - offset * 15, 2, 0);
				offset++;
			}
		}
		g.drawImage(bagImage, SCREEN_WIDTH - bagImage.getWidth(), SCREEN_HEIGHT - bagImage.getHeight(), 0);
		drawMessage(g);
	}
	
	/**
	 * Sets the ending text once, using gameState 0 as not yet set, scrolls it over the battle
	 * background and returns to the title when it ends.
	 */
	private void drawEnding(Graphics g) {
		if (GameProgress.gameState == 0) {
			messageBox.setup("带着《死亡之书》,我们的蒂娜终于逃出了阿奴比斯金字塔。随着《死亡之书》的离去，阿奴比斯也化作一堆尘土消失在浩瀚的沙漠中。然而，神秘的邮件，金字塔中的菲蓝萨斯手下，一切的困惑都还捆荛着我们的主角。而蒂娜在带着《死亡之书》在回国的路上又会有什么新的冒险呢，期待后续精彩内容。", 180, 260, 0xFFFFFF, smallFont);
			GameProgress.gameState = 1;
		}
		
		g.drawImage(fightBgImage, 0, 0, 0);
		drawImageFlipped(g, fightBgImage, SCREEN_WIDTH / 2, 0, FLIP_HORIZONTAL);
		if (messageBox.drawScrolling(g, 30, 30, 2)) {
			GameProgress.gameState = 0;
			GameProgress.setState((byte) 0);
		}
		
	}
	
	/**
	 * Level banner: slides in from the right in four steps, holds, then slides out left, one step
	 * per 100 ms. Level 1 has its own name; other levels show currentLevel - 1.
	 */
	private void drawLevelTitle(Graphics g) {
		String text = "第 " + (GameProgress.currentLevel - 1) + " 层";
		if (GameProgress.currentLevel == 1) text = "入口回廊";
		// xStep is a fifth of the way from the right edge past the centre by half the text, so
		// four steps roughly centre it. For an 80-pixel title xStep is (120 + 40) / 5 = 32, x is
		// 112 after four steps, and the text is gone when xOffset reaches 9, at animStep 19.
		int xStep = (SCREEN_WIDTH + stringWidth(boldFont, text) / 2 - SCREEN_WIDTH / 2) / 5;
		int xOffset = 4;
		if (hasElapsed(animStep * 100)) {
			animStep++;
		}
		if (animStep < xOffset) {
			xOffset = animStep;
		} else if (animStep > xOffset + 10) {
			xOffset = animStep - 10;
		}
		int x = SCREEN_WIDTH - xOffset * xStep;
		g.setFont(boldFont);
		drawOutlinedText(g, text, x - stringWidth(boldFont, text) / 2, SCREEN_HEIGHT / 2 - boldFont.getHeight() / 2, 0xFFFF00, 0);
		// Clearing restoring ends the frozen map and lets map keys through again.
		if (x <= -stringWidth(boldFont, text) / 2) {
			animStep = 0;
			stateStartTime = 0;
			GameProgress.restoring = false;
		}
	}
	
	/**
	 * Scripted fight run by GameProgress.gameState: pan to the first figure of the portal row
	 * chosen by the current actor's bitIndex, act, pan to the second, act, pan back to the player.
	 * With bitIndex 1 both figures are hit and knocked down and then removed; otherwise each stop
	 * shows a line and waits, through penalty 12, for a key.
	 */
	private void drawFight(Graphics g) {
		switch (GameProgress.gameState) {
			// Stages are looked up by id, and the targets are their pixel positions on the map.
			case 0:
				GameProgress.otherStage = GameProgress.findStage(GameProgress.portalTable[GameProgress.currentActor.bitIndex][0]);
				targetX = GameProgress.otherStage.positionRef().row * Tile.getTileWidth() + GameProgress.otherStage.getPixelX();
				targetY = GameProgress.otherStage.positionRef().col * Tile.getTileHeight() + GameProgress.otherStage.getPixelY();
				GameProgress.currentStage.returnToStand(true);
				GameProgress.gameState = 1;
				break;
			case 1:
				if (moveToTarget()) GameProgress.gameState = 2;
				break;
			case 2:
				// The step waits until GameProgress.busy becomes true, then clears it and moves
				// on.
				if (GameProgress.currentActor.bitIndex == 1) {
					GameProgress.otherStage.setPose("hit", (byte) 2, (byte) 4);
					if (GameProgress.busy) {
						GameProgress.gameState = 3;
						GameProgress.busy = false;
					}
				} else {
					// updateSlide moves gameState from 10 to 3 once this line is closed.
					messageBox.setup(fightLines[2 * GameProgress.currentLevel - 5], 230, 44, 0, smallFont);
					GameProgress.gameState = 10;
					GameProgress.penalty = 12;
				}
				break;
			case 3:
				GameProgress.otherStage = null;
				GameProgress.otherStage = GameProgress.findStage(GameProgress.portalTable[GameProgress.currentActor.bitIndex][1]);
				targetX = GameProgress.otherStage.positionRef().row * Tile.getTileWidth() + GameProgress.otherStage.getPixelX();
				targetY = GameProgress.otherStage.positionRef().col * Tile.getTileHeight() + GameProgress.otherStage.getPixelY();
				GameProgress.gameState = 4;
				break;
			case 4:
				if (moveToTarget()) GameProgress.gameState = 5;
				break;
			case 5:
				if (GameProgress.currentActor.bitIndex == 1) {
					GameProgress.otherStage.setPose("dead", (byte) 5, (byte) 4);
					if (GameProgress.busy) {
						GameProgress.gameState = 6;
						GameProgress.busy = false;
					}
				} else {
					messageBox.setup(fightLines[2 * GameProgress.currentLevel - 4], 230, 44, 0, smallFont);
					GameProgress.gameState = 11;
					GameProgress.penalty = 12;
				}
				break;
			case 6:
				targetX = GameProgress.currentStage.positionRef().row * Tile.getTileWidth() + GameProgress.currentStage.getPixelX();
				targetY = GameProgress.currentStage.positionRef().col * Tile.getTileHeight() + GameProgress.currentStage.getPixelY();
				GameProgress.gameState = 7;
				break;
			// On arrival back at the player the acting actor is removed; the full sequence first
			// removes both figures and shows the closing line, whose close moves gameState 8 to 9.
			case 7:
				if (moveToTarget()) {
					if (GameProgress.currentActor.bitIndex == 1) {
						GameProgress.otherStage.drawRange();
						GameProgress.removeStage(GameProgress.otherStage);
						GameProgress.otherStage = null;
						GameProgress.otherStage = GameProgress.findStage(GameProgress.portalTable[GameProgress.currentActor.bitIndex][0]);
						GameProgress.otherStage.drawRange();
						GameProgress.removeStage(GameProgress.otherStage);
						GameProgress.otherStage = null;
						messageBox.setup(fightLines[0], 230, 44, 0, smallFont);
						GameProgress.gameState = 8;
						GameProgress.penalty = 12;
					} else {
						GameProgress.gameState = 0;
						GameProgress.setState((byte) 8);
					}
					GameProgress.currentActor.scheduleEffects(true);
					GameProgress.removeActor(GameProgress.currentActor);
					GameProgress.currentActor = null;
				}
				break;
			// Step 9 hands control back to the map state.
			case 9:
				GameProgress.gameState = 0;
				GameProgress.setState((byte) 8);
				break;
			default:
				break;
		}
		// Map and message are drawn after the script step, so each frame shows its result.
		updateCamera();
		drawMap(g);
		drawCameraMask(g);
		drawMessage(g);
	}
	
	/**
	 * Camera-pan scene: all of its steps run inside updateCamera.
	 */
	private void drawExplore(Graphics g) {
		updateCamera();
		drawMap(g);
		drawCameraMask(g);
	}
	
	/**
	 * Map held still with the player forced to stand while a message is read.
	 */
	private void drawMapScene(Graphics g) {
		GameProgress.currentStage.returnToStand(true);
		updateCamera();
		drawMap(g);
		drawCameraMask(g);
		drawMessage(g);
	}
	
	/**
	 * Battle HUD: player face and bars on the left, enemy mirrored on the right, message frame and
	 * card carousel at the bottom.
	 */
	private void drawBattleHud(Graphics g) {
		g.drawImage(faceBox, 0, 0, 0);
		g.drawImage(playerFace, 0, 0, 0);
		g.drawImage(faceBox, SCREEN_WIDTH - faceBox.getWidth(), 0, 0);
		g.drawImage(faceImages[GameProgress.otherStage.getUnitType() - 21002], SCREEN_WIDTH - faceImages[GameProgress.otherStage.getUnitType() - 21002].getWidth(), 0, 0);
		g.drawImage(magicBox, faceBox.getWidth(), 0, 0);
		// Bars are clipped to their share: hp * width / maxHp for life and tick * width / 100 for
		// the gauge, so 30 of 120 life on an 80-pixel bar shows 20 pixels.
		g.setClip(faceBox.getWidth() + 4, 2, (GameProgress.currentStage.getHpValue() * bloodImage.getWidth() / GameProgress.currentStage.getMaxHp()), bloodImage.getHeight());
		g.drawImage(bloodImage, faceBox.getWidth() + 4, 2, 0);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(magicBox, faceBox.getWidth(), magicBox.getHeight(), 0);
		g.setClip(faceBox.getWidth() + 4, magicBox.getHeight() + 2, (GameProgress.currentStage.getTickValue() * magicImage.getWidth() / 100), magicImage.getHeight());
		g.drawImage(magicImage, faceBox.getWidth() + 4, magicBox.getHeight() + 2, 0);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// One lamp per entry of the hit-flag array, lit when the entry is non-zero.
		for (int i = 0; i < GameProgress.currentStage.getHitFlagsArray().length; i++) {
			g.drawImage(energyBox, faceBox.getWidth() + i * energyBox.getWidth(), magicBox.getHeight() + energyBox.getHeight(), 0);
			if (GameProgress.currentStage.getHitFlagsArray()[i] == 0) {
				g.drawImage(lightCloseImage, faceBox.getWidth() + i * energyBox.getWidth() + 2, magicBox.getHeight() + energyBox.getHeight() + 2, 0);
			} else {
				g.drawImage(lightOpenImage, faceBox.getWidth() + i * energyBox.getWidth() + 2, magicBox.getHeight() + energyBox.getHeight() + 2, 0);
			}
		}

		drawImageFlipped(g, magicBox, SCREEN_WIDTH - magicBox.getWidth() - faceBox.getWidth(), 0, FLIP_HORIZONTAL);
		// Enemy bars keep their right end fixed under the mirrored frame and shrink towards it,
		// since the clip starts that many pixels left of the right edge.
		g.setClip(SCREEN_WIDTH - faceBox.getWidth() - 4 - (GameProgress.otherStage.getHpValue() * bloodImage.getWidth() / GameProgress.otherStage.getMaxHp()), 2, (GameProgress.otherStage.getHpValue() * bloodImage.getWidth() / GameProgress.otherStage.getMaxHp()), bloodImage.getHeight());
		g.drawImage(bloodImage, SCREEN_WIDTH - magicBox.getWidth() - faceBox.getWidth() + 4, 2, 0);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawImageFlipped(g, magicBox, SCREEN_WIDTH - magicBox.getWidth() - faceBox.getWidth(), magicBox.getHeight(), FLIP_HORIZONTAL);
		g.setClip(SCREEN_WIDTH - faceBox.getWidth() - 4 - (GameProgress.otherStage.getTickValue() * magicImage.getWidth() / 100), magicBox.getHeight() + 2, (GameProgress.otherStage.getTickValue() * magicImage.getWidth() / 100), magicImage.getHeight());
		g.drawImage(magicImage, SCREEN_WIDTH - magicBox.getWidth() - faceBox.getWidth() + 4, magicBox.getHeight() + 2, 0);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		for (int i = 0; i < GameProgress.otherStage.getHitFlagsArray().length; i++) {
			g.drawImage(energyBox, SCREEN_WIDTH - faceBox.getWidth() - (i + 1) * energyBox.getWidth(), magicBox.getHeight() + energyBox.getHeight(), 0);
			if (GameProgress.otherStage.getHitFlagsArray()[i] == 0) {
				g.drawImage(lightCloseImage, SCREEN_WIDTH - faceBox.getWidth() - (i + 1) * energyBox.getWidth() + 2, magicBox.getHeight() + energyBox.getHeight() + 2, 0);
			} else {
				g.drawImage(lightOpenImage, SCREEN_WIDTH - faceBox.getWidth() - (i + 1) * energyBox.getWidth() + 2, magicBox.getHeight() + energyBox.getHeight() + 2, 0);
			}
		}
		drawDialogBox(g, cardBox.getWidth(), SCREEN_HEIGHT - msgBox1.getHeight(), 8);

		// Carousel step: each 100 ms adds one to animStep; after three steps the cards have
		// reached the neighbouring slots and the current index moves to next or previous.
		int index = 0;
		if (cardAnimating) {
			if (hasElapsed((animStep + 1) * 100)) animStep++;
			if (animStep < 3) {
				if (playerTurn) {
					index = animStep + 1;
				} else {
					index = -(animStep + 1);
				}
			} else {
				animStep = 0;
				cardAnimating = false;
				stateStartTime = 0;
				if (playerTurn){
					GameProgress.currentStage.updateIndices(GameProgress.currentStage.nextIndex);
				} else {
					GameProgress.currentStage.updateIndices(GameProgress.currentStage.prevIndex);
				}
				cardHidden = false;
			}
		}
		g.setClip(0, 253, 44, 60);
		// Slots are drawn at base index plus the step offset; going forward the card beyond next
		// slides in from slot 0, going back the card beyond previous slides in from slot 12.
		if (playerTurn && cardAnimating) {
			((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.nextNextIndex)).draw(g, spriteX[index], spriteY[index]);
		}
		((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.nextIndex)).draw(g, spriteX[3 + index], spriteY[3 + index]);

		// While a spent card is replaced, the previous-side cards hold still and the current slot
		// is not drawn.
		if (cardHidden) {
			index = 0;
		}
		if (!playerTurn && cardAnimating) {
			((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.prevPrevIndex)).draw(g, spriteX[12 + index], spriteY[12 + index]);
		}

		((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.prevIndex)).draw(g, spriteX[9 + index], spriteY[9 + index]);

		// A current card with no uses left starts a forward shift and ends this frame early, so
		// the spent card is passed over.
		if (!cardHidden) {
			if (((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.statA)).getValue(false) <= 0) {
				playerTurn = true;
				cardHidden = true;
				cardAnimating = true;
				return;
			}
			
			((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.statA)).draw(g, spriteX[6 + index], spriteY[6 + index]);
			if (!cardAnimating) {
				// One lit lamp per point of energy cost, 4 pixels apart towards the left, and a
				// lock when the player cannot act.
				for (int i = 0; i < ((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.statA)).getDamage(false); i++) {
					g.drawImage(lightOpenImage, spriteX[6] + 20 - i * 4, spriteY[6] + 27, 0);
				}
				if (!GameProgress.currentStage.canMove()) {
					g.drawImage(lockImage, spriteX[6] + 4, spriteY[6] + 10, 0);
				}
			}
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Name and scrolling effect text are left out while the tutorial uses the message
			// frame.
			if (tutorialDone) {
				g.setColor(0);
				g.setFont(smallFont);
				drawShadowText(g, 0, "名称：" + Skill.skillName(((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.statA)).getSkillType()), 55, SCREEN_HEIGHT - 45, 0x808080);
				drawShadowText(g, 0, "效果：", 55, SCREEN_HEIGHT - 25, 0x808080);
				drawScrollingText(g, Skill.skillDescription(((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.statA)).getSkillType()), 0, 95, SCREEN_HEIGHT - 25, 140, 20);
			}
		}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(cardBox, 0, SCREEN_HEIGHT - cardBox.getHeight(), 0);
	}
	
	/**
	 * Battle screen run by GameProgress.moveCount: 0 intro, 1 card choice, 2 victory, 3 defeat, 4
	 * attack animation, 8 tutorial.
	 */
	private void drawBattle(Graphics g) {
		if (GameProgress.musicOn) SoundManager.play(2, -1);
		
		g.drawImage(fightBgImage, 0, 0, 0);
		drawImageFlipped(g, fightBgImage, SCREEN_WIDTH / 2, 0, FLIP_HORIZONTAL);

		switch (GameProgress.moveCount) {
			case 0:
				// Who acts first is redrawn every intro frame, so the roll of the last frame
				// stands; nextInt() % 2 is 0, 1 or -1, and only 0 gives the enemy the first move.
				if (GameProgress.rng.nextInt() % 2 == 0) {
					GameProgress.isEnemyMove = true;
					GameProgress.isPlayerMove = false;
				} else {
					GameProgress.isEnemyMove = false;
					GameProgress.isPlayerMove = true;
				}
				GameProgress.pendingBlock = false;
				GameProgress.pendingSwap = false;
				GameProgress.mode = 0;
				
				// The intro timer starts only after the entry fade has finished.
				if (transitioning) return;
				
				if (stateStartTime == 0) stateStartTime = System.currentTimeMillis();
				if (System.currentTimeMillis() - stateStartTime > 1000) {
					// After one second the battle goes to card choice, or to the tutorial on its
					// first run.
					if (tutorialDone) {
						stateStartTime = 0;
						GameProgress.moveCount = 1;
					} else {
						stateStartTime = 0;
						messageBox.setup(tutorialLines[0], 180, 40, 0, smallFont);
						GameProgress.moveCount = 8;
					}
				} else {
					g.drawImage(titleImage, SCREEN_WIDTH / 2 - titleImage.getWidth() / 2, SCREEN_HEIGHT / 2 - titleImage.getHeight() / 2, 0);
					g.setFont(smallFont);
					drawOutlinedText(g, "开始战斗", centerX(smallFont, "开始战斗"), SCREEN_HEIGHT / 2 - smallFont.getHeight() / 2, 0x000000, 0xFFFFFF);
				}
				break;
			case 1:
				drawBattleHud(g);
				GameProgress.currentStage.draw(g, 50, 220, 100, true);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				GameProgress.otherStage.draw(g, 190, 220, 100, true);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				// The enemy plays on its own as soon as it may act and no swap is pending.
				if (GameProgress.isEnemyMove && !GameProgress.pendingSwap) {
					if (GameProgress.otherStage.canMove()) {
						GameProgress.mode = 2;
						fightStartTime = 0;
						fightShown = true;
						GameProgress.moveCount = 4;
					}
				}
				break;
			case 2:
				g.drawImage(canvasImage, SCREEN_WIDTH / 2 - canvasImage.getWidth(), SCREEN_HEIGHT / 2 - canvasImage.getHeight(), 0);
				drawImageFlipped(g, canvasImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - canvasImage.getHeight(), FLIP_HORIZONTAL);
				drawImageFlipped(g, canvasImage, SCREEN_WIDTH / 2 - canvasImage.getWidth(), SCREEN_HEIGHT / 2, FLIP_VERTICAL);
				drawImageFlipped(g, canvasImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, ROTATE_180);
				g.drawImage(girlImage, SCREEN_WIDTH / 2 - canvasImage.getWidth() + 10, SCREEN_HEIGHT / 2 - girlImage.getHeight() / 2, 0);
				g.setFont(plainFont);
				drawOutlinedText(g, "战斗胜利", centerX(plainFont, "战斗胜利"), SCREEN_HEIGHT / 2 - plainFont.getHeight() / 2, 0x000000, 0xFFFFFF);
				break;
			case 3:
				g.drawImage(canvasImage, SCREEN_WIDTH / 2 - canvasImage.getWidth(), SCREEN_HEIGHT / 2 - canvasImage.getHeight(), 0);
				drawImageFlipped(g, canvasImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - canvasImage.getHeight(), FLIP_HORIZONTAL);
				drawImageFlipped(g, canvasImage, SCREEN_WIDTH / 2 - canvasImage.getWidth(), SCREEN_HEIGHT / 2, FLIP_VERTICAL);
				drawImageFlipped(g, canvasImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, ROTATE_180);
				g.drawImage(girlImage, SCREEN_WIDTH / 2 - canvasImage.getWidth() + 10, SCREEN_HEIGHT / 2 - girlImage.getHeight() / 2, 0);
				g.setFont(plainFont);
				drawOutlinedText(g, "战斗失败", centerX(plainFont, "战斗失败"), SCREEN_HEIGHT / 2 - plainFont.getHeight() / 2, 0x000000, 0xFFFFFF);
				break;
			case 4:
				drawBattleHud(g);
				GameProgress.currentStage.draw(g, 50, 220, 100, true);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				GameProgress.otherStage.draw(g, 190, 220, 100, true);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				// The played card flies through three points in 100 ms steps, for the player (0,
				// 266), (37, 245), (72, 219), mirrored for the enemy. After 300 ms the slot-21
				// animation gets frame getDamage(true) - 1 and plays until it reports its end.
				int randIndex = 0;
				if (fightShown) {
					if (fightStartTime == 0) fightStartTime = System.currentTimeMillis();
					if (System.currentTimeMillis() - fightStartTime < 100) {
						randIndex = 0;
					} else if (System.currentTimeMillis() - fightStartTime < 200) {
						randIndex = 1;
					} else if (System.currentTimeMillis() - fightStartTime < 300) {
						randIndex = 2;
					} else if (System.currentTimeMillis() - fightStartTime > 300) {
						randIndex = 3;
						fightShown = false;
						int frame;
						if (GameProgress.isPlayerMove) {
							frame = ((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.selectedAction)).getDamage(true) - 1;
						} else {
							frame = ((Skill) GameProgress.otherStage.actions.elementAt(GameProgress.otherStage.selectedAction)).getDamage(true) - 1;
						}
						ActorManager.setActionFrame(21, frame, 0);
					}
					if (GameProgress.isPlayerMove && randIndex < 3) {
						GameProgress.currentStage.currentAction().draw(g, SCREEN_WIDTH / 2 - hitOffsetX[randIndex] - 15, hitOffsetY[randIndex] - 19);
					} else {
						if (!GameProgress.pendingBlock) {
							if (randIndex < 3) {
								GameProgress.otherStage.currentAction().draw(g, SCREEN_WIDTH / 2 + hitOffsetX[randIndex] - 15, hitOffsetY[randIndex] - 19);
							}
						}
					}
				} else {
					// When the slot-21 animation ends, updateSelection resolves the move and the
					// battle returns to card choice.
					boolean finished = ActorManager.drawActor(g, 21, -SCREEN_WIDTH / 2 + hitOffsetX[3], -hitOffsetY[3]);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					if (finished) {
						GameProgress.updateSelection();
						fightStartTime = 0;
						GameProgress.moveCount = 1;
					}
				}
				break;
			// Tutorial: redraws the battle, animates the part the current line explains, frames it
			// with hitRects and shows the line; keys advance it and the last line returns to card
			// choice.
			case 8: {
				if (!tutorialDone) {
					drawBattleHud(g);
					
					GameProgress.currentStage.draw(g, 50, 220, 100, true);
					GameProgress.otherStage.draw(g, 190, 220, 100, true);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					// loff switches the icon strip between 0 and 16 pixels, a blink within each
					// 200 ms cycle.
					if (stateStartTime == 0) stateStartTime = System.currentTimeMillis();
					int loff = 0;
					if (System.currentTimeMillis() - stateStartTime < 100) {
						loff = 0;
						animTick += 4;
					} else if (System.currentTimeMillis() - stateStartTime < 200) {
						loff = 16;
						animTick += 4;
					} else if (System.currentTimeMillis() - stateStartTime > 200) {
						animTick += 4;
						stateStartTime = 0;
					}
					if (tutorialIndex == 2) {
						g.drawImage(lightOpenImage, spriteX[6] + 20, spriteY[6] + 27, 0);
					}
					if (tutorialIndex == 3) g.drawImage(lockImage, spriteX[6] + 4, spriteY[6] + 10, 0);
					if (tutorialIndex == 5) {
						if (animTick > magicImage.getWidth()) animTick = 0;
						g.setClip(faceBox.getWidth() + 4, magicBox.getHeight() + 2, animTick, magicImage.getHeight());
						g.drawImage(magicImage, faceBox.getWidth() + 4, magicBox.getHeight() + 2, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					} else if (tutorialIndex == 6) {
						g.drawImage(lightOpenImage, faceBox.getWidth() + 2, magicBox.getHeight() + energyBox.getHeight() + 2, 0);
					} else if (tutorialIndex == 7) {
						g.drawRegion(iconImage, loff, 0, 16, 16, 0, 2, 38, 0);
					}
					drawCorners(g, hitRects[tutorialIndex][0], hitRects[tutorialIndex][1], hitRects[tutorialIndex][2], hitRects[tutorialIndex][3]);
					messageBox.drawPage(g, 55, 277);
				} else {
					stateStartTime = 0;
					GameProgress.moveCount = 1;
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Computes the map offset from the camera point. State 8 follows the player; state 14 runs a
	 * pan to the actor named by pendingActor, plays its walk animation, waits 200 ms, pans back
	 * and returns to state 8.
	 */
	private void updateCamera() {
		if (GameProgress.getState() == 8) {
			cameraX = GameProgress.currentStage.positionRef().row * Tile.getTileWidth() + GameProgress.currentStage.getPixelX();
			cameraY = GameProgress.currentStage.positionRef().col * Tile.getTileHeight() + GameProgress.currentStage.getPixelY();
		} else if (GameProgress.getState() == 14) {
			switch (GameProgress.gameState) {
				case 0: {
					GameProgress.currentStage.returnToStand(true);
					Actor obj = GameProgress.findActor(GameProgress.pendingActor);
					targetX = obj.copyPosition().row * Tile.getTileWidth();
					targetY = obj.copyPosition().col * Tile.getTileHeight();
					GameProgress.gameState = 1;
					break;
				}
				case 1: {
					if (moveToTarget()) {
						Actor obj = GameProgress.findActor(GameProgress.pendingActor);
						obj.playAnimation("walk");
						GameProgress.gameState = 2;
					}
					break;
				}
				case 2: {
					if (hasElapsed(200)) {
						GameProgress.gameState = 3;
						targetX = GameProgress.currentStage.positionRef().row * Tile.getTileWidth() + GameProgress.currentStage.getPixelX();
						targetY = GameProgress.currentStage.positionRef().col * Tile.getTileHeight() + GameProgress.currentStage.getPixelY();
					}
					break;
				}
				case 3: {
					if (moveToTarget()) {
						GameProgress.gameState = 0;
						GameProgress.setState((byte) 8);
					}
					break;
				}
				default:
					break;
			}
		}
		// The offset puts the camera point at the screen centre, then is clamped so no area beyond
		// the map shows.
		mapOffsetX = -(cameraX - SCREEN_WIDTH / 2);
		mapOffsetY = -(cameraY - SCREEN_HEIGHT / 2);
		if (mapOffsetX > 0) {
			mapOffsetX = 0;
		}
		if (mapOffsetY > 0) {
			mapOffsetY = 0;
		}
		// When the map is smaller than the screen the limit is positive and the map is centred
		// instead: a 160-pixel-wide map gives maxX = 80 and offset 40. A 960-pixel map with the
		// camera at 900 gives -780, clamped to -720.
		int maxX = -(MapManager.getMapData().getCols() * Tile.getTileWidth() - SCREEN_WIDTH);
		int maxY = -(MapManager.getMapData().getRows() * Tile.getTileHeight() - SCREEN_HEIGHT);
		//X
		if (mapOffsetX < maxX && maxX < 0) {
			mapOffsetX = maxX;
		} else if (maxX > 0) {
			mapOffsetX = maxX / 2;
		}
		//Y
		if (mapOffsetY < maxY && maxY < 0) {
			mapOffsetY = maxY;
		} else if (maxY > 0) {
			mapOffsetY = maxY / 2;
		}
		updateViewport();
	}
	
	/**
	 * Pans the camera 8 pixels a frame towards the target on each axis and snaps when it passes
	 * it, so from 100 to 120 it goes 108, 116, then 120. An axis already on target is pushed 8
	 * pixels and snapped back, so it counts as finished; the result is true only when both axes
	 * are.
	 */
	private boolean moveToTarget() {
		boolean finishedX = false;
		boolean finishedY = false;
		if (cameraX > targetX) {
			cameraX -= 8;
			if (cameraX <= targetX) {
				finishedX = true;
				cameraX = targetX;
			}
		} else {
			cameraX += 8;
			if (cameraX >= targetX) {
				finishedX = true;
				cameraX = targetX;
			}
		}
		if (cameraY > targetY) {
			cameraY -= 8;
			if (cameraY <= targetY) {
				finishedY = true;
				cameraY = targetY;
			}
		} else {
			cameraY += 8;
			if (cameraY >= targetY) {
				finishedY = true;
				cameraY = targetY;
			}
		}
		return finishedX && finishedY;
	}
	
	/**
	 * Card list: the header slides in from the left, the arrows blink, and left or right slides
	 * the shown card out and the next one in.
	 */
	private void drawCardInfo(Graphics g) {
		if (GameProgress.musicOn) {
			SoundManager.rewind();
		}
		int infoY = SCREEN_HEIGHT - footerImage.getHeight();
		g.setColor(0x000000);
		g.setFont(smallFont);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		int paintX = 80;
		// Header x steps 20, 40, 60, 80 in 100 ms steps from the first frame and then stays at 80.
		if (panelStartTime == 0) panelStartTime = System.currentTimeMillis();
		if (System.currentTimeMillis() - panelStartTime < 100) {
			paintX = 20;
		} else if (System.currentTimeMillis() - panelStartTime < 200) {
			paintX = 40;
		} else if (System.currentTimeMillis() - panelStartTime < 300) {
			paintX = 60;
		} else if (System.currentTimeMillis() - panelStartTime < 400) {
			paintX = 80;
		}
		g.drawImage(footerImage, paintX - footerImage.getWidth(), 0, 0);
		drawOutlinedText(g, "卡片属性", paintX - 50 - stringWidth(smallFont, "卡片属性") / 2, footerImage.getHeight() / 2 - smallFont.getHeight() / 2 + 2, 0xFEF500, 0);
		g.drawImage(footerImage, 0, infoY, 0);
		drawImageFlipped(g, footerImage, SCREEN_WIDTH - footerImage.getWidth(), infoY, FLIP_HORIZONTAL);
		int canvasY = SCREEN_HEIGHT / 2 - canvasImage.getHeight();
		g.drawImage(canvasImage, SCREEN_WIDTH / 2 - canvasImage.getWidth(), canvasY, 0);
		drawImageFlipped(g, canvasImage, SCREEN_WIDTH / 2, canvasY, FLIP_HORIZONTAL);
		canvasY += canvasImage.getHeight();
		drawImageFlipped(g, canvasImage, SCREEN_WIDTH / 2 - canvasImage.getWidth(), canvasY, FLIP_VERTICAL);
		drawImageFlipped(g, canvasImage, SCREEN_WIDTH / 2, canvasY, ROTATE_180);
		int xo = 0;
		
		// Arrows move 3 pixels inward during the second 200 ms of each 400 ms cycle.
		if (!dialogState) {
			if (flashStart == 0) {
				flashStart = System.currentTimeMillis();
			}
			if ((System.currentTimeMillis() - flashStart) > 400) {
				flashStart = 0;
			} else if ((System.currentTimeMillis() - flashStart) > 200) {
				xo = 3;
			}
		}
		if (GameProgress.currentStage.actions.size() > 0) {
			int seek = 0;
			// A slide takes 14 steps of 100 ms: the card moves 6 pixels per step to the side for 7
			// steps, the index changes at step 7 with wrap-around, and the new card comes in from
			// the other side. Going next, seek runs 6 to 36, then -42 back towards 0.
			if (slidingNext || slidingPrev) {
				if (hasElapsed(animStep * 100)) {
					animStep++;
					if (animStep >= 14) {
						animStep = 0;
						stateStartTime = 0;
						slidingPrev = false;
						slidingNext = false;
					}
					if (slidingPrev) {
						if (animStep == 7) {
							GameProgress.currentStage.cardIndex--;
						}
						if (GameProgress.currentStage.cardIndex < 0) {
							GameProgress.currentStage.cardIndex = GameProgress.currentStage.actions.size() - 1;
						}
					} else if (slidingNext) {
						if (animStep == 7) {
							GameProgress.currentStage.cardIndex++;
							if (GameProgress.currentStage.cardIndex >= GameProgress.currentStage.actions.size()) {
								GameProgress.currentStage.cardIndex = 0;
							}
						}
					}
				}
				if (slidingNext) {
					if (animStep < 7) {
						seek = animStep * 6;
					} else {
						seek = -(14 - animStep) * 6;
					}
				} else if (slidingPrev) {
					if (animStep < 7) {
						seek = -animStep * 6;
					} else {
						seek = (14 - animStep) * 6;
					}
				}
			}
			//卡片
			g.setClip(102, 95, 35, 45);
			((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.cardIndex)).draw(g, 105 + seek, 95);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(arrowImage, 105 - arrowImage.getWidth() + xo - 5, 118 - arrowImage.getHeight() / 2, 0);
			drawImageFlipped(g, arrowImage, 134 - xo + 5, 118 - arrowImage.getHeight() / 2, FLIP_HORIZONTAL);
			g.setColor(0);
			g.setFont(smallFont);
			g.drawString(GameProgress.currentStage.cardIndex + 1 + "/" + GameProgress.currentStage.actions.size(), 110, 140, 0);
			int l = 20;
			if (!slidingNext && !slidingPrev) {
				drawShadowText(g, 0, Skill.skillName(((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.cardIndex)).getSkillType()), 60, 160, 0x808080);
				// A count of -1 from getValue(true) is shown as unlimited.
				if (((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.cardIndex)).getValue(true) != -1) {
					drawShadowText(g, 0, "数量: " + ((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.cardIndex)).getValue(false), 60, 160 + l * 1, 0x808080);
				} else {
					drawShadowText(g, 0, "数量: 无限", 60, 160 + l * 1, 0x808080);
				}
				drawScrollingText(g, Skill.skillDescription(((Skill) GameProgress.currentStage.actions.elementAt(GameProgress.currentStage.cardIndex)).getSkillType()), 0, 105, 160 + l * 2, 85, 20);
			} else {
				drawShadowText(g, 0, "数量: ", 60, 160 + l * 1, 0x808080);
			}
			drawShadowText(g, 0, "效果: ", 60, 160 + l * 2, 0x808080);
		} else {
			g.setColor(0xFF0000);
			g.drawString("没有卡片", centerX(smallFont, "没有卡片"), 160, 0);
		}
		drawSoftKeys(g, false, true);
		drawMessage(g);
	}
	
	/**
	 * Green 3-pixel ticks at each corner of the rectangle, marking it without hiding its content.
	 */
	private void drawCorners(Graphics g, int x, int y, int width, int height) {
		g.setColor(0x00FF00);
		g.drawLine(x, y, x, y + 3);
		g.drawLine(x, y, x + 3, y);
		g.drawLine(x + width, y, x + width, y + 3);
		g.drawLine(x + width, y, x + width - 3, y);
		g.drawLine(x, y + height, x, y + height - 3);
		g.drawLine(x, y + height, x + 3, y + height);
		g.drawLine(x + width, y + height, x + width, y + height - 3);
		g.drawLine(x + width, y + height, x + width - 3, y + height);
	}
	
	/**
	 * Pause menu: four items spaced one font height plus 5 pixels, centred as a block, with the
	 * finger beside the selected one.
	 */
	private void drawPause(Graphics g) {
		int y = SCREEN_HEIGHT / 2 - (smallFont.getHeight() * 4 + 15) / 2;
		int height = smallFont.getHeight();
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(titleImage, SCREEN_WIDTH / 2 - titleImage.getWidth() / 2, 0, 0);
		
		drawScrollBar(g, 5);
		g.setFont(boldFont);
		drawOutlinedText(g, "暂停", centerX(boldFont, "暂停"), 27 - boldFont.getHeight() / 2, 0xFFFFFF, 0x245DA9);
		g.setFont(smallFont);
		for (int i = 0; i < pauseItems.length; i++) {
			if (i == 1 && !GameProgress.musicOn) {
				drawOutlinedText(g, "音乐 关", centerX(smallFont, "音乐 关"), y + i * (height + 5), 0xFFFFFF, 0x245DA9);
			} else {
				drawOutlinedText(g, pauseItems[i], centerX(smallFont, pauseItems[i]), y + i * (height + 5), 0xFFFFFF, 0x245DA9);
			}
		}
		g.drawImage(fingerImage, 50, y + pauseMenuIndex * (height + 5), 0);
		drawSoftKeys(g, true, false);
	}
	
	/**
	 * Quit question; GameProgress.canAct serves as the selection, true for yes.
	 */
	private void drawQuitConfirm(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		g.setFont(smallFont);
		
		drawScrollBar(g, 5);
		drawOutlinedText(g, "是否退出游戏？", centerX(smallFont, "是否退出游戏？"), 110, 0xFFFFFF, 0x245DA9);
		drawOutlinedText(g, "是", centerX(smallFont, "是"), 150, 0xFFFFFF, 0x245DA9);
		drawOutlinedText(g, "否", centerX(smallFont, "否"), 180, 0xFFFFFF, 0x245DA9);
		if (GameProgress.canAct) {
			g.drawImage(fingerImage, SCREEN_WIDTH / 2 - fingerImage.getWidth() - fingerImage.getWidth(), 150, 0);
		} else {
			g.drawImage(fingerImage, SCREEN_WIDTH / 2 - fingerImage.getWidth() - fingerImage.getWidth(), 180, 0);
		}
		drawSoftKeys(g, true, false);
	}
	
	/**
	 * The platform calls this when the canvas leaves the screen, so the game pauses while hidden.
	 */
	protected void hideNotify() {
		pause();
	}
	
	/**
	 * Pause-menu keys come first, then a running fade swallows keys, then each state handles its
	 * own.
	 */
	public void keyPressed(int keyCode) {
		if (paused) {
			if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
				pauseMenuIndex--;
				if (pauseMenuIndex < 0) {
					pauseMenuIndex = pauseItems.length - 1;
				}
			} else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
				pauseMenuIndex++;
				if (pauseMenuIndex == pauseItems.length) {
					pauseMenuIndex = 0;
				}
			} else if (keyCode == KEY_SELECT || keyCode == KEY_5 || keyCode == KEY_SOFT_LEFT) {
				switch (pauseMenuIndex) {
					case 0:
						paused = false;
						break;
					case 1:
						// Only the flag changes here; screens that start music test it on each
						// frame they draw.
						if(GameProgress.musicOn) {
							GameProgress.musicOn = false;
						} else {
							GameProgress.musicOn = true;
						}
						break;
					// Main menu saves first, then resets the game with isFirstLoad false before
					// showing the title.
					case 2: {
						GameProgress.saveGame();
						GameProgress.isFirstLoad = false;
						GameProgress.resetGame();
						paused = false;
						GameProgress.setState((byte) 0);
						break;
					}
					// Quit goes through the confirmation; phase keeps the current state so
					// answering no returns to it and pauses again.
					case 3: {
						if (GameProgress.musicOn) {
							SoundManager.rewind();
						}
						GameProgress.saveGame();
						paused = false;
						GameProgress.phase = GameProgress.getState();
						GameProgress.setState((byte) 25);
						break;
					}
					default:
						break;
				}
			}
			return;
		}
		// Keys during a fade are dropped and held directions forgotten.
		if (transitioning) {
			keyMask = 0;
			return;
		}
		switch (GameProgress.getState()) {
			case 0:
				// The first key only dismisses the prompt; later keys are ignored while a slide
				// runs.
				if (titleState == 0) {
					titleState = 1;
				} else {
					if (!slidingPrev && !slidingNext) {
						stateStartTime = 0;
						if (keyCode == KEY_LEFT_ARROW || keyCode == KEY_4) {
							slidingPrev = true;
							stateStartTime = 0;
							mainMenuIndex -= 1;
							if (mainMenuIndex < 0) {
								mainMenuIndex = menuItems.length - 1;
							}
						} else if (keyCode == KEY_RIGHT_ARROW || keyCode == KEY_6) {
							slidingNext = true;
							stateStartTime = 0;
							mainMenuIndex += 1;
							if (mainMenuIndex == menuItems.length) {
								mainMenuIndex = 0;
							}
						} else if (keyCode == KEY_SELECT || keyCode == KEY_5 || keyCode == KEY_SOFT_LEFT) {
							switch (mainMenuIndex) {
								case 0: {
									// With a save, a new game first asks to overwrite it in state
									// 4. Without one, loading starts at once with a random hint,
									// room 0 of the current level and all first-load flags set.
									if (GameProgress.hasSave) {
										if (GameProgress.musicOn) {
											SoundManager.rewind();
										}
										GameProgress.penalty = 1;
										messageBox.setup("开始新游戏将覆盖存档,是否继续？", 125, 125, 0, smallFont);
										GameProgress.setState((byte) 4);
									} else {
										if (GameProgress.musicOn) {
											SoundManager.rewind();
										}
										firstEntry = true;
										GameProgress.restoring = true;
										GameProgress.isFirstLoad = true;
										messageBox.setup(hintLines[Math.abs(GameProgress.rng.nextInt()) % hintLines.length], 121, 90, 0, smallFont);
										GameProgress.penalty = 2;
										mapResourceName = "l" + GameProgress.currentLevel + "" + 0;
										GameProgress.cursor = 0;
										gameStarting = true;
										loadingDone = false;
										GameProgress.setState((byte) 5);
									}
									break;
								}
								case 1: {
									// Continue loads the saved level, and loadFromSave makes load
									// step 6 rebuild the room masks.
									if (GameProgress.hasSave) {
										if (GameProgress.musicOn) {
											SoundManager.rewind();
										}
										firstEntry = false;
										messageBox.setup(hintLines[Math.abs(GameProgress.rng.nextInt()) % hintLines.length], 121, 90, 0, smallFont);
										GameProgress.loadLevel();
										mapResourceName = "l" + GameProgress.currentLevel + "" + 0;
										GameProgress.isFirstLoad = false;
										GameProgress.restoring = true;
										GameProgress.cursor = 0;
										loadFromSave = true;
										gameStarting = true;
										loadingDone = false;
										GameProgress.setState((byte) 5);
									}
									break;
								}
								case 2: {
									if(GameProgress.musicOn) {
										GameProgress.musicOn = false;
									} else {
										GameProgress.musicOn = true;
									}
									// Turning music off rewinds the title track at once.
									if(!GameProgress.musicOn)SoundManager.rewind();
									break;
								}
								case 3:
									messageBox.setup("      传说阿奴比斯金字塔里蕴藏着神秘的《死亡之书》，冒险家蒂娜终于找到了金字塔的入口，费劲千辛万苦拿到《死亡之书》以后，却被国际犯罪集团菲蓝萨斯跟踪，女冒险家与坏人展开了殊死搏斗....^    游戏为迷宫探险游戏，游戏方式为拣钥匙开门或者触发机关开门。在迷宫中有大量的敌人，主角遇敌转入回合制卡片战斗模式。当主角拿到生死之书以后，犯罪集团的人会捉拿主角，主角必须躲避他们以逃出金字塔。^2468键：上下左右~5键：确定~右软键：进入属性菜单~左软键：暂停",
											130, 135, 0, smallFont);
									GameProgress.setState((byte) 1);
									break;
								case 4:
									messageBox.setup("某某游戏发行商~www.publisher.example~客服电话：~000-00000000~邮箱：~service@publisher.example^版权所有：~某某游戏工作室~www.studio.example~游戏版本：V1.0",
											140, 170, 0, smallFont);
									GameProgress.setState((byte) 2);
									break;
								case 5: {
									if (GameProgress.musicOn) {
										SoundManager.rewind();
									}
									paused = false;
									GameProgress.phase = GameProgress.getState();
									GameProgress.setState((byte) 25);
									break;
								}
								default:
									break;
							}
						}
					}
				}
				break;
			case 25:
				// Up selects yes and down no; select ends the MIDlet on yes, or returns to the
				// kept state and pauses on no.
				if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
					GameProgress.canAct = true;
				} else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
					GameProgress.canAct = false;
				} else if (keyCode == KEY_SELECT || keyCode == KEY_5 || keyCode == KEY_SOFT_LEFT) {
					if (GameProgress.canAct) {
						midlet.notifyDestroyed();
					} else {
						GameProgress.canAct = true;
						GameProgress.setState(GameProgress.phase);
						pause();
					}
				}
				break;
			case 2:
				// Left soft, down and 8 turn the page forward, up and 2 back; right soft returns
				// to the title.
				if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
					messageBox.nextPage();
				} else if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
					messageBox.previousPage();
				} else if (keyCode == KEY_SOFT_RIGHT) {
					GameProgress.setState((byte) 0);
				}
				break;
			case 1:
				if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
					messageBox.nextPage();
					helpTab = messageBox.getPageStage();
				} else if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
					messageBox.previousPage();
					helpTab = messageBox.getPageStage();
				} else if (keyCode == KEY_SOFT_RIGHT) {
					GameProgress.setState((byte) 0);
				}
				break;
			case 3:
				if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
					GameProgress.musicOn = true;
				} else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
					GameProgress.musicOn = false;
				} else if (keyCode == KEY_SELECT || keyCode == KEY_5 || keyCode == KEY_SOFT_LEFT) {
					titleState = 0;
					GameProgress.setState((byte) 0);
				}
				break;
			case 4:
				// Confirming overwrite deletes the save and loads level 1 room 0; right soft
				// cancels to the title.
				if (keyCode == KEY_SELECT || keyCode == KEY_5 || keyCode == KEY_SOFT_LEFT) {
					GameProgress.progress = 0;
					firstEntry = true;
					GameProgress.isFirstLoad = true;
					messageBox.setup(hintLines[Math.abs(GameProgress.rng.nextInt()) % hintLines.length], 121, 90, 0, smallFont);
					GameProgress.penalty = 2;
					GameProgress.currentLevel = 1;
					mapResourceName = "l" + GameProgress.currentLevel + "" + 0;
					GameProgress.deleteSave();
					GameProgress.cursor = 0;
					GameProgress.restoring = true;
					gameStarting = true;
					loadingDone = false;
					GameProgress.setState((byte) 5);
				} else if (keyCode == KEY_SOFT_RIGHT) {
					GameProgress.penalty = 0;
					GameProgress.setState((byte) 0);
				}
				break;
			case 6:
				if (keyCode == KEY_SOFT_LEFT) {
					pause();
				} else if (keyCode == KEY_SELECT || keyCode == KEY_5 || keyCode == KEY_SOFT_RIGHT) {
					messageBox.setup(dialogLines[GameProgress.currentLevel - 1][GameProgress.progress], 200, 44, 0, smallFont);
					GameProgress.setState((byte) 8);
				}
				break;
			case 8:
				// No map keys are taken while the level banner runs.
				if (GameProgress.restoring) {
					return;
				}
				// Left soft pauses, except while the restart question is up, where it answers yes.
				if (keyCode == KEY_SOFT_LEFT && GameProgress.penalty != 11) {
					pause();
					return;
				}
				// Seven presses of 0 within one second of the first press call addSkill(7, 3, 10).
				// A press after the second has passed only resets the count, and the next press
				// opens a new window.
				if (keyCode == KEY_0) {
					if (keyPressStart == 0) {
						keyPressStart = System.currentTimeMillis();
						secretCount = 0;
					}
					if ((System.currentTimeMillis() - keyPressStart) < 1000) {
						secretCount++;
						if (secretCount >= 7) {
							GameProgress.currentStage.addSkill(7, 3, 10);
							GameProgress.currentStage.updateIndices(0);
							secretCount = 0;
							keyPressStart = 0;
						}
					} else {
						secretCount = 0;
						keyPressStart = 0;
					}
					return;
				}
				// The card screen opens only with no message up; statA is set to 3 and cardIndex
				// to 0 before entering state 18.
				if ((keyCode == KEY_POUND || keyCode == KEY_SOFT_RIGHT) && GameProgress.penalty == 0) {
					GameProgress.turnPhase = 0;
					GameProgress.currentStage.statA = 3;
					GameProgress.currentStage.cardIndex = 0;
					// walk backwards so removing a used-up card does not skip the next one
					for (int idx = GameProgress.currentStage.actions.size() - 1; idx >= 0; idx--) {
						Skill card = (Skill) GameProgress.currentStage.actions.elementAt(idx);
						if (card.getValue(false) <= 0) {
							GameProgress.currentStage.actions.removeElementAt(idx);
						}
					}
					GameProgress.setState((byte) 18);
				} else {
					switch (GameProgress.penalty) {
						case 0: {
							// Direction bits are set only with no message up, so a press made
							// during a message does not start walking.
							if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
								keyMask |= 0x01;
							} else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
								keyMask |= 0x02;
							} else if (keyCode == KEY_LEFT_ARROW || keyCode == KEY_4) {
								keyMask |= 0x04;
							} else if (keyCode == KEY_RIGHT_ARROW || keyCode == KEY_6) {
								keyMask |= 0x08;
							}
							break;
						}
						// Any key closes a full-screen message.
						case 1: {
							stateStartTime = 0;
							GameProgress.penalty = 0;
							break;
						}
						case 2:
						case 15: {
							// Keys are ignored while the box moves; when advance returns true the
							// box slides out with pendingAdvance set, so updateSlide steps the
							// dialogue.
							if (!slideIn && !slideOut) {
								if (messageBox.advance()) {
									pendingAdvance = true;
									slideOut = true;
								}
							}
							break;
						}
						case 11: {
							// Yes restarts the level: dirty, isFirstLoad and transitioning make
							// the fade reload it from room 0. Right soft only closes the question.
							if (keyCode == KEY_SELECT || keyCode == KEY_5 || keyCode == KEY_SOFT_LEFT) {
								if (messageBox.advance()) {
									stateStartTime = 0;
									GameProgress.penalty = 0;
									GameProgress.dirty = true;
									GameProgress.isFirstLoad = true;
									transitioning = true;
								}
							} else if (keyCode == KEY_SOFT_RIGHT) {
								if (messageBox.advance()) {
									stateStartTime = 0;
									GameProgress.penalty = 0;
								}
							}
							break;
						}
						default:
							break;
					}
				}
				break;
			case 9:
				// Left soft pauses except on the victory and defeat panels, where every key closes
				// them.
				if (keyCode == KEY_SOFT_LEFT && GameProgress.moveCount != 2 && GameProgress.moveCount != 3) {
					pause();
					return;
				}
				switch (GameProgress.moveCount) {
					case 1:
						// Card choice: up or left shifts to the previous card, down or right to
						// the next, and select plays the current card when it is the player's
						// move, no block is pending and the player may act.
						if (cardAnimating) {
							return;
						}
						if (keyCode == KEY_UP_ARROW || keyCode == KEY_2 || keyCode == KEY_LEFT_ARROW || keyCode == KEY_4) {
							playerTurn = false;
							cardAnimating = true;
							stateStartTime = 0;
						} else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8 || keyCode == KEY_RIGHT_ARROW || keyCode == KEY_6) {
							playerTurn = true;
							cardAnimating = true;
							stateStartTime = 0;
						} else if (keyCode == KEY_SELECT || keyCode == KEY_5) {
							if (!cardAnimating && GameProgress.isPlayerMove && !GameProgress.pendingBlock && GameProgress.currentStage.canMove()) {
								GameProgress.mode = 2;
								fightStartTime = 0;
								fightShown = true;
								GameProgress.moveCount = 4;
							}
						}
						break;
					case 2:
					case 7:
						// Victory: the enemy is removed and a fade returns to the map through flag
						// 8; beating unit type 21008 also gives a card, shows the pickup and
						// places zone 31014 at (49, 48), 2 by 2, tied to focusKey.
						GameProgress.currentStage.resetState();
						fightStartTime = 0;
						GameProgress.moveCount = 0;
						int unit = GameProgress.otherStage.getUnitType();
						GameProgress.otherStage.drawRange();
						GameProgress.removeStage(GameProgress.otherStage);
						GameProgress.otherStage = null;
						transitioning = true;
						if (unit == 21008) {
							GameProgress.currentStage.addSkill(7, 1, 3);
							GameProgress.penalty = 3;
							Actor baseSprite = MapManager.getZone(31014);
							Tile position = new Tile(49, 48);
							baseSprite.setPosition(position);
							baseSprite.setWidth(2);
							baseSprite.setHeight(2);
							Actor runtimeSprite = baseSprite.copy();
							runtimeSprite.slot = GameProgress.focusKey;
							runtimeSprite.actionState = 100;
							GameProgress.registerActor(runtimeSprite);
							MapManager.getMapData().placeCell(runtimeSprite.getId(), runtimeSprite.getSpriteId(), (byte) 2, position, runtimeSprite.getHeight(), runtimeSprite.getWidth());
						}
						GameProgress.flag = 8;
						
						break;
					case 3:
						// Defeat saves, resets and returns to the title.
						GameProgress.saveGame();
						GameProgress.resetGame();
						GameProgress.isFirstLoad = false;
						GameProgress.moveCount = 0;
						fightStartTime = 0;
						GameProgress.setState((byte) 0);
						break;
					case 8: {
						// Tutorial: each key that finishes the current line moves to the next;
						// after the last, tutorialDone lets phase 8 hand over to card choice.
						if (!tutorialDone) {
							if (!messageBox.advance()) {
								return;
							}
							tutorialIndex++;
							if (tutorialIndex >= tutorialLines.length) {
								tutorialIndex = 0;
								tutorialDone = true;
								stateStartTime = 0;
							} else {
								messageBox.setup(tutorialLines[tutorialIndex], 117, 40, 0, smallFont);
							}
						}
						break;
					}
					default:
						break;
				}
				break;
			case 13:
				if (keyCode == KEY_SOFT_LEFT) {
					pause();
					return;
				}
				// During the scripted fight only its own lines, penalty 12, take keys.
				if (GameProgress.penalty != 12) {
					return;
				}
				if (messageBox.advance()) {
					pendingAdvance = true;
					slideOut = true;
				}
				break;
			case 15:
				if (keyCode == KEY_SOFT_LEFT) {
					pause();
					return;
				}
				if (messageBox.advance()) {
					pendingAdvance = true;
					slideOut = true;
				}
				break;
			case 16:
				if (keyCode == KEY_SOFT_LEFT) {
					pause();
					return;
				}
				if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SELECT || keyCode == KEY_5) {
					GameProgress.gameState = 0;
					GameProgress.setState((byte) 0);
				}
				break;
			case 18:
				// Right soft returns to the map with the card indices reset; left and right start
				// a card slide unless one is running.
				if (keyCode == KEY_SOFT_RIGHT) {
					stateStartTime = 0;
					flashStart = 0;
					GameProgress.currentStage.statA = 0;
					GameProgress.currentStage.cardIndex = 0;
					GameProgress.currentStage.updateIndices(0);
					GameProgress.penalty = 0;
					GameProgress.setState((byte) 8);
				} else {
					if (slidingPrev || slidingNext) {
						return;
					}
					stateStartTime = 0;
					if (keyCode == KEY_LEFT_ARROW || keyCode == KEY_4) {
						slidingPrev = true;
					} else if (keyCode == KEY_RIGHT_ARROW || keyCode == KEY_6) {
						slidingNext = true;
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Clears the released direction, and with none left held the player stands; outside the map
	 * all held bits are dropped.
	 */
	public void keyReleased(int keyCode) {
		if (GameProgress.getState() == 8) {
			if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
				keyMask &= ~0x01;
			} else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
				keyMask &= ~0x02;
			} else if (keyCode == KEY_LEFT_ARROW || keyCode == KEY_4) {
				keyMask &= ~0x04;
			} else if (keyCode == KEY_RIGHT_ARROW || keyCode == KEY_6) {
				keyMask &= ~0x08;
			}
			if ((keyMask & 0x0F) == 0) {
				GameProgress.currentStage.returnToStand(true);
			}
		} else {
			keyMask = 0;
		}
	}

	/**
	 * X that centres the string on the 240-pixel screen.
	 */
	public int centerX(Font aFont, String len) {
		return SCREEN_WIDTH / 2 - aFont.substringWidth(len, 0, len.length()) / 2;
	}

	public static int stringWidth(Font aFont, String len) {
		return aFont.substringWidth(len, 0, len.length()) ;
	}

	/**
	 * Timer task that repaints the canvas; serviceRepaints waits until paint has run, so the timer
	 * thread carries every frame, loading steps included.
	 */
	static class RepaintTask extends TimerTask {

		private final GameCanvas canvas;

		RepaintTask(GameCanvas gameCanvas) {
			this.canvas = gameCanvas;
		}

		public void run() {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

}
