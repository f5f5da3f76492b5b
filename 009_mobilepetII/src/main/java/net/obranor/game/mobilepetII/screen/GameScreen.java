/*
 * Runs the whole game on one full-screen Nokia canvas as a state machine keyed by the numeric
 * state field. Walking, dialogue, battles, scripted scenes, menus and the trade screen are each
 * one state. One thread in run() repaints, waits for that paint, then calls updateState2 for
 * per-tick animation and movement and updateState for transitions, pacing frames to about 50 ms.
 * Meanwhile keyPressed, on the platform's event thread, edits the same fields. enterState sets up
 * a state and keeps the one it replaced in pendingState; triggerAction tears a state down and
 * either enters the next one or assigns pendingState back. Typed text, fades and counters live in
 * shared fields such as charIndex, animFrame and fadeStep, so each state resets the ones it uses
 * when it is entered.
 */
package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.entity.script.ScriptInterpreter;
import net.obranor.game.mobilepetII.entity.script.ScriptReader;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.gameMidlet;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.text.GameState;
import javax.microedition.lcdui.Canvas;
import net.obranor.game.mobilepetII.SpriteAnimator;
import net.obranor.game.mobilepetII.battle.Combat;
import net.obranor.game.mobilepetII.entity.storage.GameSaver;
import com.nokia.mid.ui.DirectUtils;
import net.obranor.game.mobilepetII.text.TextTables;

/**
 * Implements Runnable so that one game thread, started by startGame, drives the updates. Key
 * events and paint calls arrive on the platform's event thread and share every field below with
 * that game thread.
 */
