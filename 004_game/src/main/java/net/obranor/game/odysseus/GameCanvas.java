/*
 * Runs the whole game from one paint loop: a repeating timer task calls repaintNow, paint draws at
 * most one frame per 50 ms, and render picks what to draw from GameWorld's scene state (logo,
 * cover menu, intro scroll, story dialog, help and about pages, loading bars, the level, game-over
 * screens and the SMS order screens). Key events change that scene state and this class's own
 * sceneState and subState sub-steps; during play a press only stores moveCommand, which
 * updateScroll applies at the start of the next frame. Map data and images load on background
 * LoadTask threads that raise sceneReady or resourcesLoaded, and the paint loop polls those flags
 * before going on. Each level frame copies the static layer from the 384x384 mapBuffer into
 * screenBuffer, adds the visible cells of the object layer and the HUD, then copies screenBuffer
 * to the screen. The SMS sender runs on its own Timer thread and reports its progress through the
 * static smsState, which the sending screen reads.
 */
package net.obranor.game.odysseus;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import net.obranor.game.actor.Actor;
import net.obranor.game.actor.Human;
import net.obranor.game.actor.MapArray;
import net.obranor.game.actor.MapLoader;
import net.obranor.game.actor.Point;
import net.obranor.game.actor.SoundManager;
import net.obranor.game.actor.Margins;
import net.obranor.geo.FixedMath;

/**
 * The constructor fixes the screen at 176x208 whatever the device reports. Soft keys arrive in
 * keyPressed as -6 (left) and -7 (right), and the code tests those literals rather than the
 * KEY_SOFT constants.
 */
public class GameCanvas extends FullCanvas {
    /**
     * These ten strings are filled by loadSettings from config entries 0 to 9, in the order
     * number, price, message, order text, note, left footer, right footer, attack text, loss text,
     * footer text. They stay null until initGame has run, and the order and sending screens draw
     * them directly.
     */
    private String footerRight;
    private String footerLeft;
    private String smsContent;
    private String price;
    private String lossText;
    private String orderNote;
    private String smsNumber;
    private String attackText;
    private String orderText;
    private String footerText;

    public static final int MAX_BUFFER = 8 * 1024;
    public static final int MAX_CHUNK = 16 * 1024;
    /**
     * Holds 16 in FixedMath's fixed-point form, set once in the static initialiser.
     */
    private static final long timeSeed;

    /**
     * Eight-way direction codes counted counter-clockwise from right in 45-degree steps.
     * needsScroll also uses 5 and 7, which fall between left and down and between down and right,
     * and have no constant here.
     */
    public static final byte DIRECTION_DOWN = 6;
    public static final byte DIRECTION_LEFT = 4;
    public static final byte DIRECTION_UP = 2;
    public static final byte DIRECTION_UP_RIGHT = 1;
    public static final byte DIRECTION_RIGHT = 0;
    public static final byte DIRECTION_UP_LEFT = 3;

    /**
     * Keypad codes equal the character codes of the keys, so the digit 5 arrives as 53.
     */
    public static final int KEY_0 = '0';
    public static final int KEY_1 = '1';
    public static final int KEY_2 = '2';
    public static final int KEY_3 = '3';
    public static final int KEY_4 = '4';
    public static final int KEY_5 = '5';
    public static final int KEY_6 = '6';
    public static final int KEY_7 = '7';
    public static final int KEY_8 = '8';
    public static final int KEY_9 = '9';
    public static final int KEY_POUND = '#';
    public static final int KEY_STAR = '*';
    /**
     * The arrow and fire codes are the negative device codes used by handleSceneKey and
     * keyPressed. Unlike the digit keys they are plain statics, not final.
     */
    public static int KEY_DOWN_ARROW = -2;
    public static int KEY_LEFT_ARROW = -3;
    public static int KEY_FIRE = -5;
    public static int KEY_RIGHT_ARROW = -4;
    public static int KEY_UP_ARROW = -1;
    /**
     * The constructor sets these three to 0, 1 and 2. moveMenuCursor only compares its direction
     * argument against them, so they must stay distinct.
     */
    private byte scrollForward;
    private byte scrollBack;
    private byte noDirection;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int ROTATE_90 = 90;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    /**
     * When non-null, paint draws this text over every scene after render, so a load failure stays
     * on screen.
     */
    public static String errorText;
    /**
     * Effect actors for the cutscenes. They are allocated lazily, seven by the story scene and one
     * by the tutorial scene, and dropped by resetLevelState so the next cutscene allocates its own
     * size.
     */
    Actor[] actors;
    /**
     * Becomes 1 on the frame the white flash is drawn and stays 1 while actor 0 remains on frame
     * index 1, so each time that frame comes round the screen flashes once rather than on every
     * paint.
     */
    private byte flashFlag;
    /**
     * Step within the story and tutorial cutscenes. Some steps advance by time and others by key 5
     * in handleSceneKey.
     */
    private byte subState;
    /**
     * Start time of the 2-second flash step in the cutscenes; 0 means the step has not started
     * yet.
     */
    private long stepStartTime;
    /**
     * Ten Monster objects animated on the intro screen after its text finishes. The intro ends
     * only once none of them reports state 0.
     */
    net.obranor.game.odysseus.Monster monsters[];
    /**
     * Y position of the cover image on the intro screen. The value -40 marks a fresh intro and
     * also triggers the reset of TextRenderer.scrollY in openMenu.
     */
    private int introOffsetY;
    Human player;
    /**
     * Time of the last frame actually drawn; paint skips any call within 50 ms of it.
     */
    private long lastPaintTime;
    private Graphics bufferGraphics;
    private static DirectGraphics directGraphics = null;
    private Image mapBuffer;
    private Image screenBuffer;
    /**
     * The first Graphics passed to drawImageDirect fixes this wrapper, and later calls reuse it.
     */
    private static DirectGraphics directGraphicsCache = null;
    /**
     * Pixel offset of the map relative to the screen. updateScroll clamps both values to between
     * minus (buffer size minus screen size) and 0, so mapBuffer always covers the screen.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    private int canvasHeight;
    private int canvasWidth;
    private String smsTarget = null;
    /**
     * The live world; null from the start of a level load until the map has been parsed.
     */
    private GameWorld game;
    private int selectedPage;
    private long timeMark;
    /**
     * Pending move for updateScroll: 0 down, 1 up, 2 right, 3 left, 4 idle, 6 attack.
     * handleSceneKey sets it on press and puts it back to 4 on release.
     */
    private byte moveCommand;
    private long fadeStart;
    /**
     * X of the sliding logo in the logo scene; starts at minus the logo width, just off the left
     * edge.
     */
    private int logoX;
    private int menuIndex;
    /**
     * Sub-step inside the current GameWorld scene. Its meaning depends on the scene: a
     * load-and-play step in scene 5, the dialog line in scene 1, a progress step in
     * drawProgressScreen.
     */
    private int sceneState;
    /**
     * Start time shared by hasElapsed, isWithinTime, the sending animation and the logo scene; 0
     * means no wait is running. The helpers put it back to 0 when their wait completes.
     */
    private long waitStart;
    /**
     * Selected entry in levelList. drawProgressScreen wraps it at both ends.
     */
    private int levelCursor;
    private long sceneStart;
    private int toggleState;
    private String[] menuItemsAlt;
    private boolean unusedFlag;
    private int bottomY;
    private int panelTop;
    private int hudOffset;
    /**
     * Tile rows (top/bottom) and columns (left/right) covered by the screen plus a margin.
     * drawMapLayer treats bottom and right as exclusive.
     */
    private int visibleLeft;
    private int visibleRight;
    private int visibleTop;
    private int visibleBottom;
    /**
     * Time of the current frame, read by all timed steps; paint sets it before render.
     */
    private long now;
    private int curtainHeight;
    private int wipeStep;
    private Font font;
    /**
     * Lines of the help or about page currently shown, rebuilt by moveMenuCursor.
     */
    private String[] pageLines;
    /**
     * True once the repeating repaint timer has been scheduled. render holds it false while the
     * order screen is shown, and the order keys set it true again on the way out.
     */
    private boolean timerStarted;
    private Image plusImage;
    private Image barImage;
    /**
     * Nine frames loaded from /img/game/bat/1.png to 9.png by loadImages.
     */
    public static Image[] batImages;
    private Image coverImage;
    private Image coverWilliam;
    private Image expImage;
    private Image cardImage;
    private Image gameOverImage;
    /**
     * Seven gem images; getGemImage maps item ids onto these indexes.
     */
    private Image[] gemImages;
    private Image princessHead;
    private Image thiefHead;
    private Image snoopyHead;
    private Image hpImage;
    private Image lvImage;
    private Image labelImage;
    private Image logoImage;
    /**
     * Glyphs for the digits 0 to 9. Callers index them by digit value, so any index must stay
     * within 0..9.
     */
    public static Image[] digitImages = null;
    private boolean configLoaded;
    /**
     * Set on the loader thread by loadConfig and polled each frame by drawGameState; cleared again
     * once the level is built.
     */
    private boolean sceneReady;
    private boolean paused;
    private boolean loadDone;
    /**
     * Set as the last step of loadImages, so it is true only if every image and data file loaded.
     */
    private boolean resourcesLoaded;
    private boolean switchPending;
    private boolean flagHelp;
    /**
     * Set by the menu's continue entry; scene 11 then loads the saved game instead of showing the
     * intro.
     */
    private boolean continueGame;
    private String[] menuItems;
    private GameMidlet midlet;
    private int[] levelList;
    /**
     * Period in milliseconds of the repaint timer; 10 unless initGame passes another value.
     */
    private int repaintIntervalValue;
    private long cheatPresses;
    private long cheatStart;
    /**
     * Progress of the SMS order: -1 prompt, 0 queued, 1 to 4 sending steps, 5 sent, 6 failed. It
     * is static so the SmsSender thread can write it and render can read it.
     */
    public static byte smsState = -1;
    private String smsText;
    /**
     * Index in the map array where the object layer starts, as returned by drawMap after it has
     * walked the static layer.
     */
    private int mapLayerIndex;

    static {
        timeSeed = FixedMath.toFixed(16L);
        batImages = new Image[9];
    }

    /**
     * Gives every field its start value and then fixes the screen at 176x208; TextRenderer's
     * static screen size is set from the same two values so its wrapping matches the canvas.
     */
    public GameCanvas() {
        smsNumber = null;
        price = null;
        smsContent = null;
        orderText = null;
        orderNote = null;
        footerLeft = null;
        footerRight = null;
        attackText = null;
        lossText = null;
        footerText = null;
        smsText = null;
        repaintIntervalValue = 10;
        timerStarted = false;
        canvasHeight = 0;
        canvasWidth = 0;
        paused = false;
        lastPaintTime = 0L;
        flagHelp = false;
        switchPending = false;
        logoX = 0;
        fadeStart = 0L;
        coverImage = null;
        logoImage = null;
        snoopyHead = null;
        thiefHead = null;
        princessHead = null;
        barImage = null;
        cardImage = null;
        hpImage = null;
        expImage = null;
        lvImage = null;
        plusImage = null;
        labelImage = null;
        gemImages = null;
        coverWilliam = null;
        gameOverImage = null;
        selectedPage = 1;
        pageLines = null;
        sceneState = 0;
        panelTop = 68;
        hudOffset = 0;
        waitStart = 0L;
        bottomY = 208;
        unusedFlag = false;
        moveCommand = 4;
        now = 0L;
        visibleTop = 0;
        visibleLeft = 0;
        visibleBottom = 0;
        visibleRight = 0;
        toggleState = 0;
        menuIndex = 0;
        menuItems = null;
        menuItemsAlt = null;
        levelCursor = 0;
        cheatStart = 0L;
        cheatPresses = 0L;
        sceneStart = 0L;
        timeMark = 0L;
        game = null;
        mapBuffer = null;
        screenBuffer = null;
        bufferGraphics = null;
        font = null;
        continueGame = false;
        player = null;
        mapOffsetX = 0;
        mapOffsetY = 0;
        mapLayerIndex = 0;
        resourcesLoaded = false;
        sceneReady = false;
        loadDone = false;
        configLoaded = false;
        introOffsetY = -40;
        monsters = null;
        subState = 0;
        stepStartTime = 0L;
        actors = null;
        flashFlag = 0;
        wipeStep = 0;
        curtainHeight = 0;
        scrollForward = 0;
        scrollBack = 1;
        noDirection = 2;
        // These override the zero sizes set above. Many fixed offsets below, such as y 195 for
        // footers and y 168 for the menu text, assume this size.
        canvasHeight = 208;
        canvasWidth = 176;

        TextRenderer.SCREEN_HEIGHT = canvasHeight;
        TextRenderer.SCREEN_WIDTH = canvasWidth;
    }

