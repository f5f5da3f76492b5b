/*
 * Drives the whole game as one full-screen canvas. A timer thread calls repaint every
 * frameInterval ms, and paint dispatches on GameState.getPhase() to draw the logo, menu, story,
 * loading, play, game-over, help, about, scrolling title and SMS order screens. Key events are
 * routed by the same phase value and mostly change fields such as screenState, moveDir, scenePhase
 * or the phase itself, which the next paint then acts on. Level and asset loading run on
 * short-lived threads through LoadTask and report back through the loadRequested and assetsLoaded
 * flags, which paint polls. Purchases read their texts through loadAllocation in startWith, send
 * through SmsTask on a timer thread, and report back through the static smsStatus.
 */
package net.obranor.game.odysseus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import net.obranor.game.actor.GameData;
import net.obranor.game.actor.Human;
import net.obranor.game.actor.MapArray;
import net.obranor.game.actor.Margins;
import net.obranor.game.actor.Point;
import net.obranor.game.actor.Scene;
import net.obranor.geo.FixedMath;

public class GameCanvas extends Canvas {

    /**
     * SmsTask sends only while this is true. keyPressed sets it just before scheduling the task,
     * and drawOrderDialog clears it once smsStatus reports success or failure.
     */
    private boolean running = true;
    private Font font;
    private GameMidlet midlet;
    /**
     * Timer period in ms. startWith replaces it before startGame schedules the timer. Because
     * paint skips any frame that comes 50 ms or less after the last drawn one, a short period here
     * does not raise the drawn frame rate above roughly one frame per 51 ms.
     */
    private int frameInterval = 10;
    private boolean started = false;
    /**
     * Fixed to 176x204 in the constructor instead of being read from the canvas. All layout
     * constants below assume these values, for example the help page centres on x=88.
     */
    private int screenW, screenH;
    /**
     * loadAllocation fills the first ten of these strings from the config file. smsSendText and
     * pendingSms are read by SmsTask when it picks the message body.
     */
    private String smsNumber = null, feeText = null, smsText = null,
    orderText = null, promptText = null, rightSoftKey = null,
    leftSoftKey = null, successMessage = null, failMessage = null,
    rightHint = null, smsSendText = null, pendingSms = null;
    /**
     * Order status shared between the timer thread and the paint thread: -1 idle, 0 sending, 1
     * sent, 2 failed or timed out. It is static so SmsTask can write it without a canvas
     * reference.
     */
    public static byte smsStatus = -1;
    /**
     * 1-based page number for the help and about screens. moveMenuSelection wraps it, and it is
     * reset to 1 whenever those screens are left.
     */
    private int menuIndex = 1;

    public static final int MENU_ROW_TWO = 2;
    public static final int MENU_ROW_FOUR = 4;

    // 配置文本按位异或 2 解码
    private String xorString(String s) {
        int n = s.length();
        char[] c = new char[n];
        int k = 0x61;
        for (int i = 0; i < n; i++) {
            // XOR with 2 flips a single bit of each char, so the string keeps its length and
            // applying the method twice returns the input.
            c[i] = (char) (s.charAt(i) ^ 2);
        }
        return String.valueOf(c);
    }

    /**
     * Asks for full-screen mode and copies the fixed screen size into TextRenderer's static
     * fields, so both classes lay out text against the same 176x204 area.
     */
    public GameCanvas() {
        super.setFullScreenMode(true);
        screenH = 204;
        screenW = 176;
        TextRenderer.SCREEN_HEIGHT = screenH;
        TextRenderer.SCREEN_WIDTH = screenW;
    }

    /**
     * Must run before startGame. It supplies the midlet that startGame's resume branch needs, sets
     * the timer period used when startGame schedules the timer, and loads the order texts that
     * phase 15 draws.
     */
    protected void startWith(GameMidlet midlet, int timerInterval) {
        this.midlet = midlet;
        this.frameInterval = timerInterval;
        this.loadAllocation("/data/allocation.xconf");
    }

    /**
     * Marks the canvas hidden and asks to pause. pauseGame ignores the request in menu, loading,
     * help, game-over and order phases, so only play-like phases actually pause.
     */
    protected void hideNotify() {
        hidden = true;
        pauseGame();
    }

    /**
     * Clears hidden only while the order dialog (phase 15) is showing. In every other phase hidden
     * stays set until startGame's resume branch puts the canvas back on the display.
     */
    protected void showNotify() {
        if (hidden && GameState.getPhase() == 15) {
            hidden = false;
        }
    }