public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Supplies every image and the exit call; sprites and all draw methods read their images
     * straight from it.
     */
    gameMidlet midlet;
    Display display;
    /**
     * Several draw methods reassign this from DirectUtils.getDirectGraphics and pass it on to
     * Sprite and TradeScreen drawing, so it holds whichever Graphics was wrapped last.
     */
    public DirectGraphics directGraphics = null;
    /**
     * The draw code also uses the literals 176 and 208 and the centre x 88 directly, so these two
     * fields are not the only place the screen size appears.
     */
    final int screenWidth = 176;
    final int screenHeight = 208;
    /**
     * Off-screen buffer, created only when the platform does not double buffer the canvas; paint
     * then draws into it and copies it to the screen in one drawImage.
     */
    Image image = null;
    Thread gameThread = null;
    /**
     * No code in this class assigns it; it is handed as is to GameSaver for the save check, the
     * save and the load.
     */
    private RecordStore recordStore = null;
    boolean running;
    /**
     * Volatile because keyPressed on the event thread sets and clears it while the game thread
     * spins on it in pauseLoop; while it is true, no state update runs.
     */
    volatile boolean dirty;
    private Random random = new Random();
    /**
     * Current state code. pendingState holds the state that was current before the last enterState
     * call and is where most screens return to.
     */
    public int state = -1;
    public int pendingState = -1;
    public int lastState = -1;
    /**
     * These constant names do not match what the code does with the values, and the switches
     * mostly use bare numbers. By paintCurrentState: 100 prelude scene, 101 walking, 102 pause
     * menu, 103 title, 104 help, 105 about, 106 opening text, 107 battle, 108 speech bubble, 109
     * scripted duel, 110 dialogue, 111 status banner, 112 trade, 113 yes/no choice, 114 crowd
     * scene, 115 closing story.
     */
    public static final byte SCENE_STORY = 100;
    public static final byte ACTION_SELECT = 101;
    public static final byte STATE_PAUSED = 102;
    public static final byte STATE_MENU = 103;
    public static final byte STATE_HELP = 104;
    public static final byte STATE_SHOP = 105;
    public static final byte STATE_BATTLE = 106;
    public static final byte GAME_STATE = 107;
    public static final byte STATE_MAP = 108;
    public static final byte STATE_EXIT_A = 110;
    public static final byte STATE_EXIT_B = 109;
    public static final byte STATE_BAG = 111;
    public static final byte STATE_TITLE = 112;
    public static final byte STATE_SETTINGS = 113;
    public static final byte STATE_RESUME = 114;
    public static final byte STATE_NAME = 115;
    /**
     * No state switch in this class has a case for 120 or 121.
     */
    private static final byte STATE_WAIT_A = 120;
    private static final byte STATE_WAIT_B = 121;
    TileMap map = null;
    /**
     * Static, so it persists across state changes; buildStage picks the sprite layout from it and
     * map.loadLevel loads the tiles for it.
     */
    private static byte currentLevel = 0;
    private static byte subPhaseCode = 0;
    public GameState gameState = null;
    /**
     * Each reader holds the parsed lines of one script file. Which file depends on the scene:
     * enterState(100) and enterState(114) open different sets, and the release methods drop them
     * again afterwards.
     */
    ScriptReader backSprite = null;
    ScriptReader footerIcon = null;
    ScriptReader leftSprite = null;
    ScriptReader mapIcon = null;
    ScriptReader attackPet1Map = null;
    ScriptReader attackPet2Map = null;
    ScriptReader attackPet3Map = null;
    ScriptReader fatherMap = null;
    /**
     * Each interpreter walks one reader's lines for one sprite. updateState2 steps them once per
     * tick, and updateState polls getCurrentCommand to decide when a scene opens a bubble, starts
     * a duel or ends.
     */
    ScriptInterpreter karingActor = null;
    ScriptInterpreter infoPanel = null;
    ScriptInterpreter scriptRunner = null;
    ScriptInterpreter effectSprite = null;
    ScriptInterpreter attackPet1Actor = null;
    ScriptInterpreter attackPet2Actor = null;
    ScriptInterpreter attackPet3Actor = null;
    ScriptInterpreter fatherActor = null;
    /**
     * One-shot request: the next paint clears the whole screen to black before drawing the state,
     * then resets the flag.
     */
    private static boolean layoutReady = false;
    private static boolean uiReady = false;
    /**
     * One-shot request for a draw method to repaint its full background on the next frame. Each
     * draw method that reads it also clears it, so later frames draw only what changes on top.
     */
    private static boolean backgroundDirty = false;
    /**
     * Set once the typed text of states 106 or 115 has been fully shown; the draw method then
     * stops typing and runs fadeScreen instead.
     */
    private static boolean sceneDone = false;
    /**
     * Held-direction flags, set in keyPressed and read every tick by updateState to move the
     * player; keyReleased clears all four at once.
     */
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean upHeld = false;
    private static boolean downHeld = false;
    /**
     * Shared tick counter whose meaning depends on the state. It drives the 109 duel timeline, the
     * 111 countdown, the fade delay in 106 and 115, the battle hint blink, the surprise mark and
     * the map pointer bob.
     */
    static int animFrame = 0;
    static int selectedIndex3 = 0;
    /**
     * Ticks before the player may start another conversation. Closing a dialogue sets it to 20,
     * and state 101 counts it down.
     */
    static int cooldown = 0;
    /**
     * Counted down in state 101. Closing the tab pages sets it to 20, so the talk branch of
     * keyPressed stays blocked for a moment afterwards.
     */
    static int messageTimer = 0;
    /**
     * hpBar and enemyPet are scripted actors of the prelude, duel and crowd scenes. The release
     * methods set them to null, and enterState rebuilds them only when they are null.
     */
    Sprite hpBar = null;
    Sprite enemyPet = null;
    Sprite attackIcon = null;
    Sprite attackSprite2 = null;
    Sprite attackSprite3 = null;
    /**
     * The player; every level layout from buildStage also puts it in sprites[0].
     */
    public Sprite player = null;
    /**
     * The player's own pet; battles use it as battlers[0], and the HUD reads its rate and
     * sizeIndex.
     */
    public Sprite partner = null;
    Sprite elder = null;
    Sprite shopkeeper = null;
    Sprite itemGroup = null;
    Sprite heroSprite = null;
    Sprite itemSlotB = null;
    Sprite peter = null;
    Sprite bagButton = null;
    Sprite guide = null;
    /**
     * Eleven template sprites built from npcImages. buildStage creates level monsters from these
     * templates, and a few levels put a template itself into sprites.
     */
    Sprite[] slots = null;
    /**
     * Actors of the current level, in the order buildStage assigns, with index 0 the player. The
     * tick loops, the tile marks (index + 10) and activeIndex all index into it.
     */
    public Sprite[] sprites = null;
    /**
     * Number of entries buildStage allocates for sprites on the current level.
     */
    public int selectedIndex2 = -1;
    /**
     * Set when the game pauses during dialogue or the opening text, so that the draw method
     * repaints its backdrop after resuming; the draw method clears it.
     */
    private static boolean needBackdrop = false;
    /**
     * Set, together with charIndex--, when the game pauses while a full text page is waiting for a
     * key. drawTypedText then lets one redraw of that page through and steps charIndex back to the
     * page end.
     */
    private static boolean exitFlag = false;
    private static int savedIndex;
    private static int savedOffset;
    long frameTime;
    /**
     * 1 when GameSaver reported a save on entering the title, otherwise 0. The Continue entry in
     * handleCommand works only at 1.
     */
    private byte menuIndex = 0;
    /**
     * Working copy of a dialogue table for the current conversation. copyLines makes it so that
     * writing "-" into it leaves TextTables untouched; it is set back to null when the
     * conversation ends.
     */
    private static String[] talkLines = null;
    private static final String labelPrimary = "是";
    private static final String textTwo = "否";
    private static boolean inBracket = false;
    /**
     * Four bytes: column and row of the first battle cell, then column and row of the second.
     */
    public static byte[] positionBuffer = null;
    /**
     * Area refused at the last exit tile, 1 to 3, or -1 for none; drawWorld reads it as
     * mapNames[lastSelection - 1].
     */
    private static int lastSelection = -1;
    private static final String textWarning = "长老未批准进入";
    String[] mapNames = {"爪哇洞", "宠物森林", "试练塔"};
    /**
     * True from the moment tryEnterTile starts a level change until enterState finishes. While it
     * is set, run() skips repaints and updates and keyPressed returns at once.
     */
    private static boolean busy = false;
    /**
     * Spawn point for the next level, in world pixels. tryEnterTile takes it from
     * GameData.xPositions and yPositions, and buildStage applies it to the player.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Page shown by help (0 to 3) and about (0 to 1); enterState resets it to 0 for both.
     */
    private int page = 0;
    /**
     * Title menu entry, 0 to 4, passed to handleCommand on confirm.
     */
    private int commandIndex = 0;
    /**
     * Tab page 0 to 2 while the tab pages are open. Several other states also reset it to 0 on
     * entry.
     */
    private int selectedIndex = 0;
    /**
     * Handbook cursor, 0 to 8, on a three by three grid, so moving up or down changes it by 3.
     */
    private int petPoint = 0;
    /**
     * While true, the handbook shows one pet's detail page instead of the grid.
     */
    private boolean hasPet = false;
    /**
     * Pause menu cursor, 0 to 2, in the same order as continueOptions.
     */
    private int pauseCursor = 0;
    private int choiceIndex = 0;
    /**
     * Characters per line of the text being typed. A value of 0 tells drawTypedText to restart
     * from the first character, so states reset their text by setting it to 0.
     */
    private int charsPerLine = 0;
    /**
     * Length of the text being typed; drawTypedText compares charIndex with it to know when the
     * text is done.
     */
    private int petAge = 0;
    /**
     * Index of the next character drawTypedText will draw. lineStartIndex is the first character
     * of the page currently on screen.
     */
    private int charIndex = 0;
    private int lineStartIndex = 0;
    /**
     * Set by drawTypedText once the whole text has been shown; dialogue and scene code read it to
     * move on.
     */
    private static boolean dialogFinished = false;
    /**
     * Set when a full text page is shown and the caller asked to wrap. drawTypedText then waits
     * until FIRE or 5 clears it in keyPressed.
     */
    private static boolean flag = false;
    /**
     * Sleep after each drawn character, in milliseconds. drawTypedText starts it at 150, and FIRE
     * lowers it to 10 to hurry the text along.
     */
    private long delayMs;
    /**
     * Screen position of the speech bubble: the speaker's world position, minus fixed offsets and
     * minus the camera.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Actor id of the speaker in a scripted scene. drawPetPreview shows GameData.dialogLines[petHp
     * - 1], and -1 means no speaker.
     */
    public int petHp;
    /**
     * Area number 1 to 5, derived from currentLevel, used as GameData.mapNames[stage - 1] and to
     * pick the island marker. The scripted duel also sets it from a script duration.
     */
    public int stage;
    /**
     * Number of islands shown on the map page; raised to the highest stage reached.
     */
    public int mapIndex;
    /**
     * Index in sprites of the actor currently being talked to, or -1.
     */
    private int activeIndex;
    /**
     * Static flag recording that the level 13 crowd scene has already played; the first entry to
     * level 13 plays the scene and sets the flag.
     */
    public static boolean bonusUnlocked = false;
    public int money = 0;
    /**
     * Last money value drawMoney split into digits; any difference from money makes it recompute
     * the digits.
     */
    public int itemCount = 0;
    /**
     * Six money digits, lowest first.
     */
    public byte[] digits = null;
    public int attackPower = 0;
    public int defensePower = 0;
    public int petExp = 0;
    /**
     * Shared by fadeScreen, which runs it up by 4 to 108, and drawCheckerFade, which runs it up by
     * 2 to 32. triggerAction resets it for the text states.
     */
    private int fadeStep = 0;
    private byte[] statusBytes = null;
    /**
     * Level digits of both battlers, two per battler, lowest first.
     */
    private int[] slotCounts = null;
    /**
     * Battle pair: [0] is the player's pet and [1] the opponent. placeSprites allocates it once
     * and reuses it.
     */
    public Sprite[] battlers = null;
    /**
     * Number of bytes the last collectFreeCells call wrote to byteBuffer, two per cell.
     */
    private int bagCount = 0;
    private int bufferSize = 120;
    /**
     * Every collectFreeCells call writes into this same buffer, so a later call overwrites the
     * list an earlier call returned.
     */
    byte[] byteBuffer = new byte[bufferSize];
    /**
     * Bag rows of (item id, count). resetGameData puts id 80 with count 0 and id 82 with count 20.
     * Row 1's count is spent by the battle heal key, and row 2 is filled by event 81 and the crowd
     * scene.
     */
    public byte[][] bagItems = null;

    /**
     * Number of bag rows shown on the bag page; triggerEvents caps it at 3.
     */
    public byte bagCount2 = 0;

    /**
     * Event codes received so far, eventCount entries long; buildStage and moveSprite look for
     * code 90 in it.
     */
    public byte[] eventLog = new byte[5];
    public byte eventCount = 0;
    /**
     * Two pet-ball slots, each (sizeIndex, rate, flag / 127, flag % 127); a first byte of 0 means
     * the slot is empty.
     */
    public byte[][] caughtSlots = new byte[2][4];
    /**
     * Only element 0 of each array is read in this class; it is added to the attack and defense
     * values shown on the pet card.
     */
    public byte[] addStat = new byte[3];
    public byte[] itemBytes = new byte[3];
    /**
     * Route of level codes the player has walked, lastKey entries long, checked by processCode.
     */
    private byte[] bagBytes = new byte[15];
    private byte lastKey = 0;
    private byte lastAction = 0;
    /**
     * Status bar on or off, toggled by key 0.
     */
    private static boolean drawGrid = false;
    /**
     * Pet card open, toggled by * while the status bar is on.
     */
    private static boolean menuOpen = false;
    private static boolean debugMode = false;
    /**
     * Tab pages (map, diary, bag) open, toggled by key 9.
     */
    private static boolean animating = false;
    /**
     * True only while # is held; drawWorld then shows level labels over the monsters.
     */
    private static boolean helpRequested = false;
    /**
     * Handbook flags, 1 per known pet. Index i matches npcFaceImages[i] and GameData.petNames[i].
     */
    public static byte[] ownedMask = null;
    /**
     * Indexed by sizeIndex - 1: A gives a sprite's reach and B its spacing. moveSprite subtracts
     * them from the position to get the drawing origin and adds reach to find the tile under the
     * sprite's feet.
     */
    public static final byte[] ANIM_FRAMES_A = {0x10, 0x13, 0x10, 0x13, 0x15, 0x10, 0x13, 0x15, 0x10, 0x10, 0x15, 0xa, 0x9, 0x9, 0x9, 0x9, 0x9, 0xa, 0x9, 0x9};
    public static final byte[] ANIM_FRAMES_B = {0x28, 0x2e, 0x1a, 0x20, 0x1e, 0x1a, 0x1e, 0x21, 0x1a, 0x1c, 0x2e, 0x1e, 0x1a, 0x1a, 0x1a, 0x1a, 0x1a, 0x1e, 0x1a, 0x1a};
    private static final String textLevel = "等级";
    private static final String textExp = "经验";
    private static final String textHp = "生命:";
    private static final String textAttack = "攻击力:";
    private static final String textDefense = "防御力:";
    private static final String textPetBook = "宠物手册";
    private static final String textBag = "背包";
    private static final String textExitStar = "按*号键退出";
    private static final String textExit3 = "按3键退出";
    private static final String textExit9 = "按9键退出";
    private static final String textPetIsland = "宠物岛地图";
    private static final String textDiary = "日记本";
    private static final String textOnBody = "身上";
    private static final String textItems = "道具";
    public static final String textPetBall = "宠物球";
    private static final String encodedLabelA = "水晶";
    private static final String encodedLabelB = "血瓶";
    /**
     * The order matches the pause menu cases: entry 0 resumes, 1 quits to the title, 2 saves.
     */
    private static final String[] continueOptions = {"继续游戏", "退出游戏", "保存游戏"};

    /**
     * Construction order: the map first, then the buffer when needed, then sprites from the
     * midlet's images, then game data and GameState, and last the title state, whose setup checks
     * for a save.
     */
    public GameScreen(Display display, gameMidlet midlet) {
        this.display = display;
        this.midlet = midlet;
        map = new TileMap(this.midlet, this, 16, 16, screenWidth, screenHeight);
        if (!isDoubleBuffered()) {
            image = Image.createImage(screenWidth, screenHeight);
        }
        layoutReady = true;
        uiReady = true;
        initSprites();
        resetGameData();
        gameState = GameState.getInstance(this);
        enterState((byte) 103);
    }

    /**
     * Restores the data of a new game; cleanTask calls it after zeroing the bag. The first call
     * only allocates ownedMask, leaving every entry at 0; later calls mark entries 1, 2 and 3 and
     * clear the rest. itemCount is set to 0 so drawMoney splits the 500 again on its next call.
     */
    private void resetGameData() {
        bagCount2 = 2;
        if (bagItems == null) {
            bagItems = new byte[5][2];
        }
        bagItems[0][0] = 80;
        bagItems[0][1] = 0;
        bagItems[1][0] = 82;
        bagItems[1][1] = 20;
        if (ownedMask != null) {
            for (int i = 0; i < ownedMask.length; i++) {
                if (i == 1 || i == 2 || i == 3) {
                    ownedMask[i] = 1;
                } else {
                    ownedMask[i] = 0;
                }
            }
        } else {
            ownedMask = new byte[11];
        }
        money = 500;
        itemCount = 0;
        mapIndex = 1;
        bonusUnlocked = false;
        busy = false;
        clearFlags();
    }

    /**
     * Returning to the title after being hidden repaints its background, which paintTitle
     * otherwise draws only once.
     */
    public void showNotify() {
        if (state == 103) {
            backgroundDirty = true;
        }
    }

    /**
     * If the canvas is hidden during any playing state, the game drops into the pause menu with
     * the same steps as the left soft key in keyPressed. serviceRepaints paints the menu before
     * the method returns.
     */
    public void hideNotify() {
        if (this.state == 101 || this.state == 107 || this.state == 100 || this.state == 114 || this.state == 110 || this.state == 106 || this.state == 112) {
            if (this.state == 110 || this.state == 106) {
                needBackdrop = true;
                if (flag) {
                    exitFlag = true;
                    charIndex--;
                }
            }
            dirty = true;
            enterState((byte) 102);
            repaint();
            serviceRepaints();
            Thread.yield();
        }
    }

    /**
     * Builds the fixed cast once. reach and spacing are the drawing offsets moveSprite uses, and
     * sizeIndex picks face images and table rows. sizeIndex equals the constructor's byte for
     * every sprite here except the guide, which gets 20 for byte 21.
     */
    private void initSprites() {
        player = new Sprite(midlet.meImage, (byte) 12, 3, 3);
        player.sizeIndex = 12;
        this.elder = new Sprite(midlet.fatherImage, (byte) 13, 1, 1);
        this.elder.sizeIndex = 13;
        this.shopkeeper = new Sprite(midlet.salerImage, (byte) 14, 1, 1);
        this.shopkeeper.sizeIndex = 14;
        this.itemGroup = new Sprite(midlet.npc1Image, (byte) 15, 3, 3);
        this.itemGroup.sizeIndex = 15;
        this.heroSprite = new Sprite(this.itemGroup, (byte) 16);
        this.heroSprite.sizeIndex = 16;
        this.itemSlotB = new Sprite(this.itemGroup, (byte) 17);
        this.itemSlotB.sizeIndex = 17;
        this.peter = new Sprite(midlet.peterImage, (byte) 18, 3, 3);
        this.peter.sizeIndex = 18;
        this.bagButton = new Sprite(this.itemGroup, (byte) 19);
        this.bagButton.sizeIndex = 19;
        this.guide = new Sprite(midlet.guideImage, (byte) 21, 1, 1);
        this.guide.sizeIndex = 20;
        this.peter.setGroupId(3);
        this.player.setOffsetAndSpeed(1, 1, 1, 5);
        this.player.reach = 0x0a;
        this.player.spacing = 0x1e;
        this.guide.reach = 0x09;
        this.shopkeeper.reach = 0x09;
        this.elder.reach = 0x09;
        this.guide.spacing = 0x1a;
        this.shopkeeper.spacing = 0x1a;
        this.elder.spacing = 0x1a;
        this.bagButton.reach = 0x08;
        this.itemSlotB.reach = 0x08;
        this.heroSprite.reach = 0x08;
        this.itemGroup.reach = 0x08;
        this.bagButton.spacing = 0x1a;
        this.itemSlotB.spacing = 0x1a;
        this.heroSprite.spacing = 0x1a;
        this.itemGroup.spacing = 0x1a;
        this.peter.reach = 0x09;
        this.peter.spacing = 0x1e;
        this.slots = new Sprite[11];
        int i = 0;
        while (i < 11) {
            // The last template, slots[10], uses a three-column sheet and the others five columns,
            // all with three rows.
            if (i == 10) {
                this.slots[i] = new Sprite(midlet.npcImages[i], (byte) (22 + i), 3, 3);
            } else {
                this.slots[i] = new Sprite(midlet.npcImages[i], (byte) (22 + i), 5, 3);
            }
            this.slots[i].sizeIndex = i + 1;
            i++;
        }
        // The pet starts as a copy of slots[0]; its offsets are then looked up with whatever
        // sizeIndex the copy carries.
        this.partner = new Sprite(this.slots[0], (byte) 22);
        this.partner.setOffsetAndSpeed(1, 1, 1, 1);
        this.partner.setReach(ANIM_FRAMES_A[this.partner.sizeIndex - 1], ANIM_FRAMES_B[this.partner.sizeIndex - 1]);
    }

    public void onIdle() {
    }

    /**
     * Starts the game thread. running stays true until the title's exit entry clears it.
     */
    public void startGame() {
        running = true;
        dirty = false;
        new Thread(this).start();
    }

    // Keeps repainting the screens that still animate while the game is paused.
    public void pauseLoop() {
        // Spins while dirty is set. Only the map page (tab page 0 open in state 101) is paced to
        // 50 ms and advances animFrame, which makes the position marker bob. The pause menu and
        // the handbook repaint without any sleep, and every other dirty case just spins.
        while (dirty) {
            if (selectedIndex == 0 && animating && state == ACTION_SELECT) {
                long l = System.currentTimeMillis();
                animFrame++;
                repaint();
                if ((l = System.currentTimeMillis() - l) < 50L) {
                    pause(50L - l);
                }
            } else if (state == STATE_PAUSED) {
                repaint();
            } else if (debugMode && state == ACTION_SELECT) {
                repaint();
            }
        }
    }

    /**
     * One frame: wait out pauseLoop, paint, then run per-tick animation (updateState2) before
     * transitions (updateState). Exceptions from either update are swallowed, so one failing tick
     * does not end the loop.
     */
    public void run() {
        while (running) {
            pauseLoop();
            frameTime = System.currentTimeMillis();
            if (!busy) {
                repaint();
            }
            // Every frame finishes painting before its state is advanced, so the update never
            // runs ahead of the picture and a level change never rebuilds the map under a paint.
            serviceRepaints();
            try {
                if (!busy) {
                    updateState2();
                }
            } catch (Exception e) {
            }
            try {
                if (!busy) {
                    updateState();
                }
            } catch (Exception e) {

            }
            // Frames are padded to 50 ms: a frame that took 30 ms sleeps 20 more, and one that
            // took 70 ms does not sleep. Time paint spends sleeping for typed text counts toward
            // the frame, because serviceRepaints waits for it.
            frameTime = System.currentTimeMillis() - frameTime;
            if (frameTime < 50L) {
                pause(50L - frameTime);
            }
        }
    }

    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * When the buffer exists, everything draws into it and one drawImage copies it out; anchor
     * 0x10 | 4 is TOP | LEFT.
     */
    protected void paint(Graphics graphics) {
        Graphics screenGraphics = graphics;
        if (image != null) {
            graphics = image.getGraphics();
        }
        try {
            // In MIDP, 32 is FACE_MONOSPACE, 0 is STYLE_PLAIN and 8 is SIZE_SMALL; drawTypedText
            // places characters in fixed cells of 13 by 15 px.
            graphics.setFont(Font.getFont(32, 0, 8));
            paintCurrentState(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (graphics != screenGraphics) {
            screenGraphics.drawImage(image, 0, 0, 0x10 | 4);
        }
    }

    /**
     * Any key release clears all four directions, so letting go of one key stops movement even
     * while another is still held.
     */
    protected void keyReleased(int keyCode) {
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        helpRequested = false;
        this.player.setSequence(-1, GameData.flagBytes);
    }



    /**
     * Indices into sprites of actors that turn away when another sprite touches them. buildStage
     * sets 3 and 4 for level 1 and clears the array for every other level.
     */
    private byte[] animFrames;

    /**
     * Handles a key press according to the current state.
     */
    protected void keyPressed(int key)
    {
        // getGameAction maps the key code to a game action, so most branches accept either the
        // action or the matching digit key.
        int action = getGameAction(key);

        if (busy) return;

        // -6 is the left soft key; it reaches the pause menu from the play, battle, scene,
        // dialogue and trade states named in this test.
        if ((state == ACTION_SELECT || state == 107 || state == 100 || state == 114 || state == 110 || state == 106 || state == 112) && key == -6)
        {
            // left soft key opens the pause menu
            if (state == 110 || state == 106){
                needBackdrop = true;
				if (flag){
					exitFlag = true;
					charIndex--;
				}
            }
            // enterState stores the current state in pendingState, which the menu's resume entry
            // puts back.
            enterState((byte) 102);

        }
        else switch (state)
        {
            case ACTION_SELECT:

                // With the tab pages open, left and right cycle tab page 0 to 2 and reset
                // charsPerLine so the diary text starts over. In the handbook they move the
                // cursor, wrapping over 0 to 8.
                if (action == Canvas.RIGHT || key == '6')
                {
                    player.reset();
                    rightHeld = true;

                    if (animating){
                        selectedIndex++;
                        charsPerLine = 0;
                        if (selectedIndex==3){
                            selectedIndex = 0;
                        }
                        repaint();
                    }else if (debugMode){
                        petPoint++;
                        System.out.println("petPoint is "+petPoint);
                        if (petPoint==9){
                            petPoint = 0;
                        }
                    }

                    // A move key cuts the talking actor's countdown to 2, so advanceBehavior
                    // releases it almost at once and the player can walk away.
                    if (activeIndex != -1 ) sprites[activeIndex].forward = 2;
                }
                else if (action == Canvas.LEFT || key == '4')
                {
                    player.reset();
                    leftHeld = true;
                    if (animating){
                        selectedIndex--;
                        charsPerLine = 0;
                        if (selectedIndex==-1){
                            selectedIndex = 2;
                        }
                        repaint();
                    }else if (debugMode){
                        petPoint--;
                        System.out.println("petPoint is "+petPoint);
                        if (petPoint==-1){
                            petPoint = 8;
                        }
                    }

                    if (activeIndex != -1 ) sprites[activeIndex].forward = 2;

                }
                else if (action == Canvas.UP || key == '2')
                {
                    // In the handbook, up and down move a whole row of three and stop at the grid
                    // edge instead of wrapping.
                    player.reset();
                    upHeld = true;
                    if (debugMode){
                        if ((petPoint-3)>=0){
                            petPoint-=3;
                        }
                        System.out.println("petPoint is "+petPoint);
                    }

                    if (activeIndex != -1 ) sprites[activeIndex].forward = 2;
                }
                else if (action == Canvas.DOWN || key == '8')
                {
                    player.reset();
                    downHeld = true;
                    if (debugMode){
                        if ((petPoint+3)<=8){
                            petPoint+=3;
                        }
                        System.out.println("petPoint is "+petPoint);
                    }

                    if (activeIndex != -1 ) sprites[activeIndex].forward = 2;

                }
                else if ((key == '5' || action == Canvas.FIRE)
                        && player.hidden && messageTimer==0 && !animating && cooldown==0 ){
                    System.out.println("here...talk to "+activeIndex);
                    System.out.println("game is "+state);
                    // gameState.update prepares the conversation for this actor and the pet before
                    // the dialogue state starts typing it.
                    if (activeIndex!=-1 && state!=110 ){
						gameState.update(sprites[activeIndex],partner);
						enterState((byte)110);
                    }
                }else if (key == '0' && !menuOpen && !debugMode && !animating){
                    drawGrid = !drawGrid;
                }else if (key == '#' && !debugMode && !menuOpen && !animating){
                    helpRequested = true;
                }else if (drawGrid && key == '*' && !debugMode && !animating){
                    menuOpen = !menuOpen;
                    dirty = menuOpen;
                    if (dirty) repaint();
                }else if (!drawGrid && key == '9' && !menuOpen && !debugMode && cooldown == 0 ){
                    animating = !animating;
                    selectedIndex = 0;
                    dirty = !dirty;
                    if (dirty) repaint(); else messageTimer = 20;
                }else if (debugMode){
                    // The detail page opens only for a pet that ownedMask marks as known.
                    if (key =='5' || (action == Canvas.FIRE && !hasPet)){
                        if (ownedMask[petPoint] == 1){
                            System.out.println("show...");
                            hasPet = true;
                        }
                    }else if (key =='3' && hasPet){
                        hasPet = false;
                    }
                }

                break;
            // In the pause menu, -6, 5 and FIRE all confirm the entry under pauseCursor.
            case 102: // pause menu
                if (key == -6 || key == '5' || action == Canvas.FIRE)
                {
                    switch (pauseCursor)
                    {
                        // Resume assigns the saved state back without enterState, so the level and
                        // scene are not rebuilt. When the tab pages were open, dirty stays true,
                        // keeping run() in pauseLoop exactly as before the pause.
                        case 0:
                            if (needBackdrop){
                                dirty = false;
                                state = pendingState;
                            }else{
                                state = pendingState;
                                if (!animating){
                                    dirty = false;
                                }
                                repaint();
                            }
                            break;
                        // Quit clears all game data with cleanTask, and enterState(103) returns to
                        // the title.
                        case 1:
                            pendingState = -1;
                            cleanTask();
                            enterState((byte) 103);
                            dirty = false;
                            commandIndex = 0;
                            break;
                        case 2:
                            // After a successful save the cursor moves to the quit entry.
                            if (GameSaver.saveGame(recordStore, this)){
                                pauseCursor = 1;
                            }
                            break;
                    }
                }
                else if (action == Canvas.UP)
                {
                    pauseCursor--;
                    if (pauseCursor == -1)
                    {pauseCursor = 2;}
                }
                else if (action == Canvas.DOWN)
                {
                    pauseCursor++;
                    if (pauseCursor == 3)
                    {pauseCursor = 0;}
                }
                break;
            // Title menu: left and right cycle the five entries, and confirm runs the selected
            // one.
            case 103:
                if (action == Canvas.RIGHT || key == '6')
                {
                    commandIndex++;
                    if (commandIndex==5){
                        commandIndex=0;
                    }
                }
                else if (action == Canvas.LEFT || key == '4')
                {
                    commandIndex--;
                    if (commandIndex==-1)
                    {commandIndex=4;}
                }
                else if (key == -6 || action == FIRE || key == '5')
                {
                    handleCommand(commandIndex);
                }
                break;

            case 104:
                if (action == Canvas.DOWN || action == FIRE || key == '7' || key == -6 || key == '5')
                {
                    // In state 104, page cycles through 0 to 3. The right soft key (-7)
                    // applies the choice and returns to state 103.
                    page++;
                    if (page == 4)
                    {page = 0;}
                }
                else if (action == Canvas.UP || key == '2')
                {
                    page--;
                    if (page == -1)
                    {page = 3;}
                }
                else if (key == -7)
                {
                    triggerAction((byte) 104);
                    enterState((byte) 103);
                }
                break;

            case 105:
                if (key==-7){ // going back
                    triggerAction((byte) 105);
                    enterState((byte) 103);
                }
                if (action == Canvas.DOWN || action == FIRE || key == '8' || key == -6 || key == '5')
                {
                    // In this state page only toggles between 0 and 1.
                    page++;
                    if (page == 2)
                    {page = 0;}
                }
                else if (action == Canvas.UP || key == '2')
                {
                    page--;
                    if (page == -1)
                    {page = 1;}
                }
                break;
            // Yes/no choice: left or right flips choiceIndex between 0 and 1, and confirm applies
            // it through triggerAction(113).
            case 113:
                if (action == Canvas.RIGHT || key == '6'
                    || action == Canvas.LEFT || key == '4')
                {
                    if (this.choiceIndex == 0){
                        choiceIndex = 1;
                    }else if (this.choiceIndex == 1){
                        choiceIndex = 0;
                    }
                }
                else if (action == FIRE || key == '5')
                {
                    triggerAction((byte) 113);
                }
                break;
            // While text is still typing, FIRE speeds it up to 10 ms per character. When a full
            // page is waiting (flag), FIRE releases it and restores 150 ms for the next page.
            case 106:
				if (!flag){
					if (action == FIRE || key == '5'){
						delayMs = 10;
					}
				}

				if (flag){
					if (action == FIRE || key == '5'){
						flag = false;
						delayMs = 150;
					}
				}

                break;
            case 110:
				if (!flag){
					if (action == FIRE || key == '5'){
						delayMs = 10;
					}
				}

				if (flag){
					if (action == FIRE || key == '5'){
						flag = false;
						delayMs = 150;
					}
				}

                break;
            // FIRE opens or closes the battle menu only while battlers[0].weight is 33, the same
            // value drawBattle checks to show its hint. roundTimer and rewardFlag are the x and y
            // at which drawBattle draws the menu panel.
            case 107: // battle
                if (action == Canvas.FIRE|| key == '5')
                {
                    if (battlers[0].weight == 33){
                        Combat.roundTimer = -70;
                        Combat.rewardFlag = 135;
                        Combat.fightEnded=!Combat.fightEnded;
                        animFrame=0;
                    }
                }else if (Combat.fightEnded && Combat.roundTimer >= 1){
                    // Key 4 leaves the battle. The opponent goes back to its spawn, the player is
                    // nudged off that spot, and state is set straight to walking without
                    // rebuilding the level.
                    if (key=='4'){
                        battlers[1].resetToSpawn();
                        alignToPartner(this.player,battlers[1]);
                        animFrame=0;
                        collectGarbage();
                        state=ACTION_SELECT;
                    }else if (key=='1'){
                        if (bagItems[1][1]>0){
                            animFrame=0;
                            Combat.heal(battlers[0]);
                            bagItems[1][1]--;
                            battlers[0].weight -= 20;
                            if (battlers[0].weight<0){
                                battlers[0].weight=0;
                            }
                            Combat.roundTimer = -70;
                            Combat.rewardFlag = 135;
                            Combat.fightEnded=!Combat.fightEnded;
                        }else {
                            if (bagItems[1][1]==0){
                            }
                        }
                    }else if (key=='2'){

                        // Key 2 empties weight, applies the Combat effect and closes the menu
                        // without moving the panel.
                        animFrame=0;
                        battlers[0].weight=0;
                        battlers[0].nextIndex=0;
                        Combat.applyEffect(battlers[0]);

                        Combat.fightEnded=false;
                    }else if (key=='3'){
                        // try to catch the opposing pet
                        animFrame=0;
                        int rate = Combat.healthLossPercent(battlers[1],battlers[0]);
                        if (rate>80){
                            rate = 80;
                        }
                        System.out.println("rate is "+rate);

                        // Worked example: healthLossPercent gives 95, which is capped to 80. With
                        // unitPower 10 and a battler rate of 30, that is 80 - (10 + 10) = 60, so
                        // rolls 1 to 59 catch. sizeIndex must be at least 1 because it is used as
                        // sizeIndex-1.
                        rate = rate-((Combat.unitPower[battlers[1].sizeIndex-1])+(battlers[1].rate/3));
                        if (rate<1){
                            rate = 1;
                        }
						// these types can never be caught
						if (battlers[1].type==50 || battlers[1].type==51 || battlers[1].type==52){
							rate = -1;
						}

                        // The roll is 1 to 100 and must be below rate, so a rate of 60 succeeds on
                        // 59 rolls out of 100. A rate of -1 or 1 cannot succeed.
                        if ((Math.abs(random.nextInt()%100)+1)<rate){
							System.out.println("success catch...");
							GameState.selectedIndex = 0;
                            // A positive lives value keeps the sprite out of the walking loop,
                            // which counts it down and respawns the sprite when it reaches 0.
                            battlers[1].lives=GameData.delayValues[battlers[1].sizeIndex-1];
                            // The caught pet goes into the first empty ball slot; with both slots
                            // full, it replaces slot 1.
                            if (caughtSlots[0][0]==0){
                                storeCaughtPet(1,battlers[1]);
                            }else if (caughtSlots[1][0]==0){
                                storeCaughtPet(2,battlers[1]);
                            }else{
                                storeCaughtPet(1,battlers[1]);
                            }

                            // state is set to walking before entering the banner, so pendingState
                            // becomes 101 and closing the banner returns to walking.
                            state=ACTION_SELECT;
                            collectGarbage();
                            enterState((byte)111);
                        }else{
                            // A failed catch shows the failure text for 10 frames, empties weight
                            // and closes the menu.
                            Combat.bonusTimer=10;

                            battlers[0].weight=0;
                            Combat.roundTimer = -70;
                            Combat.rewardFlag = 135;
                            Combat.fightEnded=!Combat.fightEnded;

                        }

                    }

                }
                break;

            case 109:
                if (action == Canvas.FIRE|| key == '5'){
                    if(animFrame>80){
                        if (!hpBar.active){
                            SpriteAnimator.startAnimation(hpBar);
                            System.out.println(".....lighting attack");
                            hpBar.active = true;
                        }
                    }
                }
                break;
            case 112: // trade screen; screenState -1 is its main menu

                if (action == Canvas.UP || key == '2')
                {
                    if (TradeScreen.screenState == -1){
                        TradeScreen.menuCursor = 0;
                    }
                }
                else if (action == Canvas.DOWN || key == '8'){
                    if (TradeScreen.screenState == -1){
                        TradeScreen.menuCursor = 2;
                    }
                }
                else if (action == Canvas.RIGHT || key == '6'){
                    if (TradeScreen.screenState == -1){
                        TradeScreen.menuCursor = 1;
                    }else if (TradeScreen.screenState == 1){
                        if (TradeScreen.selectedSlot < 2){
                            TradeScreen.slotX -= 35;
                            TradeScreen.selectedSlot++;
                        }
                    }else if (TradeScreen.screenState == 2){
                        if (TradeScreen.selectedSlot < 1){
                            TradeScreen.slotX -= 35;
                            TradeScreen.selectedSlot++;
                        }
                    }else if (TradeScreen.screenState == 3){
                        if (TradeScreen.selectedSlot < 1){
                            TradeScreen.slotX += 50;
                            TradeScreen.selectedSlot++;
                        }
                    }
                }
                else if (action == Canvas.LEFT || key == '4'){
                    if (TradeScreen.screenState == -1){
                        TradeScreen.menuCursor = 3;
                    }else if (TradeScreen.screenState == 1 || TradeScreen.screenState == 2){
                        if (TradeScreen.selectedSlot > 0){
                            TradeScreen.slotX += 35;
                            TradeScreen.selectedSlot--;
                        }
                    }else if (TradeScreen.screenState == 3){
                        if (TradeScreen.selectedSlot > -1){
                            TradeScreen.slotX -= 50;
                            TradeScreen.selectedSlot--;
                        }
                    }
                }
                else if (action == Canvas.FIRE|| key == '5'){
                    if (TradeScreen.screenState == -1){
                        handleMenuSelect(TradeScreen.menuCursor);
                    }else if (TradeScreen.screenState == 1){
                        TradeScreen.buyItem(this);
                    }else if (TradeScreen.screenState == 2){
                        TradeScreen.sellPet(this);
                    }else if (TradeScreen.screenState == 3){
                        TradeScreen.bindPet(midlet,this);
					}
                }
                else if (key == '3'){
                    if (TradeScreen.screenState == 1 ||
                        TradeScreen.screenState == 2 ||
                        TradeScreen.screenState == 3){
                        TradeScreen.screenState = -1;
                        TradeScreen.selectedSlot = 0;
                        TradeScreen.menuCursor = 0;
                        TradeScreen.messageTimer = 0;
                    }
                }
                break;

        }


    }

    /**
     * flag is split into quotient and remainder by 127 so it fits in two bytes: 300 becomes 2 and
     * 46, and 2 * 127 + 46 gives 300 back. A slot number other than 1 or 2 stores nothing.
     */
    private void storeCaughtPet(int slot, Sprite battler) {
        switch (slot)
        {
            case 1:
                caughtSlots[0][0]=(byte) battler.sizeIndex;
                caughtSlots[0][1]=(byte) battler.rate;
                caughtSlots[0][2]= (byte) (battler.flag/127);
                caughtSlots[0][3]= (byte) (battler.flag%127);
                break;
            case 2:
                caughtSlots[1][0]=(byte) battler.sizeIndex;
                caughtSlots[1][1]=(byte) battler.rate;
                caughtSlots[1][2]= (byte) (battler.flag/127);
                caughtSlots[1][3]= (byte) (battler.flag%127);
                break;

        }

    }

    /**
     * Advances animations and logic for one tick of the current state.
     */
    private void updateState2()
    {

        // States without a case here do nothing per tick.
        switch (state)
        {
            // Prelude: advances the frames of three actors and steps four of the scene's
            // interpreters; effectSprite is not stepped in this state.
            case 100:
                player.frame = (player.frame + 1) % player.frames.length;

                karingActor.step();

                itemGroup.frame = (itemGroup.frame + 1) % itemGroup.frames.length;

                infoPanel.step();

                hpBar.frame = (hpBar.frame + 1) % hpBar.frames.length;

                scriptRunner.step();

                fatherActor.step();
                break;
            // lives 0 means the sprite is on the map, and lives above 0 is a respawn countdown.
            // Below 0, the sprite takes no part in this loop at all.
            case ACTION_SELECT: // gameplay

                if (cooldown > 0) {
                    cooldown--;
                }
                if (messageTimer>0){
                    messageTimer--;
                }

                for (int i = 0; i < this.sprites.length; i++)
                {
                    if (this.sprites[i].lives == 0)
                    {
                        // For monsters (type 22 and up), forward is a grace period after a battle
                        // or a respawn; contact starts a battle only once it has reached 0.
                        if (sprites[i].type>=22 && sprites[i].forward>0){
                            sprites[i].forward--;
                        }
                        moveSprite(this.sprites[i],i);

                        // Index 0 is the player, so each other sprite is tested against it.
                        if (i != 0 && this.sprites[0].collidesWith(this.sprites[i]))
                        {
                            if(sprites[i].type>=22){
                                // touching a monster starts a battle
                                if(sprites[i].forward==0){
                                    // triggerEventsFor may open banner state 111 for this monster
                                    // type; in that case the battle does not start on this tick.
                                    triggerEventsFor(sprites[i].type);
                                    if (state != 111){
                                        // A 30-tick grace period is set before the battle so the
                                        // same contact cannot start a second battle right after
                                        // the first.
                                        sprites[i].forward=30;
                                        placeSprites(sprites[i]);
                                        enterState((byte) 107);
                                    }
                                    // The loop stops once a battle starts, so later sprites are
                                    // not moved on this tick.
                                    break;
                                }
                            }else{
                                // Touching a non-monster starts a talk pose with a countdown of
                                // 200. Actors other than the elder, shopkeeper and guide turn to
                                // face the player, and any earlier talk partner is reset.
                                sprites[i].forward=200;
                                if (sprites[i] != elder && sprites[i] != shopkeeper && sprites[i] != guide){
                                    sprites[i].faceTowardSprite(this.sprites[0],8);
                                }
                                this.sprites[0].faceTowardSprite(this.sprites[i],8);
                                if (this.activeIndex!=-1 && activeIndex != i){
                                    this.sprites[activeIndex].reset();
                                }
                                activeIndex = i;

                                sprites[i].setSequence(-1, GameData.flagBytes);

                                this.sprites[0].speed=0;
                                this.sprites[activeIndex].speed=0;
                                this.sprites[0].stepInDirection(1,false);
                            }

                        }

                        // Only level 1 sets animFrames. Any sprite touching one of the listed
                        // actors makes that listed actor choose a new direction.
                        if (i != 0  && animFrames!=null && animFrames.length>0)
                        {
                            for (int j=0;j<animFrames.length;j++){
                                if (this.sprites[i].collidesWith(this.sprites[animFrames[j]])){
                                    this.sprites[animFrames[j]].chooseNewDirection(true,random);
                                }
                            }
                        }
                    }
                    else if (sprites[i].lives > 0)
                    {
                        // When the countdown ends, the sprite respawns with a 10-tick grace
                        // period.
                        sprites[i].lives--;
                        if(sprites[i].lives==0){
                            sprites[i].resetToSpawn();
                            sprites[i].forward=10;
                        }
                    }

                }


                break;
            // In dialogue and trade only positions and frames are refreshed; no sprite runs its
            // behaviour, so the actors stand still.
            case 110:
                for (int i = 0; i < this.sprites.length; i++)
                {
                    moveSprite(this.sprites[i],i);
                }
                break;
            case 112:
                for (int i = 0; i < this.sprites.length; i++)
                {
                    moveSprite(this.sprites[i],i);

                }
                break;
            case 106:
            case 115:
                // The counter starts only once all the text is shown; updateState moves on after
                // it passes 25.
                if(dialogFinished){
                    animFrame++;
                }
                break;
            // Each battler moves and plays its round. priority is the health that drawHealthBar
            // scales against maxPriority, and a battler reaching 0 ends the fight.
            case 107: // battle

                for (int i = 0; i < battlers.length; i++){

                    moveSprite(battlers[i],i);

                    try {
                        Combat.runRound(battlers[i],this.map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (battlers[i].priority == 0){
                        repaint();

                        // Opponent beaten: ordinary monsters go through winBattle. Types 50 to 52
                        // get lives -1 so they never return, grant experience, and run their
                        // type's events with state already 101, so any banner those events open
                        // returns to walking.
                        if(i==1){

                        	if (battlers[1].type != 50 && battlers[1].type != 51 && battlers[1].type != 52){
                            	Combat.winBattle(battlers[0],this);
	                        }else{
	                        	battlers[1].lives = -1;
	                        	Combat.grantExperience(battlers[0],this);
								collectGarbage();
								state= ACTION_SELECT;
								int eventIndex = battlers[1].type;
                                triggerEvents(eventIndex);

                        	}

                        }else if (i==0){
                            // Player's pet beaten: the opponent returns to its spawn, the player
                            // is moved off that spot, and loseBattle applies the loss.
                            battlers[1].resetToSpawn();
                            alignToPartner(this.player,battlers[1]);
                            Combat.loseBattle(battlers[0],this);

	                    }
                    }

                }
                Combat.countDown();

                // While the menu panel is shown, holding animFrame at 5000 stops drawBattle from
                // counting and drawing the hint.
                if (Combat.fightEnded){
                    animFrame=5000;
                }


                break;
            case 111:
                // Counts the banner time down from the 30 set by enterState(111); updateState
                // closes the banner at 0.
                if (animFrame>0){
                    animFrame--;
                }
                break;
            case 109:
                // animFrame is the duel's clock: updateState acts at ticks 8, 30 and 70, and
                // drawBattleHud shows the key hint after 80.
                animFrame++;

                hpBar.frame = (hpBar.frame + 1) % hpBar.frames.length;

                enemyPet.frame = (enemyPet.frame + 1) % enemyPet.frames.length;

                scriptRunner.step();

                effectSprite.step();
                // advanceFrame returning true means the effect has finished, so it is switched off
                // and reset for the next key press.
                if (hpBar.active && SpriteAnimator.advanceFrame(hpBar)){
                    System.out.println("heee..pet1 false");
                    hpBar.active = false;
                    SpriteAnimator.restartAnimation(hpBar);
                }

                break;
            case 114:
                // Crowd scene: six actors animate and six interpreters step on each tick.
                player.frame = (player.frame + 1) % player.frames.length;

                hpBar.frame = (hpBar.frame + 1) % hpBar.frames.length;

                enemyPet.frame = (enemyPet.frame + 1) % enemyPet.frames.length;

                attackIcon.frame = (attackIcon.frame + 1) % attackIcon.frames.length;

                attackSprite2.frame = (attackSprite2.frame + 1) % attackSprite2.frames.length;

                attackSprite3.frame = (attackSprite3.frame + 1) % attackSprite3.frames.length;

                karingActor.step();
                scriptRunner.step();

                effectSprite.step();

                attackPet1Actor.step();

                attackPet2Actor.step();
                attackPet3Actor.step();


                break;
        }

    }



    Sprite overlaySprite;
    private static boolean resumePending = false;
    private int loadStep;
    public byte slotCount;

    /**
     * Runs after updateState2 on each tick and handles scene transitions and held-key movement.
     */
    private void updateState() {
        switch (state) {
            case 100: {
                player.advanceTransition();
                itemGroup.advanceTransition();
                hpBar.advanceTransition();
                enemyPet.advanceTransition();

                // A command equal to actionNames[4], with an actor id set, opens speech bubble 108
                // above the interpreter's target, 45 px left of and 50 px above it in screen
                // terms. An x below 8 is pushed to 12 and a y below 5 to 5, so shiftX 250 with
                // cameraX 200 gives 5, which becomes 12.
                if ((karingActor.getCurrentCommand().equals(GameData.actionNames[4]))
                        && (state != 108) && (karingActor.actorId != -1)) {
                    scrollX = karingActor.target.shiftX - 45 - map.cameraX;
                    scrollY = karingActor.target.shiftY - 50 - map.cameraY;
                    if (scrollX < 8) {
                        scrollX = 12;
                    }
                    if (scrollY < 5) {
                        scrollY = 5;
                    }
                    petHp = karingActor.actorId;
                    enterState((byte) 108);
                }

                // Each condition also tests state != 108, so after one enterState(108) the later
                // checks fail and only the first interpreter asking for a bubble gets it on a
                // tick.
                if ((infoPanel.getCurrentCommand().equals(GameData.actionNames[4]))
                        && (state != 108) && (infoPanel.actorId != -1)) {
                    scrollX = infoPanel.target.shiftX - 45 - map.cameraX;
                    scrollY = infoPanel.target.shiftY - 50 - map.cameraY;
                    if (scrollX < 8) {
                        scrollX = 12;
                    }
                    if (scrollY < 5) {
                        scrollY = 5;
                    }
                    petHp = infoPanel.actorId;
                    enterState((byte) 108);
                }

                if ((fatherActor.getCurrentCommand().equals(GameData.actionNames[4])) && (state != 108) && (fatherActor.actorId != -1)) {
                    // The elder's bubble uses a fixed world point rather than the target's
                    // position.
                    scrollX = 307 - map.cameraX;
                    scrollY = 94 - map.cameraY;
                    if (scrollX < 8) {
                        scrollX = 12;
                    }
                    if (scrollY < 5) {
                        scrollY = 5;
                    }
                    petHp = fatherActor.actorId;
                    enterState((byte) 108);
                }

                // actionNames[6] starts duel 109 with the script's duration as stage.
                // triggerAction(109) sets duration back to -1, so this check does not fire again.
                if ((scriptRunner.getCurrentCommand().equals(GameData.actionNames[6]))
                        && (scriptRunner.duration != -1)) {
                    stage = scriptRunner.duration;
                    enterState((byte) 109);
                }
                // actionNames[7] on the elder's script ends the prelude after a 100 ms pause.
                if (fatherActor.getCurrentCommand().equals(GameData.actionNames[7])) {
                    pause(100L);
                    triggerAction((byte) 100);
                }
                break;
            }

            case ACTION_SELECT: {
                player.advanceTransition();
                // A direction moves the player only while no key of the other axis is held, so
                // there is no diagonal movement. The limits passed are 2 px from the right and
                // left edges, 10 from the top and the full map height at the bottom.
                if (rightHeld && !upHeld && !downHeld) {
                    player.moveRight(map.tileWidth * map.mapCols - 2);
                }
                if (leftHeld && !upHeld && !downHeld) {
                    player.moveLeft(2);
                }
                if (upHeld && !leftHeld && !rightHeld) {
                    player.moveUp(10);
                }
                if (downHeld && !leftHeld && !rightHeld) {
                    player.moveDown(map.tileHeight * map.mapRows);
                }
                // Corners are recomputed after all four moves, so hitTileMap works on this tick's
                // position.
                player.computeCorners();
                player.hitTileMap(map, 1);
                // the first sprite is the player, the others run their own behaviour
                for (int i = 0; i < sprites.length; i++) {
                    // Non-player sprites advance only while they are on the map; boundFlag picks
                    // their behaviour mode in advanceBehavior.
                    if (i != 0 && sprites[i].lives == 0) {
                        sprites[i].advanceTransition();
                        advanceBehavior(sprites[i], sprites[i].boundFlag);
                    }
                }
                break;
            }

            // After the opening text has faded for more than 25 ticks, triggerAction resets the
            // text fields and the prelude scene starts.
            case 106: {
                if (dialogFinished) {
                    sceneDone = true;
                }
                if (animFrame > 25) {
                    triggerAction((byte) 106);
                    enterState((byte) 100);
                }
                break;
            }

            case GAME_STATE: {
                battlers[0].advanceTransition();
                battlers[1].advanceTransition();
                break;
            }

            // Duel timeline: at tick 8 hpBar switches to sequence 2, at 30 its priority drops by
            // 1, and at 70 it switches to sequence 1.
            case 109: {
                hpBar.advanceTransition();
                enemyPet.advanceTransition();
                if (animFrame == 8) {
                    hpBar.setSequence(2, GameData.stateBytes);
                }
                if (animFrame == 70) {
                    hpBar.setSequence(1, GameData.stateBytes);
                }
                if (animFrame == 30) {
                    hpBar.priority--;
                }
                // While the effect plays, hpBar loses 8 priority per tick at altIndex 1 and 10 at
                // altIndex 2. From 34 at 8 per tick it goes 26, 18, 10, 2 and is clamped to 0 on
                // the fifth tick, which drawBattleHud turns into the end of the duel.
                if ((hpBar.active)) {
                    if (hpBar.altIndex == 1) {
                        hpBar.priority -= 8;
                    }
                    if (hpBar.altIndex == 2) {
                        hpBar.priority -= 10;
                    }
                    if (hpBar.priority < 0) {
                        hpBar.priority = 0;
                        selectedIndex = 0;
                    }
                }
                break;
            }

            // The banner closes on the tick its countdown reaches 0.
            case 111: {
                if (animFrame == 0) {
                    triggerAction((byte) 111);
                }
                break;
            }

            // Crowd scene: the command checks here guard against null, and the bubble offsets (40
            // and 45 for the player, 35 and 45 for the attacked pet) differ from the prelude's.
            case 114: {
                player.advanceTransition();
                hpBar.advanceTransition();
                enemyPet.advanceTransition();
                attackIcon.advanceTransition();
                attackSprite2.advanceTransition();
                attackSprite3.advanceTransition();

                if (karingActor.getCurrentCommand() != null) {
                    if ((karingActor.getCurrentCommand().equals(GameData.actionNames[4]))
                            && (state != 108) && (karingActor.actorId != -1)) {
                        scrollX = karingActor.target.shiftX - 40 - map.cameraX;
                        scrollY = karingActor.target.shiftY - 45 - map.cameraY;
                        if (scrollX < 8) {
                            scrollX = 12;
                        }
                        if (scrollY < 5) {
                            scrollY = 5;
                        }
                        petHp = karingActor.actorId;
                        enterState((byte) 108);
                    }
                }

                if (scriptRunner.getCurrentCommand() != null) {
                    if ((scriptRunner.getCurrentCommand().equals(GameData.actionNames[4]))
                            && (state != 108) && (scriptRunner.actorId != -1)) {
                        scrollX = scriptRunner.target.shiftX - 35 - map.cameraX;
                        scrollY = scriptRunner.target.shiftY - 45 - map.cameraY;
                        if (scrollX < 8) {
                            scrollX = 12;
                        }
                        if (scrollY < 5) {
                            scrollY = 5;
                        }
                        petHp = scriptRunner.actorId;
                        enterState((byte) 108);
                    }
                }

                // actionNames[7] on the player's script ends the scene after a 100 ms pause.
                if (karingActor.getCurrentCommand() != null) {
                    if (karingActor.getCurrentCommand().equals(GameData.actionNames[7])) {
                        pause(100L);
                        triggerAction((byte) 114);
                    }
                }
                break;
            }

            // Closing story: after the fade, the game resets and returns to the title with the
            // same steps as the pause menu's quit entry.
            case 115: {
                if (dialogFinished) {
                    sceneDone = true;
                }
                if (animFrame > 25) {
                    pendingState = -1;
                    cleanTask();
                    enterState((byte) 103);
                    dirty = false;
                    commandIndex = 0;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Each state has one draw method. A state with no case draws nothing, leaving the previous
     * frame on screen.
     */
    private void paintCurrentState(Graphics graphics) {
        if (layoutReady) {
            clearScreen(graphics);
            layoutReady = false;
        }
        switch (state) {
            case 100:
                drawEventScene(graphics);
                break;
            case ACTION_SELECT:
                drawWorld(graphics);
                break;
            case 102:
                drawMenu(graphics);
                break;
            case 103:
                paintTitle(graphics);
                break;
            case 104:
                paintHelp(graphics);
                break;
            case 105:
                paintAbout(graphics);
                break;
            case 106:
                drawOpening(graphics);
                break;
            case GAME_STATE:
                drawBattle(graphics);
                break;
            case 108:
                drawPetPreview(graphics);
                break;
            case 109:
                drawBattleHud(graphics);
                break;
            case 110:
                updateDialogue(graphics);
                break;
            case 111:
                drawStatusBanner(graphics);
                break;
            case 112:
                drawMap(graphics);
                break;
            case 113:
                drawChoiceLabel(graphics);
                break;
            case 114:
                drawCrowdScene(graphics);
                break;
            case 115:
                drawStory(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the setup for the requested state, then records the old state in pendingState and
     * switches to the new one. Callers that want to go back somewhere without setup assign state
     * directly instead.
     */
    public void enterState(byte action) {
        try {
            switch (action) {
                // Prelude: the two pets are built only if missing, level 1 is loaded, and five
                // scripts are bound to player, itemGroup, hpBar, enemyPet and elder. Positions are
                // world pixels from the base 192, 272.
                case 100: {
                    backgroundDirty = true;
                    layoutReady = true;
                    if (hpBar == null) {
                        hpBar = new Sprite(midlet.npcImages[9], (byte) 50, 5, 3);
                    }
                    if (enemyPet == null) {
                        enemyPet = new Sprite(midlet.npcImages[0], (byte) 51, 5, 3);
                    }
                    currentLevel = 1;
                    stage = 1;
                    map.loadLevel(currentLevel);
                    backSprite = new ScriptReader();
                    footerIcon = new ScriptReader();
                    leftSprite = new ScriptReader();
                    mapIcon = new ScriptReader();
                    fatherMap = new ScriptReader();
                    backSprite.open("/map/preludekaring.spt");
                    backSprite.readLines();
                    karingActor = new ScriptInterpreter(player, backSprite.lines, backSprite.lineCount);
                    footerIcon.open("/map/preludeNPC1.spt");
                    footerIcon.readLines();
                    infoPanel = new ScriptInterpreter(itemGroup, footerIcon.lines, footerIcon.lineCount);
                    leftSprite.open("/map/preludePet.spt");
                    leftSprite.readLines();
                    scriptRunner = new ScriptInterpreter(hpBar, leftSprite.lines, leftSprite.lineCount);
                    mapIcon.open("/map/preludePet1.spt");
                    mapIcon.readLines();
                    effectSprite = new ScriptInterpreter(enemyPet, mapIcon.lines, mapIcon.lineCount);
                    fatherMap.open("/map/preludeFather.spt");
                    fatherMap.readLines();
                    fatherActor = new ScriptInterpreter(elder, fatherMap.lines, fatherMap.lineCount);
                    int baseX = 192;
                    int baseY = 272;
                    player.shiftX = 70 + baseX;
                    player.shiftY = 140 + baseY;
                    player.row = 2;
                    player.setFrames(GameData.actionCodes);
                    itemGroup.shiftX = 50 + baseX;
                    itemGroup.shiftY = 80 + baseY;
                    itemGroup.row = 0;
                    itemGroup.setFrames(GameData.actionCodes);
                    hpBar.shiftX = 50 + baseX;
                    hpBar.shiftY = 70 + baseY;
                    hpBar.row = 1;
                    hpBar.setFrames(GameData.actionCodes);
                    enemyPet.shiftX = 50 + baseX;
                    enemyPet.shiftY = 110 + baseY;
                    enemyPet.row = 2;
                    enemyPet.setFrames(GameData.actionCodes);
                    break;
                }

                // Walking: builds the current level's sprites and drops any active conversation.
                case ACTION_SELECT: {
                    layoutReady = true;
                    selectedIndex = 0;
                    activeIndex = -1;
                    buildStage();
                    if (resumePending) {
                        resumePending = false;
                    }
                    break;
                }

                // dirty keeps run() inside pauseLoop, which repaints the menu on each pass while
                // nothing else updates.
                case 102: {
                    loadStep = 0;
                    dirty = true;
                    break;
                }

                case 103: {
                    layoutReady = true;
                    backgroundDirty = true;
                    commandIndex = 0;
                    menuIndex = 0;
                    // menuIndex records whether hasSave returned true, and paintTitle reads
                    // it to colour the second entry.
                    if (GameSaver.hasSave(recordStore)) {
                        menuIndex = 1;
                    }
                    collectGarbage();
                    break;
                }

                case 104: {
                    layoutReady = true;
                    page = 0;
                    break;
                }

                case 105: {
                    page = 0;
                    layoutReady = true;
                    break;
                }

                // Opening text: resets the typewriter and fade flags, and drawOpening draws the
                // background on its first frame.
                case 106: {
                    backgroundDirty = true;
                    layoutReady = true;
                    dialogFinished = false;
                    flag = false;
                    sceneDone = false;
                    animFrame = 0;
                    break;
                }

                case GAME_STATE: {
                    layoutReady = true;
                    animFrame = 0;
                    // bonusTimer is cleared before initBounds, which runs both before and
                    // after the per-battler setup.
                    Combat.bonusTimer = 0;
                    Combat.initBounds(map);

                    for (int i = 0; i < battlers.length; i++) {
                        Combat.initTurn(battlers[i], this);
                        SpriteAnimator.resetAnimation(battlers[i]);
                    }

                    selectedIndex3 = 0;
                    selectedIndex = 0;

                    Combat.initBounds(map);
                    break;
                }

                // Bubble and dialogue: charsPerLine 0 makes drawTypedText start the new text from
                // its first character.
                case 108:
                case 110: {
                    dialogFinished = false;
                    flag = false;
                    sceneDone = false;
                    animFrame = 0;
                    charsPerLine = 0;
                    backgroundDirty = true;
                    break;
                }

                case 109: {
                    // 34 is a full bar: drawBattleHud fills 34 - priority pixels, so both bars
                    // start empty.
                    animFrame = 0;
                    layoutReady = true;
                    selectedIndex = 0;
                    hpBar.priority = 34;
                    enemyPet.priority = 34;
                    SpriteAnimator.resetAnimation(hpBar);
                    selectedIndex3 = 0;
                    break;
                }

                case 111: {
                    dialogFinished = false;
                    flag = false;
                    sceneDone = false;
                    animFrame = 0;
                    charsPerLine = 0;
                    // The banner countdown is 30 ticks, and updateState2 counts it down to 0.
                    animFrame = 30;
                    backgroundDirty = true;
                    break;
                }

                case 112: {
                    // The trade screen opens on its main menu with the first entry selected.
                    TradeScreen.menuCursor = 0;
                    TradeScreen.selectedSlot = 0;
                    TradeScreen.screenState = -1;
                    break;
                }

                case 113: {
                    choiceIndex = 0;
                    break;
                }

                case 114: {
                    collectGarbage();
                    backgroundDirty = true;
                    layoutReady = true;
                    // These are built only when still null. After the prelude, the sprites made
                    // there from npcImages[9] and [0] are reused, so the images and sizes given
                    // here apply only on a first entry into 114.
                    if (hpBar == null) {
                        hpBar = new Sprite(midlet.npcImages[10], (byte) 50, 3, 3);
                    }
                    if (enemyPet == null) {
                        enemyPet = new Sprite(midlet.npcImages[9], (byte) 51, 5, 3);
                    }
                    attackIcon = new Sprite(midlet.npcImages[9], (byte) 52, 5, 3);
                    attackSprite2 = new Sprite(midlet.npcImages[9], (byte) 53, 5, 3);
                    attackSprite3 = new Sprite(midlet.npcImages[9], (byte) 54, 5, 3);
                    leftSprite = new ScriptReader();
                    mapIcon = new ScriptReader();
                    attackPet1Map = new ScriptReader();
                    attackPet2Map = new ScriptReader();
                    attackPet3Map = new ScriptReader();
                    backSprite = new ScriptReader();
                    backSprite.open("/map/prelude1karing.spt");
                    backSprite.readLines();
                    karingActor = new ScriptInterpreter(player, backSprite.lines, backSprite.lineCount);
                    leftSprite.open("/map/attackedPet.spt");
                    leftSprite.readLines();
                    scriptRunner = new ScriptInterpreter(hpBar, leftSprite.lines, leftSprite.lineCount);
                    mapIcon.open("/map/attackPet.spt");
                    mapIcon.readLines();
                    effectSprite = new ScriptInterpreter(enemyPet, mapIcon.lines, mapIcon.lineCount);
                    attackPet1Map.open("/map/attackPet1.spt");
                    attackPet1Map.readLines();
                    attackPet1Actor = new ScriptInterpreter(attackIcon, attackPet1Map.lines, attackPet1Map.lineCount);
                    attackPet2Map.open("/map/attackPet2.spt");
                    attackPet2Map.readLines();
                    attackPet2Actor = new ScriptInterpreter(attackSprite2, attackPet2Map.lines, attackPet2Map.lineCount);
                    attackPet3Map.open("/map/attackPet3.spt");
                    attackPet3Map.readLines();
                    attackPet3Actor = new ScriptInterpreter(attackSprite3, attackPet3Map.lines, attackPet3Map.lineCount);
                    // Scene positions are world pixels from the base 368, 64, and the scene plays
                    // on map 13.
                    int baseX = 368;
                    int baseY = 64;
                    player.shiftX = 48 + baseX;
                    player.shiftY = 96 + baseY;
                    player.row = 1;
                    player.mirrored = true;
                    player.setFrames(GameData.actionCodes);
                    hpBar.shiftX = -136 + baseX;
                    hpBar.shiftY = 72 + baseY;
                    hpBar.row = 0;
                    hpBar.setFrames(GameData.actionCodes);
                    enemyPet.shiftX = -128 + baseX;
                    enemyPet.shiftY = 32 + baseY;
                    enemyPet.row = 0;
                    enemyPet.setFrames(GameData.actionCodes);
                    attackIcon.shiftX = -64 + baseX;
                    attackIcon.shiftY = 48 + baseY;
                    attackIcon.row = 1;
                    attackIcon.mirrored = true;
                    attackIcon.setFrames(GameData.actionCodes);
                    attackSprite2.shiftX = -64 + baseX;
                    attackSprite2.shiftY = 96 + baseY;
                    attackSprite2.row = 1;
                    attackSprite2.mirrored = true;
                    attackSprite2.setFrames(GameData.actionCodes);
                    attackSprite3.shiftX = -128 + baseX;
                    attackSprite3.shiftY = 144 + baseY;
                    attackSprite3.row = 2;
                    attackSprite3.setFrames(GameData.actionCodes);
                    this.stage = 4;
                    map.loadLevel(13);
                    System.out.println("init prelude1 finished........");
                    break;
                }

                case 115: {
                    backgroundDirty = true;
                    layoutReady = true;
                    dialogFinished = false;
                    flag = false;
                    sceneDone = false;
                    animFrame = 0;
                    break;
                }

                default:
                    break;
            }

            // pendingState is taken before state changes, so it holds the state just left.
            pendingState = this.state;
            this.state = action;
            // A level change holds run() and the keys (busy) until the next state is set up.
            busy = false;
        } catch (Exception e) {
            System.out.println("enterOtherState wrong happend");
            e.printStackTrace();
        }
    }

    /**
     * Leaves a state: releases what it used, then either calls enterState for the next state or
     * assigns pendingState back to state, which skips setup.
     */
    private void triggerAction(byte action) {
        switch (action) {
            // End of the prelude: the scene's scripts and pets are dropped, and walking starts on
            // level 1, which enterState(100) has already loaded.
            case 100: {
                backgroundDirty = false;
                layoutReady = true;
                releaseFightState();
                currentLevel = 1;
                player.setPosition(352, 160, false);
                enterState(ACTION_SELECT);
                break;
            }

            case 103: {
                layoutReady = true;
                break;
            }

            // Resets every typewriter and fade field; for 106, the caller enters the prelude next.
            case 106:
            case 115: {
                animFrame = 0;
                fadeStep = 0;
                charsPerLine = 0;
                delayMs = 0L;
                sceneDone = false;
                dialogFinished = false;
                flag = false;
                layoutReady = true;
                break;
            }

            // Closing a bubble or dialogue goes back to pendingState without setup, so the level
            // keeps its sprites and their positions.
            case 108:
            case 110: {
                scrollX = 0;
                scrollY = 0;
                petHp = -1;
                animFrame = 0;
                fadeStep = 0;
                charsPerLine = 0;
                delayMs = 0L;
                sceneDone = false;
                dialogFinished = false;
                flag = false;
                state = this.pendingState;
                layoutReady = true;
                break;
            }

            case 109: {
                selectedIndex = 0;
                hpBar.altIndex = -1;
                // Setting duration to -1 makes the duration check in updateState fail until the
                // script sets a new value. nextToken then moves the script past the command that
                // opened 109.
                scriptRunner.duration = -1;
                scriptRunner.nextToken();
                layoutReady = true;
                state = this.pendingState;
                break;
            }

            // Closing the banner clears the event index and bonusPoint so the rewards are not
            // listed again, then returns to pendingState.
            case 111: {
                scrollX = 0;
                scrollY = 0;
                petHp = -1;
                animFrame = 0;
                fadeStep = 0;
                charsPerLine = 0;
                delayMs = 0L;
                sceneDone = false;
                dialogFinished = false;
                flag = false;
                animFrame = 0;
                GameState.selectedIndex = -1;
                if (gameState.bonusPoint != 0) {
                    gameState.bonusPoint = 0;
                }
                state = this.pendingState;
                break;
            }

            // Applies the yes/no answer by moving through the dialogue: yes steps one line past
            // the marker, and no skips three lines and takes two from the remaining count.
            case 113: {
                gameState.beginDialogNpc = 0;
                switch (choiceIndex) {
                    case 0:
                        gameState.startDialog++;
                        gameState.dialogNum--;
                        // The indices are taken after the increment, so level 0 becomes 1 and
                        // entries 3 and 4 are marked. talkLines starts null, so by now it must be
                        // filled and hold at least level + 4 entries.
                        talkLines[gameState.startDialog + 2] = "-";
                        talkLines[gameState.startDialog + 3] = "-";
                        break;
                    case 1:
                        gameState.startDialog += 3;
                        gameState.dialogNum -= 2;
                        break;
                    default:
                        break;
                }

                // state is set to walking first, so enterState records 101 as pendingState.
                // enterState then reruns the setup of the state before the choice, normally
                // dialogue, which restarts typing at the new line.
                int previousState = this.pendingState;
                state = ACTION_SELECT;
                enterState((byte) previousState);
                break;
            }

            // End of the crowd scene: the scene is dropped, bag row 2's count becomes 3, event 81
            // is logged, task 8's counter rises, and walking resumes on level 1 at 50, 130. A
            // count of 3 falls in the range for which buildStage adds Peter to level 1.
            case 114: {
                backgroundDirty = false;
                layoutReady = true;
                releaseBattleState();
                bagItems[2][1] = 3;
                eventLog[eventCount++] = 81;
                gameState.tasks[8][2]++;
                currentLevel = 1;
                map.loadLevel(currentLevel);
                player.setPosition(50, 130, false);
                enterState(ACTION_SELECT);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Nine lines of GameData.creditsText[page], 18 px apart; the counter shows page + 1 of 2.
     */
    private void paintAbout(Graphics graphics) {
        clearScreen(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("==关于==", 88, 6, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 9; i++) {
            graphics.drawString(GameData.creditsText[page][i], 30, 24 + 18 * i,
                    Graphics.LEFT | Graphics.TOP);
        }
        graphics.drawString((page + 1) + "/"
                + 2, 88, 208 - 18, Graphics.TOP | Graphics.HCENTER);
        // The padding spaces push the second soft-key label toward the right edge.
        graphics.drawString(" \u7ffb\u9875                              \u9000\u51fa  ", 0, 208 - 18, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Eight lines of GameData.helpTexts[page], 18 px apart; the counter shows page + 1 over the
     * number of rows in helpTexts.
     */
    private void paintHelp(Graphics graphics) {
        clearScreen(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("=游戏帮助=", 88, 24, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 8; i++) {
            graphics.drawString(GameData.helpTexts[page][i], 30, 42 + 18 * i,
                    Graphics.LEFT | Graphics.TOP);
        }
        graphics.drawString((page + 1) + "/"
                + GameData.helpTexts.length, 88, 208 - 18, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(" \u7ffb\u9875                              \u9000\u51fa  ", 0, 208 - 18, Graphics.LEFT | Graphics.TOP);
    }

    private void paintTitle(Graphics graphics) {//标题界面
        // The background and top image are drawn only on the first frame after enterState(103)
        // sets backgroundDirty. The lower image and menu text are redrawn every frame over them.
        if (backgroundDirty) {
            graphics.drawImage(midlet.menuBackground, 0, 0, Graphics.LEFT
                    | Graphics.TOP);
            graphics.drawImage(midlet.tileImageA, 88, 41, Graphics.TOP
                    | Graphics.HCENTER);
            backgroundDirty = false;
        }
        graphics.drawImage(midlet.tileImageB, 88, 150, Graphics.TOP
                | Graphics.HCENTER);
        graphics.setColor(0x000000);
        // the second entry is shown in red when there is nothing to continue
        if (commandIndex == 1) {
            if (menuIndex == 0)
                graphics.setColor(0xff0000);
        }
        graphics.drawString(GameData.menuItems[commandIndex], 88, 160, Graphics.TOP
                | Graphics.HCENTER);
    }

    ScriptInterpreter battleScript;

    /**
     * Closing story on white. Each new page of 8 by 10 characters is cleared with a white
     * rectangle because enabled is true, and fontSize 2 draws the text in blue. wrap is false, so
     * pages follow each other without waiting for a key.
     */
    private void drawStory(Graphics g) {

        if (backgroundDirty) {
            backgroundDirty = false;
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
        }
        if (!sceneDone) {
            String storyText = " 卡林终于找到了那堵墙，开启了秘道。此时一个身穿黑披风的神秘人出现了。他身后跟竟然跟着水晶龙克雷斯特，他召唤他的神兽向卡林发起了攻击，因为实力悬殊太大，卡林以及自己的宠物败下阵来。神秘人使用魔法把主角击晕了。等了很久以后，卡林醒来，却发现自己在黑暗中：这里是哪里？主角为什么会在这里？身上的宠物呢？难道卡林已经死了吗？ ";
            drawTypedText(g, 8, 10, storyText, 0xffffff, 36, 26, 120, false, false, true, false, 2);
            pause(delayMs);
        }

        if (sceneDone) {
            fadeScreen(g, 0);
        }

    }

    /**
     * Opening text: boxShadow with fontSize 2 makes each new page redraw the full tiled backdrop.
     * The text types 8 characters to a line and 10 lines to a page, without waiting for keys.
     */
    private void drawOpening(Graphics g) {
        if (backgroundDirty) {
            g.drawImage(midlet.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            backgroundDirty = false;
        }
        if (needBackdrop) {
            drawBackdrop(g, 0, 0, 2);
            needBackdrop = false;
        }
        if (!sceneDone) {
            String openingText = "宠物岛是一座漂浮在空中的绿色小岛,一个与世隔绝的世外桃源，岛上生活着各种各样的可爱宠物，自从上次举办宠物大赛以来，已经过去一年的时间，我们的冠军卡林也成长成为一位合格的宠物训练师。然而，这祥和的气氛却在一场宠物袭击人的事件中被打破了......";
            drawTypedText(g, 8, 10, openingText, 0x000000, 36, 26, 120, false, true, false, false, 2);
            pause(delayMs);
        }

        if (sceneDone) {
            fadeScreen(g, 0);
        }
    }

    /**
     * Once the bubble's text is finished, triggerAction returns to the scene state; petHp must be
     * at least 1 to index dialogLines.
     */
    private void drawPetPreview(Graphics g) {
        if (dialogFinished) {
            triggerAction((byte) 108);
            return;
        }
        drawTypedText(g, 7, 2, GameData.dialogLines[petHp - 1], 0x996633, scrollX, scrollY, 105, false, true, false, false, 0);
        pause(delayMs);
    }

    /**
     * Draw order matters: map, then portraits, title and bars, then the menu panel at (roundTimer,
     * rewardFlag) with bag row 1's count on it, then the hint or failure text, and finally the
     * checker fade on top.
     */
    private void drawBattle(Graphics g) {
        map.paintAll(g);
        drawPetPortraits(g);
        drawBattleTitle(g);
        for (int i = 0; i < battlers.length; i++) {
            drawHealthBar(g, battlers[i]);
            drawEnergyBar(g, battlers[i]);
        }
        if (Combat.fightEnded) {
            g.drawImage(midlet.stageImageA, Combat.roundTimer, Combat.rewardFlag, Graphics.TOP | Graphics.LEFT);
            g.setColor(255);
            g.drawString(bagItems[1][1] + "", Combat.roundTimer + 2, Combat.rewardFlag + 2,
                    Graphics.TOP | Graphics.LEFT);
            if (battlers[1].type == 50 || battlers[1].type == 51
                    || battlers[1].type == 52) {
                g.drawImage(midlet.charImage, Combat.roundTimer + 2, Combat.rewardFlag + 40, Graphics.TOP
                        | Graphics.LEFT);
            }
        }
        // animFrame counts the hint's frames here; while the panel is shown, updateState2 holds it
        // at 5000, which hides the hint.
        if (battlers[0].weight == 33 && Combat.bonusTimer == 0 && animFrame < 5000) {
            animFrame++;
            g.setColor(255);
            // blinking hint: skipped on every 40th frame
            if (animFrame % 40 != 0) {
                g.drawString("按5键切换战斗菜单", 88, 192, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // bonusTimer, set to 10 by a failed catch, shows the failure message for that many frames.
        if (Combat.bonusTimer > 0) {
            Combat.bonusTimer--;
            g.setColor(0xff0000);
            g.drawString("捕捉失败", 88, 192, Graphics.TOP | Graphics.HCENTER);
        }
        drawCheckerFade(g);
    }

    private void updateDialogue(Graphics g) {

        // The map is painted once on entry; later frames only add characters, so the bubble's text
        // builds up over it.
        if (backgroundDirty) {
            map.paint(g, player.posX, player.posY);
            backgroundDirty = false;
        }

        // After a pause, the map and the bubble frame are redrawn around the last known bubble
        // position.
        if (needBackdrop) {
            map.paint(g, player.posX, player.posY);
            drawBackdrop(g, scrollX - 12, scrollY - 9, 0);
            needBackdrop = false;
            if (flag) {
            }
        }
        // A dialogNum of 0 ends the conversation. talkLines is reset so the next speaker of type
        // 18 or 20 loads its own table.
        if (gameState.dialogNum == 0) {
            talkLines = null;
            collectGarbage();

            // bonusPoint and the reward arrays are left as they are. drawStatusBanner reads them
            // again in text mode 100 to list the rewards.
            if (gameState.bonusPoint > 0) {
                System.out.println("here have bounds" + gameState.bonusPoint);
                // Rewards: kind 1 adds 100 per unit, so an amount of 3 gives 300; kind 3 marks
                // handbook entry bonusNot - 1; kind 2 changes nothing here.
                for (int i = 0; i < gameState.bonusPoint; i++) {
                    switch (gameState.bonus[i]) {
                        case 1:
                            System.out.println("money is " + 100 * gameState.bonusNot[i]);
                            this.money += 100 * gameState.bonusNot[i];
                            break;
                        case 2:
                            System.out.println("I get a item is " + gameState.bonusNot[i]);
                            break;
                        case 3:
                            System.out.println("I get pet info and pet is " + gameState.bonusNot[i]);
                            ownedMask[gameState.bonusNot[i] - 1] = 1;
                            break;
                        default:
                            break;
                    }
                }

                // triggerAction(110) assigns pendingState, then state is forced to walking and
                // painted before the banner opens, so the banner is drawn over the world and
                // returns to walking.
                triggerAction((byte) 110);
                cooldown = 20;
                state = 101;
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                // selectedIndex must be 100 before entering state 111, or the banner shows a capture
                // message instead of the reward list.
                GameState.selectedIndex = 100;
                enterState((byte) 111);
                return;
            }
            // No rewards: the dialogue closes to walking with a 20-tick cooldown before another
            // talk can start.
            triggerAction((byte) 110);
            state = 101;
            cooldown = 20;

            // Talking to a speaker of type 14 opens the trade screen when the conversation ends.
            if (sprites[activeIndex].type == 14) {
                System.out.println("...enter  game_shp");
                enterState((byte) 112);
                return;
            }
            return;
        }

        // place the speech bubble relative to the player or the active sprite
        if (gameState.beginDialogNpc == 0) {
            // The offsets of 45 and 50 place the bubble up and left of the speaker. Subtracting
            // the camera turns world coordinates into screen coordinates. Any other beginDialogNpc
            // keeps the previous position.
            scrollX = (sprites[0].shiftX - 45) - map.cameraX;
            scrollY = (sprites[0].shiftY - 50) - map.cameraY;
        } else if (gameState.beginDialogNpc == 1) {
            scrollX = (sprites[activeIndex].shiftX - 45) - map.cameraX;
            scrollY = (sprites[activeIndex].shiftY - 50) - map.cameraY;
        }

        // The speaker type picks the text table, and startDialog picks the line. A type outside 13
        // to 21 draws nothing and leaves dialogFinished unchanged.
        switch (sprites[activeIndex].type) {
            case 13:
                if (GameState.dialogPending) {
                    drawTypedText(g, 7, 2, TextTables.tipLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                } else {
                    drawTypedText(g, 7, 2, TextTables.questLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                }
                pause(delayMs);
                break;
            case 14:
                drawTypedText(g, 7, 2, TextTables.shopLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 15:
                drawTypedText(g, 7, 2, TextTables.childLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 16:
                drawTypedText(g, 7, 2, TextTables.helpLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 17:
                drawTypedText(g, 7, 2, TextTables.hintLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 18:
                if (GameState.choicePending) {
                    drawTypedText(g, 7, 2, TextTables.sageLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                } else {
                    // The copy is made on the first line of a conversation and kept until
                    // dialogNum reaches 0.
                    if (talkLines == null)
                        talkLines = copyLines(TextTables.npcLines);
                    // "-" ends the line, "!" shows an effect above the speaker for a few frames
                    if (talkLines[gameState.startDialog].equals("-")) {
                        dialogFinished = true;
                    } else if (talkLines[gameState.startDialog].equals("!")) {
                        dialogFinished = false;
                        map.paint(g, player.posX, player.posY);
                        // The mark is shown for 10 frames, after which the line counts as
                        // finished.
                        if (animFrame < 10) {
                            animFrame++;
                            // Adding 45 and 50 back to the bubble position gives the speaker's
                            // drawing origin on screen, where the mark's bottom left corner goes.
                            g.drawImage(midlet.surpriseImage, scrollX + 45, scrollY + 50, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        if (animFrame >= 10) {
                            dialogFinished = true;
                        }
                        System.out.println(".......");

                    } else {
                        drawTypedText(g, 7, 2, talkLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                        pause(delayMs);
                    }
                }
                break;
            case 19:
                drawTypedText(g, 7, 2, TextTables.explorerLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 20:
                if (talkLines == null)
                    talkLines = copyLines(TextTables.battleLines);
                // "#" starts the battle, "-" ends the line
                if (talkLines[gameState.startDialog].equals("#")) {
                    // Returning before the advance block keeps startDialog on "#", and
                    // dialogFinished is false so no line is consumed.
                    dialogFinished = false;
                    enterState((byte) 113);
                    ((Canvas) this).repaint();
                    return;
                } else if (talkLines[gameState.startDialog].equals("-")) {
                    dialogFinished = true;
                }

                else {
                    drawTypedText(g, 7, 2, talkLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                    pause(delayMs);
                }
                break;
            case 21:
                drawTypedText(g, 7, 2, TextTables.noteLines[gameState.startDialog], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;

        }

        // A finished line moves on to the next: dialogNum counts the lines left, startDialog
        // points at the next line, and resetting charsPerLine restarts the typewriter. The map
        // repaint erases the old bubble.
        if (dialogFinished && gameState.dialogNum > 0) {
            gameState.dialogNum--;
            gameState.startDialog++;
            gameState.toggleNpcStep();

            sceneDone = false;
            animFrame = 0;
            charsPerLine = 0;
            map.paint(g, player.posX, player.posY);
        }

    }

    /**
     * Drawn in full on every frame, since pauseLoop keeps repainting the pause menu.
     */
    private void drawMenu(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        g.setColor(0xffffff);

        drawButton(g, directGraphics, 88, 44);
        g.drawString(continueOptions[0], 88, 53, Graphics.TOP | Graphics.HCENTER);

        drawButton(g, directGraphics, 88, 84);
        g.drawString(continueOptions[1], 88, 93, Graphics.TOP | Graphics.HCENTER);

        drawButton(g, directGraphics, 88, 124);
        g.drawString(continueOptions[2], 88, 133, Graphics.TOP | Graphics.HCENTER);
        // Buttons sit 40 px apart at y 44, 84 and 124. pauseCursor must be 0 to 2, so the cursor
        // lines up: a pauseCursor of 2 gives y 135, beside the third label at 133.
        g.drawImage(midlet.handImage, 35, 55 + (pauseCursor * 40), Graphics.TOP | Graphics.LEFT);

        String str = " 确定                                     ";

        g.drawString(str, 5, 192, Graphics.TOP | Graphics.LEFT);
    }

    // draws the button image once and a copy rotated by 180 degrees just below it
    private void drawButton(Graphics g, DirectGraphics dg, int x, int y) {
        // The plain copy is anchored by its right edge and the rotated copy by its left edge at
        // the same x, so the two halves meet at x; callers pass the label's centre.
        g.drawImage(midlet.k1Image, x, y, Graphics.TOP | Graphics.RIGHT);
        DirectUtils.getDirectGraphics(g).drawImage(midlet.k1Image, x, y + 2, Graphics.TOP | Graphics.LEFT, 180);
    }

    /**
     * The trade screen draws over the map, centred on the player's position.
     */
    private void drawMap(Graphics g) {
        g.setClip(0, 0, 176, 208);
        map.paint(g, player.shiftX, player.shiftY);
        TradeScreen.drawScreen(midlet, g, directGraphics, GameScreen.this);
    }

    /**
     * Builds and types one message only when backgroundDirty is set. Any selectedIndex other than 1, 2
     * or 100 is used directly as an index into captureMessages.
     */
    private void drawStatusBanner(Graphics g) {
        if (backgroundDirty) {
            String msg = null;

            System.out.println("only one.....................");
            if (GameState.selectedIndex == 1) {
                g.drawImage(midlet.vImage, 88, 33, Graphics.TOP | Graphics.HCENTER);

                // Mode 1 shows a picture with two values (attack and experience), mode 2 a picture
                // with one value (defense), mode 100 joins the reward labels, and any other mode
                // shows one table message.
                msg = TextTables.captureMessages[GameState.selectedIndex] + ":" + attackPower + TextTables.captureMessages[3] + ":" + petExp;

            } else if (GameState.selectedIndex == 2) {
                g.drawImage(midlet.fImage, 88, 33, Graphics.TOP | Graphics.HCENTER);
                msg = TextTables.captureMessages[GameState.selectedIndex] + ":" + defensePower;
            } else if (GameState.selectedIndex == 100) {
                msg = "";
                System.out.println("bouuspoint is " + gameState.bonusPoint);
                for (int i = 0; i < gameState.bonusPoint; i++) {
                    switch (gameState.bonus[i]) {
                        case 1:
                            System.out.println("bouns money");
                            msg = msg + TextTables.statusLabels[0] + gameState.bonusNot[i] * 100;
                            break;
                        case 2:
                            break;
                        case 3:
                            System.out.println("bouns pet info");
                            msg = msg + TextTables.statusLabels[2] + GameData.petNames[gameState.bonusNot[i] - 1];
                    }
                }
                System.out.println("......info is " + msg.length());
            } else {
                msg = TextTables.captureMessages[GameState.selectedIndex];
            }

            // The clip keeps the typed text inside the banner. ifColor is true, so drawTypedText
            // draws the whole message in this one call, and clearing backgroundDirty keeps it from
            // being drawn again.
            g.setClip(20, 40, 135, 60);
            drawTypedText(g, 7, 5, msg, 0x000000, 30, 60, 105, false, true, false, true, 1);
            g.setClip(0, 0, 176, 208);
            backgroundDirty = false;
        }
    }

    /**
     * Crowd scene in screen terms: each actor's world position minus the camera. 8192 is the value
     * of DirectGraphics.FLIP_HORIZONTAL and is handed on to Sprite.draw.
     */
    private void drawCrowdScene(Graphics g) {

        map.paint(g, player.shiftX, player.shiftY);
        // Shadows are drawn first so the actors cover them; hpBar's shadow sits further down (+21,
        // +40) than the others' (+16, +30).
        g.drawImage(midlet.failImage, hpBar.shiftX + 21 - map.cameraX, hpBar.shiftY + 40 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.failImage, enemyPet.shiftX + 16 - map.cameraX, enemyPet.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.failImage, attackIcon.shiftX + 16 - map.cameraX, attackIcon.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.failImage, attackSprite2.shiftX + 16 - map.cameraX, attackSprite2.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.failImage, attackSprite3.shiftX + 16 - map.cameraX, attackSprite3.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);

        hpBar.draw(g, directGraphics, hpBar.shiftX - map.cameraX, hpBar.shiftY - map.cameraY, 8192);
        enemyPet.draw(g, directGraphics, enemyPet.shiftX - map.cameraX, enemyPet.shiftY - map.cameraY, 8192);
        attackIcon.draw(g, directGraphics, attackIcon.shiftX - map.cameraX, attackIcon.shiftY - map.cameraY, 8192);
        attackSprite2.draw(g, directGraphics, attackSprite2.shiftX - map.cameraX, attackSprite2.shiftY - map.cameraY, 8192);
        attackSprite3.draw(g, directGraphics, attackSprite3.shiftX - map.cameraX, attackSprite3.shiftY - map.cameraY, 8192);
        player.draw(g, directGraphics, player.shiftX - map.cameraX, player.shiftY - map.cameraY, 8192);

        // black bars at the top and bottom of the screen
        g.setColor(0);
        // 30 px bars at the top and bottom, each clipped on its own, then the full clip is
        // restored for the next frame.
        g.setClip(0, 0, 176, 30);
        g.fillRect(0, 0, 176, 30);
        g.setClip(0, 178, 176, 30);
        g.fillRect(0, 178, 176, 30);
        g.setClip(0, 0, 176, 208);

    }

    /**
     * Prelude scene: the elder is drawn as a plain image at the fixed point where level 1 later
     * places the elder sprite, not as the scripted sprite.
     */
    private void drawEventScene(Graphics g) {

        map.paint(g, player.shiftX, player.shiftY);
        g.drawImage(midlet.fatherImage, 352 - map.cameraX, 144 - map.cameraY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.failImage, hpBar.shiftX + 16 - map.cameraX, hpBar.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        hpBar.draw(g, directGraphics, hpBar.shiftX - map.cameraX, hpBar.shiftY - map.cameraY, 8192);
        itemGroup.drawFrame(g, itemGroup.shiftX - map.cameraX, itemGroup.shiftY - map.cameraY);
        player.draw(g, directGraphics, player.shiftX - map.cameraX, player.shiftY - map.cameraY, 8192);

        if (karingActor.getCurrentCommand() != null) {
            // While the player's script runs actionNames[5] with surpriseFlag 1, a mark is drawn
            // above its target, clipped to 32 by 28 px.
            if (karingActor.getCurrentCommand().equals(GameData.actionNames[5]) && karingActor.surpriseFlag != -1) {
                switch (karingActor.surpriseFlag) {
                    case 1:
                        g.setClip(karingActor.target.shiftX - 5 - map.cameraX, karingActor.target.shiftY - 20 - map.cameraY, 32, 28);
                        g.drawImage(midlet.surpriseImage, karingActor.target.shiftX - 5 - map.cameraX,
                                karingActor.target.shiftY - 20 - map.cameraY, Graphics.LEFT | Graphics.TOP);
                        break;
                }
            }

        }

        g.setColor(0);
        g.setClip(0, 0, 176, 30);
        g.fillRect(0, 0, 176, 30);
        g.setClip(0, 178, 176, 30);
        g.fillRect(0, 178, 176, 30);
        g.setClip(0, 0, 176, 208);
    }



    /**
     * Only the selected answer is drawn, in a frame at the screen centre.
     */
    private void drawChoiceLabel(Graphics g) {
        switch (choiceIndex) {
        case 0:
            g.drawImage(midlet.kuangImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.drawString(labelPrimary, 88, 94, Graphics.TOP | Graphics.HCENTER);
            break;

        case 1:
            g.drawImage(midlet.kuangImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.drawString("否", 88, 94, Graphics.TOP | Graphics.HCENTER);
            break;
        }
    }

    /**
     * The map is repainted only when stage is 1; otherwise the previous frame stays under the HUD.
     */
    private void drawBattleHud(Graphics g) {
        if (stage == 1) {
            map.paintAll(g);
        }
        if (animFrame > 80) {
            g.setColor(0xFF);
            g.drawString("按5键 使用魔法攻击对方", 1, 192, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(midlet.npcFaceImages[0], 1, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.npcFaceImages[9], 149, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.vsImage, 88, 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xff0000);
        // Bars grow as priority falls: priority 24 gives a 10 px bar, on the left starting at x 41
        // and on the right ending at x 135.
        g.fillRect(41, 5, 34 - enemyPet.priority, 4);
        g.fillRect(135 - (34 - hpBar.priority), 5, 34 - hpBar.priority, 4);
        g.drawImage(midlet.failImage, hpBar.posX + 16 - map.cameraX, hpBar.posY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.failImage, enemyPet.posX + 16 - map.cameraX, enemyPet.posY + 30 + 10 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        hpBar.draw(g, directGraphics, hpBar.posX - map.cameraX, hpBar.posY - map.cameraY, 8192);
        enemyPet.draw(g, directGraphics, enemyPet.posX - map.cameraX, enemyPet.posY - map.cameraY, 8192);
        g.setClip(0, 0, 176, 208);
        // While the effect plays, its frames are drawn at hpBar's feet using SpriteAnimator's
        // frame order.
        if (hpBar.active) {
            System.out.println("timebegin is " + hpBar.altIndex);
            SpriteAnimator.drawAnimation(hpBar, g, midlet.lImages, hpBar.posX + 16 - map.cameraX, hpBar.posY + 30 - map.cameraY, SpriteAnimator.frameOrder, 150, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // At priority 0 the bar is refilled, and triggerAction(0x6d), which is 109, ends the duel.
        if (hpBar.priority == 0) {
            hpBar.priority = 34;
            triggerAction((byte) 0x6d);
        }
        drawCheckerFade(g);
    }

    /**
     * World frame: the map, optional level labels, then the HUD pieces, each of which returns
     * early when its own flag is off.
     */
    private void drawWorld(Graphics g) {
        map.paint(g, player.posX, player.posY);
        if (helpRequested && currentLevel > 1) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].type >= 23) {
                    drawPetLevel(g, sprites[i]);
                }

            }
        }
        drawBottomBar(g);
        drawMoney(g, 1, 1);
        drawHint(g);
        drawStatusPanel(g, 166, 40);
        drawHandbook(g);
        drawTabPage(g);
        drawPetInfoCard(g, partner, 2, 74, 84, 93);
        // On level 1, a refused exit shows a message naming the area, plus a keeper figure at that
        // area's entrance, while animFrame is above 0.
        if (currentLevel == 1 && ((lastSelection) != -1 && animFrame > 0)) {
            drawFramedBox(g, 0, 186, 176, 22);
            g.setColor(0xffffff);
            g.drawString("长老未批准进入" + mapNames[lastSelection - 1], 88, 191, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 0, 176, 208);
            switch (lastSelection) {
                case 1:
                    g.drawImage(midlet.keeperImageB, 430 - map.cameraX, 176 - map.cameraY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawImage(midlet.keeperImageB, 30 - map.cameraX, 64 - map.cameraY, Graphics.TOP | Graphics.LEFT, 8192);
                    break;
                case 3:
                    g.drawImage(midlet.keeperImageB, 288 - map.cameraX, 0 - map.cameraY, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
    }

    private void drawBottomBar(Graphics g) {
        g.drawImage(midlet.iconZero, 1, 191, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.iconNine, 150, 191, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops everything the crowd scene built so its memory can be reclaimed. hpBar and enemyPet
     * become null, so the next scene rebuilds them.
     */
    private void releaseBattleState() {
        hpBar = null;
        enemyPet = null;
        attackIcon = null;
        attackSprite2 = null;
        attackSprite3 = null;

        backSprite.lines = null;
        leftSprite.lines = null;
        mapIcon.lines = null;

        attackPet1Map.lines = null;
        attackPet2Map.lines = null;
        attackPet2Map.lines = null;

        backSprite = null;
        leftSprite = null;
        mapIcon = null;

        attackPet1Map = null;
        attackPet2Map = null;
        attackPet3Map = null;

        karingActor = null;
        scriptRunner = null;
        effectSprite = null;
        attackPet1Actor = null;
        attackPet2Actor = null;
        attackPet3Actor = null;
        collectGarbage();
        Thread.yield();
    }

    /**
     * The same release for the prelude's readers, interpreters and pets.
     */
    private void releaseFightState() {
        hpBar = null;
        enemyPet = null;
        fatherMap.lines = null;
        backSprite.lines = null;
        footerIcon.lines = null;
        leftSprite.lines = null;
        mapIcon.lines = null;
        fatherMap = null;
        backSprite = null;
        footerIcon = null;
        leftSprite = null;
        mapIcon = null;
        karingActor = null;
        infoPanel = null;
        scriptRunner = null;
        effectSprite = null;
        fatherActor = null;
        collectGarbage();
        Thread.yield();
    }

    /**
     * The panel is hidden while the player is within 34 px of the map's bottom edge; on a map of
     * 30 rows of 16 px, it shows only while posY is below 446.
     */
    private void drawStatusPanel(Graphics g, int width, int height) {
        if (!drawGrid) {
            return;
        }
        // only while the player is not at the bottom edge of the map
        if (player.posY < map.tileHeight * map.mapRows - 34) {
            drawTitleBar(g, 0, 208 - height, width, height);
            drawLevelBar(g);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * The level bar is rate × 3 px wide. The experience image is then covered in brown from
     * experienceGained + 1 px onward, so experienceGained px of the 58 stay visible: a value of 20
     * shows 20 px and covers 38.
     */
    private void drawLevelBar(Graphics g) {
        g.drawImage(midlet.kuangImage, 5, 171, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.npcFaceImages[partner.sizeIndex - 1], 5 + midlet.kuangImage.getWidth() / 2, 171 + midlet.kuangImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.starImage, 5, 194, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawString("等级", 50, 175, Graphics.LEFT | Graphics.TOP);
        g.drawString("经验", 50, 192, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xF0E870);
        g.fillRect(50 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("等级") + 5, 177, partner.rate * 3, 12);
        g.drawImage(midlet.proImage, 50 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("等级") + 5, 177, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.moreImage, 50 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("等级") + 5, 196, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x905028);
        g.fillRect(50 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("等级") + 5 + 1 + (Combat.experienceGained), 197, 58 - Combat.experienceGained, 3);
    }

    /**
     * Drawn only while both the status bar and the pet card are on; the attack and defense values
     * include addStat[0] and itemBytes[0].
     */
    private void drawPetInfoCard(Graphics g, Sprite partner, int x, int y, int w, int h) {

        if (!drawGrid || !menuOpen) {
            return;
        }
        drawFramedBox(g, x, y, w, h);
        g.drawImage(midlet.kuangImage, x + 3 + 2, y + 3 + 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.npcFaceImages[partner.sizeIndex - 1], x + 3 + 2 + 13, y + 3 + 2 + 13, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("等级", x + 3 + 2 + 27, y + 3 + 2 + 6, Graphics.LEFT | Graphics.TOP);
        g.drawString("生命:", x + 3 + 2, y + 3 + 4 + 26, Graphics.LEFT | Graphics.TOP);
        g.drawString("攻击力:", x + 3 + 2, y + 3 + 4 + 26 + 15, Graphics.LEFT | Graphics.TOP);
        g.drawString("防御力:", x + 3 + 2, y + 3 + 4 + 26 + 30, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x57EE15);
        g.drawString("" + (partner.rate) + "", x + 3 + 2 + 27 + 28, y + 3 + 2 + 6, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + (Combat.maxHealthOf(partner)) + "", x + 3 + 2 + 40, y + 3 + 4 + 26, Graphics.LEFT | Graphics.TOP);
        g.drawString(((Combat.criticalRateOf(partner) + addStat[0])) + "", x + 3 + 2 + 40, y + 3 + 4 + 26 + 15, Graphics.LEFT | Graphics.TOP);
        g.drawString((Combat.dodgeRateOf(partner) + itemBytes[0]) + "", x + 3 + 2 + 40, y + 3 + 4 + 26 + 30, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xBBF2A3);
        g.drawString("按*号键退出", x + 3 + 13, y + 3 + 4 + 26 + 44, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * The hand sits left of the selected icon: the icons are at x 98, 125 and 152, and the hand's
     * right edge is at 98 + 26 × selectedIndex.
     */
    private void drawTabPage(Graphics g) {
        if (!animating) {
            return;
        }
        drawBackground(g);
        g.drawImage(midlet.taskIconImage, 5, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.mapIconImage, 98, 4, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.bookImage, 125, 4, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.bagIconImage, 152, 4, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.handImage, 98 + selectedIndex * 26, 4, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffffff);
        switch (selectedIndex) {
            case 0: // Map
                g.drawString("宠物岛地图", 46, 5, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xCC33CC);
                // number of the current level within its area, 0 for none
                int stage_ = 0;
                // Example: level 6 lies in 5 to 8, so it shows as the area's name followed by 2,
                // while level 1 shows the name alone.
                if (currentLevel == 1) {
                    stage_ = 0;
                } else if (currentLevel >= 2 && currentLevel <= 4) {
                    stage_ = currentLevel - 1;
                } else if (currentLevel >= 5 && currentLevel <= 8) {
                    stage_ = currentLevel - 4;
                } else if (currentLevel >= 9 && currentLevel <= 13) {
                    stage_ = currentLevel - 8;
                } else if (currentLevel >= 14 && currentLevel <= 18) {
                    stage_ = currentLevel - 13;
                }
                if (stage_ != 0) {
                    g.drawString("当前位置:" + GameData.mapNames[stage - 1] + stage_, 10, 26, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("当前位置:" + GameData.mapNames[stage - 1], 10, 26, Graphics.TOP | Graphics.LEFT);
                }
                // Every island up to mapIndex is drawn first, then the marker on the island of the
                // current stage.
                for (int j = 0; j < mapIndex; j++) {
                    g.drawImage(midlet.islandImages[j], GameData.rangeBytes[j][0], GameData.rangeBytes[j][1], Graphics.LEFT | Graphics.TOP);
                }
                int stage2 = stage - 1;
                int x_ = GameData.rangeBytes[stage2][0] + (midlet.islandImages[stage2].getWidth() / 2);
                int y_ = GameData.rangeBytes[stage2][1] + (midlet.islandImages[stage2].getHeight() / 2);
                g.drawImage(midlet.curPosImage, x_, y_, Graphics.VCENTER | Graphics.HCENTER);
                // When animFrame is a multiple of 6 the pointer is drawn 2 px higher, giving a
                // short bob.
                if (animFrame % 6 == 0) {
                    y_ = (GameData.rangeBytes[stage2][1] + (midlet.islandImages[stage2].getHeight() / 2)) - 2;
                }
                g.drawImage(midlet.curPointImage, x_, y_, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 1: // Diary
                g.drawString("日记本", 46, 5, Graphics.TOP | Graphics.HCENTER);

                g.setClip(5, 31, 166, 156);
                int index = 0;
                // Completed tasks (column 1 equal to 1) among the first nextTaskSlot are gathered.
                // The first one's keyword and story text are shown, indexed by its task id minus
                // 41.
                byte b[] = new byte[4];
                if (gameState.getNextTaskSlot() > 0) {
                    System.out.println(".....ooo");
                    for (int r = 0; r < gameState.getNextTaskSlot(); r++) {
                        if (gameState.getTasks()[r][1] == 1) {
                            b[index] = gameState.getTasks()[r][2];
                            index++;
                        }
                    }
                    g.setColor(0x4E93F1);
                    g.drawString(TextTables.keywords[b[0] - 41], 7, 33, Graphics.TOP | Graphics.LEFT);
                    if (!dialogFinished) {
                        // The story text types one character per frame until dialogFinished; left
                        // and right reset it by clearing charsPerLine.
                        drawTypedText(g, 10, 10, TextTables.storyLines[b[0] - 41], 0x583020, Graphics.TOP | Graphics.LEFT, 35 + 16, 170, false, false, true, true, 0);
                    }
                }
                g.setClip(0, 0, 176, 208);
                break;

            case 2: // Bag
                g.drawString("背包", 46, 5, Graphics.TOP | Graphics.HCENTER);
                TradeScreen.drawFrame(midlet, g, directGraphics, 8, 25, midlet.kuang1Image.getHeight(), 0);
                g.drawImage(midlet.myPicImage, 8 + midlet.kuang1Image.getWidth(), 25 + midlet.kuang1Image.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                g.drawString("身上", 74, 40, Graphics.TOP | Graphics.LEFT);
                g.drawString("宠物球", 74, 70, Graphics.TOP | Graphics.LEFT);
                g.drawImage(midlet.npcFaceImages[partner.sizeIndex - 1], 114, 37, Graphics.TOP | Graphics.LEFT);
                // An empty ball slot shows its placeholder image; a filled one shows the face for
                // the stored sizeIndex.
                if (caughtSlots[0][0] == 0) {
                    g.drawImage(midlet.catch1Image, 124, 77, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(midlet.npcFaceImages[caughtSlots[0][0] - 1], 124, 77, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (caughtSlots[1][0] == 0) {
                    g.drawImage(midlet.catch2Image, 154, 77, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(midlet.npcFaceImages[caughtSlots[1][0] - 1], 154, 77, Graphics.VCENTER | Graphics.HCENTER);
                }
                int startY = 75;
                g.drawString("道具", 10, 25 + startY + 6, Graphics.TOP | Graphics.LEFT);
                drawFrame(g, 4, 25 + startY + 6 + 14, false, 165, 66, 0);
                // Items are spaced about 45 px apart per row index. Id 0x52 shows its count as two
                // digit images, so 20 appears as 2 and 0.
                for (int j = 0; j < bagCount2; j++) {
                    switch (bagItems[j][0]) {
                        case 0x50:
                            g.drawString("宠物手册", 10 + j * 45, 25 + startY + 6 + 23, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.manualImage, 18 + j * 45, 25 + startY + 6 + 40, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 0x51:
                            g.drawString("水晶", 10 + j * 55, 25 + startY + 6 + 23, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.shuijingImage, 20 + j * 45, 25 + startY + 6 + 40, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.numberImages[bagItems[j][1]], 22 + j * 45, 25 + startY + 6 + 40 + 20 + 2, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 0x52:
                            g.drawString(encodedLabelB, 10 + j * 55, 25 + startY + 6 + 23, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.xueImage, 20 + j * 45, 25 + startY + 6 + 40, Graphics.TOP | Graphics.LEFT);
                            int big = bagItems[j][1] / 10;
                            int small = bagItems[j][1] % 10;
                            g.drawImage(midlet.numberImages[big], 22 + j * 45, 25 + startY + 6 + 40 + 20 + 2, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.numberImages[small], 22 + j * 45 + 8, 25 + startY + 6 + 40 + 20 + 2, Graphics.TOP | Graphics.LEFT);
                            break;

                    }
                }
                break;
        }
    }

    /**
     * Grid mode draws nine frames 54 px apart and a face for each owned entry i at column i % 3
     * and row i / 3, so entry 4 lands at 85, 106. Detail mode shows the pet at petPoint.
     */
    private void drawHandbook(Graphics g) {
        if (!debugMode) {
            return;
        }

        drawBackground(g);
        g.drawImage(midlet.taskIconImage, 88, 4, Graphics.HCENTER | Graphics.TOP);
        if (!hasPet) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    TradeScreen.drawFrame(midlet, g, directGraphics, 10 + j * 54, 25 + i * 54, 19, 10);
                }
            }
            for (int i = 0; i < ownedMask.length; i++) {
                if (ownedMask[i] == 1) {
                    g.drawImage(midlet.npcFaceImages[i], (10 + (i % 3) * 54 + 21), ((25 + (i / 3) * 54 + 34) - 7), Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            // The hand points at the cell of petPoint: column petPoint % 3 and row petPoint / 3,
            // 54 px per step.
            g.drawImage(midlet.handImage, 5 + (petPoint % 3) * 54, 25 + (petPoint / 3) * 54 + 16, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString("宠物手册", 88, 5, Graphics.TOP | Graphics.HCENTER);
        } else {
            TradeScreen.drawFrame(midlet, g, directGraphics, 10, 25, midlet.kuang1Image.getHeight(), 0);
            g.drawImage(midlet.npcFaceImages[petPoint], 31, 25 + 54 / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(GameData.petNames[petPoint], 65, 27, Graphics.LEFT | Graphics.TOP);
            g.drawString(GameData.statLabels[2], 65, 27 + 18, Graphics.LEFT | Graphics.TOP);
            g.drawString(GameData.statLabels[3], 65 + 60, 27 + 18, Graphics.LEFT | Graphics.TOP);
            g.drawString(GameData.statLabels[4], 65, 27 + 18 * 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Border pieces on the left, top and bottom, a mirrored border at x + 171, then a brown fill
     * between them.
     */
    public void drawTitleBar(Graphics g, int x, int y, int width, int height) {
        // frame
        g.setClip(0, y - 1, 176, height + 1);
        g.drawImage(midlet.barBorder1Image, x, y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.barBorder2Image, x + 5, y, Graphics.LEFT | Graphics.TOP);
        // bottom line
        g.drawImage(midlet.barBorder2Image, x + 5, y + height, Graphics.BOTTOM | Graphics.LEFT);
        // right
        directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.drawImage(midlet.barBorder1Image, x + 171, y, Graphics.LEFT | Graphics.TOP, 8192);
        // fill
        g.setColor(0x905028);
        g.fillRect(x + 5, y + 3, width, height - 3 - 3);
    }

    /**
     * Two dark outlines, a light fill, then a dark fill inset by 3 px, leaving a 2 px light rim.
     * The clip stays set to the box, and callers restore it.
     */
    public void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(0x905028);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0xF7EF9F);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x905028);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
    }


	private static final String crystalLabel = "水晶";

	/**
	 * Border images at the top and bottom, shifted by edgeX, and a left border with a flipped copy
	 * at the right edge; filled adds a brown background first.
	 */
	public void drawFrame(Graphics graphics, int x, int y, boolean filled,
			int width, int height, int edgeX) {
		graphics.setClip(0, 0, 176, 208);
		if (filled == true) {
			graphics.setColor(0x905028);
			graphics.fillRect(x, y, width, height);
		}
		graphics.drawImage(midlet.upBorder1Image, x + edgeX, y, 20);
		graphics.drawImage(midlet.upBorder1Image, x + edgeX, y + height - 4, 20);
		graphics.drawImage(midlet.leftBorderImage, (x - 1), y, 0x14);
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.drawImage(midlet.leftBorderImage, (x + width) - 2, y, 0x14,
				DirectGraphics.FLIP_HORIZONTAL);
	}

	/**
	 * Light background on the map page and dark on the others; the hint at the bottom names the
	 * key that closes the open page.
	 */
	private void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		if ((animating) && (selectedIndex == 0)) {
			graphics.setColor(0xf8f0d0);
		} else {
			graphics.setColor(0x583020);
		}
		graphics.fillRect(0, 3, 176, 208);
		graphics.drawImage(midlet.barBorder3Image, 0, 20 + 3, 20);
		graphics.drawImage(midlet.barBorder3Image, 0 + 168 + 4, 20 + 3, 20);
		// draw top bar
		graphics.drawImage(midlet.upBorderImage, 0, 0, 20);
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.drawImage(midlet.upBorderImage, 88, 0, 20,
				DirectGraphics.FLIP_HORIZONTAL);
		// draw control panel
		graphics.drawImage(midlet.downBorderImage, 0, 187, 20);
		directGraphics.drawImage(midlet.downBorderImage, 88, 187, 20,
				DirectGraphics.FLIP_HORIZONTAL);
		graphics.setColor(0xff00);
		if (animating) {
			graphics.drawString("按9键退出", 88, 188, Graphics.TOP | Graphics.HCENTER);
		} else if (debugMode) {
			graphics.drawString("按3键退出", 88, 188, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Digits are recomputed only when money has changed since the last call. The split divides the
	 * money field itself and then restores it from itemCount; 1234 gives digits 4, 3, 2, 1, 0, 0
	 * and is drawn from index 5 down as 001234.
	 */
	public void drawMoney(Graphics graphics, int x, int y) {
		if ((itemCount) != (money)) {
			itemCount = money;
			int count = 0;
			if(digits == null) {
				digits = new byte[6];
			}
			for (int i = 0; i < 6; i++) {
				digits[i] = 0;
			}
			// split the money into decimal digits, lowest first
			while ((money) > 9) {
				digits[count] = (byte) ((money) % 10);
				money /= 10;
				count++;
			}
			digits[count] = (byte) (money);

			money = (itemCount);
		}
		graphics.drawImage(midlet.coinImage, x, y, 20);
		for (int signIndex = 5; signIndex >= 0; signIndex--) {
			graphics.drawImage(midlet.numberImages[digits[signIndex]], 12 + x
					+ (5 - signIndex) * 8, y, Graphics.TOP | Graphics.LEFT);
		}
	}


	/**
	 * The area-name button at the top right is hidden while the player is within 66 px of the
	 * right edge and within the top 32 px, so it does not cover him.
	 */
	private void drawHint(Graphics graphics) {

		if (drawGrid == false) {
			return;
		}
		graphics.setClip(0, 0, 176, 40);
		if (((player.posX < ((map.mapCols * (map.tileWidth)) - 66)) || (player.posY > 31))) {
			drawButton(graphics, directGraphics, 143, 0);
			graphics.setColor(0xffffff);
			if ((TileMap.levelId) == 1) {
				graphics.drawString(GameData.mapNames[0], 144, 7, Graphics.TOP
						| Graphics.HCENTER);
			} else if ((TileMap.levelId) >= 2) {
				graphics.drawString(GameData.mapNames[1], 144, 7, Graphics.TOP | Graphics.HCENTER);
			}
		}
		graphics.setClip(0,0,176,208);
	}

	/**
	 * Drawn above the sprite's frame: one digit for rate 0 to 9, two for 10 to 20 (15 as 1 and 5),
	 * and no number past 20.
	 */
	public void drawPetLevel(Graphics graphics,Sprite p){
		if(helpRequested == false)
			return;
		int x,y;
		x=p.posX-p.frameWidth/2-map.cameraX;
		y=p.posY-p.frameHeight-15-map.cameraY;	
		
			graphics.setClip(x, y, 40, 20);
			graphics.setColor(0x0000ff);
			graphics.drawImage(midlet.levImage, x, y, 20);
			if(p.rate <=9){
					graphics.drawImage(midlet.numberImages[p.rate],
							x + 7 + 8, y + 4,
							Graphics.LEFT | Graphics.TOP);
			}else if(p.rate>9 && p.rate<=20){
				int n1=p.rate/10;
				int n2=p.rate%10;
				graphics.drawImage(midlet.numberImages[n1],
						x + 7 + 8, y + 4,
						Graphics.LEFT | Graphics.TOP);
				graphics.drawImage(midlet.numberImages[n2],
						x + 7 + 8+7, y +4,
						Graphics.LEFT | Graphics.TOP);
			}
			graphics.setClip(0,0,176,208);
	}

	/**
	 * Scaling by 1000 keeps precision in integer math: priority 30 of 60 gives 500, then 34 × 500
	 * / 1000 = 17, so the bar is 34 - 17 = 17 px wide. Full health draws nothing and 0 draws 34
	 * px; type 22 grows rightward from x 41, the others leftward from x 135.
	 */
	private void drawHealthBar(Graphics graphics, Sprite sp) {
		int hpNow = 34 - ((34 * ((sp.priority * 1000) / sp.maxPriority)) / 1000);
		graphics.setColor(0xff0000);
		if ((sp.type) == 22) {
			graphics.fillRect(41, 5, hpNow, 4);
		} else {
			graphics.fillRect(135 - hpNow, 5, hpNow, 4);
		}
	}

	/**
	 * The bar is 33 - weight px wide, in the same two positions as the health bar.
	 */
	private void drawEnergyBar(Graphics graphics, Sprite sp) {
		int mpNow = 33 - sp.weight;
		graphics.setColor(0xff);
		if ((sp.type) == 22) {
			graphics.fillRect(35 + 6, 8 + 5, mpNow, 3);
		} else {
			graphics.fillRect(135 - mpNow, 8 + 5, mpNow, 3);
		}
	}

	private void drawPetPortraits(Graphics graphics) {
		if (battlers == null) {
			return;
		}
		graphics.setClip(0, 0, 176, 32);
		graphics.drawImage(midlet.kuangImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(midlet.kuangImage, 176 - 26, 0, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(midlet.npcFaceImages[battlers[0].sizeIndex - 1], 3, 3,
				Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(midlet.npcFaceImages[battlers[1].sizeIndex - 1], 176 - 23,
				3, Graphics.LEFT | Graphics.TOP);

		graphics.drawImage(midlet.levImage, 27, 30, Graphics.BOTTOM | Graphics.LEFT);
		// Level digits: tens then ones for each battler, read from the slotCounts that
		// updateDigits filled.
		graphics.drawImage(midlet.numberImages[slotCounts[1]], 43, 30, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.drawImage(midlet.numberImages[slotCounts[0]], 51, 30, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.drawImage(midlet.levImage, 176 - 27, 30, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.drawImage(midlet.numberImages[slotCounts[3]],
				125, 30, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.drawImage(midlet.numberImages[slotCounts[2]],
				133, 30, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.setClip(0, 0, 176, 208);
	}

	private void drawBattleTitle(Graphics graphics) {
		if (battlers == null) {
			return;
		}
		graphics.setClip(0, 0, 176, 32);
		graphics.drawImage(midlet.vsImage, 88, 4, Graphics.TOP
				| Graphics.HCENTER);
		graphics.setClip(0, 0, 176, 208);
	}

	// two digit slots per battler, lowest digit first
	private void updateDigits() {
		// Example: rate 7 fills its two slots with 7 and 0, shown as 07; rate 12 gives 2 and 1,
		// shown as 12.
		if(slotCounts== null){
			slotCounts = new int[4];
		}
		int k = 0;
		for (int i = 0; i < (slotCounts.length); i++) {
			slotCounts[i] = 0;
		}
		for (int i = 0; i < (battlers.length); i++) {
			int v = battlers[i].rate;
			k = i * 2;
			while (v > 9) {
				slotCounts[k] = v % 10;
				v /= 10;
				k++;
			}
			slotCounts[k] = v;
		}
	}

	/**
	 * Main trade menu: entries 0 to 2 open the buy, sell and bind screens with their cursor start
	 * positions, and 3 sets state back to walking directly.
	 */
	private void handleMenuSelect(int menu) {
		switch (menu) {
			case 0:
				TradeScreen.screenState = 1;

				TradeScreen.slotX = ((176) / 2);
				TradeScreen.slotY = (0x29);
				System.out.println("buy item");
				return;

			case 1:

				TradeScreen.screenState = 2;
				TradeScreen.slotX = ((176) / 2);
				TradeScreen.slotY = (0x29);
				System.out.println("sell pet");
				return;

			case 2:

				TradeScreen.screenState = 3;
				TradeScreen.slotX = (0x4b);
				TradeScreen.slotY = (0x29);
				System.out.println("bound pet");
				return;
			case 3:

				state = 101;
				System.out.println("exit to playing");
				return;
			default:
				break;
		}
	}

	private void handleCommand(int command) {// 处理游戏内状态
		switch (command) {
			case 0:
				// New game: the working tables are refilled from the ninth and tenth tables before
				// the opening text starts.
				for (int ic = 0; ic < TextTables.ninthByteTable.length; ic++) {
					for (int jc = 0; jc < TextTables.ninthByteTable[0].length; jc++) {
						TextTables.firstByteTable[ic][jc] = TextTables.ninthByteTable[ic][jc];
					}
				}
				for (int ic = 0; ic < TextTables.tenthByteTable.length; ic++) {
					for (int jc = 0; jc < TextTables.tenthByteTable[0].length; jc++) {
						TextTables.secondByteTable[ic][jc] = TextTables.tenthByteTable[ic][jc];
					}
				}

				enterState((byte) 106);
				break;

			case 1:// 在这里载入储存的游戏数据
				// Continue works only when a save was found on entering the title. Level 1 is
				// loaded before the save is read, and the pet's sheet is measured as 5 by 3 frames
				// of the image for the restored sizeIndex.
				if( menuIndex == 1 ) {
					currentLevel = 1;
					stage = 1;
					map.loadLevel( currentLevel );
					GameSaver.loadGame(this.recordStore,this);
					// The saved partner may be a bound pet, so its sheet follows the restored sizeIndex.
					partner.setImage(midlet.npcImages[partner.sizeIndex - 1]);
					partner.frameWidth = midlet.npcImages[partner.sizeIndex - 1].getWidth() / 5;
					partner.frameHeight = midlet.npcImages[partner.sizeIndex - 1].getHeight() / 3;
					partner.reach = partner.frameWidth / 2;
					partner.spacing = partner.frameHeight - 4;
					// enterState(101) builds the level before the player is placed, so the
					// position set after it takes effect.
					enterState((byte) 101);
					player.setPosition(50, 130, false);
					player.row = 1;
					player.setFrames(GameData.actionCodes);
					player.setOffsetAndSpeed(1, 1, 1, 5);
				}
				break;

			case 2:
				enterState((byte) 104);
				break;

			case 3:
				enterState((byte) 105);
				break;

			case 4:
				// Clearing running ends run() after its current frame.
				running = false;
				midlet.exitGame();
				break;
			default:
				break;
		}
	}

	/**
	 * Typewriter shared by all text states: cols × rows characters per page, in cells of 13 by 15
	 * px. In normal mode each call draws the page up to the next character and returns, so one
	 * character appears per frame; with ifColor, the whole text is drawn in one call. After the
	 * last character it sleeps for 1 s and sets dialogFinished.
	 */
	public void drawTypedText(Graphics g, int cols, int rows, String text,int color,int x,int y,int width,boolean wrap,boolean boxShadow,boolean enabled,boolean ifColor,int fontSize) {
		// charsPerLine 0 marks new text, so every per-text field resets here.
		if ((charsPerLine) == 0) {
			charIndex = 0;
			lineStartIndex = 0;
			dialogFinished = false;
			flag = false;
			charsPerLine = cols;            //每行字数
			this.petAge = text.length();  //字符串长度
			this.delayMs = 150L;      //延迟
		}

		// A full page waits until keyPressed clears flag; exitFlag lets one redraw through after a
		// pause.
		if ((flag) && !exitFlag ) {
			return;
		}
		// Each new page starts here: with 7 columns and 2 rows this happens at characters 0, 14,
		// 28 and so on.
		if ((charIndex % ((charsPerLine) * rows)) == 0) {
			lineStartIndex = charIndex;
			if (boxShadow) {
				drawBackdrop(g, x - 12, y - 9, fontSize);
			}
			if (enabled) {

				g.setColor(color);
				g.fillRect(x, y, width, rows * 15);

			}
		}
		if (ifColor) {
			// text inside [ ] is drawn in green, the brackets themselves are skipped
			while ((charIndex) < (this.petAge)) {
				if ((charIndex) < (this.petAge)) {
					// Character n goes in column n % cols and row (n / cols) % rows; with 7
					// columns, character 9 sits 26 px right and 15 px down.
					int tempu = x + (charIndex % (charsPerLine)) * 13;
					int tempv = y + (charIndex / (charsPerLine)) % rows * 15;
					if (!ifColor)
						g.setColor(0xFFFFFFF);
					if( ifColor ) {
						// Brackets are not drawn: '[' switches to green and ']' (past index 1)
						// back to white, and other characters stay green while the colour is
						// green.
						if (( ifColor ) && (text.charAt(charIndex) == '[')) {
							g.setColor(0x33CC00);
							inBracket = true;
						} else if ((charIndex > 1) && ( ifColor ) && text.charAt(charIndex) == ']') {
							g.setColor(0xFFFFFFF);
							inBracket = true;
						} else {
							inBracket = false;
							if (g.getColor() != 0x33CC00) {
								g.setColor(0xFFFFFFF);
							}
						}
					}
					g.setClip(tempu, tempv, 13, 15);

					if( !inBracket )
						g.drawString(String.valueOf(text.charAt(charIndex)), tempu, tempv,0x14);
					charIndex++;
					if(((charIndex % ((charsPerLine) * rows)) == 0) && wrap) {
						flag = true;
					}
				} else {
					if (text != null) {
						text = null;
						collectGarbage();
					}

					pause(1000L);
					dialogFinished = true;
				}
			}
			return;
		} else if (exitFlag) {
			exitFlag = false;
		}
		if (( charIndex ) < ( petAge )) {
			// 在這裡繪製文字
			g.setColor( 0xFFFFFFF );
			// setColor uses only the low 24 bits, so 0xFFFFFFF draws white; fontSize 2 switches
			// the text to blue.
			if (fontSize == 2) {        // 字体的颜色跳转
				g.setColor(0x0335C5);
			}
			// The whole current page is redrawn on every call, so the text stays visible even if
			// something painted over it; the caller's sleep sets the speed.
			for (int index = lineStartIndex; index < charIndex + 1; index++) {
				int tempu = x + (index % (charsPerLine)) * 13;
				int tempv = y + (index / (charsPerLine)) % rows * 15;
				g.setClip(tempu, tempv, 13, 15);
				g.drawString(String.valueOf(text.charAt(index)), tempu, tempv,0x14);
			}
			charIndex++;
			// With the page full and wrap on, the next call returns early until a key clears flag.
			if (((charIndex % ((charsPerLine) * rows)) == 0) && wrap) {
				flag = true;
			}
			return;
		} else {
			if (text != null) {
				text = null;
				collectGarbage();
			}
			pause(1000L);
			// 绘制完成后暂停
			dialogFinished = true;
		}
	}


    // Builds the sprite list for the current level.
    private void buildStage() {
        // Each level case fills parallel arrays indexed by sprite, with index 0 a placeholder for
        // the player. frameIndices picks slots[frameIndices - 1] as the template, spawn positions
        // are in 16 px tiles, and animationCycles is the base speed. bounds, directions and rows
        // set the roaming area, the frame set and the sheet row.
        if (this.animFrames != null) {
            this.animFrames = null;
        }
        if (this.sprites != null) {
            this.sprites = null;
        }
        switch (currentLevel) {
            // Level 1 is the village: fixed actors at set positions, with only itemGroup and
            // heroSprite given a roaming area inside a 70 px margin of the map, and no monsters.
            case 1: {
                //第一章
                this.selectedIndex2 = 7;
                // Peter joins only when bagItems exists and bagItems[2][1] is 2 or 3. The count
                // is raised to 8 before allocating, so Peter lands in the last slot, 7, while
                // slots 0 to 6 are filled below in both cases.
                if (this.bagItems != null && this.bagItems[2][1] >= 2 && this.bagItems[2][1] < 4) {
                    this.peter.setOffsetAndSpeed(1, 1, 1, 1);
                    this.peter.setPosition(256 / 2 - 16, 512 / 4, true);
                    this.peter.row = (byte) 0;
                    this.peter.setFrames(GameData.flagBytes);
                    this.peter.setBounds(0, 0, 0, 0, 0);
                    this.selectedIndex2++;
                    this.sprites = new Sprite[this.selectedIndex2];
                    this.sprites[this.selectedIndex2 - 1] = this.peter;
                } else {
                    this.sprites = new Sprite[this.selectedIndex2];
                }
                this.sprites[0] = this.player;
                this.sprites[1] = this.elder;
                this.sprites[2] = this.shopkeeper;
                this.sprites[3] = this.itemGroup;
                this.sprites[4] = this.heroSprite;
                this.sprites[5] = this.itemSlotB;
                this.sprites[6] = this.guide;
                this.itemGroup.setOffsetAndSpeed(1, 1, 1, 2);
                this.heroSprite.setOffsetAndSpeed(1, 1, 1, 2);
                this.itemSlotB.setOffsetAndSpeed(1, 1, 1, 2);
                this.player.row = (byte) 1;
                this.player.setFrames(GameData.actionCodes);
                this.elder.setPosition(352, 144, false);
                this.elder.row = (byte) 0;
                this.elder.setFrames(GameData.flagBytes);
                this.guide.setPosition(176, 80, false);
                this.guide.row = (byte) 0;
                this.guide.setFrames(GameData.flagBytes);
                this.shopkeeper.setPosition(112, 384, false);
                this.shopkeeper.row = (byte) 0;
                this.shopkeeper.setFrames(GameData.flagBytes);
                this.itemGroup.setPosition(240, 144, false);
                this.itemGroup.row = (byte) 1;
                this.itemGroup.setFrames(GameData.actionCodes);
                this.heroSprite.setPosition(128, 256, false);
                this.heroSprite.row = (byte) 0;
                this.heroSprite.setFrames(GameData.actionCodes);
                this.itemSlotB.setPosition(320, 336, true);
                this.itemSlotB.row = (byte) 1;
                this.itemSlotB.setFrames(GameData.actionCodes);
                this.elder.setBounds(0, 0, 0, 0, 0);
                this.shopkeeper.setBounds(0, 0, 0, 0, 0);
                this.guide.setBounds(0, 0, 0, 0, 0);
                this.itemGroup.setBounds(2, 70, this.map.mapRows * this.map.tileHeight - 70,
                        70, this.map.tileWidth * this.map.mapCols - 70);
                this.heroSprite.setBounds(2, 70, this.map.mapRows * this.map.tileHeight - 70,
                        70, this.map.tileWidth * this.map.mapCols - 70);
                this.itemSlotB.setBounds(0, 0, 0, 0, 0);
                this.animFrames = new byte[2];
                this.animFrames[0] = 3;
                this.animFrames[1] = 4;
                return;
            }
            // Level 2 adds event tile 90 at column 29, row 19 when task slot 2 is next, task 1 is
            // done and no event 90 has been logged yet; moveSprite fires it once.
            case 2: {
                //第二章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 1, 2, 1, 1};
                byte[] animationCycles = new byte[]{0, 1, 2, 2, 3};
                byte[] spawnXPositions = new byte[]{0, 9, 5, 22, 16};
                byte[] spawnYPositions = new byte[]{0, 6, 17, 5, 16};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.setOffsetAndSpeed(1, 1, 1, 5);
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        // Monsters get type 24 + index, which counts as a monster (22 and up) in
                        // the walking loop.
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        // Monster speed follows the pet's level. With base 2 and rate 12 the
                        // difference is 10, at least 5, so speed is 2 + 12 / 5 = 4; with rate 6
                        // the difference is 4 and speed stays 2.
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                // The event tile is placed only if no 90 appears in eventLog, so it comes back on
                // later visits until it has been stepped on once.
                if (GameState.nextTaskSlot == 2 && this.gameState.tasks[1][1] == 1 && this.eventLog != null) {
                    int readedCount = 0;
                    for (int i = 0; i < this.eventLog.length; i++) {
                        if (this.eventLog[i] == 90) readedCount++;
                    }
                    if (readedCount == 0) this.map.scriptMask[29][19] = 90;
                }
                break;
            }
            case 3: {
                //第三章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 1, 2, 1, 1};
                byte[] animationCycles = new byte[]{0, 2, 1, 1, 1};
                byte[] spawnXPositions = new byte[]{0, 4, 20, 18, 22};
                byte[] spawnYPositions = new byte[]{0, 10, 18, 5, 8};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                // Level 3 gets a sixth sprite, the template slots[1] itself as type 50, when task
                // slot 4 is next and task 3 is done; type 50 cannot be caught and does not return
                // once beaten.
                if (GameState.nextTaskSlot == 4 && this.gameState.tasks[3][1] == 1) this.selectedIndex2++;
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                    } else if (i == 5) {
                        this.sprites[i] = this.slots[1];
                        this.sprites[i].type = 50;
                        this.sprites[i].setOffsetAndSpeed(1, 1, 4, 1);
                        this.sprites[i].setPosition(96, 288, true);
                        this.sprites[i].row = (byte) 0;
                        this.sprites[i].setFrames(GameData.actionCodes);
                        this.sprites[i].setBoundsFromSpawn(0, 0, 0, 0, 0);
                        this.sprites[i].reach = ANIM_FRAMES_A[1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[1];
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                this.player.setPosition(this.cursorX, this.cursorY, false);
                break;
            }
            case 4: {
                //第四章
                this.selectedIndex2 = 7;
                byte[] frameIndices = new byte[]{22, 1, 1, 2, 1, 1, 2};
                byte[] animationCycles = new byte[]{0, 2, 2, 3, 3, 3, 2};
                byte[] spawnXPositions = new byte[]{0, 16, 22, 6, 14, 20, 9};
                byte[] spawnYPositions = new byte[]{0, 5, 10, 19, 20, 26, 35};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2, 0, 2};
                // Peter occupies index 7 only while GameState.nextTaskSlot is below 6. The arrays end
                // at index 6, so index 7 must keep its own branch.
                if (GameState.nextTaskSlot < 6) this.selectedIndex2++;
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else if (i == 7) {
                        this.sprites[i] = this.peter;
                        this.peter.setOffsetAndSpeed(1, 1, 1, 1);
                        this.peter.setPosition(272, 576, true);
                        this.peter.row = (byte) 0;
                        this.peter.setFrames(GameData.actionCodes);
                        this.peter.setBounds(2, this.peter.spawnY - 30, this.peter.spawnY + 30,
                                this.peter.spawnX - 30, this.peter.spawnX + 10);
                        this.peter.reach = 10;
                        this.peter.spacing = 30;
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            // Level 5 gives sprite 4 type 20, which is below 22, so touching it starts a talk
            // using battleLines, where "#" leads to the yes/no choice.
            case 5: {
                //第五章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 3, 3, 3, 4};
                byte[] animationCycles = new byte[]{0, 8, 7, 7, 7};
                byte[] spawnXPositions = new byte[]{0, 25, 22, 12, 12};
                byte[] spawnYPositions = new byte[]{0, 8, 14, 16, 8};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 25, 25, 30, 30}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        // The type is set right after the copy, before any other setup, so the
                        // talk branch of the walking loop sees it.
                        if (i == 4) this.sprites[i].type = 20;
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 6: {
                //第六章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 3, 3, 4, 4};
                byte[] animationCycles = new byte[]{0, 8, 7, 7, 7};
                byte[] spawnXPositions = new byte[]{0, 10, 6, 25, 19};
                byte[] spawnYPositions = new byte[]{0, 7, 16, 8, 9};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            // Sprite 6 of level 7 becomes type 51, one of the three types that cannot be caught or
            // return.
            case 7: {
                //第七章
                this.selectedIndex2 = 7;
                byte[] frameIndices = new byte[]{22, 3, 4, 4, 4, 3, 5};
                byte[] animationCycles = new byte[]{0, 7, 7, 8, 7, 10, 6};
                byte[] spawnXPositions = new byte[]{0, 11, 6, 11, 22, 25, 16};
                byte[] spawnYPositions = new byte[]{0, 9, 22, 31, 28, 16, 23};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1, 1, 0};
                byte[] rows = new byte[]{0, 2, 0, 0, 2, 0, 0};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        if (i == 6) this.sprites[i].type = 51;
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 10: {
                //第十章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 10, 9, 10, 9};
                byte[] animationCycles = new byte[]{0, 10, 10, 12, 14};
                byte[] spawnXPositions = new byte[]{0, 10, 22, 10, 20};
                byte[] spawnYPositions = new byte[]{0, 7, 8, 20, 18};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            // Index 1 holds bagButton as a standing actor, so the arrays carry placeholders at
            // both 0 and 1.
            case 11: {
                //第十一章
                this.selectedIndex2 = 9;
                byte[] frameIndices = new byte[]{22, 22, 10, 10, 9, 9, 10, 10, 10};
                byte[] animationCycles = new byte[]{0, 0, 12, 10, 12, 10, 16, 13, 10};
                byte[] spawnXPositions = new byte[]{0, 0, 11, 30, 36, 46, 16, 13, 10};
                byte[] spawnYPositions = new byte[]{0, 0, 13, 5, 8, 9, 17, 15, 18};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 0, 0, 0, 2, 2, 2, 2, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else if (i == 1) {
                        this.sprites[i] = this.bagButton;
                        this.bagButton.setOffsetAndSpeed(1, 1, 1, 1);
                        this.bagButton.row = (byte) 1;
                        this.bagButton.setFrames(GameData.actionCodes);
                        this.bagButton.setPosition(320, 16 * 11, false);
                        this.bagButton.setBounds(0, 0, 0, 0, 0);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 12: {
                //第十二章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 10, 10, 10, 10};
                byte[] animationCycles = new byte[]{0, 14, 14, 14, 14};
                byte[] spawnXPositions = new byte[]{0, 10, 23, 13, 21};
                byte[] spawnYPositions = new byte[]{0, 13, 7, 19, 17};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 13: {
                //第十三章
                if (!bonusUnlocked) {
                    bonusUnlocked = true;
                    enterState((byte) 114);
                    return;
                }
                // Later visits place one monster and the player.
                this.selectedIndex2 = 2;
                byte[] frameIndices = new byte[]{22, 10};
                byte[] animationCycles = new byte[]{0, 20};
                byte[] spawnXPositions = new byte[]{0, 15};
                byte[] spawnYPositions = new byte[]{0, 11};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1};
                byte[] rows = new byte[]{0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 14: {
                //第十四章
                this.selectedIndex2 = 4;
                byte[] frameIndices = new byte[]{22, 6, 6, 6};
                byte[] animationCycles = new byte[]{0, 16, 17, 16};
                byte[] spawnXPositions = new byte[]{0, 10, 4, 11};
                byte[] spawnYPositions = new byte[]{0, 8, 11, 18};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 15: {
                //第十五章
                this.selectedIndex2 = 4;
                byte[] frameIndices = new byte[]{22, 6, 7, 7};
                byte[] animationCycles = new byte[]{0, 20, 18, 18};
                byte[] spawnXPositions = new byte[]{0, 5, 8, 13};
                byte[] spawnYPositions = new byte[]{0, 14, 8, 6};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 16: {
                //第十六章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 6, 7, 6, 7};
                byte[] animationCycles = new byte[]{0, 18, 18, 18, 17};
                byte[] spawnXPositions = new byte[]{0, 6, 10, 18, 18};
                byte[] spawnYPositions = new byte[]{0, 15, 7, 8, 15};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 17: {
                //第十七章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 7, 7, 7, 7};
                byte[] animationCycles = new byte[]{0, 20, 20, 20, 20};
                byte[] spawnXPositions = new byte[]{0, 5, 9, 17, 6};
                byte[] spawnYPositions = new byte[]{0, 7, 8, 7, 14};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            // Level 18 has the type 52 sprite from slots[7] only while task 10 is done and bag row
            // 2's count is not 4; otherwise the player is alone. The first branch leaves the
            // player where tryEnterTile put him.
            case 18: {
                //第十八章
                if (this.gameState.tasks[10][1] == 1 && currentLevel == 18 && this.bagItems[2][1] != 4) {
                    this.selectedIndex2 = 2;
                    this.sprites = new Sprite[this.selectedIndex2];
                    this.sprites[0] = this.player;
                    this.player.row = (byte) 1;
                    this.player.setFrames(GameData.actionCodes);
                    this.sprites[1] = this.slots[7];
                    this.sprites[1].type = 52;
                    this.sprites[1].setOffsetAndSpeed(1, 1, 15, 2);
                    // rate is set directly to 15 here, which drawPetLevel shows as two digits.
                    this.sprites[1].rate = 15;
                    this.sprites[1].setPosition(176, 96, true);
                    this.sprites[1].row = (byte) 0;
                    this.sprites[1].setFrames(GameData.actionCodes);
                    this.sprites[1].setBoundsFromSpawn(2, 30, 30, 20, 20);
                    this.sprites[1].reach = 21;
                    this.sprites[1].spacing = 38;
                } else {
                    this.selectedIndex2 = 1;
                    this.sprites = new Sprite[this.selectedIndex2];
                    this.sprites[0] = this.player;
                    this.player.row = (byte) 1;
                    this.player.setFrames(GameData.actionCodes);
                    this.player.setPosition(this.cursorX, this.cursorY, false);
                }
                break;
            }
            case 8: {
                //第八章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 4, 4, 4, 4};
                byte[] animationCycles = new byte[]{0, 6, 6, 6, 6};
                byte[] spawnXPositions = new byte[]{0, 13, 9, 18, 25};
                byte[] spawnYPositions = new byte[]{0, 8, 16, 16, 14};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 9: {
                //第九章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 9, 9, 9, 9};
                byte[] animationCycles = new byte[]{0, 12, 14, 12, 20};
                byte[] spawnXPositions = new byte[]{0, 12, 6, 14, 25};
                byte[] spawnYPositions = new byte[]{0, 8, 17, 20, 21};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            // Level 0 and unlisted levels leave sprites null.
            case 0:
            default: {
            }
        }
    }


    /**
     * Backdrop styles: 0 draws the task icon image at the point, 1 a framed box of 130 by 115 px,
     * and 2 the menu picture covered by 22 × 26 tiles of 8 px, which fill the 176 by 208 screen.
     */
    private void drawBackdrop(Graphics gra, int i, int j, int chosen) {
        if (chosen == 0) {
            gra.drawImage(midlet.taskIconImage, i, j, Graphics.LEFT | Graphics.TOP);
        } else if (chosen == 1) {
            drawFramedBox(gra, i, j, 130, 115);
        } else if (chosen == 2) {
            gra.drawImage(midlet.menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
            for (int t1 = 0; t1 < 26; t1++) {
                for (int t2 = 0; t2 < 22; t2++) {
                    gra.drawImage(midlet.bg1Image, t2 * 8, t1 * 8, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * If the player stands within 16 px of the opponent's spawn on both axes, he is moved 25 px
     * left of it and 2 px up, so the respawned opponent does not overlap him at once.
     */
    private void alignToPartner(Sprite main, Sprite partner) {

        if ((Math.abs(main.posX - partner.spawnX) < 16) && (Math.abs(main.posY - partner.spawnY) < 16)) {
            main.posX = partner.spawnX - 25;
            main.posY = partner.spawnY - 2;

        }

    }

    /**
     * Called once per tick for each non-player sprite on the map. While a talk is active, each
     * call decrements the talking actor's countdown, so with six other sprites a countdown of 200
     * lasts about 34 ticks.
     */
    private void advanceBehavior(Sprite main, int i) {

        if (activeIndex != -1) {
            sprites[activeIndex].forward--;
            // When the countdown ends, a roaming actor (boundFlag not 0) other than the elder and
            // shopkeeper walks off at speed 2. The player's speed goes back to 5, and hidden
            // clears, which FIRE needs to start another talk.
            if (sprites[activeIndex].forward == 0) {
                // elder and shopkeeper keep their direction after the countdown.
                if (sprites[activeIndex] != elder && sprites[activeIndex] != shopkeeper) {
                    if (sprites[activeIndex].boundFlag != 0) {
                        sprites[activeIndex].chooseNewDirection(true,random);
                        sprites[activeIndex].speed = 2;
                    }
                }
                player.speed = 5;
                sprites[activeIndex].reset();
                activeIndex = -1;
                sprites[0].hidden = false;
            } else {
                sprites[0].hidden = true;

            }


        } else {
            // No talk active: mode 1 picks a new direction whenever the actor stands exactly on
            // its spawn point, mode 2 just moves, and both react to walls differently below.
            switch (i) {
                case 1:
                case 2:
                {
                    if (i == 1) {

                        main.updateMovement(true,random);
                        if (Math.abs(main.posX - main.spawnX) == 0
                                && Math.abs(main.posY - main.spawnY) == 0) {
                            main.chooseNewDirection(false,random);
                            main.updateMovement(true,random);
                        }

                    }
                    else if (i == 2) {
                        main.updateMovement(true,random);
                    }

                    main.computeCorners();
                    // Modes other than 1 and 2 do nothing. When hitTileMap returns true, mode 2 and
                    // mode 1 pick a new direction with different flags.
                    if ((main.hitTileMap(map, 1))
                    ) {
                        if (i == 2) {
                            main.chooseNewDirection(false,random);
                        } else if (i == 1) {
                            main.chooseNewDirection(true,random);
                        }
                    }

                }
            }
        }
    }

    /**
     * Picks two free cells near the visible area for a battle. Outcomes 6 to 10 of 0 to 10 take
     * one cell from rows 4 to 5 and one from rows 7 to 8, across columns 2 to 8; outcomes 0 to 5
     * take one from columns 2 to 3 and one from columns 6 to 8. Ranges are relative to the map's
     * first visible column and row, with exclusive upper bounds.
     */
    private byte[] choosePositions() {
        if (positionBuffer == null) {
            positionBuffer = new byte[4];
        }
        int rndA = Math.abs((random.nextInt()) % 11);
        byte[] positionList;
        if (rndA > 5) {
            positionList = this.collectFreeCells(map, map.firstCol + 2,
                    map.firstCol + 9, map.firstRow + 4, map.firstRow + 6);
            // bagCount is the byte count just returned, so the random index can land on any byte,
            // and copyCellPair aligns it to its pair.
            int rndB = Math.abs((random.nextInt()) % bagCount);
            copyCellPair(positionBuffer, positionList, rndB, 0, 1);

            positionList = this.collectFreeCells(map, map.firstCol + 2,
                    map.firstCol + 9, map.firstRow + 7, map.firstRow + 9);
            rndB = Math.abs((random.nextInt()) % bagCount);
            copyCellPair(positionBuffer, positionList, rndB, 2, 3);
        } else {
            positionList = this.collectFreeCells(map, map.firstCol + 2,
                    map.firstCol + 4, map.firstRow + 4, map.firstRow + 9);
            int rnd = Math.abs((random.nextInt()) % bagCount);
            copyCellPair(positionBuffer, positionList, rnd, 0, 1);

            positionList = this.collectFreeCells(map, map.firstCol + 6,
                    map.firstCol + 9, map.firstRow + 4, map.firstRow + 10);
            rnd = Math.abs((random.nextInt()) % bagCount);
            copyCellPair(positionBuffer, positionList, rnd, 2, 3);
        }

        positionList = null;
        collectGarbage();
        return positionBuffer;
    }

    // Copies the (column, row) pair that contains the given index into two slots of the target.
    private void copyCellPair(byte[] target, byte[] cells, int index, int firstSlot, int secondSlot) {
        // Example: index 5 is odd, so bytes 4 and 5 are copied; index 4 copies bytes 4 and 5 as
        // well.
        if ((index % 2) == 0) {
            target[firstSlot] = cells[index];
            target[secondSlot] = cells[index + 1];
        } else {
            target[firstSlot] = cells[index - 1];
            target[secondSlot] = cells[index];
        }
    }

    // Collects (column, row) pairs whose cell and all eight neighbours are free.
    private byte[] collectFreeCells(TileMap map, int leftCol, int rightCol,
                                    int topRow, int bottomRow) {
        // A cell counts as free when it and its eight neighbours are all below 10 and not
        // blockTile. moveSprite marks tiles with 10 plus a sprite index, so tiles that sprites
        // have walked on are left out.
        bagCount = 0;
        int i = 0;
        for (i = leftCol; i < rightCol; i++) {
            for (int j = topRow; j < bottomRow; j++) {
                if ((map.collision[i][j] < 10)
                        && (map.collision[i + 1][j] < 10)
                        && (map.collision[i - 1][j] < 10)
                        && (map.collision[i][j + 1] < 10)
                        && (map.collision[i][j - 1] < 10)
                        && (map.collision[i - 1][j - 1] < 10)
                        && (map.collision[i + 1][j + 1] < 10)
                        && (map.collision[i + 1][j - 1] < 10)
                        && (map.collision[i - 1][j + 1] < 10)
                        && (map.collision[i][j] != map.blockTile)
                        && (map.collision[i + 1][j] != map.blockTile)
                        && (map.collision[i - 1][j] != map.blockTile)
                        && (map.collision[i][j + 1] != map.blockTile)
                        && (map.collision[i][j - 1] != map.blockTile)
                        && (map.collision[i - 1][j - 1] != map.blockTile)
                        && (map.collision[i + 1][j + 1] != map.blockTile)
                        && (map.collision[i + 1][j - 1] != map.blockTile)
                        && (map.collision[i - 1][j + 1] != map.blockTile))
                {
                    // Near the 120-byte end of the buffer no more pairs are added for this column.
                    if (bagCount >= bufferSize - 1) {
                        break;
                    }
                    byteBuffer[bagCount++] = ((byte) i);
                    byteBuffer[bagCount++] = ((byte) j);
                }
            }
        }
        return byteBuffer;
    }


    /**
     * Zeroes the used part of the route and empties it.
     */
    private void clearPath() {
        if (bagBytes == null || bagBytes.length <= 0 || lastKey < 1) {
            return;
        }
        for (int i = 0; i < lastKey; i++) {
            bagBytes[i] = 0;
        }
        lastKey = 0;
    }


    private void appendPath(byte mtrix) {
        bagBytes[lastKey] = mtrix;
        lastKey++;
    }

    // Tracks the levels walked through; returns -1 on reset, 1 to restart the route
    // and 100 when the last seven steps match the expected sequence.
    private byte processCode(byte code) {
        // Route rules: 14 starts over after 15, 17 or 18; 15 after 16; 16 after 17; 17 after 18;
        // and 18 clears the route. Code 1 clears it and returns -1, and code 100 compares the last
        // seven entries minus 13 with GameData.levelBytes.
        switch (code) {
            case 14:
                if (lastAction == 15 || lastAction == 17 || lastAction == 18) {
                    clearPath();
                }
                appendPath((byte) 14);
                break;

            case 15:
                if (lastAction == 16) {
                    clearPath();
                }
                appendPath((byte) 15);
                break;

            case 16:
                if (lastAction == 17) {
                    clearPath();
                }
                appendPath((byte) 16);
                break;

            case 17:
                if (lastAction == 18) {
                    clearPath();
                }
                appendPath((byte) 17);
                break;

            case 18:
                clearPath();
                break;
            case 100:
            default:
        }


        // Only codes 14 to 18 update lastAction, so other levels do not affect the route rules.
        if (code >= 14 && code <= 18) {
            lastAction = code;
        }

        switch (code) {
            case 1:
                clearPath();
                return -1;
            case 100:
            {

                // A full match clears the route and returns 100. A mismatch starts the route again
                // at 14 and returns 1, and a route shorter than seven also returns 1, unchanged.
                if (lastKey >= 7) {
                    int i = 0;
                    for (int j = lastKey - 7; j < lastKey; j++) {
                        System.out.println("this.player_path[" + j + "]-13 is "
                                + (bagBytes[j] - 13));
                        // Entry j is compared with levelBytes[j - lastKey + 7], which runs 0 to 6;
                        // an entry of 16 compares as 3.
                        if ((bagBytes[j] - 13) == GameData.levelBytes[j
                                - lastKey + 7]) {
                            i++;
                        }
                    }
                    if (i == 7) {
                        clearPath();
                        lastAction = 18;
                        return 100;
                    }
                    clearPath();
                    appendPath((byte) 14);
                    return 1;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns true when the player has been sent to another level. Exit tiles carry script codes
     * 21 to 69, and each code indexes stageData and the spawn tables at code - 21.
     */
    private boolean tryEnterTile(int tileCol, int tileRow) {
        boolean fptA = false;
        lastSelection = -1;

        // Away from the map edges (outside stage 5) no tile leads elsewhere.
        if ((player != null)
                && (stage != 5) && (player.posX > 35)
                && (player.posX < (map.mapCols * 16 - 50))
                && (player.posY > 40)
                && (player.posY < (map.mapRows * 16 - 40))) {
            return false;
        }

        if (map.scriptMask[tileCol][tileRow] >= 21 && map.scriptMask[tileCol][tileRow] <= 69) {
            byte pos = GameData.stageData[map.scriptMask[tileCol][tileRow]
                    - 21];

            cursorX = GameData.xPositions[map.scriptMask[tileCol][tileRow]
                    - 21];
            cursorY = GameData.yPositions[map.scriptMask[tileCol][tileRow]
                    - 21];

            System.out.println("scroll.currentlevelmask2[x][y] - 21 is "
                    + (map.scriptMask[tileCol][tileRow] - 21));

            System.out.println("go is " + pos);
            System.out.println("......./////////////////");
            System.out.println("pathPoint is " + lastKey);
            for (int i = 0; i < lastKey; i++) {
                System.out.println("player_path[" + i + "] is "
                        + bagBytes[i]);
            }

            // Areas stay locked until their task is done: levels 5 to 8 need task 5, 9 to 13 task
            // 8, and 14 to 18 task 10. A locked target becomes 0 and sets lastSelection and
            // animFrame 30 for the refusal message.
            if (gameState.tasks[5][1] < 1) {
                if (pos >= 5 && pos <= 8) {
                    pos = 0;
                    lastSelection = 1;
                    animFrame = 30;
                }
            }
            if (gameState.tasks[8][1] < 1) {
                if (pos >= 9 && pos <= 13) {
                    pos = 0;
                    lastSelection = 2;
                    animFrame = 30;
                }
            }

            if (gameState.tasks[10][1] < 1) {
                if (pos >= 14 && pos <= 18) {
                    pos = 0;
                    lastSelection = 3;
                    animFrame = 30;
                }
            }

            // Once task 11 is done, the exit to level 14 starts the closing story instead.
            if (gameState.tasks[11][1] == 1) {
                if (pos == 14) {
                    System.out.println("game over....");
                    currentLevel = 0;
                    state = 115;
                    enterState((byte) 115);
                    return false;
                }
            }

            if (pos != 0) {
                leftHeld = false;
                rightHeld = false;
                upHeld = false;
                downHeld = false;
                // busy holds updates and keys until enterState finishes. The player is parked at
                // 0, 0 so the code below can tell whether processCode chose a spawn.
                busy = true;

                player.posX = 0;
                player.posY = 0;

                byte mmmPos = processCode(pos);

                // processCode can redirect the exit: 1 sends the player to level 14 at 16, 112,
                // and 100 to level 18 at 176, 195.
                if (mmmPos == 1) {
                    pos = 14;
                    cursorX = 16;
                    cursorY = 112;
                    player.posX = 16;
                    player.posY = 112;
                } else if (mmmPos == 100) {
                    pos = 18;
                    cursorX = 176;
                    cursorY = 195;
                    player.posX = 176;
                    player.posY = 195;
                }

                currentLevel = pos;

                if (currentLevel == 13 && GameScreen.bonusUnlocked == false) {
                    enterState((byte) 114);
                    return false;
                }

                // Stage from level: 1 gives 1, 2 to 4 give 2, 5 to 8 give 3, 9 to 13 give 4, and
                // 14 to 18 give 5.
                if (currentLevel == 1) {
                    stage = 1;
                } else if (currentLevel >= 2 && currentLevel <= 4) {
                    stage = 2;
                } else if (currentLevel >= 5 && currentLevel <= 8) {
                    stage = 3;
                } else if (currentLevel >= 9 && currentLevel <= 13) {
                    stage = 4;
                } else if (currentLevel >= 14 && currentLevel <= 18) {
                    stage = 5;
                }

                if (stage > mapIndex) {
                    mapIndex = stage;
                }

                // Still at 0, 0 means no redirect happened, so the exit's own spawn point is used.
                if (player.posX == 0 && player.posY == 0) {
                    player.posX = this.cursorX;
                    player.posY = this.cursorY;
                }

                System.out.println("this.player.sprite_x is "
                        + (player.posX));
                System.out.println("this.player.sprite_y is "
                        + (player.posY));

                // The new map is loaded before enterState(101), so buildStage places sprites on
                // it.
                map.loadLevel(currentLevel);
                enterState((byte) 101);
                fptA = true;
            }

        }

        return fptA;
    }


    /**
     * Per-tick update for one sprite: next frame, drawing origin, and the tile under its feet,
     * clamped to the map. Example: posX 100 with reach 16 gives column 116 / 16 = 7.
     */
    private void moveSprite(Sprite main, int ii) {

        main.frame = (main.frame + 1) % main.frames.length;

        // shiftX and shiftY are the drawing origin that the draw code and bubble placement read.
        main.shiftX = main.posX - main.reach;
        main.shiftY = main.posY - main.spacing;

        int time_X = (main.posX + main.reach) / 16;
        int time_Y = (main.posY + 4 ) / 16;

        if (time_X < 0) {
            time_X = 0;
        }
        if (time_Y < 0) {
            time_Y = 0;
        }
        if (time_X > (map.mapCols - 1)) {
            time_X = map.mapCols - 1;
        }
        if (time_Y > (map.mapRows - 1)) {
            time_Y = map.mapRows - 1;
        }


        try {
            // For the player, the tile may be an exit; after a level change the rest of this
            // method is skipped.
            if (main == player) {
                if (tryEnterTile(time_X, time_Y))
                {
                    return;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Tile 90 fires once for whichever sprite steps on it: it is logged, cleared and its
        // events run.
        if (map.scriptMask[time_X][time_Y] == 90) {
            this.eventLog[eventCount] = 90;
            eventCount++;

            map.scriptMask[time_X][time_Y] = 0;
            triggerEventsFor(90);

        }

        // Marks the tile with this sprite's index plus 10, but only if it is empty or already
        // carries this sprite's mark; collectFreeCells treats marked tiles as taken.
        if (map.collision[time_X][time_Y] == 0
                || (map.collision[time_X][time_Y] == (ii + 10))) {
            map.collision[time_X][time_Y] =
                    (byte) (ii + 10);
        }


    }

    /**
     * seventhByteTable rows are (trigger, event). A fired event is replaced by 100 so it runs only once.
     * selectedIndex is not reset when nothing matches.
     */
    private void triggerEventsFor(int counter) {
        for (int j = 0; j < TextTables.seventhByteTable.length; j++) {
            if (TextTables.seventhByteTable[j][0] == counter) {
                GameState.selectedIndex = TextTables.seventhByteTable[j][1];
                TextTables.seventhByteTable[j][1] = 100;
                if (GameState.selectedIndex != -1 && GameState.selectedIndex != 100) {
                    enterState((byte) 111);
                }
            }
        }
    }

    /**
     * eighthByteTable column 4 counts remaining uses: 1 disables the row by setting its event to 100,
     * values 2 to 9 are decremented, and 10 or more never run out. -1 and 100 mean there is no
     * event to show.
     */
    private void triggerEvents(int BagStuff) {
        // Reward hook for a defeated unique opponent: every row of eighthByteTable whose column 1
        // equals the type logs column 2. Item 81 also adds column 3 to bag row 2's count, and each
        // matching row with an event opens the banner.
        int j;
        GameState.selectedIndex = -1;


        for (j = 0; j < TextTables.eighthByteTable.length; j++) {
            if (TextTables.eighthByteTable[j][1] == BagStuff) {

                // eventCount is not reset between matches, so each match uses the next eventLog
                // entry.
                eventLog[eventCount] = TextTables.eighthByteTable[j][2];
                eventCount++;

                if (TextTables.eighthByteTable[j][2] == 81) {
                    bagItems[2][0] = TextTables.eighthByteTable[j][2];
                    bagItems[2][1] += TextTables.eighthByteTable[j][3];
                    bagCount2++;

                    if (bagCount2 > 3) {
                        bagCount2 = 3;
                    }
                }

                GameState.selectedIndex = TextTables.eighthByteTable[j][5];
                if (TextTables.eighthByteTable[j][4] == 1) {
                    TextTables.eighthByteTable[j][5] = 100;
                } else if (TextTables.eighthByteTable[j][4] < 10) {
                    TextTables.eighthByteTable[j][4] -= 1;
                }


                if (GameState.selectedIndex != -1 && GameState.selectedIndex != 100) {
                    enterState((byte) 111);
                }


            }
        }

    }

    /**
     * Sets up a battle between the pet and the touched monster. Two free cells are chosen, and the
     * pet takes the first in 5 of 11 outcomes and the second otherwise. Each battler is placed at
     * its cell's centre (+8 px), and the two are linked as partners.
     */
    private void placeSprites(Sprite companion) {
        int i = 0;

        byte[] positionList = choosePositions();

        // The loop only logs the four position bytes.
        for (int elem : positionList) {
            System.out.println("myPosition[" + i + "] is " + positionList[i++]);
        }

        if (this.battlers == null) {
            this.battlers = new Sprite[2];
        }
        partner.setFrames(GameData.actionCodes);
        companion.setFrames(GameData.actionCodes);
        int rnd = Math.abs((random.nextInt()) % 11);

        if (rnd > 5) {
            partner.setPosition(positionList[0] * map.tileWidth + 8,
                    positionList[1] * map.tileHeight + 8, false);
            companion.setPosition(positionList[2] * map.tileWidth + 8,
                    positionList[3] * map.tileHeight + 8, false);
        } else {
            partner.setPosition(positionList[2] * map.tileWidth + 8,
                    positionList[3] * map.tileHeight + 8, false);
            companion.setPosition(positionList[0] * map.tileWidth + 8,
                    positionList[1] * map.tileHeight + 8, false);
        }

        partner.setPartner(companion);
        companion.setPartner(partner);

        battlers[0] = partner;
        battlers[1] = companion;
        // updateDigits reads both battlers, so it runs after both slots are filled.
        updateDigits();

        TileMap.debugMode = true;
    }

    /**
     * Full reset for returning to the title: the bag is zeroed before resetGameData refills its
     * first two rows, then GameState, every UI flag and the event log are cleared.
     */
    private void cleanTask() {
        if (sprites != null && sprites.length > 0) {
            sprites = null;
        }
        for (int i = 0; i < bagItems.length; i++) {
            for (int j = 0; j < bagItems[i].length; j++) {
                bagItems[i][j] = 0;
            }
        }
        resetGameData();
        gameState.reset();
        System.out.println(".....clean task over");
        drawGrid = false;
        menuOpen = false;
        debugMode = false;
        animating = false;
        scrollX = 0;
        scrollY = 0;
        needBackdrop = false;
        exitFlag = false;
        charsPerLine = 0;
        eventCount = 0;
        for (int i = 0; i < eventLog.length; i++) {
            eventLog[i] = 0;
        }
        collectGarbage();
    }

    /**
     * Copies only the array, so the Strings are shared, but writing an element of the copy leaves
     * the table untouched.
     */
    private String[] copyLines(String[] lines) {
        String[] copy = new String[lines.length];
        System.arraycopy(lines, 0, copy, 0, lines.length);
        return copy;
    }

    /**
     * Empties both ball slots and the stat bonus arrays.
     */
    private void clearFlags() {
        int j = 0, i = 0;
        for (i = 0; i < caughtSlots.length; i++) {
            for (j = 0; j < caughtSlots[0].length; j++) {
                caughtSlots[i][j] = 0;
            }
        }

        for (j = 0; j < 3; j++) {
            addStat[j] = 0;
            itemBytes[j] = 0;
        }
    }


    /**
     * Runs on whichever thread calls it, paint paths included, and each call adds a 50 ms sleep to
     * that frame.
     */
    public void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * The frame closes in by one rectangle per step: after 10 frames fadeStep is 40 and a 40 px
     * border is drawn. It stops at 108, past half the screen height of 104, so the whole screen
     * ends up covered.
     */
    private void fadeScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 176, 208);


        for (int i = 0; i < fadeStep; i++) {
            g.drawRect(0 + i, 0 + i, 176 - 2 * i, 208 - 2 * i);
        }
        if (fadeStep < 105) {
            fadeStep += 4;

        }

        pause(10);
    }

    /**
     * Strips 16 px apart shrink as fadeStep grows: columns are 16 - fadeStep px wide and rows 15 -
     * fadeStep px high. At 0 the screen is covered; columns vanish at 16 and rows at 15, since
     * fillRect draws nothing for a width or height of zero or less.
     */
    private void drawCheckerFade(Graphics g) {
        g.setColor(255, 255, 255);


        for (int i = 0; i < 15; i++) {
            g.setColor(0xeff2d1);
            g.fillRect(0 + i * 16, 0, 16 - fadeStep, 208);
            g.fillRect(0, 0 + i * 16, 176, 15 - fadeStep);

            g.setColor(0xffff00);
        }

        if (fadeStep < 32) {
            fadeStep += 2;

        }

        pause(5);
    }

    /**
     * Sleeps the calling thread. Paint methods call it, so it sets the speed of typing and fades,
     * and run() waits for it through serviceRepaints.
     */
    private void pause(long units) {
        try {
            Thread.sleep(units);
        } catch (InterruptedException ex) {
        }
    }

}