    // Config strings are stored with every character XOR-ed with 2.
    private String decodeText(String paramString) {
        int n = paramString.length();
        char[] arrayOfChar = new char[n];
        int i1 = 97;
        // XOR with 2 is its own inverse, so the same loop would also encode. Each char maps to
        // exactly one char, so the decoded string has the input's length.
        for (int i = 0; i < n; i++)
            arrayOfChar[i] = (char) (paramString.charAt(i) ^ 0x2);
        return String.valueOf(arrayOfChar);
    }

    /**
     * When GameWorld has raised pendingRequest, this consumes the flag and sets sceneState to 0,
     * so the next drawGameState frame tears down the world and starts a new map load.
     */
    private void clearTransitionFlag(Graphics g) {
        if (GameWorld.pendingRequest) {
            GameWorld.pendingRequest = false;
            sceneState = 0;
        }
    }

    /**
     * Loads the cover and logo images, creates the screen buffer and font, and fills four sound
     * slots. render's logo scene (-1) and cover scene (0) read these images, so this must run
     * before those scenes are painted.
     */
    public void loadCoverImages() {
        try {
            coverImage = Image.createImage("/img/cover.png");
            coverWilliam = Image.createImage("/img/cover_william.png");
            logoImage = Image.createImage("/img/logo_obranor.png");

            // Starts the logo fully off the left edge. The logo scene moves it right 10 px per
            // frame until it is centred.
            logoX = -logoImage.getWidth();

            buildMenuItems();
            // With the 208-px screen this gives 208 - 53 + 23 = 178.
            hudOffset = canvasHeight - 53 + 23;
            screenBuffer = Image.createImage(canvasWidth, canvasHeight);
            bufferGraphics = screenBuffer.getGraphics();
            // MIDP constants 32, 0 and 8 select a monospace, plain, small font.
            font = Font.getFont(32, 0, 8);
            // Four tracks are loaded in this order. The cover scene plays index 0, the intro 1,
            // and both cutscenes 3.
            SoundManager.allocate(4);
            SoundManager.load(getClass().getResourceAsStream("/sound/sndCover.MID"), SoundManager.MIDI_MIME);
            SoundManager.load(getClass().getResourceAsStream("/sound/sndStory.mid"), SoundManager.MIDI_MIME);
            SoundManager.load(getClass().getResourceAsStream("/sound/sndHit.WAV"), SoundManager.WAV_MIME);
            SoundManager.load(getClass().getResourceAsStream("/sound/sndRelift.mid"), SoundManager.MIDI_MIME);
        } catch (IOException localIOException) {
            errorText = "error:" + localIOException.toString();
            localIOException.printStackTrace();
        }
    }

    // Each map cell holds three values: unit id, unit kind (1 = human, 2 = actor) and a slot for the spawned id.
    private void placeUnits(MapArray mapArray) {
        // The unit layer starts after getLayerCount() + getCellCount() values. The outer loop runs
        // getWidth() times and the inner one getHeight() times, so k is the row and m the column,
        // the same layout drawMapLayer's index srcIdx + getHeight()*3*row + 3*col assumes.
        int i = mapArray.getLayerCount() + mapArray.getCellCount();
        Human localHuman = null;
        Actor localActor1 = null;
        int j = 0;
        for (int k = 0; k < mapArray.getWidth(); k++) {
            for (int m = 0; m < mapArray.getHeight(); m++) {
                int unitId = mapArray.getValue(i++);
                int unitKind = mapArray.getValue(i++);
                int slot = mapArray.getValue(i++);
                // A positive id with an empty slot starts a unit. Cells marked -1 after it receive
                // the id of the most recently built unit of the same kind, so a lookup from any
                // covered cell finds the owner.
                if ((unitId > 0) && (unitKind == 1) && (slot == 0)) {
                    Margins localTrigger2 = MapLoader.getTrigger(unitId);
                    Human localHuman2 = MapLoader.buildHuman(unitId);
                    // A Human keeps the column in x and the row in y.
                    Point localPoint2 = new Point(m, k);
                    localHuman2.setTarget(localPoint2);
                    localHuman2.setPosition(localPoint2);
                    localHuman2.setMap(mapArray);
                    localHuman2.setWidthTiles(localTrigger2.getLeft());
                    localHuman2.setHeightTiles(localTrigger2.getTop());
                    // The copy is what gets registered and whose id is written into the slot; the
                    // object returned by buildHuman is not kept.
                    localHuman = localHuman2.copy();
                    mapArray.setValue(i - 1, localHuman.getId2());
                    // A human whose isControlled() is false becomes the current entity, and every
                    // other human goes to the entity list. If several qualify, the last one placed
                    // is current.
                    if (localHuman.isControlled()) {
                        game.addEntity(localHuman);
                    } else {
                        game.setCurrentEntity(localHuman);
                    }
                    // Records that at least one human start cell was found.
                    j = 1;
                } else if ((unitId == -1) && (unitKind == 1) && (localHuman != null)) {
                    mapArray.setValue(i - 1, localHuman.getId2());
                } else if ((unitId > 0) && (unitKind == 2) && (slot == 0)) {
                    Margins localTrigger1 = MapLoader.getTrigger(unitId);
                    Actor localActor2 = MapLoader.buildLayer(unitId);
                    // Actors get the row in x and the column in y, the reverse of the Point built
                    // for humans above.
                    localActor2.setPosition(new Point(k, m));
                    localActor2.setMap(mapArray);
                    localActor2.setWidth(localTrigger1.getLeft());
                    localActor2.setHeight(localTrigger1.getTop());
                    localActor1 = localActor2.copy();
                    game.addTask(localActor1);
                    mapArray.setValue(i - 1, localActor1.getSessionId());
                } else if ((unitId == -1) && (unitKind == 2) && (localActor1 != null)) {
                    mapArray.setValue(i - 1, localActor1.getSessionId());
                }
            }
        }
        // A map with no human start cell aborts the level build. drawGameState does not catch
        // this, so paint's catch blanks the screen instead.
        if (j == 0) {
            throw new RuntimeException("no human");
        }
    }

    /**
     * Returns true until timeout ms have passed since the first call, then returns false once and
     * resets. Example with 500: first call at now 1000 starts the wait, 1400 gives true, 1501
     * gives false and the next call starts a new wait.
     */
    private boolean isWithinTime(int timeout) {
        if (waitStart == 0L)
            waitStart = now;
        if (now - waitStart > timeout) {
            waitStart = 0L;
            return false;
        }
        return true;
    }

    /**
     * Empty hook, called when leaving the game to the menu from the pause screen or the game-over
     * screen.
     */
    protected void onGameReset() {
    }

    /**
     * While GameWorld.phase is 1, draws expImage, a plus sign and the digit GameWorld.frameDelta
     * at the world point (pixelX, pixelY), raising it 2 px per frame. frameDelta must lie in 0..9
     * to index digitImages.
     */
    private void drawFlyingBat(Graphics g) {
        switch (GameWorld.phase) {
            case 1:
                GameWorld.pixelY = GameWorld.pixelY - 2;
                g.drawImage(expImage, GameWorld.pixelX + mapOffsetX, GameWorld.pixelY + mapOffsetY, 0);
                g.drawImage(plusImage, GameWorld.pixelX + mapOffsetX + expImage.getWidth(), GameWorld.pixelY + mapOffsetY, 0);
                g.drawImage(digitImages[GameWorld.frameDelta], GameWorld.pixelX + mapOffsetX + expImage.getWidth() + plusImage.getWidth(), GameWorld.pixelY + mapOffsetY, 0);
                break;
            default:
                break;
        }
        // This check runs in every phase, and clears the timers once the rising text reaches
        // baseY.
        if (GameWorld.pixelY <= GameWorld.baseY) {
            GameWorld.resetTimers();
        }
    }

    /**
     * Cutscene for mode 6 before the goal is reached. Step 0 walks the current entity up until
     * walk returns false; step 1 stops it and waits for kind 1; step 2 flashes seven effect actors
     * for 2 s and then alters the world; steps 3 to 6 show dialogs 10 to 13, advanced by key 5 in
     * handleSceneKey case 4.
     */
    private void drawStoryScene(Graphics g) {
        SoundManager.play(3, -1);
        if (actors == null)
            actors = new Actor[7];
        TextRenderer.lineHeight = 16;
        switch (subState) {
            case 0:
                // Direction 2 is up by the DIRECTION constants; a false return from walk ends the
                // step.
                if (!game.getCurrentEntity().walk((byte) 2)) {
                    subState = 1;
                }
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
            case 1:
                if (game.getCurrentEntity().getKind() == 1) {
                    subState = 2;
                }
                game.getCurrentEntity().stopMoving();
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
            case 2:
                // Runs once per cutscene: stepStartTime is 0 only on the first frame of this step,
                // so the seven actors are built once.
                if (stepStartTime == 0L) {
                    stepStartTime = now;
                    actors[0] = MapLoader.buildLayer(31046).copy();
                    actors[0].setPosition(new Point(7, 10));
                    actors[1] = MapLoader.buildLayer(31046).copy();
                    actors[1].setPosition(new Point(9, 3));
                    actors[2] = MapLoader.buildLayer(31046).copy();
                    actors[2].setPosition(new Point(9, 18));
                    actors[3] = MapLoader.buildLayer(31046).copy();
                    actors[3].setPosition(new Point(15, 5));
                    actors[4] = MapLoader.buildLayer(31046).copy();
                    actors[4].setPosition(new Point(15, 16));
                    actors[5] = MapLoader.buildLayer(31046).copy();
                    actors[5].setPosition(new Point(19, 1));
                    actors[6] = MapLoader.buildLayer(31046).copy();
                    actors[6].setPosition(new Point(19, 20));
                }
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                // For the first 2000 ms the actors animate over the map. After that, task 31036 is
                // swapped for 31037 at the same point and entity 21004 appears at (11, 12).
                if (now - stepStartTime <= 2000L) {
                    // Fills the screen white only on the first frame actor 0 shows frame 1;
                    // flashFlag keeps the following frames with that index from flashing again.
                    if (actors[0].getFrameIndex() == 1) {
                        if (flashFlag == 0) {
                            flashFlag = 1;
                            fillRectangle(bufferGraphics, 16777215, 0, 0, canvasWidth, canvasHeight);
                        }
                    } else flashFlag = 0;
                    for (int i = 0; i < actors.length; i++)
                        actors[i].paintAt(bufferGraphics, mapOffsetX, mapOffsetY, now);
                } else {
                    game.getCurrentEntity().stopMoving();
                    Point localObject = game.takeTaskTarget(31036);
                    game.spawnTask(MapLoader.getMapArray(), 31037, localObject, 0, 0);
                    game.spawnEntity(MapLoader.getMapArray(), 21004, new Point(11, 12));
                    // paint reloads now on the next frame, so zeroing it affects only the rest of
                    // this frame.
                    now = 0L;
                    subState = 3;
                    stepStartTime = 0L;
                }
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
            case 3:
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                // Dialog steps alternate two layouts: princessHead at the top right with text from
                // (10, 35), and snoopyHead at the bottom left with text from (35, 144).
                bufferGraphics.drawImage(princessHead, 140, 15, 0);
                bufferGraphics.setColor(16775952);
                TextRenderer.drawTypedText(bufferGraphics, GameWorld.getDialogText((byte) 10), 10, 35, 80, 10, 2, false);
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
            case 4:
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                bufferGraphics.drawImage(snoopyHead, 0, 130, 0);
                bufferGraphics.setColor(16775952);
                TextRenderer.drawTypedText(bufferGraphics, GameWorld.getDialogText((byte) 11), 35, 144, 80, 10, 2, false);
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
            case 5:
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                bufferGraphics.drawImage(princessHead, 140, 15, 0);
                bufferGraphics.setColor(16775952);
                TextRenderer.drawTypedText(bufferGraphics, GameWorld.getDialogText((byte) 12), 10, 35, 80, 10, 2, false);
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
            case 6:
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                bufferGraphics.drawImage(snoopyHead, 0, 130, 0);
                bufferGraphics.setColor(16775952);
                TextRenderer.drawTypedText(bufferGraphics, GameWorld.getDialogText((byte) 13), 35, 144, 80, 10, 2, false);
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
        }
        // Any step may end the cutscene when GameWorld raises pendingRequest, which restarts the
        // level load.
        clearTransitionFlag(g);
    }