    /**
     * Blocks the calling thread for tm ms. An interrupt is printed and swallowed, so the sleep may
     * end early without the caller knowing.
     */
    private void sleepFor(int tm) {
        try {
            Thread.currentThread().sleep(tm);
        } catch (InterruptedException ex7) {
            ex7.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread and holds the canvas explicitly, so each tick calls repaintNow on
     * that canvas.
     */
    static class RepaintTask extends TimerTask {

        private final GameCanvas outer;

        RepaintTask(GameCanvas o) {
            outer = o;
        }

        public void run() {
            outer.repaintNow();
        }
    }

    /**
     * serviceRepaints waits until the requested paint has finished, so each timer tick produces at
     * most one paint call and ticks do not pile up repaint requests.
     */
    private void repaintNow() {
        super.repaint();
        super.serviceRepaints();
    }

    /**
     * Three cases, checked in order. The first call starts the frame timer. A later call while
     * hidden puts the canvas back on the display. A later call while paused with bResume set
     * unpauses. Because the hidden branch wins, a canvas that is both hidden and paused needs a
     * second call to unpause.
     */
    protected void startGame(boolean bResume) {
        if (!started) {
            System.out.println("call start");
            Timer timer = new Timer();
            // First tick fires at once, then every frameInterval ms. The Timer object is not kept,
            // and nothing in this class cancels it, so the timer thread runs for the life of the
            // application.
            timer.schedule(new RepaintTask(this), 0, this.frameInterval);
            started = true;
        } else if (this.hidden) {
            System.out.println("resume hidden");
            Display.getDisplay(this.midlet).setCurrent(this);
            hidden = false;
        } else if (this.paused && bResume) {
            System.out.println("resume paused");
            this.paused = false;
        }
    }

    /**
     * Inner Runnable run on a fresh Thread so that loading does not block painting. It reloads the
     * purchase flag before every task type, then calls the loader that matches taskType.
     */
    class LoadTask implements Runnable {

        private byte taskType;
        public static final byte TASK_LEVEL = 1, TASK_IMAGES = 2, TASK_CONFIGS = 3;

        public LoadTask(byte task) {
            taskType = task;
        }

        public void run() {
            GameState.loadBuyFlag();
            if (taskType == TASK_LEVEL) {
                loadLevelData();
            } else if (taskType == TASK_IMAGES) {
                loadImages();
            } else if (taskType == TASK_CONFIGS) {
                loadConfigs();
            }
        }
    }

    /**
     * Values stored in moveDir. handleKey sets them from keys, and updateScroll turns them into
     * the different direction codes (6, 2, 0, 4) that it passes to checkPlayerState and
     * needsCameraMove.
     */
    public static final byte DIR_ACTION = 6;
    public static final byte DIR_NONE = 4;
    public static final byte DIR_LEFT = 2;
    public static final byte DIR_DOWN = 1;
    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 3;
    /**
     * Digit, pound and star codes equal the character codes of '0'..'9', '#' and '*', which is how
     * MIDP reports those ITU-T keys. The negative values are device key codes for select and the
     * soft keys.
     */
    public static final int KEY_DIGIT_0 = 48;
    public static final int KEY_DIGIT_1 = 49;
    public static final int KEY_DIGIT_2 = 50;
    public static final int KEY_DIGIT_3 = 51;
    public static final int KEY_DIGIT_4 = 52;
    public static final int KEY_DIGIT_5 = 53;
    public static final int KEY_DIGIT_6 = 54;
    public static final int KEY_DIGIT_7 = 55;
    public static final int KEY_DIGIT_8 = 56;
    public static final int KEY_DIGIT_9 = 57;
    public static final int KEY_NONE = -100;
    public static final int KEY_POUND = 35;
    public static final int KEY_STAR = 42;
    public static final int KEY_SELECT = -20;
    /**
     * Alternative direction key codes, left non-final so they can be reassigned. handleKey and
     * keyPressed pair each of them with a digit key.
     */
    public static int keyLeftAlt = -2;

    public static int keyUpAlt = -1;
    public static int keyRightAlt = -5;
    public static int keyDownAlt = -6;

    /**
     * Step arguments for moveMenuSelection. MENU_DEFAULT leaves menuIndex unchanged but still
     * fills helpLines, which is how a help or about screen gets its first page.
     */
    private byte MENU_NEXT = 0;
    private byte MENU_PREV = 1;
    private byte MENU_DEFAULT = 2;
    /**
     * Off-screen 224x288 image that holds the ground and the static object layer, drawn once per
     * level. mapX and mapY are its on-screen offset. updateScroll keeps them between minus the
     * overflow and 0.
     */
    private Image mapBuffer;
    private int mapX, mapY;
    /**
     * Cell window drawn each frame: rows viewTop..viewBottom-1 and columns viewLeft..viewRight-1.
     * updateViewport computes it from mapX and mapY.
     */
    private int viewTop, viewBottom, viewLeft, viewRight;
    private Image snoopyImage, thiefImage, princessImage,
    hpImage, energyImage, plusImage, labelImage,
    gameOverImage, williamImage,
    logoImage,
    coverImage,
    barImage;
    private Image[] gemImages;
    /**
     * Set on the loader thread to the result of GameData.loadMap. drawGame state 1 waits for it to
     * become true and then clears it.
     */
    private boolean loadRequested;
    /**
     * Set true by loadConfigs and loadImages on the loader thread. Phase 10 reads it to choose
     * which loader to start, and phase 11 waits for it.
     */
    private boolean assetsLoaded;
    /**
     * Ten digit images indexed by their value 0 to 9, used by the HUD counters and the rising
     * banner.
     */
    public static Image[] digitImages = null;
    /**
     * Scratch scene copies for the cutscenes: seven in the intro, one in the ending.
     * resetPlayState sets it back to null so each cutscene allocates the size it needs.
     */
    Scene[] effects;
    /**
     * Direction applied every frame by updateScroll. Key presses set it and key releases set it
     * back to DIR_NONE.
     */
    private byte moveDir = DIR_NONE;
    /**
     * Map-array index just past the object layer, as returned by drawObjects through drawMapLayer.
     * drawTiles uses it as the start of the per-cell unit triples.
     */
    private int hudX;
    public static final int MODE_THREE = 3;
    public static final int MODE_SIX = 6;
    public static final int MODE_FIVE = 5;
    public static final int KEY_SOFT_RIGHT = -21;
    public static final int KEY_SOFT_LEFT = -22;
    /**
     * Holds the text of the last load or paint failure.
     */
    public static String errorMessage;
    /**
     * Live play state. It is null between levels and outside play. drawGame state 1 creates a new
     * one for each level load.
     */
    public static GameState gameState = null;
    /**
     * Time captured at the start of each paint. All cutscene, fade and timeout code measures
     * against it.
     */
    private long now = 0;
    private long sceneStartTime = 0;
    /**
     * Current step of the intro or ending cutscene. The draw methods advance it on timers, and
     * handleKey advances it on key presses.
     */
    private byte scenePhase = 0;
    /**
     * Set to 1 after the white flash has been drawn while effects[0] shows frame 1, and cleared
     * once that frame changes, so each pass of the animation flashes only once.
     */
    private byte flashFrames = 0;
    private long lastPaintTime;

    /**
     * Sub-state shared by two screens: drawBottomBar uses it as the story page (0 to 5) and
     * drawGame uses it as the level state machine (0 to 5). The story's last page sets it back to
     * 0, which drawGame then reads as "start loading".
     */
    private int screenState = 0;
    /**
     * Start time shared by isWithin, timeoutElapsed, drawFadeIn and the logo phase, with 0 meaning
     * "not started". Only one of these timers can run correctly at a time, which is why menu
     * selections zero it.
     */
    private long idleStartTime = 0;

    private int menuSelected = 0;
    /**
     * Y position of the cover image on the title screen. It slides from -46 down to 47. The value
     * -46 also marks a title that has not started, which drawTitleScreen checks on entry.
     */
    private int bannerY = -46;
    /**
     * Set on the first drawFadeIn call. Nothing in this class resets it, so the fade steps run
     * only once per canvas.
     */
    private long fadeStartTime = 0;
    private int letterboxH = 0;
    private int wipeStep = 0;
    private String[] menuItems;
    private String[] helpLines;
    /**
     * Set by the "continue" menu entry. Phase 11 then loads the saved state and goes straight into
     * play instead of showing the title scroll.
     */
    private boolean gameOverFlag = false;
    /**
     * Starts at minus the logo width, fully off the left edge, and moves right each logo frame
     * until the logo is centred.
     */
    private int logoX;
    /**
     * Order dialog step: 0 prompt, 1 sending, 2 success, 3 failure.
     */
    private byte orderPhase = 0;
    /**
     * Wall-clock start of the sending step. A value of 0 means it is not set yet, and it is reset
     * to 0 when a result arrives.
     */
    private long orderStartTime;
    private boolean hidden, paused;
    Thread loaderThread = null;

    /**
     * Loads the cover and logo images, places the logo off-screen, builds the menu and picks the
     * font. If an image fails to load, the assignments after it are skipped, so font can stay null
     * and the failure is only recorded in errorMessage.
     */
    public void loadCoverImages() {
        try {
            coverImage = Image.createImage("/img/cover.png");
            williamImage = Image.createImage("/img/cover_william.png");
            logoImage = Image.createImage("/img/logo_obranor.png");
            logoX = -logoImage.getWidth();
            buildMenu();
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } catch (IOException e) {
            errorMessage = "error:" + e.toString();
            e.printStackTrace();
        }
    }

    /**
     * Empty hook called on the exit paths from pause and game over.
     */
    protected void clearLoader() {
    }

    /**
     * Draws only the part of img that starts at (offsetX, offsetY) inside the width x height box
     * at (x, y), by shifting the image and clipping. For example, x=10 and offsetX=32 draw the
     * image at -22, so columns 32 onwards appear at x=10. The clip is reset to the full screen
     * afterwards. Nothing is drawn when img or g is null.
     */
    public void drawClipped(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY, Image img) {
        if (img != null && g != null) {
            g.setClip(x, y, width, height);
            g.drawImage(img, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenW, screenH);
            return;
        }
    }

    /**
     * Consumes GameState.dialogPending once and sets screenState to 0, so on the next frame
     * drawGame clears play state and reloads the level for the current stage.
     */
    private void handleFlash(Graphics g) {
        if (GameState.dialogPending) {
            GameState.dialogPending = false;
            this.screenState = 0;
        }
    }

    /**
     * Walks the object section of the map, three ints per cell (id, type, instance slot) in
     * row-major order. It copies a Human or Scene prototype from GameData for each anchor cell,
     * registers the copy with gameState, and writes its key into the slot so drawTiles can find it
     * later. Cells whose id is -1 receive the key of the most recent unit of the same type, so a
     * multi-cell unit resolves to one instance. gameState must exist before this is called.
     */
    private void spawnUnits(MapArray map) {
        // The object triples start right after the header and the ground cells.
        int index = map.getHeaderSize() + map.getCellCount();
        Human prevHuman = null;
        Scene prevScene = null;

        boolean hasHuman = false;

        for (int row = 0; row < map.getRows(); row++) {
            for (int col = 0; col < map.getColumns(); col++) {
                int objId = map.getCell(index++);
                int objType = map.getCell(index++);
                int id2 = map.getCell(index++);

                // An anchor cell: a positive id, type 1 (human), and an empty slot.
                if (objId > 0 && objType == 1 && id2 == 0) {
                    Margins size = GameData.getTrigger(objId);
                    Human human = GameData.getMotion(objId);
                    // Point.x is the row and Point.y the column throughout this class;
                    // needsCameraMove multiplies y by the cell width.
                    Point pos = new Point(row, col);
                    human.setPosition(pos);
                    human.setTargetPosition(pos);
                    // The trigger margins give the footprint in cells: left is the width and top
                    // is the height.
                    human.setWidth(size.getLeft());
                    human.setHeight(size.getTop());
                    // Each placement gets its own copy, so the prototype in GameData is never
                    // moved or changed.
                    prevHuman = human.copy();
                    // index - 1 is the third int of the current cell, the instance slot that
                    // drawTiles reads.
                    map.setCell(index - 1, prevHuman.getId());

                    // A copy whose isPlayer() is false becomes the player; every other copy is
                    // added as a character.
                    if (!prevHuman.isPlayer()) {
                        gameState.setPlayer(prevHuman);
                    } else {
                        gameState.addCharacter(prevHuman);
                    }
                    hasHuman = true;
                } else if (objId == -1 && objType == 1 && prevHuman != null) {
                    map.setCell(index - 1, prevHuman.getId());
                } else if (objId > 0 && objType == 2 && id2 == 0) {
                    Margins size = GameData.getTrigger(objId);
                    Scene scene = GameData.getSequence(objId);
                    scene.setPosition(new Point(row, col));
                    scene.setWidthTiles(size.getLeft());
                    scene.setCellSize(size.getTop());
                    prevScene = scene.copyScene();
                    gameState.addEffect(prevScene);
                    // Scenes are keyed by their cached hash code, which gameState.getEffect looks
                    // up in drawTiles.
                    map.setCell(index - 1, prevScene.cachedHashCode());
                } else if (objId == -1 && objType == 2 && prevScene != null) {
                    map.setCell(index - 1, prevScene.cachedHashCode());
                }
            }
        }

        // Thrown when no human anchor exists. paint catches it and blanks the screen. Because
        // screenState stays 1 and loadRequested stays true, the next frame repeats the spawn.
        if (!hasHuman) {
            throw new RuntimeException("no human");
        }
    }

    /**
     * Returns true while fewer than duration ms have passed since the first call. When the time is
     * up it resets the shared timer and returns false once, so the next call opens a new window.
     */
    private boolean isWithin(int duration) {
        if (idleStartTime == 0) {
            idleStartTime = now;
        }
        if (now - idleStartTime > duration) {
            idleStartTime = 0;
            return false;
        }
        return true;
    }

    /**
     * In mode 1, draws the energy icon, a plus sign and one digit rising 2 px per frame from
     * GameState.originX/originY, offset by the scroll. The check below resets the movement once
     * originY reaches minY. That check runs in every mode, not only in mode 1.
     */
    private void drawBanner(Graphics g) {
        switch (GameState.mode) {
            case 1:
                GameState.originY -= 2;
                g.drawImage(energyImage, GameState.originX + mapX, GameState.originY + mapY,
                        g.LEFT | g.TOP);//递增字
                g.drawImage(plusImage, GameState.originX +
                        mapX + energyImage.getWidth(), GameState.originY + mapY,
                        g.LEFT | g.TOP);//递增加号
                // moveDelta indexes digitImages, so it must be between 0 and 9.
                g.drawImage(digitImages[GameState.moveDelta],
                        GameState.originX + mapX + energyImage.getWidth() + plusImage.getWidth(),
                        GameState.originY + mapY,
                        g.LEFT | g.TOP);//递增数字
                break;
            default:
                break;
        }
        if (GameState.originY <= GameState.minY) {
            GameState.resetMovement();
        }
    }

    /**
     * Intro cutscene shown while screenState is 4. Step 0 walks the player until walk() returns
     * false. Step 1 idles until the player's state is 1. Step 2 plays seven copies of one effect
     * for 2 s with a white flash, then swaps scene effects and moves on to step 3. Steps 3 to 6
     * show story pages, which only handleKey advances.
     */
    private void drawIntroScene(Graphics g) {
        if (effects == null) {
            effects = new Scene[7];
        }
        // Set every frame because the title (25) and story bar (17) screens leave other values in
        // this shared static.
        TextRenderer.lineHeight = 16;
        switch (scenePhase) {
            case 0:
                if (!gameState.getPlayer().walk((byte) 2)) {
                    scenePhase = 1;
                }
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());
                break;
            case 1:
                if (gameState.getPlayer().getState() == 1) {
                    scenePhase = 2;
                }
                gameState.getPlayer().idle();

                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());
                break;
            case 2:
                // sceneStartTime is 0 only on the first frame of step 2, so the seven effect
                // copies are created once.
                if (sceneStartTime == 0) {
                    sceneStartTime = now;

                    effects[0] = GameData.getSequence(31046).copyScene();
                    effects[0].setPosition(new Point(7, 10));
                    effects[1] = GameData.getSequence(31046).copyScene();
                    effects[1].setPosition(new Point(9, 3));
                    effects[2] = GameData.getSequence(31046).copyScene();
                    effects[2].setPosition(new Point(9, 18));
                    effects[3] = GameData.getSequence(31046).copyScene();
                    effects[3].setPosition(new Point(15, 5));
                    effects[4] = GameData.getSequence(31046).copyScene();
                    effects[4].setPosition(new Point(15, 16));
                    effects[5] = GameData.getSequence(31046).copyScene();
                    effects[5].setPosition(new Point(19, 1));
                    effects[6] = GameData.getSequence(31046).copyScene();
                    effects[6].setPosition(new Point(19, 20));
                }

                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());

                // After 2000 ms of step 2, the effect with id 31036 is replaced by 31037 at the
                // same position and the character effect starts. Setting now and sceneStartTime to
                // 0 leaves the next step with a clean timer; paint sets now again on the next
                // frame.
                if (now - sceneStartTime > 2000) {
                    gameState.getPlayer().idle();

                    Point princessPos = gameState.extractEffectPosition(31036);
                    gameState.startEffect(31037, princessPos, 0, 0);
                    gameState.startCharacterEffect(21004, new Point(11, 12));

                    now = 0;
                    scenePhase = 3;
                    sceneStartTime = 0;
                    break;
                }

                // While the first effect shows frame 1, a single full-screen white fill is drawn.
                // The effects are drawn after it, so they stay visible on the white.
                if (effects[0].getFrameIndex() == 1) {
                    if (flashFrames == 0) {
                        flashFrames = 1;
                        fillRectColor(g, 0xffffff, 0, 0, screenW, screenH);
                    }
                } else {
                    flashFrames = 0;
                }

                for (int i = 0; i < effects.length; i++) {
                    effects[i].drawAnimated(g, mapX, mapY, now);
                }
                break;
            case 3:
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());

