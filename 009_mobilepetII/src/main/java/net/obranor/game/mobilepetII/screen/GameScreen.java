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

/**
 * Full-screen Nokia canvas that drives the game from its own thread, switching between the state
 * codes below; state, pendingState and lastState hold these codes, with -1 meaning none yet.
 */
public class GameScreen extends FullCanvas implements Runnable {

    gameMidlet midlet;
    Display display;
    public DirectGraphics directGraphics = null;
    final int screenWidth = 176;
    final int screenHeight = 208;
    Image image = null;
    Thread gameThread = null;
    private RecordStore recordStore = null;
    boolean running;
    boolean dirty;
    private Random random = new Random();
    public int state = -1;
    public int pendingState = -1;
    public int lastState = -1;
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
    private static final byte STATE_WAIT_A = 120;
    private static final byte STATE_WAIT_B = 121;
    TileMap map = null;
    private static byte currentLevel = 0;
    private static byte subPhaseCode = 0;
    public GameState gameState = null;
    ScriptReader backSprite = null;
    ScriptReader footerIcon = null;
    ScriptReader leftSprite = null;
    ScriptReader mapIcon = null;
    ScriptReader attackPet1Map = null;
    ScriptReader attackPet2Map = null;
    ScriptReader attackPet3Map = null;
    ScriptReader fatherMap = null;
    ScriptInterpreter karingActor = null;
    ScriptInterpreter infoPanel = null;
    ScriptInterpreter scriptRunner = null;
    ScriptInterpreter effectSprite = null;
    ScriptInterpreter attackPet1Actor = null;
    ScriptInterpreter attackPet2Actor = null;
    ScriptInterpreter attackPet3Actor = null;
    ScriptInterpreter cursorSprite = null;
    private static boolean layoutReady = false;
    private static boolean uiReady = false;
    private static boolean backgroundDirty = false;
    private static boolean sceneDone = false;
    private static boolean fireHeld = false;
    private static boolean bonusShown = false;
    private static boolean upHeld = false;
    private static boolean downHeld = false;
    static int animFrame = 0;
    static int selectedIndex3 = 0;
    static int cooldown = 0;
    static int messageTimer = 0;
    Sprite hpBar = null;
    Sprite enemyPet = null;
    Sprite attackIcon = null;
    Sprite attackSprite2 = null;
    Sprite attackSprite3 = null;
    public Sprite player = null;
    public Sprite partner = null;
    Sprite backdrop = null;
    Sprite guard = null;
    Sprite itemGroup = null;
    Sprite heroSprite = null;
    Sprite itemSlotB = null;
    Sprite boss = null;
    Sprite bagButton = null;
    Sprite quitButton = null;
    Sprite[] slots = null;
    public Sprite[] sprites = null;
    public int selectedIndex2 = -1;
    private static boolean needBackdrop = false;
    private static boolean exitFlag = false;
    private static int savedIndex;
    private static int savedOffset;
    long frameTime;
    private byte menuIndex = 0;
    private static String[] menuItems = null;
    private static final String labelPrimary = "是";
    private static final String textTwo = "否";
    private static boolean inBracket = false;
    public static byte[] positionBuffer = null;
    private static int lastSelection = -1;
    private static final String textWarning = "长老未批准进入";
    String[] mapNames = {"爪哇洞", "宠物森林", "试练塔"};
    private static boolean busy = false;
    private int cursorX;
    private int cursorY;
    private int hungerLevel = 0;
    private int commandIndex = 0;
    private int selectedIndex = 0;
    private int petPoint = 0;
    private boolean hasPet = false;
    private int coinCount = 0;
    private int choiceIndex = 0;
    private int charsPerLine = 0;
    private int petAge = 0;
    private int charIndex = 0;
    private int lineStartIndex = 0;
    private static boolean dialogFinished = false;
    private static boolean flag = false;
    private long delayMs;
    public int scrollX;
    public int scrollY;
    public int petHp;
    public int stage;
    public int mapIndex;
    private int activeIndex;
    public static boolean bonusUnlocked = false;
    public int money = 0;
    public int itemCount = 0;
    public byte[] digits = null;
    public int attackPower = 0;
    public int defensePower = 0;
    public int petExp = 0;
    private int fadeStep = 0;
    private byte[] statusBytes = null;
    private int[] slotCounts = null;
    public Sprite[] battlers = null;
    private int bagCount = 0;
    private int bufferSize = 120;
    byte[] byteBuffer = new byte[bufferSize];
    public byte[][] bagItems = null;