    /**
     * Cutscene for mode 6 after the goal is reached. Step 0 makes the same world change as the
     * story scene's step 2 and moves straight on; step 1 shows dialog 14; step 2 flashes one actor
     * for 2 s and then reverts the change; step 3 shows dialog 15. Key 5 in handleSceneKey case 5
     * advances steps 1 and 3.
     */
    private void drawTutorialScene(Graphics g) {
        SoundManager.play(3, -1);
        if (actors == null)
            actors = new Actor[1];
        TextRenderer.lineHeight = 16;
        switch (subState) {
            case 0:
                Point localObject = game.takeTaskTarget(31036);
                game.spawnTask(MapLoader.getMapArray(), 31037, localObject, 0, 0);
                game.spawnEntity(MapLoader.getMapArray(), 21004, new Point(11, 12));
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                g.drawImage(screenBuffer, 0, 0, 0);
                subState = 1;
                break;
            case 1:
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                bufferGraphics.drawImage(princessHead, 140, 15, 0);
                bufferGraphics.setColor(16775952);
                TextRenderer.drawTypedText(bufferGraphics, GameWorld.getDialogText((byte) 14), 10, 35, 80, 10, 2, false);
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
            case 2:
                if (stepStartTime == 0L) {
                    stepStartTime = now;
                    actors[0] = MapLoader.buildLayer(31046).copy();
                    actors[0].setPosition(new Point(11, 12));
                }
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                // After 2000 ms task 31037 goes back to 31036, every entity of type 21004 is
                // removed, and the scene moves to its last dialog without a key press.
                if (now - stepStartTime > 2000L) {
                    game.getCurrentEntity().stopMoving();
                    Point localObject1 = game.takeTaskTarget(31037);
                    game.spawnTask(MapLoader.getMapArray(), 31036, localObject1, 0, 0);
                    game.removeEntitiesOfType(21004);
                    now = 0L;
                    subState = 3;
                    stepStartTime = 0L;
                } else if (actors[0] != null) {
                    if (actors[0].getFrameIndex() == 1) {
                        if (flashFlag == 0) {
                            flashFlag = 1;
                            fillRectangle(bufferGraphics, 16777215, 0, 0, canvasWidth, canvasHeight);
                        }
                    } else flashFlag = 0;
                    for (int i = 0; i < actors.length; i++)
                        if (actors[i] != null) actors[i].paintAt(bufferGraphics, mapOffsetX, mapOffsetY, now);
                }
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
            case 3:
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                bufferGraphics.drawImage(snoopyHead, 0, 130, 0);
                bufferGraphics.setColor(16775952);
                TextRenderer.drawTypedText(bufferGraphics, GameWorld.getDialogText((byte) 15), 35, 144, 80, 10, 2, false);
                g.drawImage(screenBuffer, 0, 0, 0);
                break;
        }
    }

    /**
     * Walks a whole layer from srcIdx, one value per cell, and returns the index just past it,
     * which tells the caller where the next layer starts. With findVisible true, as drawMap is
     * called from drawGameState, every positive cell is drawn.
     */
    private int drawMapLayerIndex(Graphics g, int srcIdx, MapArray mapArray, boolean findVisible) {
        boolean visible = false;
        for (int row = 0; row < mapArray.getWidth(); row++) {
            for (int col = 0; col < mapArray.getHeight(); col++) {
                int unitId = mapArray.getValue(srcIdx++);
                if (!findVisible && row >= visibleTop && row <= visibleBottom && col >= visibleLeft && col <= visibleRight) {
                    visible = true;
                }
                if ((findVisible || visible) && unitId > 0) {
                    Image img = MapLoader.getImage(unitId);
                    Margins trigger = MapLoader.getTrigger(unitId);
                    if (img != null) {
                        // Each image is centred horizontally over its footprint and its bottom
                        // edge sits on the footprint's bottom. Example with 16-px tiles: a 2x1
                        // footprint is 32x16, and a 40x48 image gives deltaX 4 and deltaY 32, so
                        // at column 3, row 5 it is drawn at (44, 48).
                        int imgW = trigger.getLeft() * Point.getDefaultWidth();
                        int imgH = trigger.getTop() * Point.getDefaultHeight();
                        int deltaX = img.getWidth() / 2 - imgW / 2;
                        int deltaY = img.getHeight() - imgH;
                        int atX = col * Point.getDefaultWidth() - deltaX;
                        int atY = row * Point.getDefaultHeight() - deltaY;
                        g.drawImage(img, atX + mapOffsetX, atY + mapOffsetY, 0);
                    }
                }
            }
        }
        return srcIdx;
    }

    /**
     * Intro scene 14. The cover slides down 1 px every 190 ms while the story text scrolls; once
     * the text is done the monsters animate, and when none is left in state 0 the intro resets and
     * moves to scene 1.
     */
    private void openMenu(Graphics g) {
        SoundManager.play(1, -1);
        if (monsters == null) {
            monsters = new net.obranor.game.odysseus.Monster[10];
            for (int i = 0; i < monsters.length; i++)
                monsters[i] = new net.obranor.game.odysseus.Monster();
        }
        // Only on the first frame after resetScroll is introOffsetY -40, so the text scroll
        // position is set once per intro.
        if (introOffsetY == -40)
            TextRenderer.scrollY = 145;
        g.drawImage(coverImage, 0, introOffsetY, 0);
        // hasElapsed is called first, so its shared timer keeps cycling even after the cover has
        // stopped at y 41.
        if (hasElapsed(190L) && introOffsetY <= 40) {
            introOffsetY += 1;
        }
        g.setColor(16577281);
        TextRenderer.lineHeight = 25;
        // While scrollText returns true the monsters are not touched; they update only once it
        // returns false.
        if (!TextRenderer.scrollText(g, GameWorld.getDialogText((byte) 1), 15, 55, 145, 90, 12, 50L, 2)) {
            boolean j = false;
            for (int i = 0; i < monsters.length; i++) {
                monsters[i].update();
                monsters[i].paint(g);
                if (monsters[i].getState() == 0) {
                    j = true;
                }
            }
            // j becomes true if any monster is still in state 0, so the intro ends on the first
            // frame where none is.
            if (!j) {
                resetScroll();
                GameWorld.setSceneState((byte) 1);
            }
        }
        // The 40-px black bars are drawn last, so they cover the text and monsters at the top and
        // bottom.
        fillRectangle(g, 0, 0, 0, canvasWidth, 40);
        fillRectangle(g, 0, 0, canvasHeight - 40, canvasWidth, 40);
    }

    /**
     * The first value of the map array is a fill tile, repeated across the whole map in steps of
     * its footprint. Example: a 2x2 footprint on a 24x24 map draws 12 x 12 = 144 copies. The
     * static layer then follows, and its end index is stored in mapLayerIndex for drawMapLayer.
     */
    private void drawMap(Graphics g, MapArray mapArray, boolean findVisible) {
        mapArray.rewind();
        int srcIdx = 0;
        // A fill id of 0 or below skips the fill, and the buffer keeps whatever it held before.
        int unitId = mapArray.getValue(srcIdx++);
        if (unitId > 0) {
            Margins trigger = MapLoader.getTrigger(unitId);
            for (int i = 0; i < mapArray.getWidth(); i += trigger.getTop()) {
                for (int j = 0; j < mapArray.getHeight(); j += trigger.getLeft()) {
                    Image img = MapLoader.getImage(unitId);
                    if (img != null) {
                        int imgW = trigger.getLeft() * Point.getDefaultWidth();
                        int imgH = trigger.getTop() * Point.getDefaultHeight();
                        int deltaX = img.getWidth() / 2 - imgW / 2;
                        int deltaY = img.getHeight() - imgH;
                        int atX = j * Point.getDefaultWidth() - deltaX;
                        int atY = i * Point.getDefaultHeight() - deltaY;
                        g.drawImage(img, atX + mapOffsetX, atY + mapOffsetY, 0);
                    }
                }
            }
        }
        mapLayerIndex = drawMapLayerIndex(g, srcIdx, mapArray, findVisible);
    }