                // Portrait at the top right with text below it; steps 4 and 6 use the bottom-left
                // portrait layout instead.
                g.drawImage(princessImage, 140, 15, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xfffb10);
                String cmd = GameState.getStoryText((byte) 10);
                // While TextRenderer.state is 1, a select key in handleKey calls requestAdvance.
                // At 0 the key moves to the next step.
                TextRenderer.drawTypedText(g, cmd, 10, 35, 80, 0x8, 0x2, false);
                break;
            case 4:
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());

                // show snoopy
                g.drawImage(snoopyImage, 0, 130, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xfffb10);
                cmd = GameState.getStoryText((byte) 11);
                TextRenderer.drawTypedText(g, cmd, 35, 144, 80, 0x8, 0x2, false);
                break;
            case 5:
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());

                g.drawImage(princessImage, 140, 15, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xfffb10);
                cmd = GameState.getStoryText((byte) 12);
                TextRenderer.drawTypedText(g, cmd, 10, 35, 80, 0x8, 0x2, false);
                break;
            case 6:
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());

                g.drawImage(snoopyImage, 0, 130, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xfffb10);
                cmd = GameState.getStoryText((byte) 13);
                TextRenderer.drawTypedText(g, cmd, 35, 144, 80, 0x8, 0x2, false);
                break;
            default:
                break;
        }

        handleFlash(g);
    }

    /**
     * Ending cutscene shown while screenState is 5. Step 0 swaps the effects once and goes to 1.
     * Step 1 waits for a key. Step 2 plays one flashing effect at (11,12) for 2 s, then reverses
     * the swap and goes to 3. At step 3, a key press in handleKey moves on to phase 9.
     */
    private void drawEndScene(Graphics g) {
        if (effects == null) {
            effects = new Scene[1];
        }
        TextRenderer.lineHeight = 16;
        switch (scenePhase) {
            case 0:
                Point princessPos = gameState.extractEffectPosition(31036);
                gameState.startEffect(31037, princessPos, 0, 0);
                gameState.startCharacterEffect(21004, new Point(11, 12));
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());
                scenePhase = 1;
                break;
            case 1:
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());

                // show  princess
                g.drawImage(princessImage, 140, 15, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xfffb10);
                String cmd = GameState.getStoryText((byte) 14);
                TextRenderer.drawTypedText(g, cmd, 10, 35, 80, 0x8, 0x2, false);
                break;
            case 2:
                if (sceneStartTime == 0) {
                    sceneStartTime = now;

                    // Only one slot is filled, so the null checks below keep the loop safe when
                    // effects was sized by an earlier scene.
                    effects[0] = GameData.getSequence(31046).copyScene();
                    effects[0].setPosition(new Point(11, 12));
                }

                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());

                if (now - sceneStartTime > 2000) {
                    gameState.getPlayer().idle();
                    Point williamPos = gameState.extractEffectPosition(31037);
                    gameState.startEffect(31036, williamPos, 0, 0);
                    gameState.extractCharacterPosition(21004);

                    now = 0;
                    scenePhase = 3;
                    sceneStartTime = 0;
                    break;
                }

                if (effects[0] != null) {
                    if (effects[0].getFrameIndex() == 1) {
                        if (flashFrames == 0) {
                            flashFrames = 1;
                            fillRectColor(g, 0xffffff, 0, 0, screenW, screenH);
                        }
                    } else {
                        flashFrames = 0;
                    }

                    for (int i = 0; i < effects.length; i++) {
                        if (effects[i] == null) {
                            continue;
                        }
                        effects[i].drawAnimated(g, mapX, mapY, now);
                    }
                }
                break;
            case 3:
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                drawTiles(g, hudX, GameData.getMapArray());

                // show snoopy
                g.drawImage(snoopyImage, 0, 130, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xfffb10);
                cmd = GameState.getStoryText((byte) 15);
                TextRenderer.drawTypedText(g, cmd, 35, 144, 80, 0x8, 0x2, false);
                break;
            default:
                break;
        }
    }

    /**
     * Reads one object id per cell for rows x columns cells starting at startIndex and draws each
     * object's image with its footprint anchored bottom-centre. It returns the index after the
     * last cell so the caller knows where the next section starts. drawMapLayer passes showAll
     * true, so every cell is drawn.
     */
    private int drawObjects(Graphics g, int startIndex, MapArray map, boolean showAll) {
        int objectIndex = startIndex;
        boolean isInView = false;
        for (int i = 0; i < map.getRows(); i++) {
            for (int j = 0; j < map.getColumns(); j++) {
                int objID = map.getCell(objectIndex++);
                if (!showAll && i >= viewTop && i <= viewBottom && j >= viewLeft && j <= viewRight) {
                    isInView = true;
                }

                if (!showAll && !isInView) {
                    continue;
                }
                if (objID > 0) {
                    Image img = GameData.getImage(objID);
                    Margins margins = GameData.getTrigger(objID);
                    if (img != null) {
                        // 图片的动态锚点(绘图效果:始终以图片下边缘中心点为锚点去设定)
                        int anchorX = margins.getLeft() * Point.getDefaultWidth(); //动态锚点X
                        int anchorY = margins.getTop() * Point.getDefaultHeight(); //动态锚点Y
                        int transX = img.getWidth() / 2 - anchorX / 2;//相对于图片的X轴逆向转换
                        int transY = img.getHeight() - anchorY;//相对于图片的Y轴逆向转换
                        int x = j * Point.getDefaultWidth() - transX; //横向偏移量
                        int y = i * Point.getDefaultHeight() - transY;  //纵向偏移量
                        g.drawImage(img, x + mapX, y + mapY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        return objectIndex;
    }

    /**
     * Bakes one level's static layer. Cell 0 holds a single ground tile id, which is tiled across
     * the whole map by its footprint; the object layer is drawn next, and the index past it is
     * kept in hudX. It is drawn once into mapBuffer's graphics, so each frame only blits that
     * image.
     */
    private void drawMapLayer(Graphics g, MapArray map, boolean showAll) {
        int foundIndex = 0;
        // 地表
        int objectIndex = foundIndex;
        // 第一个地表类型ID
        int objID = map.getCell(objectIndex++);

        // An id of 0 or less means the level has no ground tile; only objects are drawn.
        if (objID > 0) {
            Margins size = GameData.getTrigger(objID);
            // Rows step by the footprint height and columns by its width; a 4x2 footprint tiles
            // every 2 rows and every 4 columns. Both values must be at least 1 for the loops to
            // advance.
            for (int i = 0; i < map.getRows(); i += size.getTop()) {
                for (int j = 0; j < map.getColumns(); j += size.getLeft()) {

                    Image img = GameData.getImage(objID);

                    if (img != null) {

                        int anchorX = size.getLeft() * Point.getDefaultWidth(); //动态锚点X
                        int anchorY = size.getTop() * Point.getDefaultHeight(); //动态锚点Y
                        int transX = img.getWidth() / 2 - anchorX / 2;//相对于图片的X轴逆向转换
                        int transY = img.getHeight() - anchorY;//相对于图片的Y轴逆向转换
                        int x = j * Point.getDefaultWidth() - transX; //横向偏移量
                        int y = i * Point.getDefaultHeight() - transY;  //纵向偏移量
                        g.drawImage(img, x + mapX, y + mapY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        hudX = drawObjects(g, objectIndex, map, showAll);
    }

    /**
     * Maps the seven collectable item ids to the gem icons loaded from gem/1.png to gem/7.png. Any
     * other id gives null, and drawing a null image throws, which drawHud's catch absorbs.
     */
    private Image getGemImage(int id) {
        switch (id) {
            case 31009:
                return gemImages[0];
            case 31027:
                return gemImages[1];
            case 31028:
                return gemImages[2];
            case 31029:
                return gemImages[3];
            case 31030:
                return gemImages[4];
            case 31008:
                return gemImages[5];
            case 31010:
                return gemImages[6];
        }
        return null;
    }

    /**
     * Draws the top gem label and the bottom status bar, each only when the player is not near
     * that screen edge and no dialog text is pending. The whole body sits in a catch that discards
     * exceptions, so a bad index or missing image silently drops the rest of the HUD for that
     * frame.
     */
    private void drawHud(Graphics g) {
        try {
            Human hero = gameState.getPlayer();
            if (hero == null) {
                return;
            }
            // 状态栏
            if (hero.getPosition().x > 3 && !GameState.hasPendingText) {
                // 底色随状态更新 当集齐宝石后底色变为绿色
                boolean deepGreen = false;
                // The label turns green when the stage goal is met: 3 gems in stages 0 and 1, 7
                // gems in stages 2 to 4, 7 placed gems with no active battle in stage 5, and
                // always in stage 6.
                switch (GameState.stage) {
                    case 0:
                    case 1:
                        if (GameState.codeStackSize >= 3) {
                            deepGreen = true;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (GameState.codeStackSize >= 7) {
                            deepGreen = true;
                        }
                        break;
                    case 5:
                        // boss
                        if (GameState.usedStackSize >= 7 && !GameState.battleActive) {
                            deepGreen = true;
                        }
                        break;
                    case 6:
                        deepGreen = true;
                        break;
                }
                if (deepGreen) {
                    fillRectColor(g, 0xacf205, 0, 0, labelImage.getWidth(), labelImage.getHeight());
                } else {
                    fillRectColor(g, 0xd07818, 0, 0, labelImage.getWidth(), labelImage.getHeight());
                }

                g.drawImage(labelImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                // 绘制收集到的宝石
                for (int i = 0; i < GameState.codeStackSize; i++) {
                    // Collected gems are drawn left to right, 16 px apart, starting at x=44.
                    g.drawImage(getGemImage(GameState.codeStack[i]), 44 + i * 16, 3, Graphics.LEFT | Graphics.TOP);
                }
            }

            // 下状态条
            if (hero.getPosition().x < GameData.getMapArray().getRows() - 5 && !GameState.hasPendingText) {
                // Four filled rectangles, each inset 1 px more than the last, form the bevelled 30
                // px frame.
                final int barHeight = 30;
                g.setColor(0x8d4b10);
                g.fillRect(0, screenH - barHeight, screenW, barHeight);
                g.setColor(0xcf8707);
                g.fillRect(1, screenH - barHeight + 1, screenW - 2, barHeight - 2);
                g.setColor(0xf6b908);
                g.fillRect(2, screenH - barHeight + 2, screenW - 4, barHeight - 4);
                g.setColor(0xbe4d08);
                g.fillRect(3, screenH - barHeight + 3, screenW - 6, barHeight - 6);

                // HP
                // The HP bar covers five icon widths and is scaled by health relative to the
                // player's maximum health (GameState.heroMaxHealth), using FixedMath. For example,
                // with a 12 px icon the full bar is 60 px, and a ratio of 0.6 gives 36 px.
                int barLength = (int) FixedMath.fromFixed(FixedMath.multiply(
                        FixedMath.divide(FixedMath.toFixed(hero.getHealth()), GameState.heroMaxHealth),
                        FixedMath.toFixed(hpImage.getWidth() * 5)));

                // Splits the bar length into whole icons and a remainder. With a 12 px icon and a
                // length of 38: num 3, w 2, so icons 0 to 2 are full, icon 3 gets a 2 px fill and
                // icon 4 stays white. Icons are placed width + 2 px apart.
                int num = barLength / hpImage.getWidth();
                int w = barLength % hpImage.getWidth();
                // 血条
                int targetY = screenH - barHeight + 5;
                for (int i = 0; i < 5; i++) {
                    if (num > i) {
                        g.setColor(0xdf30e3);
                        g.fillRect(40 + i * (hpImage.getWidth() + 2), targetY, hpImage.getWidth(), hpImage.getHeight());
                    } else if (num == i) {
                        g.setColor(0xffffff);
                        g.fillRect(40 + i * (hpImage.getWidth() + 2), targetY, hpImage.getWidth(), hpImage.getHeight());
                        g.setColor(0xdf30e3);
                        g.fillRect(40 + i * (hpImage.getWidth() + 2), targetY, w, hpImage.getHeight());
                    } else {
                        g.setColor(0xffffff);
                        g.fillRect(40 + i * (hpImage.getWidth() + 2), targetY, hpImage.getWidth(), hpImage.getHeight());
                    }
                    g.drawImage(hpImage, 40 + i * (hpImage.getWidth() + 2), targetY, Graphics.LEFT | Graphics.TOP);
                }

                int maxMp = hero.getMaxMana();

                // MP
                int mp = hero.getMana();
                // The MP bar spans the same width as the five HP icons including gaps, 70 px for a
                // 12 px icon. Mana 30 of 60 then fills 35 px.
                int mpWidth = 5 * (hpImage.getWidth() + 2);
                int mpLength = (int) FixedMath.fromFixed(FixedMath.multiply(
                        FixedMath.divide(FixedMath.toFixed(mp), FixedMath.toFixed(maxMp)),
                        FixedMath.toFixed(mpWidth)));
                g.setColor(0xffffff);
                g.fillRect(40, targetY + hpImage.getHeight() + 2, mpWidth, 5);
                g.setColor(0xfd0f03);
                g.fillRect(40, targetY + hpImage.getHeight() + 2, mpLength, 5);
                g.setColor(0x000000);
                g.drawRect(40, targetY + hpImage.getHeight() + 2, mpWidth, 5);

                // 头像
                g.drawImage(snoopyImage, 5, screenH - snoopyImage.getHeight() - 3, Graphics.LEFT | Graphics.TOP);

                int iconY = targetY + 5;
                // The energy icon is placed after the HP row, plus room for one digit image (sized
                // by actionCount) and 8 px.
                int targetX = 40 + 5 * (hpImage.getWidth() + 2) + 5
                        + (digitImages[GameState.actionCount].getWidth() + 8);

                // 体力标记
                g.drawImage(energyImage, targetX, iconY + 2, Graphics.LEFT | Graphics.TOP);

                // 体力数字
                int hundreds = GameState.stepCount / 100;
                int tens = (GameState.stepCount - hundreds * 100) / 10;
                int units = GameState.stepCount - hundreds * 100 - tens * 10;

                // 体力百位
                g.drawImage(digitImages[hundreds],
                        targetX + energyImage.getWidth() + 3,
                        iconY + 2,
                        Graphics.LEFT | Graphics.TOP);
                // 体力十位
                g.drawImage(digitImages[tens],
                        targetX + energyImage.getWidth() + 3 + digitImages[hundreds].getWidth(),
                        iconY + 2,
                        Graphics.LEFT | Graphics.TOP);
                // 体力个位
                g.drawImage(digitImages[units],
                        targetX + energyImage.getWidth() + 3 + digitImages[hundreds].getWidth() + digitImages[tens].getWidth(),
                        iconY + 2,
                        Graphics.LEFT | Graphics.TOP);
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the level state machine once per frame, after scrolling. 0 clears play state and starts
     * the level loader. 1 shows the loading text until the map arrives, then builds play state and
     * bakes the map. 2 chooses the intro, ending or normal play from the stage. 3 draws one play
     * frame. 4 and 5 run the cutscenes.
     */
    private void drawGame(Graphics g) {
        // Scrolling runs even during loading; updateScroll's gameState null checks and its
        // mapBuffer check cover that case.
        this.updateScroll();
        switch (screenState) {
            case 0:
                fillRectColor(g, 0, 0, 0, screenW, screenH);
                if (gameState != null) {
                    gameState.clearAll();
                }
                gameState = null;

                mapX = 0;
                mapY = 0;

                // The loader thread is not joined; loadRequested is the only hand-off back to this
                // method.
                new Thread(new LoadTask(LoadTask.TASK_LEVEL)).start();

                screenState = 1;
                break;
            case 1:
                if (loadRequested) {
                    // Saves GameState before the new instance is created, so the saved data
                    // reflects the start of this level.
                    GameState.saveState();
                    gameState = new GameState();
                    spawnUnits(GameData.getMapArray());
                    gameState.removeFinishedEffects();
                    gameState.runQueuedEffects();
                    // Drawn once with showAll true, so the whole map is baked into the buffer
                    // whatever the viewport.
                    drawMapLayer(mapBuffer.getGraphics(), GameData.getMapArray(), true);
                    // Must follow the map load because updateViewport clamps to the map's rows and
                    // columns.
                    updateViewport();

                    screenState = 2;
                    loadRequested = false;
                }
                drawLoading(g);
                break;
            case 2:
                // This state returns without drawing, so the chosen state is drawn first on the
                // next frame. In stage 9, battleActive selects the ending (true) or the intro
                // (false).
                switch (GameState.stage) {
                    case 9:
                        if (!GameState.battleActive) {
                            scenePhase = 0;
                            screenState = 4;
                            return;
                        }
                        scenePhase = 0;
                        screenState = 5;
                        return;
                    default:
                        screenState = 3;
                        return;
                }
            case 3: {
                // Units and effects update only inside the viewport and only when no dialog is
                // showing, so a dialog freezes the world.
                if (!GameState.hasPendingText) {
                    gameState.updateInRange(viewTop, viewLeft, viewBottom, viewRight);
                }
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                // 渲染地图
                drawTiles(g, hudX, GameData.getMapArray());
                // 状态栏
                drawHud(g);
                // 显示对话框
                drawPrompt(g);

                // show banner to indicate incrementation energy
                drawBanner(g);

                // Runs after all drawing, so a pending dialog reset takes effect from the next
                // frame.
                handleFlash(g);
                break;
            }
            case 4:
                drawIntroScene(g);
                break;
            case 5:
                drawEndScene(g);
                break;
            default:
                break;
        }
    }

    private void drawHelpPage(Graphics g, String title, int total) {
        int y = 2;
        g.drawString(title, 88 - Font.getDefaultFont().substringWidth(title, 0, title.length()) / 2, y, g.LEFT | g.TOP);

        for (int i = 0; i < helpLines.length; i++) {
            g.drawString(helpLines[i], 5, 20 + i * 17, g.LEFT | g.TOP);
        }

        if (total > 1) {
            String page = menuIndex + "/" + total;
            g.drawString(page, 88 - Font.getDefaultFont().substringWidth(page, 0, page.length()) / 2, screenH - 20, g.LEFT | g.TOP);
        }
    }

    private void drawLoading(Graphics g) {
        String hint = "资源加载中,请稍候";

        fillRectColor(g, 0, 0, 0, screenW, screenH);
        g.setColor(0xffffff);
        g.drawString(hint, this.centerX(font, hint), screenH / 2 - 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns true once liveTime ms have passed since the first call, then restarts the window. On
     * the title screen, a 190 ms window with frames about 51 ms apart lets bannerY grow 1 px about
     * every fourth frame.
     */
    private boolean timeoutElapsed(long liveTime) {
        if (idleStartTime == 0) {
            idleStartTime = now;
        }
        if (now - idleStartTime >= liveTime) {
            idleStartTime = 0;
            return true;
        }
        return false;
    }

    /**
     * Sets only the colour for the caller's following text, stepping from black to white between
     * 1000 and 1500 ms after the first call. After 2500 ms it sets no colour and switches to
     * nextState once more than 3000 ms have passed since idleStartTime, which the logo phase
     * started.
     */
    private void drawFadeIn(Graphics g, byte nextState) {
        if (fadeStartTime == 0) {
            fadeStartTime = now;
        }
        if (now - fadeStartTime < 1000) {
            g.setColor(0x0);
        } else if (now - fadeStartTime < 1100) {
            g.setColor(0x292929);
        } else if (now - fadeStartTime < 1200) {
            g.setColor(0x666666);
        } else if (now - fadeStartTime < 1300) {
            g.setColor(0xa3a2a2);
        } else if (now - fadeStartTime < 1400) {
            g.setColor(0xe5e3e3);
        } else if (now - fadeStartTime < 1500) {
            g.setColor(0xe5e3e3);
        } else if (now - fadeStartTime < 2500) {
            g.setColor(0xffffff);
        } else if (now - idleStartTime > 3000) {
            idleStartTime = 0;
            GameState.setPhase(nextState);
        }
    }

    /**
     * Draws the order screen for orderPhase: the prompt with fee and soft-key labels, an animated
     * sending box that also polls smsStatus, and then the success or failure box. Leaving steps 2
     * and 3 is handled in keyPressed.
     */
    private void drawOrderDialog(Graphics g) {
        int dw = screenW;
        int dh = screenH - 20;
        switch (orderPhase) {
            case 0:
                // Wraps orderText into 10-char rows 25 px apart. A 23-char text gives rows 0-9,
                // 10-19 and 20-22; a 20-char text gives a third, empty row.
                String[] strs = new String[(orderText.length() / 10) + 1];

                g.setColor(0x0);
                g.fillRect(0, 0, screenW, screenH);

                g.setColor(0x1bdc11);
                g.drawRoundRect(5, 5, dw - 10, dh - 10, 20, 20);
                g.drawLine(5, 30, dw - 5, 30);
                String title = "订购提示";
                g.drawString(title, this.centerX(font, title), 8,
                        Graphics.TOP | Graphics.LEFT);
                // 每行 10 个字
                for (int i = 0; i < (orderText.length() / 10 + 1); i++) {
                    if (i != orderText.length() / 10) {
                        strs[i] = orderText.substring(i * 10, 10 * (i + 1));
                    } else {
                        strs[i] = orderText.substring(i * 10, orderText.length());
                    }
                    g.drawString(strs[i], 8, 70 + 25 * i, Graphics.TOP | Graphics.LEFT);
                }
                g.drawString("资费：" + feeText + "元/条", 10, 150, Graphics.TOP | Graphics.LEFT);
                g.drawString(leftSoftKey, 2, dh, Graphics.TOP | Graphics.LEFT);
                g.drawString(rightSoftKey, dw - Font.getDefaultFont().substringWidth(rightSoftKey, 0, rightSoftKey.length()) - 2,
                        dh, Graphics.TOP | Graphics.LEFT);

                break;
            case 1:
                g.setColor(0x0);
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(0x1bdc11);
                g.drawRoundRect(5, 5, dw - 10, dh - 10, 20, 20);

                // Starts the sending clock on the first frame of this step.
                if (orderStartTime == 0) {
                    orderStartTime = System.currentTimeMillis();
                }

                // Whole seconds since sending started, taken modulo 3, so 1 to 3 squares cycle
                // once per second.
                byte currentLoop = (byte) ((System.currentTimeMillis() - orderStartTime) / 1000);
                if (currentLoop >= 3) {
                    currentLoop %= 3;
                }

                g.setColor(0x1bdc11);
                g.drawString("发送中...", (screenW / 2) - 20, 80, Graphics.LEFT | Graphics.TOP);
                g.drawRect(screenW / 2 - 20, 100, 38, 14);
                for (byte i = 0; i < currentLoop + 1; i++) {
                    g.fillRect(screenW / 2 - 20 + 2 + (i) * 12, 102, 10, 10);
                }
                // After 15 s without success the status is forced to failure, whether or not the
                // send is still running.
                if (smsStatus != 1 && System.currentTimeMillis() - orderStartTime >= 15000) {
                    smsStatus = 2;
                }
                // Either result stops any further SmsTask send and resets the clock for the next
                // order.
                if (smsStatus == 1) {
                    // success
                    orderPhase = 2;
                    orderStartTime = 0;
                    running = false;
                } else if (smsStatus == 2) {
                    orderPhase = 3;
                    orderStartTime = 0;
                    running = false;
                }
                break;
            case 2:
                g.setColor(0x0);
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(0x1bdc11);
                g.drawRoundRect(5, 5, dw - 10, dh - 10, 20, 20);
                g.setColor(0xdddddd);
                g.setColor(0);
                g.fillRect(35, 75, 100, 80);
                g.setColor(0x1bdc11);
                g.drawRect(35, 75, 100, 80);
                g.drawString(successMessage, 60, 110, Graphics.TOP | Graphics.LEFT);
                g.drawString(rightHint, dw - Font.getDefaultFont().substringWidth(rightHint, 0, rightHint.length()) - 2,
                        dh, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setColor(0x0);
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(0x1bdc11);
                g.drawRoundRect(5, 5, dw - 10, dh - 10, 20, 20);
                g.setColor(0xdddddd);
                g.setColor(0);
                g.fillRect(35, 75, 100, 80);
                g.setColor(0x1bdc11);
                g.drawRect(35, 75, 100, 80);
                g.drawString(failMessage, 60, 110, Graphics.TOP | Graphics.LEFT);
                g.drawString(rightHint, dw - Font.getDefaultFont().substringWidth(rightHint, 0, rightHint.length()) - 2,
                        dh, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * The transform value 2 is the standard horizontal-mirror code. The anchor argument is not
     * used; the mirrored image is always placed with its top-left at (x, y).
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int anchor) {
        // 变换 2: 水平镜像
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the per-frame unit layer for the visible cells only. Each cell holds a triple (id,
     * type, key) at startIndex + 3*(columns*row + col); with 20 columns, cell (2,5) starts at
     * startIndex + 135. Type 0 is a plain image, 1 a human and 2 a scene, looked up by key. Rows
     * are drawn top to bottom, so lower rows overlap upper ones.
     */
    private int drawTiles(Graphics g, int startIndex, MapArray map) {
        // 只渲染可视区域内的格子
        for (int i = viewTop; i < viewBottom; i++) {
            for (int j = viewLeft; j < viewRight; j++) {
                int id = startIndex + map.getColumns() * 3 * i + 3 * j;

                int objID = map.getCell(id);
                if (objID <= 0) {
                    continue;
                }
                int type = map.getCell(id + 1);
                Margins margins = GameData.getTrigger(objID);
                switch (type) {
                    case 0: {
                        // 系统内置
                        Image img = GameData.getImage(objID);

                        if (img != null) {
                            // 图片的动态锚点(绘图效果:始终以图片下边缘中心点为锚点去设定)
                            int anchorX = margins.getLeft() * Point.getDefaultWidth(); //动态锚点X
                            int anchorY = margins.getTop() * Point.getDefaultHeight(); //动态锚点Y
                            int transX = img.getWidth() / 2 - anchorX / 2;//相对于图片的X轴逆向转换
                            int transY = img.getHeight() - anchorY;//相对于图片的Y轴逆向转换
                            int x = j * Point.getDefaultWidth() - transX; //横向偏移量
                            int y = i * Point.getDefaultHeight() - transY;  //纵向偏移量
                            g.drawImage(img, x + mapX, y + mapY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    break;
                    case 1: {
                        int objIndex = map.getCell(id + 2);
                        // The key is the one spawnUnits wrote into the third int of the triple.
                        Human human = gameState.getCharacter(objIndex);
                        if (human != null) {
                            human.paint(g, mapX, mapY, now);
                        }
                    }
                    break;
                    case 2: {
                        int objIndex = map.getCell(id + 2);
                        Scene player = gameState.getEffect(objIndex);
                        if (player != null) {
                            player.drawAnimated(g, mapX, mapY, now);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
        return startIndex;
    }

    /**
     * Full-screen pause overlay. While paused, keyPressed handles the two soft keys to resume or
     * leave.
     */
    private void drawPauseMenu(Graphics g) {
        int px = screenW;
        int py = screenH - 24;
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.setColor(0x1bdc11);
        g.drawRoundRect(5, 5, px - 10, py - 10, 20, 20);
        String title = "威廉古堡";
        g.drawString(title, this.centerX(font, title), 8, Graphics.TOP | Graphics.LEFT);
        g.drawLine(5, 30, px - 5, 30);
        String content = "暂  停";
        g.drawString(content, this.centerX(font, content), screenH / 2 - 10, Graphics.TOP | Graphics.LEFT);
        g.drawString("退出", 2, py, Graphics.LEFT | Graphics.TOP);
        g.drawString("继续", px - Font.getDefaultFont().substringWidth("继续", 0, "继续".length()) - 2, py, g.LEFT | g.TOP);
    }

    /**
     * Sets phase 5 directly, without drawing anything.
     */
    private void drawExitCheck(Graphics g) {
        GameState.setPhase((byte) 5);
    }

    private void drawCenteredText(Graphics g, int backgroundColor, String text, int textColor) {
        fillRectColor(g, backgroundColor, 0, 0, screenW, screenH);
        g.setColor(textColor);
        g.drawString(text, this.centerX(font, text), screenH / 2 - 30, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * In stage 5 the portrait and text sit at the top of the screen; in every other stage they sit
     * at the bottom. In play, handleKey advances or clears GameState.pendingText.
     */
    private void drawPrompt(Graphics g) {
        if (GameState.hasPendingText) {
            switch (GameState.stage) {
                case 5:
                    // show snoopy
                    g.drawImage(snoopyImage, 0, 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xfffb10);
                    TextRenderer.drawTypedText(g, GameState.pendingText, 40, 25, 80, 0x8, 0x2, false);
                    break;
                default:
                    // show snoopy center
                    g.drawImage(snoopyImage, 0, 130, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xfffb10);
                    TextRenderer.drawTypedText(g, GameState.pendingText, 35, 144, 80, 0x8, 0x2, false);
                    break;
            }
        }
    }

    /**
     * Phase 14. The cover slides down 1 px per 190 ms window until bannerY passes 46 while the
     * story text scrolls. When scrollText reports nothing left to show, the title resets and phase
     * 1 starts. The black bands are drawn last so they hide text that scrolls beyond the middle
     * window.
     */
    private void drawTitleScreen(Graphics g) {
        if (bannerY == -46) {
            TextRenderer.scrollY = 145;
        }
        fillRectColor(g, 0x280030, 0, 0, screenW, screenH);
        // An anchor of 0 is treated as TOP|LEFT by MIDP Graphics.
        g.drawImage(coverImage, 0, bannerY, 0);

        // timeoutElapsed is called first, so its window keeps cycling even after the banner has
        // stopped.
        if (timeoutElapsed(190) && bannerY <= 46) {
            bannerY++;
        }

        g.setColor(0xfcf301);
        TextRenderer.lineHeight = 25;
        boolean isDisplayed = TextRenderer.scrollText(g,
                GameState.getStoryText((byte) 1),
                15, 55, 145, 78, 0x9, 50, 0x2);

        if (!isDisplayed) {
            this.resetTitle();
            GameState.setPhase((byte) 1);
        }

        fillRectColor(g, 0, 0, 0, screenW, 46);
        fillRectColor(g, 0, 0, screenH - 46, screenW, 40);
    }

    /**
     * Phase 1 story bar. screenState is the page: pages 0 to 4 show story texts 2 to 6,
     * alternating the two portraits. Page 5 enters play, and exitToTitle resets screenState to 0
     * so that drawGame starts by loading the level.
     */
    private void drawBottomBar(Graphics g) {
        g.drawImage(barImage, 0, 46, Graphics.LEFT | Graphics.TOP);
        fillRectColor(g, 0, 0, 0, screenW, 46);
        fillRectColor(g, 0, 0, screenH - 46, screenW, 40);

        TextRenderer.lineHeight = 17;
        int targetY = screenH - 43;

        // Text x for the pages that show the left portrait, just past it with 5 px margins.
        int offset = 5 + snoopyImage.getWidth() + 5;
        switch (this.screenState) {
            case 0:
                // show snoopy
                g.drawImage(snoopyImage, 5, screenH - 38 - 10, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                String content = GameState.getStoryText((byte) 2);
                TextRenderer.drawTypedText(g, content, offset, targetY, 50, 0x8, 0x2, false);
                break;
            case 1:
                // show thief
                g.drawImage(thiefImage, screenW - thiefImage.getWidth() - 5, screenH - 38 - 10, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                content = GameState.getStoryText((byte) 3);
                TextRenderer.drawTypedText(g, content, 5, targetY, 50, 0x8, 0x2, false);
                break;
            case 2:
                // show snoopy
                g.drawImage(snoopyImage, 5, screenH - 38 - 10, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                content = GameState.getStoryText((byte) 4);
                TextRenderer.drawTypedText(g, content, offset, targetY, 50, 0x8, 0x2, false);
                break;
            case 3:
                // show thief
                g.drawImage(thiefImage, screenW - thiefImage.getWidth() - 5, screenH - 38 - 10, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                content = GameState.getStoryText((byte) 5);
                TextRenderer.drawTypedText(g, content, 5, targetY, 50, 0x8, 0x2, false);
                break;
            case 4:
                // show snoopy
                g.drawImage(snoopyImage, 5, screenH - 38 - 10, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                content = GameState.getStoryText((byte) 6);
                TextRenderer.drawTypedText(g, content, offset, targetY, 50, 0x8, 0x2, false);
                break;
            case 5:
                // done
                GameState.setPhase((byte) 5);
                exitToTitle();
                break;
            default:
                break;
        }
    }

    /**
     * Each call draws ten stripes 21 px apart in both directions, each 20 - wipeStep px wide, then
     * steps by 2 and sleeps 40 ms. The stripes shrink from 20 px to 0, and the method returns
     * false once wipeStep passes 20. The sleep blocks the thread that calls it.
     */
    private boolean drawWipe(Graphics g, int bottom, int right) {
        if (wipeStep > 20) {
            return false;
        }

        for (int i = 0; i < 10; i++) {
            g.setColor(0xeff2d1);
            // top
            g.fillRect(0 + i * 21, 0, 20 - wipeStep, bottom);
            // left
            g.fillRect(0, 0 + i * 21, right, 20 - wipeStep);
            g.setColor(0xffff00);
        }
        wipeStep += 2;
        sleepFor(40);

        return true;
    }

    /**
     * Grows black bars from the top and bottom by 4 px per call. Once they pass half the screen
     * height (102) it resets to 0 and returns false.
     */
    private boolean drawLetterbox(Graphics g) {
        if (letterboxH > screenH / 2) {
            letterboxH = 0;
            return false;
        }

        g.setColor(0);
        g.fillRect(0, 0, screenW, letterboxH);
        g.fillRect(0, screenH - letterboxH, screenW, letterboxH);
        letterboxH += 4;

        return true;
    }

    private void fillRectColor(Graphics g, int backColor, int x, int y, int w, int h) {
        g.setColor(backColor);
        g.fillRect(x, y, w, h);
    }

    /**
     * Decides whether a move in direction dir should scroll the map instead of only moving the
     * player. It compares the player's on-screen pixel position with a ±15 px band around the
     * screen centre (87 to 117 vertically for a 204 px screen), first vertically and then
     * horizontally. Maps within two cells of the screen size never scroll.
     */
    private boolean needsCameraMove(int dir) {
        // 地图不超过屏幕时不滚动
        if (GameData.getMapArray().getRows() <= screenH / Point.getDefaultHeight() + 2
                && GameData.getMapArray().getColumns() <= screenW / Point.getDefaultWidth() + 2) {
            return false;
        }
        // 镜头动态的配置
        int checkMardinLen = 15;
        int checkMardinHeight = 15;
        int middleOfMargin = screenW / 2;
        int middleOfHeight = screenH / 2;

        Point c = gameState.getPlayer().getPosition();
        // Pixel position: column*width plus the player's sub-cell offset plus the current scroll,
        // so it is the position on screen, not on the map.
        int curX = c.y * Point.getDefaultWidth() + gameState.getPlayer().getOffsetX();
        int curY = c.x * Point.getDefaultHeight() + gameState.getPlayer().getOffsetY() + mapY;
        curX += mapX;

        // Above the band, codes 1 to 3 scroll and 5 to 7 do not; below it the reverse holds.
        // Inside the band the vertical check decides nothing and the horizontal check runs.
        if (curY < middleOfHeight - checkMardinHeight) {
            //此方向移动不需要滚动
            if (dir == 6 || dir == 5 || dir == 7) {
                return false;
            }
            //其它方向移动需要滚动
            if (dir == 2 || dir == 1 || dir == 3) {
                return true;
            }
        } else if (curY > middleOfHeight + checkMardinHeight) {
            if (dir == 2 || dir == 1 || dir == 3) {
                return false;
            }
            if (dir == 6 || dir == 7 || dir == 5) {
                return true;
            }
        }

        // Left of the band, codes 3 to 5 scroll and 7, 0 and 1 do not; right of it the reverse
        // holds.
        if (curX < middleOfMargin - checkMardinLen) {
            if (dir == 0 || dir == 7 || dir == 1) {
                return false;
            }
            if (dir == 4 || dir == 3 || dir == 5) {
                return true;
            }
        } else if (curX > middleOfMargin + checkMardinLen) {
            if (dir == 4 || dir == 3 || dir == 5) {
                return false;
            }
            if (dir == 0 || dir == 1 || dir == 7) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies moveDir once per frame. A direction scrolls the map by the player's speed only when
     * the player is in the matching state and needsCameraMove agrees. DIR_NONE stops the player
     * and DIR_ACTION triggers the attack shake. Afterwards the offsets are clamped: with a 288x224
     * buffer and a 204x176 screen, mapY stays in [-84, 0] and mapX in [-48, 0].
     */
    private void updateScroll() {
        switch (moveDir) {
            case DIR_UP:
                // gameState is null while a level loads, and this method runs on every drawGame
                // frame.
                if (gameState != null && gameState.checkPlayerState((byte) 6) && needsCameraMove(6)) {
                    mapY -= gameState.getPlayer().getSpeed();
                    this.updateViewport();
                }
                break;
            case DIR_DOWN:
                if (gameState != null && gameState.checkPlayerState((byte) 2) && needsCameraMove(2)) {
                    mapY += gameState.getPlayer().getSpeed();
                    this.updateViewport();
                }
                break;
            case DIR_LEFT:
                if (gameState != null && gameState.checkPlayerState((byte) 0) && needsCameraMove(0)) {
                    mapX -= gameState.getPlayer().getSpeed();
                    this.updateViewport();
                }
                break;
            case DIR_RIGHT:
                if (gameState != null && gameState.checkPlayerState((byte) 4) && needsCameraMove(4)) {
                    mapX += gameState.getPlayer().getSpeed();
                    this.updateViewport();
                }
                break;
            case DIR_NONE:
                if (gameState != null) {
                    // 复位
                    gameState.stopPlayer();
                }
                break;
            case DIR_ACTION:
                if (gameState != null) {
                    // 攻击
                    gameState.playShake();
                }
                break;
            default:
                break;
        }

        // mapBuffer exists only after loadImages, and the clamping below needs its size.
        if (mapBuffer == null) {
            return;
        }

        int maxHeight = mapBuffer.getHeight() - screenH;
        // 调整地图Y坐标
        if (mapY > 0) {
            mapY = 0;
        } else if (mapY < -maxHeight) {
            mapY = -maxHeight;
        }

        int maxWidth = mapBuffer.getWidth() - screenW;
        // 调整地图X坐标
        if (mapX > 0) {
            mapX = 0;
        } else if (mapX < -maxWidth) {
            mapX = -maxWidth;
        }
    }

    /**
     * Runs on a loader thread. The map file is chosen by indexing GameState.mapFiles with the
     * current stage. moveDir is reset so a key held during loading does not carry into the new
     * level.
     */
    private void loadLevelData() {
        loadRequested = false;
        loadRequested = GameData.loadMap(new DataInputStream(
                this.getClass().getResourceAsStream(GameState.mapFiles[GameState.stage])));
        moveDir = DIR_NONE;
    }

    /**
     * Loads everything a game needs: a blank mutable 224x288 map buffer, the config tables, the
     * HUD images, ten digits, seven gems and the GameData image table. An exception skips the
     * remaining loads and only records errorMessage.
     */
    private void loadImages() {
        try {
            mapBuffer = Image.createImage(224, 288);
            // common
            loadConfigs();
            // game images
            barImage = Image.createImage("/img/game/bar.png");
            snoopyImage = Image.createImage("/img/game/head_snoopy.png");
            thiefImage = Image.createImage("/img/game/head_thief.png");
            princessImage = Image.createImage("/img/game/head_princess.png");
            hpImage = Image.createImage("/img/game/hp.png");

            energyImage = Image.createImage("/img/game/e.png");

            digitImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                // Digit images are named by their value, 0.png to 9.png.
                digitImages[i] = Image.createImage("/img/game/" + i + ".png");
            }

            plusImage = Image.createImage("/img/game/+.png");

            labelImage = Image.createImage("/img/game/label.png");

            // 道具图
            gemImages = new Image[7];
            for (int i = 0; i < gemImages.length; i++) {
                // File numbers start at 1, so gem/1.png goes to index 0.
                gemImages[i] = Image.createImage("/img/game/gem/" + (i + 1) + ".png");
            }
            gameOverImage = Image.createImage("/img/game/gameover.png");

            GameData.loadImages(new DataInputStream(
                    this.getClass().getResourceAsStream("/data/gameimg.xconf")));

            assetsLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "eooro";
        }
    }

    /**
     * Loads the sequence, trigger and motion tables in that order; an exception skips the tables
     * after it. Phase 10 calls this on its own when images are already loaded, because the exit
     * paths clear these three tables.
     */
    private void loadConfigs() {
        try {
            GameData.loadSequences(new DataInputStream(
                    this.getClass().getResourceAsStream("/data/gamefixity.xconf")));

            // load iteams
            GameData.loadTriggers(new DataInputStream(
                    this.getClass().getResourceAsStream("/data/gameiteam.xconf")));
            GameData.loadMotions(new DataInputStream(
                    this.getClass().getResourceAsStream("/data/gamehuman.xconf")));
            assetsLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "eoorokk";
        }
    }

    /**
     * Play-phase key handling. In screenState 3 a pending dialog takes every key, and only 5 or
     * select advance or close it. Otherwise keys set moveDir on press and DIR_NONE on release. In
     * the cutscene states 4 and 5, 5 or select advance scenePhase through the pages.
     */
    private void handleKey(int code, boolean isDown) {
        switch (this.screenState) {
            case 3:
                // This branch returns first, so key 5 moves the player only when no dialog is
                // pending.
                if (GameState.hasPendingText) {
                    if (code == KEY_DIGIT_5 || code == KEY_SELECT) {
                        moveDir = DIR_NONE;
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                GameState.clearPendingText();
                                break;
                            case 1:
                                TextRenderer.requestAdvance();
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                // 方向，移动
                if (code == KEY_DIGIT_7 || code == keyDownAlt) {
                    if (gameState != null) {
                        if (isDown) {
                            moveDir = DIR_UP;
                        } else {
                            moveDir = DIR_NONE;
                        }
                    }
                } else if (code == KEY_DIGIT_1 || code == keyUpAlt) {
                    if (isDown) {
                        moveDir = DIR_DOWN;
                    } else {
                        moveDir = DIR_NONE;
                    }
                } else if (code == KEY_DIGIT_4 || code == keyLeftAlt) {
                    if (isDown) {
                        moveDir = DIR_RIGHT;
                    } else {
                        moveDir = DIR_NONE;
                    }
                } else if (code == KEY_DIGIT_5 || code == keyRightAlt) {
                    if (isDown) {
                        moveDir = DIR_LEFT;
                    } else {
                        moveDir = DIR_NONE;
                    }
                } else if (code == KEY_DIGIT_6 || code == KEY_SELECT) {
                    if (isDown) {
                        moveDir = DIR_ACTION;
                    } else {
                        moveDir = DIR_NONE;
                    }
                } else if (code == KEY_DIGIT_9 && isDown) {
                    // 大招
                    gameState.playFlashSound();
                }
                break;
            case 4:
                if (code != KEY_DIGIT_5 && code != KEY_SELECT) {
                    return;
                }
                switch (scenePhase) {
                    case 3:
                    case 4:
                    case 5:
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                scenePhase++;
                                break;
                            case 1:
                                TextRenderer.requestAdvance();
                                break;
                            default:
                                break;
                        }
                        break;
                    // The last intro page starts the battle: it sets battleActive, schedules stage
                    // 8 and clears the cutscene state.
                    case 6:
                        // 进入 battle
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                GameState.battleActive = true;
                                GameState.scheduleStage((byte) 8);
                                scenePhase = 0;
                                resetPlayState();
                                break;
                            case 1:
                                TextRenderer.requestAdvance();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (code != KEY_DIGIT_5 && code != KEY_SELECT) {
                    return;
                }
                switch (scenePhase) {
                    case 1:
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                scenePhase++;
                                break;
                            case 1:
                                TextRenderer.requestAdvance();
                                break;
                            default:
                                break;
                        }
                        break;
                    // The last ending page clears battleActive, moves to phase 9 and clears the
                    // cutscene state.
                    case 3:
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                GameState.battleActive = false;
                                GameState.setPhase((byte) 9);
                                scenePhase = 0;
                                resetPlayState();
                                break;
                            case 1:
                                TextRenderer.requestAdvance();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for every repaint. It returns without drawing when 50 ms or less have passed
     * since the last drawn frame. Any exception from drawing is recorded and the screen is blacked
     * out instead of ending the paint thread.
     */
    protected void paint(Graphics g) {
        // 两帧之间至少间隔 50ms
        now = System.currentTimeMillis();
        if (now - lastPaintTime <= 50) {
            return;
        }

        lastPaintTime = now;

        try {
            paintScreen(g);
        } catch (Exception e) {
            errorMessage = e.toString();
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(0xffffff);
            e.printStackTrace();
        }
    }

    /**
     * The pause overlay takes priority over every phase. Phases: -1 logo, 0 menu, 1 story, 5 play,
     * 7 play with a game-over image, 9 last play frame with a game-over image, 10 start loading,
     * 11 wait for loading, 12 help, 13 about, 14 title scroll, 15 order.
     */
    public void paintScreen(Graphics g) {
        g.setFont(this.font);

        if (paused) {
            drawPauseMenu(g);
            return;
        }

        switch (GameState.getPhase()) {
            case -1: // logo
                // Starts the shared timer on the first logo frame so that drawFadeIn can measure
                // 3000 ms from the start of the logo.
                if (idleStartTime == 0) {
                    idleStartTime = now;
                }
                fillRectColor(g, 0, 0, 0, screenW, screenH);
                // Steps 10 px per frame, then snaps to the centre. With a 100 px logo the target
                // is 38: positions go -100, -90, …, 30, 40 and then settle at 38.
                if (logoX < screenW / 2 - logoImage.getWidth() / 2) {
                    logoX += 10;
                } else {
                    logoX = screenW / 2 - logoImage.getWidth() / 2;

                    drawFadeIn(g, (byte) 0);
                    String shortName = "www.studio.example";
                    g.drawString(shortName, this.centerX(font, shortName), 70 + logoImage.getHeight() + 20,
                            Graphics.TOP | Graphics.LEFT);
                }

                g.drawImage(logoImage, logoX, 70, 0);
                break;
            case 0: {
                fillRectColor(g, 0x280030, 0, 0, screenW, screenH);
                g.drawImage(coverImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(williamImage, screenW / 2 - williamImage.getWidth() / 2, 25,
                        Graphics.LEFT | Graphics.TOP);
                // Runs on every menu frame, so any state left from an earlier game is cleared
                // before a choice is made.
                this.resetGame();
                g.setColor(0xfff100);
                String cursor = menuItems[this.menuSelected];
                g.drawString(cursor, centerX(font,
                        cursor), 168, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1:
                drawBottomBar(g);
                break;
            case 5:
                g.setClip(0, 0, screenW, screenH);
                drawGame(g);
                break;
            case 7:
                this.drawGame(g);
                g.drawImage(gameOverImage, screenW / 2 - gameOverImage.getWidth() / 2, screenH / 2 - gameOverImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                break;
            case 9: {
                g.drawImage(mapBuffer, mapX, mapY, g.LEFT | g.TOP);
                // 渲染地图
                drawTiles(g, hudX, GameData.getMapArray());
                // 状态栏
                drawHud(g);
                g.drawImage(gameOverImage, screenW / 2 - gameOverImage.getWidth() / 2, 50, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 10:
                // If assets are already loaded, only the config tables cleared on exit are
                // reloaded; otherwise the full image load runs. Clearing assetsLoaded first makes
                // phase 11 wait for the new loader.
                if (assetsLoaded) {
                    assetsLoaded = false;
                    loaderThread = new Thread(new LoadTask(LoadTask.TASK_CONFIGS));
                    loaderThread.start();
                } else {
                    loaderThread = new Thread(new LoadTask(LoadTask.TASK_IMAGES));
                    loaderThread.start();
                }
                GameState.setPhase((byte) 11);
                break;
            case 11:
                // Once loading has finished, this waits a further 10 s through the shared timer.
                // It then either restores the saved game and enters play ("continue") or shows the
                // title scroll (new game).
                if (assetsLoaded) {
                    if (gameOverFlag) {
                        if (timeoutElapsed(10000)) {
                            GameState.loadState();
                            GameState.setPhase((byte) 5);
                        }
                    } else if (timeoutElapsed(10000)) {
                        GameState.setPhase((byte) 14);
                    }

                    // Drops the loader reference and asks for garbage collection once, on the
                    // first frame after loading ends.
                    if (loaderThread != null) {
                        loaderThread = null;
                        System.gc();
                        Thread.yield();
                    }
                }

                drawLoading(g);
                break;
            case 12: {
                fillRectColor(g, 0, 0, 0, screenW, screenH);
                g.setColor(0xffffff);
                this.drawHelpPage(g, "=== 游戏帮助 ===", 5);
                int y = screenH - 20;
                g.drawString("退出", 2, y, Graphics.TOP | Graphics.LEFT);
                g.drawString("翻页", screenW - this.textWidth(font, "退出")
                        - 2, y, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 13: {
                fillRectColor(g, 0, 0, 0, screenW, screenH);
                g.setColor(0xffffff);
                // This font applies to this frame only, because paintScreen sets this.font again
                // at the start of each frame.
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.drawHelpPage(g, "=== 关 于 ===", 1);
                int y = screenH - 20;
                g.drawString("退出", 2, y, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 14:
                drawTitleScreen(g);
                break;
            case 15:
                drawOrderDialog(g);
                break;
            default:
                break;
        }
    }

    /**
     * Runs once on its own Timer thread and sends one text message through the Wireless Messaging
     * API. It reports through smsStatus: 0 when sending starts, 1 after send returns, 2 on any
     * exception.
     */
    static class SmsTask extends TimerTask {

        private final GameCanvas outer;

        SmsTask(GameCanvas o) {
            outer = o;
        }

        public void run() {
            if (outer.running) {
                sendSms(outer.pendingSms,
                        outer.smsNumber,
                        outer.smsSendText);
            }
        }

        public void sendSms(String sms, String smsHost, String smsText) {
            MessageConnection msgConn = null;
            String smsFullText = null;
            // A non-null sms argument selects the smsText argument as the body; otherwise the
            // canvas's smsText is used.
            if (sms != null) {
                smsFullText = smsText;
            } else {
                smsFullText = this.outer.smsText;
            }

            try {
                GameCanvas.smsStatus = 0;
                String smsFullNo = "sms://" + smsHost;
                msgConn = (MessageConnection) Connector.open(smsFullNo);
                TextMessage smsMsg = (TextMessage) msgConn.newMessage(MessageConnection.TEXT_MESSAGE);
                smsMsg.setAddress(smsFullNo);
                smsMsg.setPayloadText(smsFullText);

                msgConn.send(smsMsg);

                GameCanvas.smsStatus = 1;
            } catch (Exception e) {
                GameCanvas.smsStatus = 2;
                System.out.println("发送短消息错误：" + e.toString());
            } finally {
                try {
                    if (msgConn != null) {
                        msgConn.close();
                        msgConn = null;
                    }
                    System.gc();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Pauses only in phases outside the excluded list (menu, game over, help, about, logo, loading
     * and order), for example story, play and title. Clearing moveDir stops any held movement so
     * the player does not keep walking on resume.
     */
    protected void pauseGame() {
        int phase = GameState.getPhase();
        if (phase != 0 && phase != 7 && phase != 9 && phase != 13
                && phase != 12 && phase != 100 && phase != -1
                && phase != 11 && phase != 15) {
            paused = true;
            moveDir = DIR_NONE;
        }
    }

    /**
     * Clears the cutscene step, timer, effect copies and flash marker, so the next cutscene starts
     * at step 0.
     */
    private void resetPlayState() {
        scenePhase = 0;
        sceneStartTime = 0;

        effects = null;
        flashFrames = 0;
    }

    /**
     * Returns every game-related value to its state before a new game. It is called on every menu
     * frame.
     */
    private void resetGame() {
        screenState = 0;
        GameState.resetAll();
        this.resetTitle();
        this.resetPlayState();
        TextRenderer.resetScroll();
        TextRenderer.resetTyping();
        GameData.getMapArray().clearCells();
        gameState = null;
        gameOverFlag = false;
    }

    /**
     * Setting bannerY back to -46 makes drawTitleScreen treat the next frame as the start of the
     * title.
     */
    private void resetTitle() {
        bannerY = -46;
        TextRenderer.resetScroll();
    }

    /**
     * Only resets typing and screenState; callers set the phase themselves.
     */
    private void exitToTitle() {
        TextRenderer.resetTyping();
        screenState = 0;
    }

    /**
     * Steps the 1-based page with wrap-around, so with five pages NEXT from 5 gives 1 and PREV
     * from 1 gives 5. It then fills helpLines for the current phase and page. The phase must be
     * set before the call; keyPressed sets it first.
     */
    private void moveMenuSelection(int selections, byte dir) {
        if (dir == MENU_NEXT) {
            menuIndex++;
        } else if (dir == MENU_PREV) {
            menuIndex--;
        }
        if (menuIndex > selections) {
            menuIndex = 1;
        } else if (menuIndex <= 0) {
            menuIndex = selections;
        }

        // Six spaces; doubled, they indent the first line of a paragraph.
        String offset = "      ";
        switch (GameState.getPhase()) {
            case 12:
                switch (menuIndex) {
                    case 1:
                        this.helpLines = new String[9];
                        helpLines[0] = "             -- 游戏描述 -- ";
                        helpLines[1] = "";
                        helpLines[2] = offset + offset + "提尔在酒吧里赌博";
                        helpLines[3] = "的时候，一个小偷因为";
                        helpLines[4] = "输了给不出钱，于是拿";
                        helpLines[5] = "出一张藏宝图抵押，提";
                        helpLines[6] = "尔竟然信以为真了，地";
                        helpLines[7] = "图上描述，在遥远的名";
                        helpLines[8] = "叫威廉古堡的城堡里，";
                        break;
                    case 2:
                        this.helpLines = new String[9];
                        helpLines[0] = "             -- 游戏描述 -- ";
                        helpLines[1] = "";
                        helpLines[2] = "被囚禁着一位公主，公";
                        helpLines[3] = "主被施了魔法，一直昏";
                        helpLines[4] = "睡不醒，必须一位英雄";
                        helpLines[5] = "上前吻她，才能破除魔";
                        helpLines[6] = "法。只要你和公主结婚";
                        helpLines[7] = "，城堡里的所有财富都";
                        helpLines[8] = "是你的。于是提尔开始";
                        break;
                    case 3:
                        this.helpLines = new String[9];
                        helpLines[0] = "             -- 游戏描述 -- ";
                        helpLines[1] = "";
                        helpLines[2] = "了在威廉古堡的迷宫探";
                        helpLines[3] = "险旅行。";
                        helpLines[4] = "";
                        helpLines[5] = "";
                        helpLines[6] = "";
                        helpLines[7] = "      ";
                        helpLines[8] = "      ";
                        break;
                    case 4:
                        this.helpLines = new String[9];
                        helpLines[0] = "             -- 游戏规则 -- ";
                        helpLines[1] = "";
                        helpLines[2] = offset + offset + "玩家必须寻找7颗";
                        helpLines[3] = "宝石，并把搜集到的7";
                        helpLines[4] = "颗宝石放到7个颜色的";
                        helpLines[5] = "宝石祭坛上，最终BOSS";
                        helpLines[6] = "就会出现。而此时玩家";
                        helpLines[7] = "需要按照相因的顺序放";
                        helpLines[8] = "置7颗宝石，才能过关。";
                        break;
                    case 5:
                        this.helpLines = new String[9];
                        helpLines[0] = "             -- 操作说明 -- ";
                        helpLines[1] = "";
                        helpLines[2] = offset + offset + "方向键上下左右和";
                        helpLines[3] = "数字键1、7、4、5控制";
                        helpLines[4] = "主角提尔行走；数字键";
                        helpLines[5] = "6   攻击；在战斗的时候";
                        helpLines[6] = "，数字键 9 可以使用魔";
                        helpLines[7] = "法。";
                        helpLines[8] = "游戏中，左键暂停。";
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (menuIndex) {
                    case 1: {
                        this.helpLines = new String[6];
                        helpLines[0] = "版权所有：";
                        helpLines[1] = "示例游戏开发工作";
                        helpLines[2] = "室";
                        helpLines[3] = "www.studio.example";
                        helpLines[4] = "";
                        helpLines[5] = "游戏版本：V1.0";
                        break;
                    }
                    default:
                        break;
                }
                break;
            default: {
                break;
            }
        }
    }

    // 读取计费配置, 每行格式为 key:value
    private void loadAllocation(String path) {
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);
            int count = stream.readInt();
            String[] lines = new String[count];
            for (int i = 0; i < count; i++) {
                lines[i] = xorString(stream.readUTF());
            }
            // Keeps the text after the first colon, so "a:b:c" gives "b:c". A line with no colon
            // is kept whole, because indexOf returns -1 and the substring then starts at 0.
            smsNumber = lines[0].substring(lines[0].indexOf(":") + 1, lines[0].length());
            feeText = lines[1].substring(lines[1].indexOf(":") + 1, lines[1].length());
            smsText = lines[2].substring(lines[2].indexOf(":") + 1, lines[2].length());
            orderText = lines[3].substring(lines[3].indexOf(":") + 1, lines[3].length());
            promptText = lines[4].substring(lines[4].indexOf(":") + 1, lines[4].length());
            rightSoftKey = lines[5].substring(lines[5].indexOf(":") + 1, lines[5].length());
            leftSoftKey = lines[6].substring(lines[6].indexOf(":") + 1, lines[6].length());
            successMessage = lines[7].substring(lines[7].indexOf(":") + 1, lines[7].length());
            failMessage = lines[8].substring(lines[8].indexOf(":") + 1, lines[8].length());
            rightHint = lines[9].substring(lines[9].indexOf(":") + 1, lines[9].length());
            in.close();
            stream.close();
        } catch (IOException e) {
        }
    }

    private int centerX(Font f, String text) {
        // A 60 px wide string on the 176 px screen starts at 88 - 30 = 58.
        return screenW / 2 - f.substringWidth(text, 0, text.length()) / 2;
    }

    private int textWidth(Font f, String text) {
        return f.substringWidth(text, 0, text.length());
    }

    /**
     * Turns the scroll offsets into the cell range drawTiles visits, starting two cells before the
     * scrolled edge. For example, with 16 px cells and mapY = -100: viewTop = 6 - 2 = 4 and
     * viewBottom = 6 + 12 + 2 = 20 (exclusive). Call this after the map is loaded, since the
     * result is clamped to its size.
     */
    private void updateViewport() {
        this.viewTop = Math.abs(mapY) / Point.getDefaultHeight() - 2;
        this.viewBottom = Math.abs(mapY) / Point.getDefaultHeight() + screenH / Point.getDefaultHeight() + 2;
        this.viewLeft = Math.abs(mapX) / Point.getDefaultWidth() - 2;
        this.viewRight = Math.abs(mapX) / Point.getDefaultWidth() + screenW / Point.getDefaultWidth() + 2;

        if (this.viewTop < 0) {
            this.viewTop = 0;
        }
        if (this.viewBottom > GameData.getMapArray().getRows()) {
            this.viewBottom = GameData.getMapArray().getRows();
        }
        if (this.viewLeft < 0) {
            this.viewLeft = 0;
        }
        if (this.viewRight > GameData.getMapArray().getColumns()) {
            this.viewRight = GameData.getMapArray().getColumns();
        }
    }

    /**
     * 列表菜单, 有存档时多出“继续游戏”
     */
    private void buildMenu() {
        if (GameState.hasRecordStores()) {
            // Index 1 is "continue" only in this five-entry layout. keyPressed uses the same
            // hasRecordStores check to choose matching index tables, so both places must change
            // together.
            menuItems = new String[5];
            menuItems[0] = "新的游戏";
            menuItems[1] = "继续游戏";
            menuItems[2] = "帮      助";
            menuItems[3] = "关      于";
            menuItems[4] = "退      出";
        } else {
            menuItems = new String[4];
            menuItems[0] = "新的游戏";
            menuItems[1] = "帮      助";
            menuItems[2] = "关      于";
            menuItems[3] = "退      出";
        }
    }

    /**
     * Pause handling comes first: left soft resumes and right soft clears the GameData tables and
     * returns to the menu. Any other key falls through to the phase switch below even while
     * paused.
     */
    protected void keyPressed(int keyCode) {
        // 暂停隔离
        if (this.paused) {
            if (keyCode == KEY_SOFT_LEFT) { // 暂停继续
                startGame(true);
                return;
            }
            if (keyCode == KEY_SOFT_RIGHT) { // 暂停退出
                GameData.clearSequences();
                GameData.clearMotions();
                GameData.clearTriggers();
                GameState.setPhase((byte) 0);
                this.buildMenu();
                this.clearLoader();
                paused = false;
                return;
            }
        }

        switch (GameState.getPhase()) {
            case 0:
                // Select confirms the highlighted entry; 4 or keyLeftAlt moves down the list and 6
                // or keyRightAlt moves up, both wrapping around.
                if (keyCode == KEY_DIGIT_5 || keyCode == KEY_SELECT
                        || keyCode == KEY_SOFT_LEFT) {
                    if (GameState.hasRecordStores()) {
                        switch (this.menuSelected) {
                            case 0:
                                // Zeroing the shared timer lets phase 11's 10 s wait start
                                // cleanly. The logo image is dropped because the logo phase is not
                                // shown again.
                                idleStartTime = 0;
                                screenState = 0;
                                GameState.setPhase((byte) 10);
                                logoImage = null;
                                break;
                            case 1:
                                // 继续游戏
                                gameOverFlag = true;
                                GameState.setPhase((byte) 10);
                                logoImage = null;
                                idleStartTime = 0;
                                screenState = 0;
                                break;
                            case 2:
                                GameState.setPhase((byte) 12);
                                // 初始化分页
                                this.moveMenuSelection(5, this.MENU_DEFAULT);
                                break;
                            case 3:
                                GameState.setPhase((byte) 13);
                                // 初始化分页
                                this.moveMenuSelection(1, this.MENU_DEFAULT);
                                break;
                            case 4:
                                this.midlet.notifyDestroyed();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    switch (this.menuSelected) {
                        case 0:
                            idleStartTime = 0;
                            screenState = 0;
                            GameState.setPhase((byte) 10);
                            logoImage = null;
                            break;
                        case 1:
                            GameState.setPhase((byte) 12);
                            this.moveMenuSelection(5, this.MENU_DEFAULT);
                            break;
                        case 2:
                            GameState.setPhase((byte) 13);
                            this.moveMenuSelection(1, this.MENU_DEFAULT);
                            break;
                        case 3:
                            this.midlet.notifyDestroyed();
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == KEY_DIGIT_4 || keyCode == keyLeftAlt) {
                    menuSelected++;
                    if (menuSelected >= menuItems.length) {
                        menuSelected = 0;
                    }
                } else if (keyCode == KEY_DIGIT_6 || keyCode == keyRightAlt) {
                    menuSelected--;
                    if (menuSelected < 0) {
                        menuSelected = menuItems.length - 1;
                    }
                }
                break;
            case 1:
                // Left soft requests a pause; 5 or select advance the story, and right soft skips
                // to play.
                if (keyCode == KEY_SOFT_LEFT) {
                    pauseGame();
                }
                if (keyCode == KEY_DIGIT_5 || keyCode == KEY_SELECT) {
                    switch (TextRenderer.state) {
                        case 0:
                            TextRenderer.resetTyping();
                            screenState++;
                            break;
                        case 1:
                            TextRenderer.requestAdvance();
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == KEY_SOFT_RIGHT) {
                    exitToTitle();
                    // screenState 0 makes drawGame start loading the level on the first play
                    // frame.
                    GameState.setPhase((byte) 5);
                }
                break;
            case 5:
                // The key still goes to handleKey after the pause request.
                if (keyCode == KEY_SOFT_LEFT) {
                    pauseGame();
                }
                handleKey(keyCode, true);
                break;
            case 7:
                // Leaving game over clears the three config tables, so phase 10 reloads them on
                // the next game.
                if (keyCode == KEY_DIGIT_5 || keyCode == KEY_SELECT
                        || keyCode == KEY_SOFT_RIGHT) {
                    clearLoader();
                    GameData.clearSequences();
                    GameData.clearMotions();
                    GameData.clearTriggers();
                    this.buildMenu();
                    GameState.setPhase((byte) 0);
                }
                break;
            case 9:
                if (keyCode == KEY_DIGIT_5 || keyCode == KEY_SELECT) {
                    this.buildMenu();
                    GameState.setPhase((byte) 0);
                    GameData.clearSequences();
                    GameData.clearMotions();
                    GameData.clearTriggers();
                }
                break;
            case 12:
                if (keyCode == KEY_SOFT_RIGHT) {
                    GameState.setPhase((byte) 0);
                    menuIndex = 1;
                    this.helpLines = null;
                } else if (keyCode == KEY_SOFT_LEFT
                        || keyCode == KEY_DIGIT_8
                        || keyCode == KEY_DIGIT_5
                        || keyCode == keyDownAlt) {
                    moveMenuSelection(5, MENU_NEXT);
                } else if (keyCode == KEY_DIGIT_2 || keyCode == keyUpAlt) {
                    moveMenuSelection(5, MENU_PREV); // 上翻
                }
                break;
            case 13:
                if (keyCode == KEY_SOFT_RIGHT) {
                    GameState.setPhase((byte) 0);
                    menuIndex = 1;
                    this.helpLines = null;
                }
                break;
            case 14:
                if (keyCode == KEY_SOFT_LEFT) {
                    pauseGame();
                }
                if (keyCode == KEY_DIGIT_5 || keyCode == KEY_SELECT) {
                    this.resetTitle();
                    GameState.setPhase((byte) 1);
                }
                break;
            case 15: {
                switch (orderPhase) {
                    case 0:
                        if (keyCode == KEY_SOFT_LEFT
                                || keyCode == KEY_SELECT) {
                            // Arms sending, switches to the sending animation and schedules a
                            // one-shot SmsTask on a new Timer, so the send runs off the paint
                            // thread.
                            this.running = true;
                            orderPhase = 1;
                            smsSendText = smsText;

                            new Timer().schedule(new SmsTask(GameCanvas.this), 0);
                        } else if (keyCode == KEY_SOFT_RIGHT) {
                            GameState.setPhase((byte) 0);
                        }
                        break;
                    case 2:
                        if (keyCode == KEY_SOFT_LEFT
                                || keyCode == KEY_SELECT) {
                            // The purchase count is saved at once. Every LoadTask reloads it
                            // through loadBuyFlag before loading.
                            GameState.purchased++;
                            GameState.saveBuyFlag();
                            GameState.setPhase((byte) 5);

                            GameCanvas.smsStatus = -1;
                            orderPhase = 0;
                        }
                        break;
                    case 3:
                        if (keyCode == KEY_SOFT_LEFT
                                || keyCode == KEY_SELECT) {
                            // After a failure, the dialog returns to the prompt and stays in phase
                            // 15.
                            GameCanvas.smsStatus = -1;
                            orderPhase = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only play uses key releases; handleKey turns them into DIR_NONE.
     */
    protected void keyReleased(int keyCode) {
        switch (GameState.getPhase()) {
            case 5:
                this.handleKey(keyCode, false);
                break;
            default:
                break;
        }
    }
}