    public byte bagCount2 = 0;

    public byte[] eventLog = new byte[5];
    public byte eventCount = 0;
    public byte[][] caughtSlots = new byte[2][4];
    public byte[] addStat = new byte[3];
    public byte[] itemBytes = new byte[3];
    private byte[] bagBytes = new byte[15];
    private byte lastKey = 0;
    private byte lastAction = 0;
    private static boolean drawGrid = false;
    private static boolean menuOpen = false;
    private static boolean debugMode = false;
    private static boolean animating = false;
    private static boolean helpRequested = false;
    public static byte[] ownedMask = null;
    /**
     * The two tables are paired by index and each has 20 entries; they are read at sizeIndex - 1,
     * so a sprite's sizeIndex must be from 1 to 20.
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
    private static final String[] continueOptions = {"继续游戏", "退出游戏", "保存游戏"};

    public GameScreen(Display display, gameMidlet midlet) {
        this.display = display;
        this.midlet = midlet;
        map = new TileMap(this.midlet, this, 16, 16, screenWidth, screenHeight);
        // Without platform double buffering, paint draws into this off-screen image and copies it
        // to the screen in one step, so partial frames are never shown.
        if (!isDoubleBuffered()) {
            image = Image.createImage(screenWidth, screenHeight);
        }
        layoutReady = true;
        uiReady = true;
        initSprites();
        resetGameData();
        gameState = GameState.create(this);
        // The screen starts in STATE_MENU (103).
        enterState((byte) 103);
    }

    private void resetGameData() {
        // Only the first two rows of bagItems are rewritten, and the count is set to match; the
        // array keeps its 5 rows across resets.
        bagCount2 = 2;
        if (bagItems == null) {
            bagItems = new byte[5][2];
        }
        bagItems[0][0] = 80;
        bagItems[0][1] = 0;
        bagItems[1][0] = 82;
        bagItems[1][1] = 20;
        // ownedMask is static, so it outlives this screen. A reused mask gets entries 1 to 3 set
        // to 1 and every other entry cleared. A new mask starts with all 11 entries at 0.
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

    public void showNotify() {
        // Coming back into view on the menu forces the background to be drawn again.
        if (state == 103) {
            backgroundDirty = true;
        }
    }

    public void hideNotify() {
        // Hiding the canvas, for example for an incoming call, during any of these play states
        // moves the game to STATE_PAUSED. Other states are left as they are.
        if (this.state == 101 || this.state == 107 || this.state == 100 || this.state == 114 || this.state == 110 || this.state == 106 || this.state == 112) {
            if (this.state == 110 || this.state == 106) {
                needBackdrop = true;
                if (flag) {
                    exitFlag = true;
                    charIndex--;
                }
            }
            // Setting dirty makes run() stay inside pauseLoop, so no game updates happen until
            // dirty is cleared.
            dirty = true;
            enterState((byte) 102);
            repaint();
            // The pause screen is painted before this method returns, while the canvas is being
            // hidden.
            serviceRepaints();
            Thread.yield();
        }
    }

    private void initSprites() {
        player = new Sprite(midlet.playerImage, (byte) 12, 3, 3);
        player.sizeIndex = 12;
        this.backdrop = new Sprite(midlet.backdropImage, (byte) 13, 1, 1);
        this.backdrop.sizeIndex = 13;
        this.guard = new Sprite(midlet.guardImage, (byte) 14, 1, 1);
        this.guard.sizeIndex = 14;
        this.itemGroup = new Sprite(midlet.itemGroupImage, (byte) 15, 3, 3);
        this.itemGroup.sizeIndex = 15;
        this.heroSprite = new Sprite(this.itemGroup, (byte) 16);
        this.heroSprite.sizeIndex = 16;
        this.itemSlotB = new Sprite(this.itemGroup, (byte) 17);
        this.itemSlotB.sizeIndex = 17;
        this.boss = new Sprite(midlet.bossImage, (byte) 18, 3, 3);
        this.boss.sizeIndex = 18;
        this.bagButton = new Sprite(this.itemGroup, (byte) 19);
        this.bagButton.sizeIndex = 19;
        this.quitButton = new Sprite(midlet.guideImage, (byte) 21, 1, 1);
        this.quitButton.sizeIndex = 20;
        this.boss.setGroupId(3);
        this.player.setOffsetAndSpeed(1, 1, 1, 5);
        this.player.reach = 0x0a;
        this.player.spacing = 0x1e;
        this.quitButton.reach = 0x09;
        this.guard.reach = 0x09;
        this.backdrop.reach = 0x09;
        this.quitButton.spacing = 0x1a;
        this.guard.spacing = 0x1a;
        this.backdrop.spacing = 0x1a;
        this.bagButton.reach = 0x08;
        this.itemSlotB.reach = 0x08;
        this.heroSprite.reach = 0x08;
        this.itemGroup.reach = 0x08;
        this.bagButton.spacing = 0x1a;
        this.itemSlotB.spacing = 0x1a;
        this.heroSprite.spacing = 0x1a;
        this.itemGroup.spacing = 0x1a;
        this.boss.reach = 0x09;
        this.boss.spacing = 0x1e;
        // Pet slots get ids 22 to 32 and sizeIndex 1 to 11, which keeps them within the animation
        // tables. The last slot is built with 3, 3 instead of 5, 3.
        this.slots = new Sprite[11];
        int i = 0;
        while (i < 11) {
            if (i == 10) {
                this.slots[i] = new Sprite(midlet.petImages[i], (byte) (22 + i), 3, 3);
            } else {
                this.slots[i] = new Sprite(midlet.petImages[i], (byte) (22 + i), 5, 3);
            }
            this.slots[i].sizeIndex = i + 1;
            i++;
        }
        // partner is built from slots[0] and uses the same id, 22.
        this.partner = new Sprite(this.slots[0], (byte) 22);
        this.partner.setOffsetAndSpeed(1, 1, 1, 1);
        this.partner.setReach(ANIM_FRAMES_A[this.partner.sizeIndex - 1], ANIM_FRAMES_B[this.partner.sizeIndex - 1]);
    }

    public void onIdle() {
    }

    public void startGame() {
        // dirty is cleared so the first pauseLoop returns at once. Each call starts another thread
        // on the same running flag.
        running = true;
        dirty = false;
        new Thread(this).start();
    }

    // Keeps repainting the screens that still animate while the game is paused.
    public void pauseLoop() {
        while (dirty) {
            if (selectedIndex == 0 && animating && state == ACTION_SELECT) {
                long l = System.currentTimeMillis();
                // animFrame counts frames drawn while paused. The wait below holds each one to
                // about 50 ms.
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

    public void run() {
        while (running) {
            pauseLoop();
            // Frames are paced to 50 ms, measured from before the repaint. A 30 ms frame sleeps 20
            // ms, and a 60 ms frame does not sleep.
            frameTime = System.currentTimeMillis();
            if (!busy) {
                repaint();
            }
            // Battle and story frames finish painting before their state is advanced, so the
            // update never runs ahead of the picture.
            if (state == STATE_BATTLE || state == SCENE_STORY) {
                serviceRepaints();
            }
            // Each update runs in its own try block. An exception in updateState2 still lets
            // updateState run, and neither one ends the loop.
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

    protected void paint(Graphics graphics) {
        Graphics screenGraphics = graphics;
        if (image != null) {
            graphics = image.getGraphics();
        }
        try {
            // Monospace face (32), plain style (0), small size (8).
            graphics.setFont(Font.getFont(32, 0, 8));
            paintState(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (graphics != screenGraphics) {
            // 0x10 | 4 is TOP | LEFT, which places the buffer at the screen origin.
            screenGraphics.drawImage(image, 0, 0, 0x10 | 4);
        }
    }

    protected void keyReleased(int keyCode) {
        // Releasing any key clears every held-key flag, not only the flag for the key that was
        // released.
        fireHeld = false;
        bonusShown = false;
        upHeld = false;
        downHeld = false;
        helpRequested = false;
        this.player.tickTimerLogged(-1, GameData.flagBytes);
    }

}