    /**
     * Top bar: shown when the player is below row 3 and no dialog is open, and filled in a
     * different colour when the mode's goal is met. Bottom 30-px panel: shown when the player is
     * more than five rows above the map bottom, and holds health, mana, the level digit and the
     * time.
     */
    private void drawHud(Graphics g) {
        try {
            Human player = game.getCurrentEntity();
            if (player == null) return;
            if (player.getPosition().y > 3 && !GameWorld.dialogActive) {
                boolean skillReady = false;
                switch (GameWorld.mode) {
                    case 0:
                    case 1:
                        // Modes 0 and 1 need three stacked gems, modes 2 to 4 need seven, mode 5
                        // needs seven collected before the goal is reached, and mode 6 always
                        // counts as ready.
                        if (GameWorld.stackSize >= 3)
                            skillReady = true;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (GameWorld.stackSize >= 7)
                            skillReady = true;
                        break;
                    case 5:
                        if (GameWorld.collectedCount >= 7 && !GameWorld.goalReached)
                            skillReady = true;
                        break;
                    case 6:
                        skillReady = true;
                        break;
                }
                if (skillReady) {
                    fillRectangle(g, 11334149, 0, 0, labelImage.getWidth(), labelImage.getHeight());
                } else {
                    fillRectangle(g, 13662232, 0, 0, labelImage.getWidth(), labelImage.getHeight());
                }
                g.drawImage(labelImage, 0, 0, 0);
                // Gems are spaced 16 px apart from x 44, so the seventh lands at x 140.
                for (int i = 0; i < GameWorld.stackSize; i++) {
                    g.drawImage(getGemImage(GameWorld.stack[i]), 44 + i * 16, 3, 0);
                }
            }
            if (player.getPosition().y < MapLoader.getMapArray().getWidth() - 5 && !GameWorld.dialogActive) {
                // Four rectangles, each inset 1 px more than the last, draw a bevelled frame for
                // the 30-px panel.
                int i = 30;
                g.setColor(9259792);
                g.fillRect(0, canvasHeight - i, canvasWidth, i);
                g.setColor(13600519);
                g.fillRect(1, canvasHeight - i + 1, canvasWidth - 2, i - 2);
                g.setColor(16169224);
                g.fillRect(2, canvasHeight - i + 2, canvasWidth - 4, i - 4);
                g.setColor(12471560);
                g.fillRect(3, canvasHeight - i + 3, canvasWidth - 6, i - 6);
                int j = 2;
                int n = player.getHp();
                // Health is split into five bar segments of hpImage width each.
                int i1 = (int) FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(n), GameWorld.levelSeed), FixedMath.toFixed(hpImage.getWidth() * 5)));
                // Example with hpImage 10 px wide and hp at 47% of levelSeed: i1 is about 23, so
                // two segments are full (i2 = 2), 3 px of the third are red (i3 = 3) and the
                // remaining two are white.
                int i2 = i1 / hpImage.getWidth();
                int i3 = i1 % hpImage.getWidth();
                int i4 = canvasHeight - i + j + 3;
                for (int i5 = 0; i5 < 5; i5++) {
                    if (i2 > i5) {
                        g.setColor(14627043);
                        g.fillRect(40 + i5 * (hpImage.getWidth() + j), i4, hpImage.getWidth(), hpImage.getHeight());
                    } else if (i2 == i5) {
                        g.setColor(16777215);
                        g.fillRect(40 + i5 * (hpImage.getWidth() + j), i4, hpImage.getWidth(), hpImage.getHeight());
                        g.setColor(14627043);
                        g.fillRect(40 + i5 * (hpImage.getWidth() + j), i4, i3, hpImage.getHeight());
                    } else {
                        g.setColor(16777215);
                        g.fillRect(40 + i5 * (hpImage.getWidth() + j), i4, hpImage.getWidth(), hpImage.getHeight());
                    }
                    g.drawImage(hpImage, 40 + i5 * (hpImage.getWidth() + j), i4, 0);
                }
                i4 += hpImage.getHeight() + j;
                int maxMana = player.getMaxMana();
                int i7 = player.getMana();
                int i5 = 5 * (hpImage.getWidth() + j);
                // The mana bar shows mana over max mana scaled to the full row width, 5 * (segment
                // width + 2). With a 10 px hpImage that is 60 px. It starts at x 40, as the hp
                // segments do.
                int i8 = (int) FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(i7), FixedMath.toFixed(maxMana)), FixedMath.toFixed(i5)));
                g.setColor(16777215);
                g.fillRect(40, i4, i5, 5);
                g.setColor(16584451);
                g.fillRect(40, i4, i8, 5);
                g.setColor(0);
                g.drawRect(40, i4, i5, 5);
                // y 178 is the panel top, 208 - 30, so the head sits in the panel's left corner.
                g.drawImage(snoopyHead, 5, 178, 0);
                i4 = canvasHeight - i + j + 3;
                // The level digit and time start 5 px right of the bars: x = 40 + 5*(w + 2) + 5.
                int i9 = 40 + 5 * (hpImage.getWidth() + j) + 5;
                int i10 = i4 + 5;
                g.drawImage(lvImage, i9, i10, 0);
                g.drawImage(digitImages[GameWorld.counter], i9 + lvImage.getWidth() + 3, i10 + 2, 0);
                i9 += lvImage.getWidth() + digitImages[GameWorld.counter].getWidth() + 8;
                i10 += 2;
                g.drawImage(expImage, i9, i10, 0);
                i9 += expImage.getWidth() + 3;
                // Splits elapsedTime into hundreds, tens and ones, so 347 draws 3, 4, 7. A value
                // of 1000 or more gives an index past 9, and the catch below then ends the HUD for
                // that frame.
                int i11 = GameWorld.elapsedTime / 100;
                int i12 = (GameWorld.elapsedTime - i11 * 100) / 10;
                int i13 = GameWorld.elapsedTime - i11 * 100 - i12 * 10;
                g.drawImage(digitImages[i11], i9, i10, 0);
                i9 += digitImages[i11].getWidth();
                g.drawImage(digitImages[i12], i9, i10, 0);
                i9 += digitImages[i12].getWidth();
                g.drawImage(digitImages[i13], i9, i10, 0);
            }
        } catch (Exception localException) {
        }
    }

    // Draws the visible part of the object layer: fixed images, humans and actors.
    private int drawMapLayer(Graphics g, int srcIdx, MapArray mapArray) {
        // Reads only the visible cells, each addressed directly. Example with 24 columns, srcIdx
        // 600, row 3, column 5: 600 + 24*3*3 + 3*5 = 831. Kind 0 is a fixed image, kind 1 a human
        // found by its slot id, and kind 2 an actor found by its session id.
        for (int i = visibleTop; i < visibleBottom; i++) {
            // Rows are drawn top to bottom, so objects in lower rows overlap those above them.
            for (int j = visibleLeft; j < visibleRight; j++) {
                int atIdx = srcIdx + mapArray.getHeight() * 3 * i;
                atIdx += 3 * j;
                int unitId = mapArray.getValue(atIdx);
                if (unitId > 0) {
                    int srcKind = mapArray.getValue(atIdx + 1);
                    Object mapObj = null;
                    Margins trigger = MapLoader.getTrigger(unitId);
                    switch (srcKind) {
                        case 0:
                            Image img = MapLoader.getImage(unitId);
                            if (img != null) {
                                int imgW = trigger.getLeft() * Point.getDefaultWidth();
                                int imgH = trigger.getTop() * Point.getDefaultHeight();
                                int deltaX = img.getWidth() / 2 - imgW / 2;
                                int deltaY = img.getHeight() - imgH;
                                int atX = j * Point.getDefaultWidth() - deltaX;
                                int atY = i * Point.getDefaultHeight() - deltaY;
                                g.drawImage(img, atX + mapOffsetX, atY + mapOffsetY, 0);
                            }
                            break;
                        case 1:
                            int uid = mapArray.getValue(atIdx + 2);
                            Human human = game.getEntityById(uid);
                            if (human != null)
                                human.draw(g, mapOffsetX, mapOffsetY, now);
                            break;
                        case 2:
                            int sid = mapArray.getValue(atIdx + 2);
                            Actor task = game.getTask(sid);
                            if (task != null)
                                task.paintAt(g, mapOffsetX, mapOffsetY, now);
                            break;
                    }
                }
            }
        }
        return srcIdx;
    }

    /**
     * Blanks the screen, hands nextState to GameWorld and makes p3 the local sceneState.
     */
    private void switchScene(Graphics g, byte nextState, int p2, int p3, int p4) {
        fillRectangle(g, 0, 0, 0, canvasWidth, canvasHeight);
        GameWorld.setSceneState(nextState);
        sceneState = p3;
        switchPending = false;
    }

    /**
     * Level lifecycle inside scene 5. Step 0 drops the old world and starts the map loader, step 1
     * waits for it and builds the world, step 2 routes mode 6 to a cutscene, step 3 plays. Steps 4
     * and 5 are the story and tutorial cutscenes.
     */
    private void drawGameState(Graphics g) {
        // updateScroll runs before every step, even while loading; without a world it only clamps
        // the offsets.
        updateScroll();
        switch (sceneState) {
            case 0:
                fillRectangle(g, 0, 0, 0, canvasWidth, canvasHeight);
                if (game != null) {
                    game.clearAll();
                }
                game = null;
                // A new level always starts with the view at the map's top-left corner.
                mapOffsetX = 0;
                mapOffsetY = 0;
                // LoadTask 1 runs loadConfig, which reads mapFiles[GameWorld.mode], so the mode
                // must be set before this step.
                new Thread(new LoadTask((byte) 1)).start();
                sceneState = 1;
                break;
            case 1:
                // GameWorld state must be cleared before the new world is built. Units are placed
                // before removeTasksByStack, and the static layer is drawn into mapBuffer before the
                // visible range is computed. sceneReady is cleared so the next load waits again.
                if (sceneReady) {
                    GameWorld.clearDialog();
                    GameWorld.saveGame();
                    sceneStart = now;
                    game = new GameWorld();
                    placeUnits(MapLoader.getMapArray());
                    game.removeTasksByStack();
                    game.processTasks(MapLoader.getMapArray());
                    drawMap(mapBuffer.getGraphics(), MapLoader.getMapArray(), true);
                    updateVisibleRange();
                    sceneState = 2;
                    sceneReady = false;
                }
                drawLoadingBar(g);
                break;
            case 2:
                switch (GameWorld.mode) {
                    case 6:
                        if (!GameWorld.goalReached) {
                            subState = 0;
                            sceneState = 4;
                        } else {
                            subState = 0;
                            sceneState = 5;
                        }
                        return;
                    default:
                        sceneState = 3;
                        return;
                }
            case 3:
                // Entities in the visible range are notified only while no dialog is open.
                if (!GameWorld.dialogActive) {
                    game.notifyEntitiesInArea(visibleTop, visibleLeft, visibleBottom, visibleRight);
                }
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                drawHud(bufferGraphics);
                g.drawImage(screenBuffer, 0, 0, 0);
                // Dialog text is drawn straight onto the screen after the buffer copy, so it lies
                // above the map and HUD.
                drawStatusText(g);
                drawFlyingBat(g);
                clearTransitionFlag(g);
                break;
            case 4:
                drawStoryScene(g);
                break;
            case 5:
                drawTutorialScene(g);
                break;
        }
    }

    private void drawPanelText(Graphics g, String p1, int pages) {
        g.drawString(p1, 88 - Font.getDefaultFont().substringWidth(p1, 0, p1.length()) / 2, 2, 0);
        for (int i1 = 0; i1 < pageLines.length; i1++)
            g.drawString(pageLines[i1], 5, 20 + i1 * 15, 0);
        if (pages > 1) {
            String s = selectedPage + "/" + pages;
            g.drawString(s, 88 - Font.getDefaultFont().substringWidth(s, 0, s.length()) / 2, 195, 0);
        }
    }

    /**
     * Stops sound, blanks the screen and draws a 109-px bar scaled by loaded images over
     * imageCount. Example: 30 of 60 loaded gives a 54-px fill inside the frame at (21, 182).
     */
    private void drawLoadingBar(Graphics g) {
        SoundManager.stop();
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(16777215);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
        int i = (int) FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(MapLoader.loadedImages), FixedMath.toFixed(MapLoader.imageCount)), FixedMath.toFixed(109L)));
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(23, 184, i, 2);
        bufferGraphics.drawRect(21, 182, 112, 5);
        g.drawImage(screenBuffer, 0, 0, 0);
    }

    /**
     * Splits orderText into 12-character lines drawn 25 px apart from y 70. Example: 30 characters
     * give the ranges 0-12, 12-24 and 24-30. A length that is a multiple of 12 adds an empty last
     * line. Price and footers come from loadSettings.
     */
    private void drawOrderPrompt(Graphics g) {
        g.setFont(Font.getFont(0, 0, 8));
        String[] tempText = new String[this.orderText.length() / 12 + 1];
        int realH = canvasHeight - 20;
        int totalH = canvasHeight;
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, totalH);
        g.setColor(1825809);
        g.drawRoundRect(5, 5, canvasWidth - 10, realH - 10, 20, 20);
        g.drawString("订购提示", centerX(font, "订购提示"), 8, 0);
        g.drawLine(5, 30, canvasWidth - 5, 30);
        for (int i = 0; i < this.orderText.length() / 12 + 1; i++) {
            if (i != this.orderText.length() / 12)
                tempText[i] = this.orderText.substring(12 * i, 12 * (i + 1));
            else
                tempText[i] = this.orderText.substring(12 * i, this.orderText.length());
            g.drawString(tempText[i], 10, 70 + 25 * i, 0);
        }
        g.drawString("资费：" + this.price + "元/条", 10, 150, 0);
        g.drawString(this.footerLeft, 2, realH + 2, 0);
        g.drawString(this.footerRight, canvasWidth - Font.getDefaultFont().substringWidth(this.footerRight, 0, this.footerRight.length()) - 2, realH, 0);
    }

    /**
     * Draws through the platform's DirectGraphics, obtained from the first Graphics passed in and
     * then reused for every call.
     */
    public static void drawImageDirect(Graphics g, Image img, int x, int y, int anchor) {
        if (directGraphicsCache == null)
            directGraphicsCache = DirectUtils.getDirectGraphics(g);
        directGraphicsCache.drawImage(img, x, y, 0, anchor);
    }

    /**
     * Stops sound and draws the pause frame. The left label resumes and the right one exits,
     * matching the paused branch of keyPressed.
     */
    private void drawPauseMenu(Graphics g) {
        SoundManager.stop();
        int realH = canvasHeight - 20;
        int totalH = canvasHeight;
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, totalH);
        g.setColor(1825809);
        g.drawRoundRect(5, 5, canvasWidth - 10, realH - 10, 20, 20);
        g.drawString("游戏暂停", centerX(font, "游戏暂停"), 8, 0);
        g.drawLine(5, 30, canvasWidth - 5, 30);
        g.drawString("继续", 2, realH, 0);
        g.drawString("退出", canvasWidth - Font.getDefaultFont().substringWidth("退出", 0, "退出".length()) - 2, realH, 0);
    }

    private void startGameScene(Graphics g) {
        GameWorld.setSceneState((byte) 5);
    }

    /**
     * Step 0 starts a loader and waits; step 2 shows the level list with a wrapping cursor; steps
     * 3 and 4 load the chosen level; steps 5 and 6 load the images if needed. It finally enters
     * scene 5 with sceneState 0, so drawGameState starts a fresh map load.
     */
    private void drawProgressScreen(Graphics g) {
        switch (sceneState) {
            case 0:
                loadDone = false;
                new Thread(new LoadTask(LoadTask.TASK_PROGRESS)).start();
                sceneState = 1;
                break;
            case 1:
                drawLoadingBar(g);
                if (loadDone)
                    sceneState = 2;
                break;
            case 2:
                int realH = canvasHeight - 20;
                int totalH = canvasHeight;
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, totalH);
                g.setColor(1825809);
                g.drawRoundRect(5, 5, canvasWidth - 10, realH - 10, 20, 20);
                g.drawString("游戏进度", centerX(font, "游戏进度"), 8, 0);
                g.drawLine(5, 30, canvasWidth - 5, 30);
                g.drawString("选择", 2, realH, 0);
                g.drawString("退出", canvasWidth - Font.getDefaultFont().substringWidth("退出", 0, "退出".length()) - 2, realH, 0);
                // The cursor wraps: -1 becomes the last index, and one past the end becomes 0.
                if (levelCursor < 0) {
                    levelCursor = levelList.length - 1;
                } else if (levelCursor >= levelList.length) {
                    levelCursor = 0;
                }
                for (int i = 0; i < levelList.length; i++) {
                    if (levelCursor == i)
                        g.setColor(16773376);
                    else
                        g.setColor(1825809);
                }
                break;
            case 3:
                loadDone = false;
                new Thread(new LoadTask(LoadTask.TASK_LEVEL)).start();
                sceneState = 4;
                break;
            case 4:
                if (loadDone) {
                    levelCursor = 0;
                    GameWorld.mode = 0;
                    GameWorld.savedHp = 0;
                    sceneState = 5;
                    levelList = null;
                }
                break;
            case 5:
                if (!resourcesLoaded) {
                    new Thread(new LoadTask((byte) 2)).start();
                    sceneState = 6;
                } else {
                    GameWorld.setSceneState((byte) 5);
                    sceneState = 0;
                }
                break;
            case 6:
                drawLoadingBar(g);
                if (resourcesLoaded) {
                    GameWorld.setSceneState((byte) 5);
                    sceneState = 0;
                }
                break;
        }
    }

    /**
     * Draws four 20-px cells at x 41, 63, 85 and 107. States 1 to 3 fill one to three cells as the
     * sender steps forward. State 4, while send runs, fills one more cell every 500 ms and
     * restarts after 2000 ms. States 5 and 6 show attackText or lossText.
     */
    private void drawSendingScreen(Graphics g) {
        g.setFont(Font.getFont(0, 0, 8));
        int realH = this.canvasHeight - 20;
        int totalH = this.canvasHeight;
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, totalH);
        g.setColor(1825809);
        g.drawRoundRect(5, 5, this.canvasWidth - 10, realH - 10, 20, 20);
        g.drawRect(40, 95, 86, 15);
        g.drawRect(39, 94, 88, 17);
        g.drawString("发送中...", 40, 75, 0);
        switch (smsState) {
            case 1:
                g.fillRect(41, 96, 20, 14);
                break;
            case 2:
                g.fillRect(41, 96, 20, 14);
                g.fillRect(63, 96, 20, 14);
                break;
            case 3:
                g.fillRect(41, 96, 20, 14);
                g.fillRect(63, 96, 20, 14);
                g.fillRect(85, 96, 20, 14);
                break;
            case 4:
                // Uses the shared waitStart, so it must be 0 when state 4 begins for the animation
                // to start at one cell.
                if (waitStart == 0L)
                    waitStart = now;
                if (now - waitStart > 500L)
                    g.fillRect(41, 96, 20, 14);
                if (now - waitStart > 1000L)
                    g.fillRect(63, 96, 20, 14);
                if (now - waitStart > 1500L)
                    g.fillRect(85, 96, 20, 14);
                if (now - waitStart > 2000L) {
                    g.fillRect(107, 96, 20, 14);
                    waitStart = 0L;
                }
                break;
            case 5:
                g.setColor(0);
                g.fillRect(35, 75, 100, 80);
                g.setColor(1825809);
                g.drawRect(35, 75, 100, 80);
                g.drawString(this.attackText, 60, 110, 0);
                g.drawString(this.footerText, 2, realH + 2, 0);
                break;
            case 6:
                g.setColor(0);
                g.fillRect(35, 75, 100, 80);
                g.setColor(1825809);
                g.drawRect(35, 75, 100, 80);
                g.drawString(this.lossText, 60, 110, 0);
                g.drawString(this.footerText, 2, realH + 2, 0);
                break;
        }
    }

    /**
     * The text sits at y = 208/2 - 30 = 74, centred horizontally.
     */
    private void drawCenteredText(Graphics g, int bgColor, String text, int textColor) {
        g.setColor(bgColor);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(textColor);
        g.drawString(text, centerX(font, text), canvasHeight / 2 - 30, 0);
    }

    /**
     * In mode 5 the dialog is drawn at the top of the screen; in every other mode it is drawn at
     * the bottom, over the HUD panel.
     */
    private void drawStatusText(Graphics g) {
        if (GameWorld.dialogActive)
            switch (GameWorld.mode) {
                case 5:
                    g.drawImage(snoopyHead, 0, 1, 0);
                    g.setColor(16775952);
                    TextRenderer.drawTypedText(g, GameWorld.dialogText, 40, 25, 80, 10, 2, false);
                    break;
                default:
                    g.drawImage(snoopyHead, 0, 130, 0);
                    g.setColor(16775952);
                    TextRenderer.drawTypedText(g, GameWorld.dialogText, 35, 144, 80, 10, 2, false);
            }
    }

    /**
     * Story dialog of scene 1: steps 0 to 4 show dialogs 2 to 6, alternating the left and right
     * portraits, and keyPressed advances sceneState. Step 5 enters play with sceneState 0.
     */
    private void drawBottomButtons(Graphics g) {
        g.drawImage(barImage, 0, 40, 0);
        fillRectangle(g, 0, 0, 0, canvasWidth, 40);
        fillRectangle(g, 0, 0, canvasHeight - 40, canvasWidth, 40);
        TextRenderer.lineHeight = 15;
        switch (sceneState) {
            case 0:
                g.drawImage(snoopyHead, 5, canvasHeight - 48, 0);
                g.setColor(16777215);
                int x = 5 + snoopyHead.getWidth() + 5;
                int y = canvasHeight - 33;
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 2), x, y, 50, 10, 2, false);
                break;
            case 1:
                g.drawImage(thiefHead, canvasWidth - thiefHead.getWidth() - 5, canvasHeight - 48, 0);
                g.setColor(16777215);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 3), 5, canvasHeight - 33, 50, 10, 2, false);
                break;
            case 2:
                g.drawImage(snoopyHead, 5, canvasHeight - 48, 0);
                g.setColor(16777215);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 4), 5 + snoopyHead.getWidth() + 5, canvasHeight - 33, 50, 10, 2, false);
                break;
            case 3:
                g.drawImage(thiefHead, canvasWidth - thiefHead.getWidth() - 5, canvasHeight - 48, 0);
                g.setColor(16777215);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 5), 5, canvasHeight - 33, 50, 10, 2, false);
                break;
            case 4:
                g.drawImage(snoopyHead, 5, canvasHeight - 48, 0);
                g.setColor(16777215);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 6), 5 + snoopyHead.getWidth() + 5, canvasHeight - 33, 50, 10, 2, false);
                break;
            case 5:
                GameWorld.setSceneState((byte) 5);
                sceneState = 0;
                break;
        }
    }

    /**
     * Draws ten vertical and ten horizontal bars 21 px apart whose thickness shrinks from 20 px by
     * 2 per call, then blocks 40 ms. Example: at wipeStep 10 the bars are 10 px thick. It returns
     * false from the twelfth call on, and wipeStep is not reset.
     */
    private boolean drawFadeIn(Graphics g, int height, int width) {
        if (wipeStep > 20) return false;
        for (int i = 0; i < 10; i++) {
            g.setColor(15725265);
            g.fillRect(0 + i * 21, 0, 20 - wipeStep, height);
            g.fillRect(0, 0 + i * 21, width, 20 - wipeStep);
            g.setColor(16776960);
        }
        wipeStep += 2;
        sleepMs(40);
        return true;
    }

    /**
     * Closes black bars from the top and bottom 4 px per call. With 208 px, heights 0 to 104 take
     * 27 calls; the next call resets to 0 and returns false.
     */
    private boolean drawCurtain(Graphics g) {
        if (curtainHeight > canvasHeight / 2) {
            curtainHeight = 0;
            return false;
        }
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, curtainHeight);
        g.fillRect(0, canvasHeight - curtainHeight, canvasWidth, curtainHeight);
        curtainHeight += 4;
        return true;
    }

    private void fillRectangle(Graphics g, int color, int px, int py, int w, int h) {
        g.setColor(color);
        g.fillRect(px, py, w, h);
    }

    /**
     * Maps the seven gem item ids to images; any other id gives null. Graphics.drawImage throws on
     * a null image, and drawHud's catch absorbs that.
     */
    private Image getGemImage(int feature) {
        switch (feature) {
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
     * Pauses whenever the canvas leaves the screen, within the scenes pauseGame allows.
     */
    protected void hideNotify() {
        pauseGame();
    }

    /**
     * Returns true once at least timeout ms have passed, restarting the wait each time. Example
     * with 190: the intro cover moves about once every 190 ms.
     */
    private boolean hasElapsed(long timeout) {
        if (waitStart == 0L)
            waitStart = now;
        if (now - waitStart >= timeout) {
            waitStart = 0L;
            return true;
        }
        return false;
    }

    /**
     * While paused, only the soft keys act: left resumes through startTimer and right returns to
     * the menu. Otherwise the key is handled by the current GameWorld scene.
     */
    protected void keyPressed(int keyCode) {
        if (paused) {
            // The timer is already running by then, so startTimer only clears paused.
            if (keyCode == -6) {
                startTimer();
                return;
            }
            if (keyCode == -7) {
                GameWorld.setSceneState((byte) 0);
                buildMenuItems();
                onGameReset();
                paused = false;
                return;
            }
            return;
        }
        switch (GameWorld.getSceneState()) {

            case 1:
                if (keyCode == -6)
                    pauseGame();
                if ((keyCode == KEY_5) || (keyCode == KEY_FIRE)) {
                    // With TextRenderer.state 0 the press moves to the next dialog step; with
                    // state 1 it goes to requestAdvance.
                    switch (TextRenderer.state) {
                        case 0:
                            TextRenderer.resetTyping();
                            sceneState += 1;
                            break;
                        case 1:
                            TextRenderer.requestAdvance();
                            break;
                    }
                } else if (keyCode == -7) {
                    // The right soft key skips the rest of the story and enters play at load step
                    // 0.
                    TextRenderer.resetTyping();
                    GameWorld.setSceneState((byte) 5);
                    sceneState = 0;
                    return;
                }
                break;
            case 5:
                if (keyCode == -6) {
                    pauseGame();
                }
                handleSceneKey(keyCode, true);
                break;
            case 12:
                if (keyCode == -7) {
                    GameWorld.setSceneState((byte) 0);
                    selectedPage = 1;
                    pageLines = null;
                } else if ((keyCode == -6) || (keyCode == KEY_8) || (keyCode == KEY_5) || (keyCode == KEY_DOWN_ARROW)) {
                    moveMenuCursor(4, scrollForward);
                } else if ((keyCode == KEY_2) || (keyCode == KEY_UP_ARROW)) {
                    moveMenuCursor(4, scrollBack);
                }
                break;
            case 13:
                if (keyCode == -7) {
                    GameWorld.setSceneState((byte) 0);
                    selectedPage = 1;
                    pageLines = null;
                }
                break;
            case 0:
                if ((keyCode == KEY_5) || (keyCode == KEY_FIRE) || (keyCode == -6)) {
                    // When saved record stores exist the menu has a continue entry at index 1, so
                    // every later entry shifts by one. The two branches must follow
                    // buildMenuItems' two layouts.
                    if (GameWorld.hasRecordStores()) {
                        switch (menuIndex) {
                            case 0:
                                waitStart = 0L;
                                sceneState = 0;
                                // New game: scene 10 starts image loading, scene 11 waits for it,
                                // and then the intro (scene 14) runs. The logo image is no longer
                                // needed.
                                GameWorld.setSceneState((byte) 10);
                                logoImage = null;
                                break;
                            case 1:
                                // Continue goes the same way but sets continueGame, so scene 11
                                // loads the saved game instead of showing the intro.
                                continueGame = true;
                                GameWorld.setSceneState((byte) 10);
                                logoImage = null;
                                waitStart = 0L;
                                sceneState = 0;
                                break;
                            case 2:
                                if (SoundManager.enabled) {
                                    SoundManager.enabled = false;
                                    SoundManager.stop();
                                } else {
                                    SoundManager.enabled = true;
                                }
                                break;
                            case 3:
                                GameWorld.setSceneState((byte) 12);
                                moveMenuCursor(4, noDirection);
                                break;
                            case 4:
                                GameWorld.setSceneState((byte) 13);
                                moveMenuCursor(1, noDirection);
                                break;
                            case 5:
                                midlet.notifyDestroyed();
                        }
                    } else {
                        switch (menuIndex) {
                            case 0:
                                waitStart = 0L;
                                sceneState = 0;
                                GameWorld.setSceneState((byte) 10);
                                logoImage = null;
                                break;
                            case 1:
                                if (SoundManager.enabled) {
                                    SoundManager.enabled = false;
                                    SoundManager.stop();
                                } else {
                                    SoundManager.enabled = true;
                                }
                                break;
                            case 2:
                                GameWorld.setSceneState((byte) 12);
                                moveMenuCursor(4, noDirection);
                                break;
                            case 3:
                                GameWorld.setSceneState((byte) 13);
                                moveMenuCursor(1, noDirection);
                                break;
                            case 4:
                                midlet.notifyDestroyed();
                        }
                    }
                } else if ((keyCode == KEY_4) || (keyCode == KEY_LEFT_ARROW)) {
                    // Left moves to the next entry and right to the previous one, both wrapping.
                    // Example with five entries: index 4 plus one becomes 0.
                    menuIndex += 1;
                    if (menuIndex >= menuItems.length)
                        menuIndex = 0;
                } else if ((keyCode == KEY_6) || (keyCode == KEY_RIGHT_ARROW)) {
                    menuIndex -= 1;
                    if (menuIndex < 0)
                        menuIndex = (menuItems.length - 1);
                }
                break;
            case 14:
                // Fire or 5 skips the rest of the intro and goes to the story dialog.
                if (keyCode == -6)
                    pauseGame();
                if ((keyCode == KEY_5) || (keyCode == KEY_FIRE)) {
                    resetScroll();
                    GameWorld.setSceneState((byte) 1);
                }
                break;
            case 7:
                // On game over, 5 or fire returns to the menu after the reset hook, rebuilding the
                // menu in case the record stores changed.
                if ((keyCode == KEY_5) || (keyCode == KEY_FIRE)) {
                    onGameReset();
                    buildMenuItems();
                    GameWorld.setSceneState((byte) 0);
                }
                break;
            case 9:
                if ((keyCode == KEY_5) || (keyCode == KEY_FIRE)) {
                    GameWorld.setSceneState((byte) 0);
                    buildMenuItems();
                }
                break;
            case 15:
                // Only state -1 accepts the send key. 0 is set before the send is scheduled: it stops
                // a second left press, and never overwrites the state the sender thread sets; the
                // press that sends ends here, so it can't also take the sender's result.
                if ((smsState == -1) && (keyCode == -6)) {
                    this.smsText = this.smsContent;
                    smsState = 0;
                    new Timer().schedule(new SmsSender(this), 0L);
                    break;
                } else if ((smsState == -1) && (keyCode == -7)) {
                    buildMenuItems();
                    timerStarted = true;
                    GameWorld.setSceneState((byte) 0);
                }
                // After a successful send, the purchase tier is raised and stored, and play
                // resumes directly in the game scene.
                if ((smsState == 5) && (keyCode == -6)) {
                    GameWorld.purchaseTier++;
                    GameWorld.saveBuyFlag();
                    timerStarted = true;
                    GameWorld.setSceneState((byte) 5);
                    smsState = -1;
                }
                // After a failed send, the left soft key returns to the prompt so the order can be
                // tried again.
                if ((smsState == 6) && (keyCode == -6)) {
                    smsState = -1;
                }
                break;
        }
    }

    /**
     * Only play reacts to releases. pressed = false puts moveCommand back to 4, so movement lasts
     * while the key is held.
     */
    protected void keyReleased(int keyCode) {
        switch (GameWorld.getSceneState()) {
            case 5:
                handleSceneKey(keyCode, false);
                break;
        }
    }

    /**
     * Steps selectedPage, wraps it to 1..pageCount, then rebuilds pageLines for help (scene 12) or
     * about (scene 13). noDirection keeps the page and only rebuilds. Example with 4 pages:
     * forward from 4 gives 1, and back from 1 gives 4.
     */
    private void moveMenuCursor(int pageCount, byte direction) {
        if (direction == scrollForward) {
            selectedPage += 1;
        } else if (direction == scrollBack) {
            selectedPage -= 1;
        }
        if (selectedPage > pageCount) {
            selectedPage = 1;
        } else if (selectedPage <= 0) {
            selectedPage = pageCount;
        }
        // Indents the first line of each paragraph.
        String spacer = "   ";
        switch (GameWorld.getSceneState()) {
            case 12:
                switch (selectedPage) {
                    case 1:
                        pageLines = new String[11];
                        pageLines[0] = "           -- 游戏描述 -- ";
                        pageLines[1] = "";
                        pageLines[2] = spacer + spacer + "提尔在酒吧里赌博的时候";
                        pageLines[3] = "，一个小偷因为输了给不出钱";
                        pageLines[4] = "，于是拿出一张藏宝图抵押，";
                        pageLines[5] = "提尔竟然信以为真了，地图上";
                        pageLines[6] = "描述，在遥远的名叫威廉古堡";
                        pageLines[7] = "的城堡里，被囚禁着一位公主";
                        pageLines[8] = "，公主被施了魔法，一直昏睡";
                        pageLines[9] = "不醒，必须一位英雄上前吻她";
                        pageLines[10] = "，才能破除魔法。只要你和公";
                        break;
                    case 2:
                        pageLines = new String[9];
                        pageLines[0] = "           -- 游戏描述 -- ";
                        pageLines[1] = "";
                        pageLines[2] = "主结婚，城堡里的所有财富都";
                        pageLines[3] = "是你的。于是提尔开始了在威";
                        pageLines[4] = "廉古堡的迷宫探险旅行。";
                        pageLines[5] = "";
                        pageLines[6] = "";
                        pageLines[7] = "";
                        pageLines[8] = "";
                        break;
                    case 3:
                        pageLines = new String[9];
                        pageLines[0] = "           -- 游戏规则 -- ";
                        pageLines[1] = "";
                        pageLines[2] = spacer + spacer + "玩家必须寻找7颗宝石，";
                        pageLines[3] = "并把搜集到的7颗宝石放到7个";
                        pageLines[4] = "颜色的宝石祭坛上，最终BOSS";
                        pageLines[5] = "就会出现。而此时玩家需要按";
                        pageLines[6] = "照相因的顺序捡起7颗宝石，";
                        pageLines[7] = "才能杀死最终BOSS。";
                        pageLines[8] = "      ";
                        break;
                    case 4:
                        pageLines = new String[10];
                        pageLines[0] = "           -- 操作说明 -- ";
                        pageLines[1] = "";
                        pageLines[2] = spacer + spacer + "方向键上下左右和数字键";
                        pageLines[3] = "1、7、4、5玩家控制提尔行走";
                        pageLines[4] = "；数字键6攻击；在战斗的时";
                        pageLines[5] = "候，数字键9可以使用魔法。";
                        pageLines[6] = "";
                        pageLines[7] = "游戏中，左键暂停。";
                        pageLines[8] = "";
                        pageLines[9] = "";
                        break;
                }
                break;
            case 13:
                switch (selectedPage) {
                    case 1:
                        pageLines = new String[6];
                        pageLines[0] = "版权所有：";
                        pageLines[1] = "示例互动娱乐";
                        pageLines[2] = "工作室";
                        pageLines[3] = "www.gamestudio.example";
                        pageLines[4] = "";
                        pageLines[5] = "游戏版本：V1.0";
                }
                break;
        }
    }

    /**
     * Runs on a loader thread and reads the map for the current mode. sceneReady takes
     * loadMapArray's result, so a failed load leaves drawGameState on its loading bar. moveCommand
     * is reset so a move does not carry into the new level.
     */
    private void loadConfig() {
        sceneReady = false;
        sceneReady = MapLoader.loadMapArray(
                new DataInputStream(getClass().getResourceAsStream(GameWorld.mapFiles[GameWorld.mode])));
        moveCommand = 4;
    }

    /**
     * Runs on a loader thread. mapBuffer is fixed at 384x384, which limits scrolling to 208 px
     * across and 176 px down. Any exception before the last line leaves resourcesLoaded false, so
     * scene 11 keeps showing the loading bar and errorText appears.
     */
    private void loadImages() {
        try {
            mapBuffer = Image.createImage(384, 384);
            MapLoader.loadHumans(
                    new DataInputStream(getClass().getResourceAsStream("/data/gamehuman.xconf")));
            MapLoader.loadLayers(
                    new DataInputStream(getClass().getResourceAsStream("/data/gamefixity.xconf")));
            MapLoader.loadTriggers(
                    new DataInputStream(getClass().getResourceAsStream("/data/gameiteam.xconf")));
            MapLoader.loadImages(
                    new DataInputStream(getClass().getResourceAsStream("/data/gameimgc.xconf")), this.getClass());
            for (int i = 0; i < batImages.length; i++) {
                batImages[i] = Image.createImage("/img/game/bat/" + (i + 1) + ".png");
            }
            barImage = Image.createImage("/img/game/bar.png");
            snoopyHead = Image.createImage("/img/game/head_snoopy.png");
            thiefHead = Image.createImage("/img/game/head_thief.png");
            princessHead = Image.createImage("/img/game/head_princess.png");
            hpImage = Image.createImage("/img/game/hp.png");
            expImage = Image.createImage("/img/game/e.png");
            lvImage = Image.createImage("/img/game/lv.png");

            digitImages = new Image[10];
            for (int i = 0; i < digitImages.length; i++) {
                digitImages[i] = Image.createImage("/img/game/" + i + ".png");
            }
            plusImage = Image.createImage("/img/game/+.png");

            labelImage = Image.createImage("/img/game/label.png");

            gemImages = new Image[7];
            for (int i = 0; i < gemImages.length; i++) {
                gemImages[i] = Image.createImage("/img/game/gem/" + (i + 1) + ".png");
            }
            gameOverImage = Image.createImage("/img/game/gameover.png");

            resourcesLoaded = true;
        } catch (Exception localException) {
            localException.printStackTrace();
            errorText = "eooro";
        }
    }

    // Decides whether the view should scroll instead of the player moving away from the screen centre.
    private boolean needsScroll(int dir) {
        // Maps no larger than the screen plus two tiles never scroll.
        if ((MapLoader.getMapArray().getWidth() <= canvasHeight / Point.getDefaultHeight() + 2)
                && (MapLoader.getMapArray().getHeight() <= canvasWidth / Point.getDefaultWidth() + 2)) {
            return false;
        }
        // Dead zone of 15 px around the screen centre (88, 104). Example: a player at screen y 130
        // is below 119, so moving down (6) scrolls and moving up (2) does not. Inside the zone
        // everything returns false. Vertical checks come first; a direction they don't cover falls
        // through to the horizontal checks.
        int i = 15;
        int j = 15;

        int k = canvasWidth / 2;
        int m = canvasHeight / 2;
        Point localPoint = game.getCurrentEntity().getPosition();
        // Player screen position is tile times tile size, plus the entity's sub-tile pixel offset,
        // plus the map offset.
        int n = localPoint.x * Point.getDefaultWidth() + game.getCurrentEntity().getPixelX();
        int i1 = localPoint.y * Point.getDefaultHeight() + game.getCurrentEntity().getPixelY() + mapOffsetY;
        int i2 = n + mapOffsetX;
        if (i1 < m - j)
            if ((dir == 6) || (dir == 5) || (dir == 7))
                return false;
            else if ((dir == 2) || (dir == 1) || (dir == 3))
                return true;
        if (i1 > m + j)
            if ((dir == 2) || (dir == 1) || (dir == 3))
                return false;
            else if ((dir == 6) || (dir == 7) || (dir == 5)) {
                return true;
            }
        if (i2 < k - i)
            if ((dir == 0) || (dir == 7) || (dir == 1))
                return false;
            else if ((dir == 4) || (dir == 3) || (dir == 5))
                return true;
        if (i2 > k + i)
            if ((dir == 4) || (dir == 3) || (dir == 5))
                return false;
            else if ((dir == 0) || (dir == 1) || (dir == 7)) {
                return true;
            }
        return false;
    }

    /**
     * Handles play keys (step 3) and the dialog keys of the tutorial (step 5) and story (step 4)
     * cutscenes.
     */
    private void handleSceneKey(int keyCode, boolean pressed) {
        switch (sceneState) {
            case 3:
                if (GameWorld.dialogActive) {
                    if ((keyCode == KEY_5) || (keyCode == KEY_FIRE)) {
                        // While a dialog is open every other key is ignored, and 5 or fire also
                        // stops movement before moving the dialog on.
                        moveCommand = 4;
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                GameWorld.clearDialog();
                                break;
                            case 1:
                                TextRenderer.requestAdvance();
                                break;
                        }
                    }
                    return;
                }
                // Presses of 0 are counted within one second; the counter resets after five or on timeout.
                if (cheatPresses >= 5L) {
                    cheatStart = 0L;
                    cheatPresses = 0L;
                } else if (cheatPresses != 0L) {
                    if (System.currentTimeMillis() - cheatStart > 1000L) {
                        cheatStart = 0L;
                        cheatPresses = 0L;
                    }
                }
                // Seven or down sets move 0 (down), 1 or up sets 1, 4 or left sets 3, 5 or right
                // sets 2, and 6 or fire sets 6 (attack). A release of the same key sets 4.
                if ((keyCode == KEY_7) || (keyCode == KEY_DOWN_ARROW)) {
                    if (game != null)
                        if (pressed)
                            moveCommand = 0;
                        else
                            moveCommand = 4;
                } else if ((keyCode == KEY_1) || (keyCode == KEY_UP_ARROW)) {
                    if (pressed)
                        moveCommand = 1;
                    else
                        moveCommand = 4;
                } else if ((keyCode == KEY_4) || (keyCode == KEY_LEFT_ARROW)) {
                    if (pressed)
                        moveCommand = 3;
                    else
                        moveCommand = 4;
                } else if ((keyCode == KEY_5) || (keyCode == KEY_RIGHT_ARROW)) {
                    if (pressed)
                        moveCommand = 2;
                    else
                        moveCommand = 4;
                } else if ((keyCode == KEY_6) || (keyCode == KEY_FIRE)) {
                    if (pressed)
                        moveCommand = 6;
                    else
                        moveCommand = 4;
                } else if (keyCode == KEY_9) {
                    if (pressed)
                        game.playFlashSound();
                } else if (keyCode == KEY_POUND) {
                    // Pound flips toggleState between 0 and 1 on each press.
                    if (pressed) {
                        if (toggleState == 1)
                            toggleState = 0;
                        else if (toggleState == 0)
                            toggleState = 1;
                    }
                } else if ((keyCode == KEY_0) &&
                        (pressed)) {
                    // Example: five presses of 0 within one second bring cheatPresses to 5, and
                    // the next key in play clears it.
                    if (cheatStart == 0L) {
                        cheatStart = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - cheatStart < 1000L) {
                        cheatPresses += 1L;
                    }
                }
                break;
            case 5:
                // In the cutscenes only 5 acts; fire and every other key return without effect.
                if ((keyCode == KEY_5))
                    switch (subState) {
                        case 1:
                            switch (TextRenderer.state) {
                                case 0:
                                    TextRenderer.resetTyping();
                                    subState += 1;
                                    break;
                                case 1:
                                    TextRenderer.requestAdvance();
                            }
                            break;
                        case 3:
                            switch (TextRenderer.state) {
                                case 0:
                                    TextRenderer.resetTyping();
                                    GameWorld.goalReached = false;
                                    GameWorld.setSceneState((byte) 9);
                                    subState = 0;
                                    // Ending the tutorial clears goalReached and shows scene 9;
                                    // ending the story sets goalReached and requests mode 5. Both
                                    // reset the cutscene state first.
                                    resetLevelState();
                                    break;
                                case 1:
                                    TextRenderer.requestAdvance();
                            }
                            break;
                    }
                else
                    return;
                break;
            case 4:
                if ((keyCode == KEY_5))
                    switch (subState) {
                        case 3:
                        case 4:
                        case 5:
                            switch (TextRenderer.state) {
                                case 0:
                                    TextRenderer.resetTyping();
                                    subState += 1;
                                    break;
                                case 1:
                                    TextRenderer.requestAdvance();
                            }
                            break;
                        case 6:
                            switch (TextRenderer.state) {
                                case 0:
                                    TextRenderer.resetTyping();
                                    GameWorld.goalReached = true;
                                    GameWorld.requestMode((byte) 5);
                                    subState = 0;
                                    resetLevelState();
                                    break;
                                case 1:
                                    TextRenderer.requestAdvance();
                            }
                            break;
                    }
                else
                    return;
                break;
        }
    }

    /**
     * At most one frame per 50 ms is drawn, even though the timer fires every 10 ms by default.
     * Any exception from render blanks the screen and is printed.
     */
    protected void paint(Graphics g) {
        now = System.currentTimeMillis();
        if (now - lastPaintTime <= 50L)
            return;
        lastPaintTime = now;
        try {
            render(g);
            if (errorText != null) {
                g.setColor(16777215);
                // Drawn after render, so an error message overlays every scene.
                TextRenderer.drawWrappedText(g, errorText, 10, 30, 0, 10);
            }
        } catch (Exception localException) {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(16777215);
            localException.printStackTrace();
        }
    }

    /**
     * Pauses only outside the menu, game-over, help, about, logo, loading and order scenes (0, 7,
     * 9, 12, 13, -1, 11, 15, 100), and stops any movement.
     */
    protected void pauseGame() {
        if ((GameWorld.getSceneState() != 0) && (GameWorld.getSceneState() != 7) && (GameWorld.getSceneState() != 9) && (GameWorld.getSceneState() != 13) && (GameWorld.getSceneState() != 12) && (GameWorld.getSceneState() != 100) && (GameWorld.getSceneState() != -1) && (GameWorld.getSceneState() != 11) && (GameWorld.getSceneState() != 15)) {
            paused = true;
            moveCommand = 4;
        }
    }

    private void resetLevelState() {
        subState = 0;
        stepStartTime = 0L;
        actors = null;
        flashFlag = 0;
    }

    private void resetScroll() {
        introOffsetY = -40;
        monsters = null;
        TextRenderer.resetScroll();
    }

    /**
     * The cover scene calls this every frame, so leaving the menu always starts from a clean
     * session. continueGame is cleared here and set again only by the continue entry.
     */
    private void resetGame() {
        sceneState = 0;
        GameWorld.resetSession();
        resetScroll();
        resetLevelState();
        TextRenderer.resetScroll();
        TextRenderer.resetTyping();
        continueGame = false;
    }

    // Applies the current move command, scrolling the map while the player is near the screen edge.
    private void updateScroll() {
        // The view scrolls only when the world accepts the move in that direction and needsScroll
        // agrees. The offset moves opposite to the player by the entity's speed.
        switch (moveCommand) {
            case 0:
                if ((game != null) && (game.checkCurrentState((byte) 6))) {
                    if (needsScroll((byte) 6)) {
                        mapOffsetY -= game.getCurrentEntity().getSpeed();
                        updateVisibleRange();
                    }
                }
                break;
            case 1:
                if ((game != null) && (game.checkCurrentState((byte) 2))) {
                    if (needsScroll((byte) 2)) {
                        mapOffsetY += game.getCurrentEntity().getSpeed();
                        updateVisibleRange();
                    }
                }
                break;
            case 2:
                if ((game != null) && (game.checkCurrentState((byte) 0))) {
                    if (needsScroll((byte) 0)) {
                        mapOffsetX -= game.getCurrentEntity().getSpeed();
                        updateVisibleRange();
                    }
                }
                break;
            case 3:
                if ((game != null) && (game.checkCurrentState((byte) 4))) {
                    if (needsScroll((byte) 4)) {
                        mapOffsetX += game.getCurrentEntity().getSpeed();
                        updateVisibleRange();
                    }
                }
                break;
            case 4:
                if (game != null)
                    game.refreshCurrent();
                break;
            case 6:
                if (game != null)
                    game.playChopSound();
                break;
        }
        if (mapBuffer == null)
            return;
        // Clamps the view inside mapBuffer. With 384 px, mapOffsetY stays within -176..0 and
        // mapOffsetX within -208..0, so -180 becomes -176.
        int size = mapBuffer.getHeight() - canvasHeight;
        if (mapOffsetY > 0) {
            mapOffsetY = 0;
        } else if (mapOffsetY < -size) {
            mapOffsetY = (-size);
        }
        size = mapBuffer.getWidth() - canvasWidth;
        if (mapOffsetX > 0) {
            mapOffsetX = 0;
        } else if (mapOffsetX < -size) {
            mapOffsetX = (-size);
        }
    }

    /**
     * Sets a colour that steps from black to white over 2.5 s from the first call; render then
     * draws the caption in that colour, fading it in. The scene change is timed from waitStart,
     * which the logo scene set on its first frame.
     */
    private void fadeToScene(Graphics g, byte toState) {
        if (fadeStart == 0L)
            fadeStart = now;
        if (now - fadeStart < 1000L)
            g.setColor(0);
        else if (now - fadeStart < 1100L)
            g.setColor(2697513);
        else if (now - fadeStart < 1200L)
            g.setColor(6710886);
        else if (now - fadeStart < 1300L)
            g.setColor(10724002);
        else if (now - fadeStart < 1400L)
            g.setColor(15066083);
        else if (now - fadeStart < 1500L)
            g.setColor(15066083);
        else if (now - fadeStart < 2500L)
            g.setColor(16777215);
        else if (now - waitStart > 3000L) {
            waitStart = 0L;
            GameWorld.setSceneState(toState);
        }
    }

    /**
     * Keeps the midlet for notifyDestroyed, sets the repaint period and reads the order settings.
     */
    protected void initGame(GameMidlet mi, int repaintInteval) {
        midlet = mi;
        repaintIntervalValue = repaintInteval;
        loadSettings("/data/allocation.xconf");
    }

    public void render(Graphics g) {
        g.setFont(font);
        // A paused game shows only the pause screen; no scene advances.
        if (paused) {
            drawPauseMenu(g);
            return;
        }
        switch (GameWorld.getSceneState()) {
            case 5:
                g.setClip(0, 0, canvasWidth, canvasHeight);
                drawGameState(g);
                break;
            case 1:
                drawBottomButtons(g);
                break;
            case -1:
                // The logo slides in 10 px per frame to x = 88 - w/2. Example: a 100-px logo
                // starting at -100 reaches 40 after fourteen steps and is then set to 38.
                if (waitStart == 0L)
                    waitStart = now;
                fillRectangle(g, 0, 0, 0, canvasWidth, canvasHeight);
                if (logoX < canvasWidth / 2 - logoImage.getWidth() / 2) {
                    logoX += 10;
                } else {
                    logoX = canvasWidth / 2 - logoImage.getWidth() / 2;
                    fadeToScene(g, (byte) 0);
                    g.drawString("www.gamestudio.example", centerX(font, "www.gamestudio.example"), 70 + logoImage.getHeight() + 20, 0);
                }
                g.drawImage(logoImage, logoX, 70, 0);
                break;
            case 15:
                timerStarted = false;
                switch (smsState) {
                    case -1:
                        drawOrderPrompt(g);
                        break;
                    case 0:
                        drawSendingScreen(g);
                        break;
                    case 1:
                        drawSendingScreen(g);
                        break;
                    case 2:
                        drawSendingScreen(g);
                        break;
                    case 3:
                        drawSendingScreen(g);
                        break;
                    case 4:
                        drawSendingScreen(g);
                        break;
                    case 5:
                        drawSendingScreen(g);
                        break;
                    case 6:
                        drawSendingScreen(g);
                        break;
                }
                break;
            case 0:
                SoundManager.play(0, -1);
                g.drawImage(coverImage, 0, 0, 0);
                g.drawImage(coverWilliam, canvasWidth / 2 - coverWilliam.getWidth() / 2, 25, 0);
                // Resets the session on every frame of the cover scene.
                resetGame();
                g.setColor(16773376);
                String menuText = menuItems[menuIndex];
                // The music entry sits at index 1, or 2 when the continue entry exists, and gets
                // an on or off suffix.
                int soundIdx = 1;
                if (GameWorld.hasRecordStores())
                    soundIdx = 2;
                if (menuIndex == soundIdx) {
                    if (SoundManager.enabled)
                        menuText = menuText + "：开";
                    else {
                        menuText = menuText + "：关";
                    }
                }
                g.drawString(menuText, centerX(font, menuText), 168, 0);
                break;
            case 12:
                fillRectangle(g, 0, 0, 0, canvasWidth, canvasHeight);
                g.setColor(16777215);
                drawPanelText(g, "=== 游戏帮助 ===", 4);
                g.drawString("翻页", 2, 195, 0);
                g.drawString("退出", canvasWidth - textWidth(font, "退出") - 2, 195, 0);
                break;
            case 13:
                fillRectangle(g, 0, 0, 0, canvasWidth, canvasHeight);
                g.setColor(16777215);
                g.setFont(Font.getFont(0, 0, 8));
                drawPanelText(g, "=== 关 于 ===", 1);
                g.drawString("退出", canvasWidth - textWidth(font, "退出") - 2, 195, 0);
                break;
            case 11:
                // Waits for loadImages. A continued game loads its save and starts play; a new one
                // goes to the intro. The loading bar is drawn in the same frame either way.
                if (resourcesLoaded) {
                    if (continueGame) {
                        GameWorld.loadGame();
                        GameWorld.setSceneState((byte) 5);
                    } else {
                        GameWorld.setSceneState((byte) 14);
                    }
                }
                drawLoadingBar(g);
                break;
            case 7:
                // Game over in scene 7 still runs the level step, so the world keeps updating
                // under the image. Scene 9 below redraws the last view without updateScroll or
                // notify.
                drawGameState(g);
                g.drawImage(gameOverImage, canvasWidth / 2 - gameOverImage.getWidth() / 2, canvasHeight / 2 - gameOverImage.getHeight() / 2, 0);
                break;
            case 9:
                bufferGraphics.drawImage(mapBuffer, mapOffsetX, mapOffsetY, 0);
                drawMapLayer(bufferGraphics, mapLayerIndex, MapLoader.getMapArray());
                drawHud(bufferGraphics);
                g.drawImage(screenBuffer, 0, 0, 0);
                g.drawImage(gameOverImage, canvasWidth / 2 - gameOverImage.getWidth() / 2, 85, 0);
                break;
            case 14:
                openMenu(g);
                break;
            case 10:
                // Starts the image loader only if needed, then moves to scene 11 on the same
                // frame.
                if (!resourcesLoaded) {
                    new Thread(new LoadTask((byte) 2)).start();
                }
                GameWorld.setSceneState((byte) 11);
                break;
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each timer tick finishes its
     * frame before the next one.
     */
    private void repaintNow() {
        super.repaint();
        super.serviceRepaints();
    }

    /**
     * Blocks the calling thread; from drawFadeIn that is the thread running paint.
     */
    private void sleepMs(int ms) {
        try {
            Thread.currentThread();
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * The first call schedules the repeating repaint timer; later calls only clear paused.
     */
    protected void startTimer() {
        if (!timerStarted) {
            new Timer().schedule(new CanvasTimerTask(this), 0L, repaintIntervalValue);
            timerStarted = true;
        } else if (paused) {
            paused = false;
        }
    }

    // Reads the order settings: a count followed by "key:value" entries.
    private void loadSettings(String resPath) {
        try {
            InputStream resStream = getClass().getResourceAsStream(resPath);
            DataInputStream dataStream = new DataInputStream(resStream);
            int count = dataStream.readInt();
            String[] values = new String[count];
            for (int i = 0; i < count; i++) {
                values[i] = decodeText(dataStream.readUTF());
            }
            // Each value is the text after its first colon; with no colon, indexOf gives -1 and
            // the whole string is kept. The file must hold at least ten entries. An IOException
            // stops reading and leaves the remaining fields null.
            this.smsNumber = values[0].substring(values[0].indexOf(":") + 1, values[0].length());
            this.price = values[1].substring(values[1].indexOf(":") + 1, values[1].length());
            this.smsContent = values[2].substring(values[2].indexOf(":") + 1, values[2].length());
            this.orderText = values[3].substring(values[3].indexOf(":") + 1, values[3].length());
            this.orderNote = values[4].substring(values[4].indexOf(":") + 1, values[4].length());
            this.footerLeft = values[5].substring(values[5].indexOf(":") + 1, values[5].length());
            this.footerRight = values[6].substring(values[6].indexOf(":") + 1, values[6].length());
            this.attackText = values[7].substring(values[7].indexOf(":") + 1, values[7].length());
            this.lossText = values[8].substring(values[8].indexOf(":") + 1, values[8].length());
            this.footerText = values[9].substring(values[9].indexOf(":") + 1, values[9].length());
            resStream.close();
            dataStream.close();
        } catch (IOException localIOException) {
        }
    }

    /**
     * Example: text 40 px wide on the 176-px screen gives x = 88 - 20 = 68.
     */
    private int centerX(Font font, String s) {
        return canvasWidth / 2 - font.substringWidth(s, 0, s.length()) / 2;
    }

    private int textWidth(Font font, String s) {
        return font.substringWidth(s, 0, s.length());
    }

    // Recomputes the tile rows and columns covered by the screen, with a two-tile margin.
    private void updateVisibleRange() {
        // Example with 16-px tiles: mapOffsetY -100 gives top 100/16 - 2 = 4 and bottom 4 + 13 + 2
        // = 19. At offset 0, top is -2, so bottom is 13 before top is clamped to 0.
        visibleTop = Math.abs(mapOffsetY) / Point.getDefaultHeight() - 2;
        visibleBottom = visibleTop + canvasHeight / Point.getDefaultHeight() + 2;
        visibleLeft = Math.abs(mapOffsetX) / Point.getDefaultWidth() - 2;
        visibleRight = visibleLeft + canvasWidth / Point.getDefaultWidth() + 2;
        if (visibleTop < 0) {
            visibleTop = 0;
        }
        // getWidth() counts rows and getHeight() columns, matching the index layout in
        // drawMapLayer.
        if (visibleBottom > MapLoader.getMapArray().getWidth()) {
            visibleBottom = MapLoader.getMapArray().getWidth();
        }
        if (visibleLeft < 0) {
            visibleLeft = 0;
        }
        if (visibleRight > MapLoader.getMapArray().getHeight()) {
            visibleRight = MapLoader.getMapArray().getHeight();
        }
    }

    /**
     * Six entries with continue when saved record stores exist, five otherwise; keyPressed's menu
     * branches depend on this order.
     */
    private void buildMenuItems() {
        if (GameWorld.hasRecordStores()) {
            menuItems = new String[6];
            menuItems[0] = "新的游戏";
            menuItems[1] = "继续游戏";
            menuItems[2] = "音乐";
            menuItems[3] = "帮      助";
            menuItems[4] = "关      于";
            menuItems[5] = "退      出";
        } else {
            menuItems = new String[5];
            menuItems[0] = "新的游戏";
            menuItems[1] = "音乐";
            menuItems[2] = "帮      助";
            menuItems[3] = "关      于";
            menuItems[4] = "退      出";
        }
    }

    /**
     * Runs one load on its own thread. Every kind first reads the buy flag; kind 1 then loads the
     * map and kind 2 the images, while kinds 3 and 4 do nothing more.
     */
    class LoadTask implements Runnable {
        public static final byte TASK_CONFIG = 1;
        public static final byte TASK_LEVEL = 4;
        public static final byte TASK_PROGRESS = 3;
        public static final byte TASK_IMAGES = 2;
        private byte kind;

        public LoadTask(byte paramByte) {
            kind = paramByte;
        }

        public void run() {
            GameWorld.loadBuyFlag();
            if (kind == 1)
                loadConfig();
            else if (kind == 2)
                loadImages();
        }
    }

    /**
     * Runs once on its own Timer thread, so the send does not block painting; progress is reported
     * only through smsState.
     */
    static class SmsSender extends TimerTask {

        private final GameCanvas canvas;

        SmsSender(GameCanvas c) {
            this.canvas = c;
        }

        public void run() {
            sendSms(canvas.smsTarget, canvas.smsNumber, canvas.smsText);
        }

        // Sends the order message; smsState tracks the progress shown on the sending screen.
        public void sendSms(String paramString1, String paramString2, String paramString3) {
            // With a null target the canvas's smsContent is sent instead of the passed text;
            // keyPressed copies smsContent into smsText, so both hold the same message.
            String str;
            if (paramString1 != null)
                str = paramString3;
            else
                str = canvas.smsContent;
            try {
                String localObject1 = "sms://" + paramString2;
                // Each step sets the next state, so the sending screen shows how far the send got;
                // any exception sets 6 and prints the message.
                GameCanvas.smsState = 1;
                MessageConnection localMessageConnection = (MessageConnection) Connector.open(localObject1);
                GameCanvas.smsState = 2;
                TextMessage localTextMessage = (TextMessage) localMessageConnection.newMessage("text");
                GameCanvas.smsState = 3;
                localTextMessage.setAddress(localObject1);
                localTextMessage.setPayloadText(str);
                GameCanvas.smsState = 4;
                // send blocks until done; state 4 covers this wait, which the sending screen
                // animates by time.
                localMessageConnection.send(localTextMessage);
                GameCanvas.smsState = 5;
            } catch (Exception localException) {
                GameCanvas.smsState = 6;
                System.out.println("发送短消息错误：" + localException.toString());
            }
        }
    }

    /**
     * Each tick calls repaintNow on the timer thread at the period given to startTimer.
     */
    static class CanvasTimerTask extends TimerTask {
        private final GameCanvas owner;

        CanvasTimerTask(GameCanvas c) {
            owner = c;
        }

        public void run() {
            owner.repaintNow();
        }
    }
}
