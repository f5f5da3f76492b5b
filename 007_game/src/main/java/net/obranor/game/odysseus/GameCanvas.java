/*
 * Runs a whole game on one full-screen Nokia canvas. A RepaintTask asks for a repaint every
 * timerPeriod ms. paint keeps at most one frame per 50 ms and hands it to drawCurrentScreen, which
 * switches on GameController's mode to draw the logo, menu, help, story, sailing map, gameplay,
 * purchase or ending screen; keyPressed and keyReleased switch on the same mode to move between
 * screens. Gameplay has its own gameState machine: a loader thread fills the level, then each
 * frame moves the camera from pendingMove, advances the controller and draws the stage, while
 * scripted scenes step through phase and end in a ScreenWipe. Timing rests on the frame time now
 * and four start-time fields; timerStart0 and the press counter are each shared by several
 * screens, so their uses must not overlap. The purchase screen sends a text message from a
 * separate TimerTask and reads its progress back from the static smsStatus.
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
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import net.obranor.game.human.Human;
import net.obranor.game.human.Point;
import net.obranor.game.human.Stage;
import net.obranor.game.sprite.SpriteRenderer;
import net.obranor.game.text.TextRenderer;
import net.obranor.game.text.TypewriterText;
import net.obranor.game.transition.ScreenWipe;
import net.obranor.geo.FixedMath;

/**
 * As a Nokia FullCanvas it covers the whole display, and the two soft keys reach keyPressed as -6
 * and -7, the values of KEY_SOFT_LEFT and KEY_SOFT_RIGHT.
 */
public class GameCanvas extends FullCanvas {
    /**
     * Configuration texts filled by loadConfig from entries 0 to 9 of the configuration resource,
     * in the order the assignments there follow; they stay null if start was not called or reading
     * failed.
     */
    private String rightSoftkey;
    private String leftSoftkey;
    private String smsText;
    private String price;
    private String promptB;
    private String orderTip;
    private String smsPort;
    private String promptA;
    private String orderContent;
    private String footerText;
    /**
     * Passed by drawImageDirect as the DirectGraphics manipulation argument, where 8192 is
     * FLIP_HORIZONTAL and 16384 is FLIP_VERTICAL; the ROTATE_ constants below match
     * DirectGraphics' rotation values in the same way.
     */
    public static final int ANCHOR_MIDDLE = 8192;
    public static final int ANCHOR_END = 16384;
    /**
     * Sixteen in FixedMath form, the pixel height of the hp and magic icons that drawCharacterBars
     * covers in proportion to what is missing.
     */
    private static final long coverScale = FixedMath.toFixed(16L);
    /**
     * updateCamera uses these as case labels for the numeric values of pendingMove and as
     * canScroll directions, so only their numbers matter, not their names.
     */
    public static final byte MOVE_UP = 6;
    public static final byte MOVE_RIGHT = 4;
    public static final byte MOVE_DOWN = 2;
    public static final byte ACTION_ONE = 1;
    public static final byte MOVE_LEFT = 0;
    public static final byte ACTION_THREE = 3;
    /**
     * Digit key codes equal the characters' code points, as MIDP's Canvas.KEY_NUM0 to KEY_NUM9 do;
     * '5' is 53, which the handlers below use as a select key.
     */
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_7 = 55;
    public static final int KEY_8 = 56;
    public static final int KEY_9 = 57;
    public static final int KEY_BACK = -10;
    public static final int KEY_HASH = 35;
    public static final int KEY_STAR = 42;
    /**
     * Negative codes for arrows and fire; they are compared with the key code on every key event,
     * together with the digit that stands for the same direction.
     */
    public static int KEY_DOWN_ARROW = -2;
    public static int KEY_LEFT_ARROW = -3;
    public static int KEY_FIRE = -5;
    public static int KEY_RIGHT_ARROW = -4;
    public static int KEY_UP_ARROW = -1;
    /**
     * Direction codes handed to navigate_help: 0 pages forward, 1 pages back, and menuFocus, 2,
     * matches neither, so it rebuilds the current page without moving.
     */
    private byte moveDirectionUp;
    private byte moveDirectionDown;
    private byte menuFocus;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int ROTATE_90 = 90;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    /**
     * Once non-null it is drawn over every frame by paint; loadResources and loadImages set it and
     * nothing here clears it.
     */
    public static String errorMessage;
    /**
     * Vertical position of the story background, which drawStoryScreen slides from -40 down until
     * it passes 40.
     */
    private int coverY;
    /**
     * Time of the last frame actually drawn; paint skips requests that arrive within 50 ms of it.
     */
    private long lastPaintTime;
    /**
     * SmsTask sends only while this is true; keyPressed sets it when sending starts and clears it
     * after success or after a failure confirmed with the left soft key.
     */
    private boolean sending = true;
    /**
     * Step inside the scripted scene that gameState selects; handleGameKey increments it, and
     * updatePhase forces it back to 0 on every gameplay frame while GameController.pendingFlag is
     * 0.
     */
    private byte phase;
    /**
     * Start times of checkTimer's timers 1 to 3 (timerStart0 is timer 0); 0 means not armed, so
     * the first check stores now and the countdown starts there.
     */
    private long timerStart1;
    private Graphics bufferGraphics;
    private static DirectGraphics directGraphics;
    private Image buffer;
    /**
     * Filled on the first drawImageDirect call and kept for all later ones.
     */
    private static DirectGraphics directGraphicsCache;
    /**
     * World image offset on screen; updateCamera keeps it between minus the world size less the
     * screen size and 0 once worldImage exists.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Screen size is fixed by the constructor at 176 x 208 instead of being read from the canvas;
     * layout numbers throughout the class assume these values.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Only ever null in this class, so SmsTask takes the message text from smsText.
     */
    private String smsTarget = null;
    /**
     * Static so other classes can reach it; drawGameplay drops it and builds a new GameController
     * each time a level finishes loading.
     */
    public static GameController controller;
    private long timerStart2;
    /**
     * Selected status menu tab, kept within 0 and 1 by handleGameKey.
     */
    private byte tab;
    /**
     * One-based page number on the help and about screens; navigate_help wraps it within the page
     * count.
     */
    private int selectedIndex;
    /**
     * Key-driven request read by updateCamera on each gameplay frame: 0, 1, 2 and 3 move the hero,
     * 6 is the attack key, and 4, set on every key release, calls prepareHero instead.
     */
    private byte pendingMove;
    /**
     * Start of the logo screen's colour ramp in flashScreen; set on the first call and not cleared
     * afterwards.
     */
    private long fadeStart;
    /**
     * Used as the logo's x position, sliding right 10 px per frame.
     */
    private int logoY;
    /**
     * Index into menuItems of the single entry the main menu shows.
     */
    private int menuCursor;
    /**
     * During the chapter 3 map crossing: 0 while the success text shows, 1 once the story text
     * runs, which is when key 5 may skip it.
     */
    private byte subState;
    private long timerStart3;
    /**
     * Gameplay sub-state: 0 starts loading, 1 waits for the level, 2 picks an opening scene, 3 is
     * play, and 4 to 11 are scripted scenes.
     */
    private int gameState;
    /**
     * When the status menu opened; used to push GameController.startTime forward by the time spent
     * in the menu.
     */
    private long actionStart;
    /**
     * Timer 0, shared by checkTimer(0), checkDelay, checkTimeout, the sending animation, the logo
     * screen and the menu keys that clear it, so two of these must not run in the same frame.
     */
    private long timerStart0;
    private long gameStartTime;
    /**
     * Whirlpool frame on the sailing map, toggled on every map frame; chapter 3 also uses it to
     * alternate the push on the ship.
     */
    private byte iconFrame;
    /**
     * Visible tile window from updateCameraBounds, used to limit object drawing and controller
     * updates to what is on screen.
     */
    private int viewLeftTile;
    private int viewRightTile;
    private int viewTopTile;
    private int viewBottomTile;
    /**
     * Frame time set at the start of paint; every timer here measures against it, so timers only
     * advance while frames are drawn.
     */
    private long now;
    private Font font;
    private String[] helpLines;
    private Image worldImage;
    /**
     * True once startTimer has scheduled RepaintTask; the purchase screen clears it each frame and
     * its keys set it again.
     */
    private boolean timerRunning;
    /**
     * Actor spawned by drawStatusMenuScene and thought for in its phase 1; checkResetRequest drops
     * it.
     */
    private Human actor;
    private Image controlBar;
    private Image coverImage;
    private Image[] dialogBoards;
    public static Image dragonHandImage;
    private Image gameOverImage;
    private Image headAtirisy;
    private Image headBird;
    private Image headFairy;
    private Image headOdysseus;
    private Image headSunGod;
    private Image hpIcon;
    private Image logoImage;
    private Image magicBar;
    private Image magicIcon;
    public static Image[] poolMasks;
    private Image sailingMap;
    private Image shipsImage;
    private Image storyBackground;
    public static Image[] whirlpools;
    /**
     * Written by the loader thread in loadLevelData and polled by drawGameplay on the paint
     * thread.
     */
    private boolean levelReady;
    /**
     * While true drawCurrentScreen shows only the pause overlay and keyPressed handles the soft
     * keys first.
     */
    private boolean menuActive;
    private boolean inputLocked;
    /**
     * Set by loadImages after its last image; mode 11 waits for it and mode 10 skips reloading
     * when it is set.
     */
    private boolean imagesLoaded;
    /**
     * While true the status menu is drawn over the stage and the controller is not advanced.
     */
    private boolean inStatusMenu;
    /**
     * Darkening state for the new-game confirmation screen; fadeBuffer holds one ARGB pixel per
     * cover pixel.
     */
    public int fadeLevel;
    public int[] fadeBuffer;
    /**
     * Rebuilt by buildMenuItems whenever the menu is entered, since the entries depend on whether
     * a save exists.
     */
    private String[] menuItems;
    private net.obranor.game.odysseus.GameMidlet midlet;
    /**
     * Set by the continue entry so that mode 11 loads the saved game instead of showing the story.
     */
    private boolean resumeGame;
    /**
     * Milliseconds between RepaintTask runs; 10 until start replaces it.
     */
    private int timerPeriod;
    /**
     * Counter and start time of a burst of key presses, shared by the key-0 toggle in
     * handleGameKey and the key-5 crossing on the sailing map.
     */
    private long pollCount;
    private long pollStart;
    /**
     * -1 shows the order screen; 0 to 4 are steps reached by SmsTask, 5 means send returned and 6
     * that an exception was caught. Static so the task thread can write it.
     */
    public static byte smsStatus = -1;
    /**
     * Text handed to SmsTask; keyPressed copies smsText into it just before sending.
     */
    private String smsBody;

    /**
     * Sets every field to its starting value; screen size and the fields that depend on it must be
     * in place before loadResources builds the buffer.
     */
    public GameCanvas() {
        smsPort = null;
        price = null;
        smsText = null;
        orderContent = null;
        orderTip = null;
        leftSoftkey = null;
        rightSoftkey = null;
        promptA = null;
        promptB = null;
        footerText = null;
        smsBody = null;
        timerPeriod = 10;
        timerRunning = false;
        screenHeight = 0;
        screenWidth = 0;
        menuActive = false;
        lastPaintTime = 0L;
        logoY = 0;
        fadeStart = 0L;
        coverImage = null;
        logoImage = null;
        dialogBoards = null;
        headOdysseus = null;
        headFairy = null;
        headAtirisy = null;
        headSunGod = null;
        headBird = null;
        controlBar = null;
        sailingMap = null;
        shipsImage = null;
        hpIcon = null;
        magicIcon = null;
        gameOverImage = null;
        storyBackground = null;
        magicBar = null;
        fadeBuffer = null;
        fadeLevel = 1;
        selectedIndex = 1;
        helpLines = null;
        gameState = 0;
        timerStart0 = 0L;
        iconFrame = 0;
        timerStart2 = 0L;
        timerStart3 = 0L;
        // 4 is the no-request value that key releases also set.
        pendingMove = 4;
        now = 0L;
        viewTopTile = 0;
        viewLeftTile = 0;
        viewBottomTile = 0;
        viewRightTile = 0;
        menuCursor = 0;
        menuItems = null;
        pollStart = 0L;
        pollCount = 0L;
        gameStartTime = 0L;
        worldImage = null;
        buffer = null;
        bufferGraphics = null;
        font = null;
        resumeGame = false;
        imagesLoaded = false;
        levelReady = false;
        inputLocked = false;
        inStatusMenu = false;
        actionStart = 0L;
        tab = 0;
        subState = 0;
        actor = null;
        coverY = -40;
        phase = 0;
        timerStart1 = 0L;
        moveDirectionUp = 0;
        moveDirectionDown = 1;
        menuFocus = 2;
        screenHeight = 208;
        screenWidth = 176;
    }

    // config strings are stored XOR-ed with 2
    private String decode(String s) {
        // Each char is changed independently, so the result has the input's length and decoding
        // twice gives back the input.
        int l = s.length();
        char[] ac = new char[l];

        int j = 97;
        for (int i = 0; i < l; i++) {
            ac[i] = (char) (s.charAt(i) ^ 2);
        }

        return String.valueOf(ac);
    }

    /**
     * The logo must load before logoY is set, and the buffer needs the screen size from the
     * constructor. SpriteRenderer.init(15) must come before loading slots 0..14, and slot 5 is
     * never filled here. An IOException skips the remaining loads, and paint then shows
     * errorMessage on every frame.
     */
    public void loadResources() {
        try {
            coverImage = Image.createImage("/img/cover.png");
            logoImage = Image.createImage("/img/logo_obranor.png");
            // logoY is the logo's x, so starting at minus its width puts it just off the left edge
            // before it slides in.
            logoY = -logoImage.getWidth();
            buildMenuItems();
            // Off-screen image the sailing map is composed in before being copied to the screen in
            // one draw.
            buffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = buffer.getGraphics();
            // In MIDP constants this is the monospace face, plain style, small size.
            font = Font.getFont(32, 0, 8);
            // TypewriterText's height is put back to 15 after the status menu's quest tab;
            // TextRenderer's is raised to 25 by the story and map screens.
            TypewriterText.lineHeight = 15;
            TextRenderer.lineHeight = 15;
            // Slot count for the sprite sheets loaded next; each load pairs a data file with the
            // image of the same slot.
            SpriteRenderer.init(15);
            SpriteRenderer.load(0, "/data/odyssues.dat", "/img/game/odysseus.png");
            SpriteRenderer.load(1, "/data/object1.dat", "/img/game/object1.png");
            SpriteRenderer.load(2, "/data/soul.dat", "/img/game/soul.png");
            SpriteRenderer.load(3, "/data/ahis.dat", "/img/game/ahis.png");
            SpriteRenderer.load(4, "/data/faimer.dat", "/img/game/faimer.png");
            SpriteRenderer.load(6, "/data/bird.dat", "/img/game/bird.png");
            SpriteRenderer.load(7, "/data/object2.dat", "/img/game/object2.png");
            SpriteRenderer.load(8, "/data/object3.dat", "/img/game/object3.png");
            SpriteRenderer.load(9, "/data/dragon.dat", "/img/game/dragon.png");
            SpriteRenderer.load(10, "/data/bullman.dat", "/img/game/bullman.png");
            SpriteRenderer.load(11, "/data/fishman.dat", "/img/game/fishman.png");
            SpriteRenderer.load(12, "/data/dragonfire.dat", "/img/game/dragonfire.png");
            SpriteRenderer.load(13, "/data/suner.dat", "/img/game/suner.png");
            SpriteRenderer.load(14, "/data/weave.dat", "/img/game/weave.png");
        } catch (IOException exception) {
            // The text includes the exception's description, which paint then draws at (10, 30).
            errorMessage = (new StringBuffer()).append("error:").append(exception.toString()).toString();
            exception.printStackTrace();
        }
    }

    /**
     * Returns true while no more than i ms have passed since timer 0 was armed; the first call
     * after it runs out disarms it and returns false. Example with i = 500: armed at 1000, a call
     * at 1400 gives true and one at 1600 gives false, and the next call arms a new period.
     */
    private boolean checkTimeout(int i) {
        if (timerStart0 == 0L) {
            timerStart0 = now;
        }
        if (now - timerStart0 > i) {
            timerStart0 = 0L;
            return false;
        } else {
            return true;
        }
    }

    protected void onBack() {
    }

    /**
     * Shows the notice for GameController.state 1 to 8 at (42, height - 20) for two seconds on
     * timer 2, then sets state back to 0; other states draw nothing. checkTimer resets timer 2
     * when it fires, so the next notice gets a full two seconds too.
     */
    private void drawBattleMessage(Graphics g) {
        switch (GameController.state) {
            case 1:
                if (!checkTimer((byte) 2, 2000L, true)) {
                    g.setColor(0xffffff);
                    g.drawString("\u6361\u5230\u8840\u74f6", 42, screenHeight - 20, 0);
                    break;
                }
                GameController.state = 0;
                break;
            case 2:
                if (!checkTimer((byte) 2, 2000L, true)) {
                    g.setColor(0xffffff);
                    g.drawString("\u5347\u7ea7\u4e86", 42, screenHeight - 20, 0);
                    break;
                }
                GameController.state = 0;
                break;
            case 3:
                if (!checkTimer((byte) 2, 2000L, true)) {
                    g.setColor(0xffffff);
                    g.drawString("\u8840\u6c60\u88ab\u6c61\u67d3", 42, screenHeight - 20, 0);
                    break;
                }
                GameController.state = 0;
                break;
            case 4:
                if (!checkTimer((byte) 2, 2000L, true)) {
                    g.setColor(0xffffff);
                    g.drawString("\u6361\u5230\u9b54\u6cd5\u74f6", 42, screenHeight - 20, 0);
                    break;
                }
                GameController.state = 0;
                break;
            case 5:
                if (!checkTimer((byte) 2, 2000L, true)) {
                    g.setColor(0xffffff);
                    // State 5 is raised by the key-0 toggle in handleGameKey, so the text chosen
                    // here reflects the invincible value just set.
                    if (GameController.invincible) {
                        g.drawString("\u65e0\u654c\u6a21\u5f0f", 42, screenHeight - 20, 0);
                        break;
                    }
                    g.drawString("\u73a9\u5bb6\u6a21\u5f0f", 42, screenHeight - 20, 0);
                    break;
                }
                GameController.state = 0;
                break;
            case 6:
                if (!checkTimer((byte) 2, 2000L, true)) {
                    g.setColor(0xffffff);
                    g.drawString("\u9b54\u6cd5\u4e0d\u8db3", 42, screenHeight - 20, 0);
                    break;
                }
                GameController.state = 0;
                break;
            case 7:
                if (!checkTimer((byte) 2, 2000L, true)) {
                    g.setColor(0xffffff);
                    g.drawString("\u52c7\u8005\u4e4b\u5251", 42, screenHeight - 20, 0);
                    break;
                }
                GameController.state = 0;
                break;
            case 8:
                if (!checkTimer((byte) 2, 2000L, true)) {
                    g.setColor(0xffffff);
                    g.drawString("\u7384\u51b0\u4e4b\u5251", 42, screenHeight - 20, 0);
                    break;
                }
                GameController.state = 0;
                break;
        }
    }

    /**
     * Scene for gameState 4. Phases 0 to 3 alternate the headOdysseus and headFairy portraits with
     * story texts 2 to 5, each moved on by a key in handleGameKey. Phase 4 needs no key: it resets
     * the wipe so phase 5 starts a fresh fade, and on a full wipe the sailing map takes over with
     * killCount cleared but chapter unchanged.
     */
    private void drawTalkScene(Graphics g) {
        switch (phase) {
            case 0:
                drawStage(g, (byte) 1, false);
                g.drawImage(headOdysseus, 18, screenHeight - 7 - headOdysseus.getHeight(), 0);
                g.setColor(0xffffff);
                // Text starts at x 68, right of the portrait drawn at x 18, and two lines above
                // the bottom: with lineHeight 15 on the 208-px screen its top is 208 - 30 - 4 =
                // 174.
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 2), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            case 1:
                drawStage(g, (byte) 1, false);
                g.drawImage(headFairy, 18, screenHeight - 7 - headFairy.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 3), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            case 2:
                drawStage(g, (byte) 1, false);
                g.drawImage(headOdysseus, 18, screenHeight - 7 - headOdysseus.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 4), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            case 3:
                drawStage(g, (byte) 1, false);
                g.drawImage(headFairy, 18, screenHeight - 7 - headFairy.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 5), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            // Kept as its own phase so ScreenWipe.reset runs exactly once before the fade frames.
            case 4:
                ScreenWipe.reset();
                phase = (byte) 5;
                break;

            // Stage mode 2 draws no HUD or dialog board under the fade.
            default:
                drawStage(g, (byte) 2, false);
                ScreenWipe.drawFade(g, 0, 4, screenWidth, screenHeight);
                if (ScreenWipe.state == ScreenWipe.STATE_FULL) {
                    phase = 0;
                    GameController.killCount = 0;
                    GameController.setMode((byte) 15);
                }
                break;

        }
    }

    /**
     * Scene for gameState 5. Phase 0 waits for the actors to settle, rewards units 31010 and 31011
     * and spawns a copy of object 21003; phase 1 lets it think for 3 s; phase 2 is its dialog;
     * phase 3 collects its reward; phase 4 waits for the hero to leave state 6; the last phase
     * wipes to the map with chapter advanced.
     */
    private void drawStatusMenuScene(Graphics g) {
        switch (phase) {
            case 0:
                drawStage(g, (byte) 0, true);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 7), 42, screenHeight - TypewriterText.lineHeight - 5, 5, 1, 50, true);
                controller.getHero().idle();
                pendingMove = 4;
                // Timer 1 is checked here without reset, so once 2 s have passed it stays true and
                // the actors update on every frame after.
                if (!checkTimer((byte) 1, 2000L, false)) {
                    break;
                }
                controller.updateActors();
                // The 3-second check on the same timer is reached only once allActorsIdle holds,
                // and it resets the timer when it passes. Example: actors settle at 4.2 s, so the
                // spawn happens on that frame.
                if (!controller.allActorsIdle() || !checkTimer((byte) 1, 3000L, true)) {
                    break;
                }
                controller.collectBuildingReward(31010);
                controller.collectBuildingReward(31011);
                // The copy is placed at tile (20, 12) and registered on the Stage and with the
                // controller, so it is both drawn and updated.
                actor = Stage.getObject(21003).copy();
                actor.setPosition(new Point(20, 12));
                Stage.placeObject(actor);
                controller.addActor(actor);
                phase = 1;
                TypewriterText.reset();
                break;

            case 1:
                actor.think();
                drawStage(g, (byte) 1, false);
                // Timer 1 was reset as phase 1 began, so this is a fresh 3-second wait.
                if (checkTimer((byte) 1, 3000L, true)) {
                    phase = 2;
                }
                break;

            case 2:
                drawStage(g, (byte) 1, false);
                g.drawImage(headAtirisy, 18, screenHeight - 7 - headAtirisy.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 8), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            case 3:
                // Runs once, on the frame after the dialog is dismissed.
                controller.collectActorReward(21003);
                phase = 4;
                break;

            // The wipe starts only when the hero's state is no longer 6; until then the stage
            // keeps being drawn.
            case 4:
                if (controller.getHero().getState() != (byte) 6) {
                    ScreenWipe.reset();
                    phase = 5;
                }
                drawStage(g, (byte) 1, false);
                break;

            // On a full wipe the chapter advances and killCount, subPhase and pendingFlag are
            // cleared before the map screen starts.
            default:
                ScreenWipe.drawFade(g, 0, 4, screenWidth, screenHeight);
                if (ScreenWipe.state == ScreenWipe.STATE_FULL) {
                    TypewriterText.reset();
                    phase = 0;
                    GameController.chapter++;
                    GameController.killCount = 0;
                    GameController.subPhase = 0;
                    GameController.pendingFlag = 0;
                    GameController.setMode((byte) 15);
                }
                break;

        }
    }

    /**
     * Scene for gameState 6: two dialog phases, then GameController.paused is set and play resumes
     * in gameState 3 with no wipe. drawGameplay's stage 4 case checks paused, so this scene does
     * not start a second time on that stage.
     */
    private void drawSceneSix(Graphics g) {
        switch (phase) {
            case 0:
                drawStage(g, (byte) 1, false);
                g.drawImage(headBird, 21, screenHeight - 7 - headOdysseus.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 11), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            case 1:
                drawStage(g, (byte) 1, false);
                g.drawImage(headOdysseus, 18, screenHeight - 7 - headFairy.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 12), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            default:
                // Reached on the frame after the second dialog is dismissed.
                GameController.paused = true;
                phase = 0;
                gameState = 3;
                break;

        }
    }

    /**
     * Scene for gameState 7: one dialog phase, then a wipe to the map with the chapter advanced.
     * Setting pendingMove to 4 first stops a held movement from carrying on under the dialog.
     */
    private void drawSceneSeven(Graphics g) {
        pendingMove = 4;
        switch (phase) {
            case 0:
                drawStage(g, (byte) 1, false);
                g.drawImage(headOdysseus, 18, screenHeight - 7 - headOdysseus.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 13), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                // Reset on every phase-0 frame, so the fade always starts from the beginning when
                // a key moves phase past 0.
                ScreenWipe.reset();
                break;

            default:
                ScreenWipe.drawFade(g, 0, 4, screenWidth, screenHeight);
                if (ScreenWipe.state == ScreenWipe.STATE_FULL) {
                    TypewriterText.reset();
                    phase = 0;
                    GameController.chapter++;
                    GameController.killCount = 0;
                    GameController.subPhase = 0;
                    GameController.pendingFlag = 0;
                    GameController.setMode((byte) 15);
                }
                break;

        }
    }

    /**
     * Scene for gameState 8: one dialog phase, then a wipe that switches to stage 9 and stays in
     * gameplay mode 5 instead of going to the map; chapter is not changed here.
     */
    private void drawSceneEight(Graphics g) {
        switch (phase) {
            case 0:
                drawStage(g, (byte) 1, false);
                g.drawImage(headOdysseus, 18, screenHeight - 7 - headOdysseus.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 16), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                ScreenWipe.reset();
                break;

            default:
                ScreenWipe.drawFade(g, 0, 4, screenWidth, screenHeight);
                if (ScreenWipe.state == ScreenWipe.STATE_FULL) {
                    TypewriterText.reset();
                    phase = 0;
                    // The caption argument is null, unlike the calls from the story screen, which
                    // pass the place name shown with the new stage.
                    GameController.changeStage((byte) 9, null, null);
                    GameController.setMode((byte) 5);
                }
                break;

        }
    }

    /**
     * Scene for gameState 9, same flow as drawSceneSeven with story text 17.
     */
    private void drawSceneNine(Graphics g) {
        pendingMove = 4;
        switch (phase) {
            case 0:
                drawStage(g, (byte) 1, false);
                g.drawImage(headOdysseus, 18, screenHeight - 7 - headOdysseus.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 17), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                ScreenWipe.reset();
                break;

            default:
                ScreenWipe.drawFade(g, 0, 4, screenWidth, screenHeight);
                if (ScreenWipe.state == ScreenWipe.STATE_FULL) {
                    TypewriterText.reset();
                    phase = 0;
                    GameController.chapter++;
                    GameController.killCount = 0;
                    GameController.subPhase = 0;
                    GameController.pendingFlag = 0;
                    GameController.setMode((byte) 15);
                }
                break;

        }
    }

    /**
     * Scene for gameState 10, same flow as drawSceneEight but switching to stage 13.
     */
    private void drawSceneTen(Graphics g) {
        switch (phase) {
            case 0:
                drawStage(g, (byte) 1, false);
                g.drawImage(headOdysseus, 18, screenHeight - 7 - headOdysseus.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 20), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                ScreenWipe.reset();
                break;

            default:
                ScreenWipe.drawFade(g, 0, 4, screenWidth, screenHeight);
                if (ScreenWipe.state == ScreenWipe.STATE_FULL) {
                    TypewriterText.reset();
                    phase = 0;
                    // Stage 13 is loaded in gameplay mode 5 with chapter left as it is.
                    GameController.changeStage((byte) 13, null, null);
                    GameController.setMode((byte) 5);
                }
                break;

        }
    }

    /**
     * Scene for gameState 11: four dialog phases alternating headOdysseus and headSunGod with
     * story texts 21 to 24, then the same reset-and-fade ending as drawTalkScene, this time
     * advancing the chapter.
     */
    private void drawSceneEleven(Graphics g) {
        pendingMove = 4;
        switch (phase) {
            case 0:
                drawStage(g, (byte) 1, false);
                g.drawImage(headOdysseus, 18, screenHeight - 7 - headOdysseus.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 21), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            case 1:
                drawStage(g, (byte) 1, false);
                g.drawImage(headSunGod, 18, screenHeight - 7 - headFairy.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 22), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            case 2:
                drawStage(g, (byte) 1, false);
                g.drawImage(headOdysseus, 18, screenHeight - 7 - headOdysseus.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 23), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            case 3:
                drawStage(g, (byte) 1, false);
                g.drawImage(headSunGod, 18, screenHeight - 7 - headFairy.getHeight(), 0);
                g.setColor(0xffffff);
                TypewriterText.drawTyping(g, GameController.getStoryText((byte) 24), 68, screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);
                break;

            case 4:
                ScreenWipe.reset();
                phase = (byte) 5;
                break;

            default:
                drawStage(g, (byte) 2, false);
                ScreenWipe.drawFade(g, 0, 4, screenWidth, screenHeight);
                if (ScreenWipe.state == ScreenWipe.STATE_FULL) {
                    phase = 0;
                    GameController.chapter++;
                    GameController.killCount = 0;
                    GameController.setMode((byte) 15);
                }
                break;

        }
    }

    /**
     * Status overlay drawn over the stage in gameState 3 while inStatusMenu is set. Two 43 x 21
     * tab headers sit at (10, 5) and (53, 5): the selected one gets the darker red fill and white
     * text, the other a near-black fill and dark grey text. The body panel lies under them at y
     * 26, 150 x 155.
     */
    private void drawStatusMenu(Graphics g) {
        int i = 10;
        int j = 5;
        int k = 43;
        int l = 21;
        int i1 = 155;
        int j1 = 0x2b0d0d;
        int k1 = 0x0f0202;
        int l1 = 0xb98c50;
        int i2 = 0xffffff;
        int j2 = 0x302525;

        // Body panel first, so the tab headers drawn next overlap its top edge.
        drawPanel(g, j1, l1, i, j + l, 150, i1);
        // Tab 0 lists the hero's figures and equipment, tab 1 the quest text for the current
        // chapter; handleGameKey keeps tab within 0 and 1.
        switch (tab) {
            case 0:
                Human human = controller.getHero();

                drawPanel(g, j1, l1, i, j, k, l);
                drawColoredText(g, i2, "\u5c5e\u6027", i + 4, j + 2);
                drawPanel(g, k1, l1, i + k, j, k, l);
                drawColoredText(g, j2, "\u4efb\u52a1", i + k + 4, j + 2);
                g.drawImage(headOdysseus, i + 5, j + l + 5, 0);
                drawColoredText(g, i2, "\u5965\u5fb7\u4fee\u65af", i + headOdysseus.getWidth() + 10, j + l + 5);
                drawColoredText(g, i2, new StringBuffer().append("\u7b49\u7ea7: ").append(GameController.level).toString(), i + headOdysseus.getWidth() + 10, j + l + 5 + 16);
                // l2 and j3 are the left edge and first row under the portrait; rows then step 16
                // px down.
                int l2 = i + 5;
                int j3 = j + l + headOdysseus.getHeight() + 10;
                drawColoredText(g, i2, new StringBuffer().append("\u751f\u547d: ").append(human.getHp()).append("/").append(human.getMaxHp()).toString(), l2, j3);
                drawColoredText(g, i2, new StringBuffer().append("\u9b54\u6cd5: ").append(human.getStamina()).append("/").append(human.getMaxStamina()).toString(), l2, j3 + 16);

                // Units 31010 and 31011 are drawn as icons beside the score and lives counts,
                // which keys 6 and 9 spend in handleGameKey.
                Stage.getUnit(31010).draw(g, l2 + 105, j3 + 10, 0L);
                Stage.getUnit(31011).draw(g, l2 + 105, j3 + 16 + 10, 0L);

                // Puts back the full-screen clip after the unit draws, so the counts that follow
                // are not limited by any clip left on g.
                g.setClip(0, 0, screenWidth, screenHeight);
                drawColoredText(g, i2, new StringBuffer().append(" x ").append(GameController.score).toString(), l2 + 110, j3);
                drawColoredText(g, i2, new StringBuffer().append(" x ").append(GameController.lives).toString(), l2 + 110, j3 + 16);

                // Attack bonus shown as level times 5, so level 3 shows + 15; the defence bonus is
                // always shown as 0.
                drawColoredText(g, i2, new StringBuffer().append("\u653b\u51fb: + ").append(GameController.level * 5).toString(), l2, j3 + 32);
                drawColoredText(g, i2, "\u9632\u5fa1: + 0", l2 + 70, j3 + 32);

                // Icon of the weapon selected by rank, looked up through baseIds and animated with
                // now.
                Stage.getUnit(GameController.baseIds[GameController.rank]).draw(g, l2 + 5, j3 + 64 + 3 + 40, now);
                g.setClip(0, 0, screenWidth, screenHeight);
                String s = "\u94dc\u5251";
                if (GameController.rank == 1) {
                    s = "\u52c7\u8005\u4e4b\u5251";
                } else if (GameController.rank == 2) {
                    s = "\u7384\u51b0\u4e4b\u5251";
                }
                drawColoredText(g, i2, new StringBuffer().append("\u6b66\u5668: ").append(s).toString(), l2, j3 + 48);
                // Weapon figures follow rank: attack (rank + 1) x 5 and defence (rank + 1) x 10,
                // so rank 2 shows 15 and 30.
                drawColoredText(g, i2, new StringBuffer().append(" \u653b\u51fb\u529b: ").append((GameController.rank + 1) * 5).toString(), l2 + 25, j3 + 64 + 5);
                drawColoredText(g, i2, new StringBuffer().append(" \u9632\u5fa1\u529b: ").append((GameController.rank + 1) * 10).toString(), l2 + 25, j3 + 80 + 5);
                break;
            case 1:
                drawPanel(g, k1, l1, i, j, k, l);
                drawColoredText(g, j2, "\u5c5e\u6027", i + 4, j + 2);
                drawPanel(g, j1, l1, i + k, j, k, l);
                drawColoredText(g, i2, "\u4efb\u52a1", i + k + 4, j + 2);
                // The quest text is laid out with 20-px lines; the shared height goes back to 15
                // right after, since the dialog scenes place their text from it.
                TypewriterText.lineHeight = 20;
                TypewriterText.drawWrapped(g, GameController.getQuestDescription(GameController.chapter), i + 10, j + l + 5, 8);
                TypewriterText.lineHeight = 15;
                break;
        }
    }

    /**
     * HUD drawn by drawStage for stage mode 0: top magic bar, hp and magic icons covered from the
     * top by what is missing, the mirrored control bar and a green progress line. Any exception is
     * swallowed, so a missing hero or image only loses the HUD for that frame.
     */
    private void drawCharacterBars(Graphics g) {
        try {
            Human player = controller.getHero();
            if (player == null) {
                return;
            }

            // The top bar is drawn only once the hero's row is above 3; in the last five rows of
            // the map the method returns before the bottom HUD.
            if (player.getPosition().y > 3) {
                g.drawImage(magicBar, 0, 0, 0);
            }
            if (player.getPosition().y >= Stage.getMap().getRows() - 5) {
                return;
            }
            if (player != null) {
                g.drawImage(hpIcon, 4, 189, 0);
                g.drawImage(magicIcon, 156, 189, 0);

                // The black rectangle covers the icon from the top by the missing amount divided
                // by fixedMaxHp (the maximum hp), times 16 px. For example, 30 missing over a divisor of 60
                // gives 0.5 × 16 = 8 px.
                int j = (int) FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(player.getMaxHp() - player.getHp()), GameController.fixedMaxHp), coverScale));
                g.setColor(0);
                g.fillRect(4, 189, 16, j);
                // The magic icon is covered the same way from the stamina gap, again divided by
                // GameController.fixedMaxHp.
                g.fillRect(156, 189, 16, (int) FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(player.getMaxStamina() - player.getStamina()), GameController.fixedMaxHp), coverScale)));

                // The control bar image is its left half; the next call draws it again flipped
                // horizontally, starting at its own width, to form the right half.
                g.drawImage(controlBar, 0, screenHeight - controlBar.getHeight(), 0);
                drawImageDirect(g, controlBar, controlBar.getWidth(), screenHeight - controlBar.getHeight(), ANCHOR_MIDDLE);
                // Width is progress over level x 20, times 94 px: at level 2 with progress 10 that
                // is 10 / 40 x 94 = 23.5, turned back to an int by FixedMath. It is drawn 2 px
                // high from x 40 at the bottom edge.
                j = (int) FixedMath.fromFixed(FixedMath.multiply(
                        FixedMath.divide(FixedMath.toFixed(GameController.progress), FixedMath.toFixed(GameController.level * 20)), FixedMath.toFixed(94L)));
                drawPanelFill(g, 0x1ee614, 40, screenHeight - 2, j, 2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the bottom dialog frame from the four board pieces, drawing pieces 1 and 2 once plain
     * and once flipped horizontally to mirror them. The frame sits 54 px above the bottom, under
     * the portrait and text the scenes draw next.
     */
    private void drawDialogBoard(Graphics g) {
        g.drawImage(dialogBoards[0], 0, screenHeight - 36 - 18, 0);
        g.drawImage(dialogBoards[3], 0, screenHeight - 36, 0);
        drawImageDirect(g, dialogBoards[1], 9, screenHeight - 44, ANCHOR_MIDDLE);
        g.drawImage(dialogBoards[1], 33, screenHeight - 44, 0);
        g.drawImage(dialogBoards[3], 57, screenHeight - 36, 0);
        g.drawImage(dialogBoards[2], 66, screenHeight - 36, 0);
        drawImageDirect(g, dialogBoards[2], 118, screenHeight - 36, ANCHOR_MIDDLE);
        g.drawImage(dialogBoards[3], 170, screenHeight - 36, 0);
    }

    /**
     * Title and page counter are centred on x 88, half the 176-px width, using the default font's
     * widths. helpLines must already be built by navigate_help. The counter appears only for more
     * than one page, e.g. 3/5 on the help screen.
     */
    private void drawTitledPage(Graphics g, String s1, int i) {
        g.drawString(s1, 88 - Font.getDefaultFont().substringWidth(s1, 0, s1.length()) / 2, 2, 0);
        for (int j = 0; j < helpLines.length; j++) {
            g.drawString(helpLines[j], 5, 20 + 18 * j, 0);
        }

        // The about screen passes 1, so it shows no counter.
        if (i > 1) {
            String s = new StringBuffer().append(selectedIndex).append("/").append(i).toString();
            g.drawString(s, 88 - Font.getDefaultFont().substringWidth(s, 0, s.length()) / 2, screenHeight - TypewriterText.lineHeight - 2, 0);
        }
    }

    /**
     * Loading screen: black fill, the save name when it is not blank, and a 109-px bar at (23,
     * 184) inside a 112 x 5 frame.
     */
    private void drawProgressBar(Graphics g) {
        drawPanelFill(g, 0, 0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // trim keeps a name of only spaces from being drawn.
        if (GameController.saveName != null && GameController.saveName.trim().length() > 0) {
            g.drawString(GameController.saveName, centerX(font, GameController.saveName), 50, 0);
        }

        // Bar width is loadedImages / imageCount x 109; 3 of 12 images gives 27.25, converted back
        // to an int by FixedMath.
        int i = (int) FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(Stage.loadedImages), FixedMath.toFixed(Stage.imageCount)), FixedMath.toFixed(109L)));
        g.fillRect(23, 184, i, 2);
        g.drawRect(21, 182, 112, 5);
    }

    /**
     * Draws the world image at the camera offset, the handlers' shadows, the Stage objects, the
     * handlers themselves and then the overlay chosen by byte0: 0 for the HUD, 1 for the dialog
     * board, any other value for none.
     */
    private void drawStage(Graphics g, byte byte0, boolean flag) {
        g.drawImage(worldImage, cameraX, cameraY, 0);
        int i = 0;
        do {
            // Every handler is cast to Lumberjack, so only Lumberjack objects may be added as
            // handlers; shadows come first so objects cover them.
            if (i < controller.getHandlers().size()) {
                ((Lumberjack) controller.getHandlers().elementAt(i)).paintShadow(g);
            } else {
                break;
            }
            i++;
        } while (true);

        // flag true draws objects over the whole map, otherwise only the tile window from
        // updateCameraBounds.
        if (flag) {
            Stage.drawObjects(g, cameraX, cameraY, 0, Stage.getMap().getRows(), 0, Stage.getMap().getCols(), now);
        } else {
            Stage.drawObjects(g, cameraX, cameraY, viewTopTile, viewBottomTile, viewLeftTile, viewRightTile, now);
        }

        // Full-screen clip before the handlers paint, so whatever clip the object drawing left
        // does not cut them.
        g.setClip(0, 0, screenWidth, screenHeight);
        for (i = 0; i < controller.getHandlers().size(); i++) {
            ((Lumberjack) controller.getHandlers().elementAt(i)).paint(g);
        }

        // 1 is used by the dialog scenes, 0 by normal play and the start of drawStatusMenuScene,
        // and 2 under fades.
        switch (byte0) {
            case 0:
                drawCharacterBars(g);
                break;

            case 1:
                drawDialogBoard(g);
                break;

            default:
                break;
        }
    }

    /**
     * Order screen for the purchase mode: a rounded frame, a centred heading, orderContent in
     * 10-character lines from y 70 and 25 px apart, the price line at y 150 and the two configured
     * soft key labels at the bottom.
     */
    private void drawOrderScreen(Graphics g) {
        String as[] = null;

        g.setFont(Font.getFont(0, 0, 8));
        as = new String[orderContent.length() / 10 + 1];
        int j = screenHeight - 20;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1bdc11);
        g.drawRoundRect(5, 5, screenWidth - 10, j - 10, 20, 20);

        g.drawString("\u8ba2\u8d2d\u63d0\u793a", centerX(font, "\u8ba2\u8d2d\u63d0\u793a"), 8, 0);
        g.drawLine(5, 30, screenWidth - 5, 30);
        int i = 0;
        // One line per 10 characters plus one: 23 characters give [0, 10), [10, 20) and [20, 23);
        // exactly 20 characters give a third, empty line.
        for (i = 0; i < orderContent.length() / 10 + 1; i++) {
            if (i != orderContent.length() / 10) {
                as[i] = orderContent.substring(10 * i, 10 * (i + 1));
            } else {
                as[i] = orderContent.substring(10 * i, orderContent.length());
            }
            g.drawString(as[i], 8, 70 + i * 25, 0);
        }
        // price is shown between two fixed text pieces as read from the configuration.
        g.drawString(new StringBuffer().append("\u8d44\u8d39\uff1a").append(price).append("\u5143/\u6761").toString(), 10, 150, 0);

        g.drawString(leftSoftkey, 2, j + 2, 0);
        // The right label is aligned against the right edge using the default font's width.
        g.drawString(rightSoftkey, screenWidth - Font.getDefaultFont().substringWidth(rightSoftkey, 0, rightSoftkey.length()) - 2, j, 0);
    }

    /**
     * Draws image at (i, j) with anchor 0 and k as the DirectGraphics manipulation, so 8192
     * mirrors it horizontally and 0 draws it plain.
     */
    public static void drawImageDirect(Graphics g, Image image, int i, int j, int k) {
        // The DirectGraphics comes from the first g ever passed and is reused for every later
        // call, whatever g is.
        if (directGraphicsCache == null) {
            directGraphicsCache = DirectUtils.getDirectGraphics(g);
        }
        directGraphicsCache.drawImage(image, i, j, 0, k);
    }

    /**
     * Pause overlay shown instead of every other screen while menuActive; its left label goes with
     * -6, which resumes through startTimer, and its right label with -7, which returns to the main
     * menu in keyPressed.
     */
    private void drawPauseScreen(Graphics g) {
        int j = screenHeight - 20;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1bdc11);
        g.drawRoundRect(5, 5, screenWidth - 10, j - 10, 20, 20);

        g.drawString("\u6e38\u620f\u6682\u505c", centerX(font, "\u6e38\u620f\u6682\u505c"), 8, 0);
        g.drawLine(5, 30, screenWidth - 5, 30);

        g.drawString("\u7ee7\u7eed", 2, j, 0);
        g.drawString("\u9000\u51fa", screenWidth - Font.getDefaultFont().substringWidth("\u9000\u51fa", 0, "\u9000\u51fa".length()) - 2, j, 0);
    }

    private void onMode5(Graphics g) {
        GameController.setMode((byte) 5);
    }

    /**
     * Fills the rectangle with colour i, then outlines it twice in colour j, the inner outline
     * inset by 2 px on each side.
     */
    private void drawPanel(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        drawPanelFill(g, i, k, l, i1, j1);
        g.setColor(j);
        g.drawRect(k, l, i1, j1);
        g.drawRect(k + 2, l + 2, i1 - 4, j1 - 4);
    }

    /**
     * Progress screen for the message send: an empty bar at (40, 95) that fills in 20-px blocks as
     * smsStatus advances, then a result box for statuses 5 and 6.
     */
    private void drawSendingScreen(Graphics g) {
        g.setFont(Font.getFont(0, 0, 8));
        int j = screenHeight - 20;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1bdc11);
        g.drawRoundRect(5, 5, screenWidth - 10, j - 10, 20, 20);

        g.drawRect(40, 95, 86, 15);
        g.drawRect(39, 94, 88, 17);
        g.drawString("\u53d1\u9001\u4e2d...", 40, 75, 0);

        // Status 0, set just before the task starts, draws the empty bar only.
        switch (smsStatus) {
            // Statuses 1 to 3 are steps SmsTask has passed, each showing one more block.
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
            // While send is pending the blocks step on timer 0: one more every 500 ms, and after 2
            // s the fourth shows and the timer disarms, so the cycle starts again on the next
            // frame.
            case 4:
                if (timerStart0 == 0L) {
                    timerStart0 = now;
                }
                if (now - timerStart0 > 500L) {
                    g.fillRect(41, 96, 20, 14);
                }
                if (now - timerStart0 > 1000L) {
                    g.fillRect(63, 96, 20, 14);
                }
                if (now - timerStart0 > 1500L) {
                    g.fillRect(85, 96, 20, 14);
                }
                if (now - timerStart0 > 2000L) {
                    g.fillRect(107, 96, 20, 14);
                    timerStart0 = 0L;
                }
                break;
            // 5 is set after send returns and 6 after SmsTask caught an exception; each shows its
            // configured prompt and the footer, and keyPressed waits for a key on them.
            case 5:
                g.setColor(0x0);
                g.fillRect(35, 75, 100, 80);
                g.setColor(0x1bdc11);
                g.drawRect(35, 75, 100, 80);
                g.drawString(promptA, 60, 110, 0);
                g.drawString(footerText, 2, j + 2, 0);
                break;
            case 6:
                g.setColor(0x0);
                g.fillRect(35, 75, 100, 80);
                g.setColor(0x1bdc11);
                g.drawRect(35, 75, 100, 80);
                g.drawString(promptB, 60, 110, 0);
                g.drawString(footerText, 2, j + 2, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Opening story screen: the background slides down, text 1 scrolls, and when the text is done
     * a wipe starts the first stage in gameplay mode 5. Black 40-px bars are drawn last, so they
     * cover both the image and the text edges.
     */
    private void drawStoryScreen(Graphics g) {
        drawPanelFill(g, 0x543d1a, 0, 0, screenWidth, screenHeight);
        g.drawImage(storyBackground, screenWidth / 2 - storyBackground.getWidth() / 2, coverY, 0);
        // checkDelay shares timer 0; the image moves 1 px per 80 ms from -40 until it passes 40,
        // 81 steps or at least 6.5 s.
        if (checkDelay(80L) && coverY <= 40) {
            coverY++;
        }

        // Set on every frame and not put back, so TextRenderer keeps 25-px lines afterwards.
        TextRenderer.lineHeight = 25;
        TextRenderer.setShadowColor(0x462709);
        TextRenderer.drawScrolling(g, 0xfcf301, GameController.getStoryText((byte) 1), 15, 55, 145, 90, 9, 50L, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        // TextRenderer.active 0 means the scroll ended; the steps after the wipe are the same ones
        // keyPressed takes when key 5 skips this screen in mode 14.
        if (TextRenderer.active == 0) {
            ScreenWipe.drawFade(g, 0, 4, screenWidth, screenHeight);
            if (ScreenWipe.state == ScreenWipe.STATE_FULL) {
                TextRenderer.reset();
                noop();
                GameController.changeStage((byte) 0, "1\u5e74\u540e\uff0c\u57c3\u57c3\u5384\u6d77\u5c9b", null);
                GameController.setMode((byte) 5);
            }
        }

        // Bars are drawn after the text, so they cover its top and bottom edges.
        drawPanelFill(g, 0, 0, 0, screenWidth, 40);
        drawPanelFill(g, 0, 0, screenHeight - 40, screenWidth, 40);
    }

    /**
     * Each frame first moves the camera from pendingMove, then honours a restart requested through
     * GameController.pendingSend, then turns a pending scene into a gameState, and only then draws
     * what gameState calls for.
     */
    private void drawGameplay(Graphics g) {
        updateCamera();
        checkResetRequest(g);
        updatePhase();

        switch (gameState) {
            // Drops the previous controller and camera and starts loading the level.
            case 0:
                drawPanelFill(g, 0, 0, 0, screenWidth, screenHeight);
                if (controller != null) {
                    controller.clearAll();
                }
                controller = null;
                cameraX = 0;
                cameraY = 0;
                (new Thread(new LoaderTask((byte) 1))).start();
                // The map loads on a LoaderTask thread; gameState 1 polls levelReady each frame
                // and shows the progress bar meanwhile.
                gameState = 1;
                break;

            case 1:
                // Runs once per load: saves, builds a new controller, links the Stage humans and
                // draws the tiles before the hero is placed.
                if (levelReady) {
                    GameController.saveGame();
                    gameStartTime = now;
                    controller = new GameController();
                    Stage.linkHumans();
                    // Tiles are drawn once into worldImage; afterwards each frame only draws that
                    // image at the camera offset.
                    Stage.drawTiles(worldImage.getGraphics(), cameraX, cameraY);
                    // A saved point for this stage overrides the hero's start position.
                    if (GameController.savedPoints[GameController.stage] != null) {
                        controller.getHero().updateTiles();
                        controller.getHero().setPosition(GameController.savedPoints[GameController.stage]);
                        controller.drawActor(Stage.getMap(), controller.getHero(), GameController.savedPoints[GameController.stage]);
                    }

                    // Centres the camera on the hero, then clamps it to the map. Example with
                    // 16-px tiles: hero at tile (5, 20) gives cameraX -(80 - 88) = 8, clamped to
                    // 0, and cameraY -(320 - 104) = -216; on a 24-row map the limit is -(384 -
                    // 208) = -176.
                    int i = controller.getHero().getPosition().x * Point.getTileWidth();
                    int j = controller.getHero().getPosition().y * Point.getTileHeight();
                    cameraX = -(i - screenWidth / 2);
                    cameraY = -(j - screenHeight / 2);
                    // A positive offset would show space left of or above the map.
                    if (cameraX > 0) {
                        cameraX = 0;
                    }
                    if (cameraY > 0) {
                        cameraY = 0;
                    }

                    // k and l are the most negative offsets that still keep the map's right and
                    // bottom edges on screen.
                    int k = -(Stage.getMap().getCols() * Point.getTileWidth() - screenWidth);
                    int l = -(Stage.getMap().getRows() * Point.getTileHeight() - screenHeight);
                    if (cameraX < k) {
                        cameraX = k;
                    }
                    if (cameraY < l) {
                        cameraY = l;
                    }

                    // Stage 11 gets two Lumberjack handlers at (20, 5) and (20, 15) on the first
                    // actor, with facings 1 and 0.
                    if (GameController.stage == 11) {
                        Lumberjack lumberjack = new Lumberjack(20, 5);
                        lumberjack.setUnit(controller.getActorAt(0));
                        lumberjack.setMap(Stage.getMap());
                        lumberjack.setFacing((byte) 1);
                        controller.addBuilding(lumberjack);
                        lumberjack = new Lumberjack(20, 15);
                        lumberjack.setUnit(controller.getActorAt(0));
                        lumberjack.setMap(Stage.getMap());
                        lumberjack.setFacing((byte) 0);
                        controller.addBuilding(lumberjack);
                    }

                    updateCameraBounds();
                    gameState = 2;
                    levelReady = false;
                }
                drawProgressBar(g);
                break;

            case 2:
                // Stages 0, 4, 8 and 12 request an opening scene; updatePhase switches gameState
                // to it on a later frame, while other stages go straight to play.
                switch (GameController.stage) {
                    case 0:
                        GameController.setPendingAction((byte) 0);
                        break;
                    case 4:
                        // paused is set when scene 6 ends, so the stage 4 scene is not requested
                        // again.
                        if (GameController.paused) {
                            gameState = 3;
                        } else {
                            GameController.setPendingAction((byte) 2);
                        }
                        break;

                    case 8:
                        GameController.setPendingAction((byte) 4);
                        break;

                    case 12:
                        GameController.setPendingAction((byte) 6);
                        break;
                    // No opening scene for this stage.
                    default:
                        gameState = 3;
                        break;
                }
                drawProgressBar(g);
                break;

            // Play: the controller advances only while the status menu is closed; the stage, HUD,
            // notice and menu are drawn in that order.
            case 3:
                // The visible tile window bounds the controller's update.
                if (!inStatusMenu) {
                    controller.updateTurn(viewTopTile, viewLeftTile, viewBottomTile, viewRightTile);
                }
                drawStage(g, (byte) 0, false);
                drawBattleMessage(g);

                // Drawn last so it covers the stage and the HUD.
                if (inStatusMenu) {
                    drawStatusMenu(g);
                }
                break;

            // In scene states the hero is put idle on every frame before the scene draws.
            case 4:
                controller.getHero().idle();
                drawTalkScene(g);
                break;

            case 5:
                controller.getHero().idle();
                drawStatusMenuScene(g);
                break;

            case 6:
                controller.getHero().idle();
                drawSceneSix(g);
                break;

            case 7:
                controller.getHero().idle();
                drawSceneSeven(g);
                break;

            case 8:
                controller.getHero().idle();
                drawSceneEight(g);
                break;

            case 9:
                controller.getHero().idle();
                drawSceneNine(g);
                break;

            case 10:
                controller.getHero().idle();
                drawSceneTen(g);
                break;

            case 11:
                controller.getHero().idle();
                drawSceneEleven(g);
                break;
        }
    }

    /**
     * Sailing map between chapters. The map, the animated whirlpool and the ship are composed into
     * buffer and copied to the screen, then black 28-px bars cover the top and bottom. Each
     * chapter moves the ship 1 px per frame towards its target, then shows that chapter's story
     * text and starts the next stage.
     */
    private void drawWorldMap(Graphics g) {
        bufferGraphics.drawImage(sailingMap, 0, 28, 0);
        // The whirlpool frame alternates on every map frame.
        bufferGraphics.drawImage(whirlpools[iconFrame], 63, 97, 0);
        if (iconFrame == 0) {
            iconFrame = 1;
        } else {
            iconFrame = 0;
        }
        // The ship's position is the shared mapWidth and mapHeight, 40 px lower.
        bufferGraphics.drawImage(shipsImage, GameController.mapWidth, GameController.mapHeight + 40, 0);
        g.drawImage(buffer, 0, 0, 0);

        // Bars go on the screen, not the buffer, so the map beneath them is kept whole.
        drawPanelFill(g, 0, 0, 0, screenWidth, 28);
        drawPanelFill(g, 0, 0, screenHeight - 28, screenWidth, 28);

        // Chapters 0, 1 and 3 move mapWidth and chapters 2 and 4 mapHeight; chapter 4 ends in the
        // game-over story mode 9 instead of a stage.
        switch (GameController.chapter) {
            case 0:
                // Key 5 in mode 15 ends scrolling early; the coordinate is then set to its target
                // once the scene finishes.
                if (GameController.scrolling) {
                    if (GameController.mapWidth < 75) {
                        GameController.mapWidth++;
                    } else {
                        GameController.scrolling = false;
                    }
                    // Reset on every scrolling frame so the fade in checkFadeScene starts fresh
                    // when scrolling stops.
                    ScreenWipe.reset();
                } else {
                    // Runs each frame until the wipe is full, then starts stage 1 with a
                    // place-name caption.
                    if (checkFadeScene(g, (byte) 6)) {
                        GameController.mapWidth = 75;
                        startStory((byte) 1, "\u5730\u72f1\u5165\u53e3");
                    }
                }
                break;

            case 1:
                if (GameController.scrolling) {
                    if (GameController.mapWidth < 133) {
                        GameController.mapWidth++;
                    } else {
                        GameController.scrolling = false;
                    }
                    ScreenWipe.reset();
                } else {
                    if (checkFadeScene(g, (byte) 9)) {
                        GameController.mapWidth = 133;
                        startStory((byte) 4, GameController.getStoryText((byte) 10));
                    }
                }
                break;

            case 2:
                if (GameController.scrolling) {
                    if (GameController.mapHeight < 56) {
                        GameController.mapHeight++;
                    } else {
                        GameController.scrolling = false;
                    }
                    ScreenWipe.reset();
                } else {
                    if (checkFadeScene(g, (byte) 14)) {
                        GameController.mapHeight = 56;
                        startStory((byte) 8, GameController.getStoryText((byte) 15));
                    }
                }
                break;

            // Chapter 3 is the whirlpool crossing: the ship moves left towards 50 while the player
            // taps key 5, then a success text shows for 2 s before the story text and stage 12.
            case 3: {
                if (GameController.scrolling) {
                    if (GameController.mapWidth > 50) {
                        // Between 55 and 95 the ship is in the whirlpool, and only bursts of key
                        // presses move it on.
                        if (GameController.mapWidth < 95 && GameController.mapWidth > 55) {
                            String s = "\u5361\u5f8b\u5e03\u72c4\u65af\u5927\u6f29\u6da1";
                            String s2 = "\u5feb\u901f\u6309\u6570\u5b57\u952e 5 \u901a\u8fc7";
                            g.setColor(0xffffff);
                            g.drawString(s, centerX(font, s), 5, 0);
                            g.drawString(s2, centerX(font, s2), screenHeight - 20, 0);
                            // Key 5 feeds countPoll(500); pollSwipe(2) returns 1 after two counted
                            // presses, moving the ship left 1 px. -1, a burst that ran out, pushes
                            // it right 1 px. 0 and 2 alternate with the whirlpool frame between
                            // right and left, so the ship stays in place.
                            byte byte0 = pollSwipe(2);
                            if (byte0 == -1) {
                                GameController.mapWidth++;
                            } else if (byte0 == 0) {
                                // iconFrame was already toggled above for this frame, so the steps
                                // alternate over two frames.
                                if (iconFrame == 0) {
                                    GameController.mapWidth++;
                                } else {
                                    GameController.mapWidth--;
                                }
                            } else if (byte0 == 2) {
                                if (iconFrame == 0) {
                                    GameController.mapWidth++;
                                } else {
                                    GameController.mapWidth--;
                                }
                            } else {
                                GameController.mapWidth--;
                            }
                        } else {
                            GameController.mapWidth--;
                        }
                    } else {
                        GameController.scrolling = false;
                    }
                    ScreenWipe.reset();
                    break;
                }
                // Timer 3 is checked without reset, so after 2 s the text runs on every frame
                // until the wipe ends.
                if (checkTimer((byte) 3, 2000L, false)) {
                    subState = 1;
                    if (checkFadeScene(g, (byte) 18)) {
                        // Disarmed by hand because the check above does not reset it.
                        timerStart3 = 0L;
                        GameController.mapWidth = 50;
                        startStory((byte) 12, GameController.getStoryText((byte) 19));
                    }
                    break;
                }
                // During the first 2 s key 5 is ignored, since subState 0 blocks the skip in
                // keyPressed.
                subState = 0;
                String s1 = "\u5361\u5f8b\u5e03\u72c4\u65af\u5927\u6f29\u6da1";
                String s3 = "\u6210\u529f\u901a\u8fc7";
                g.setColor(0xffffff);
                g.drawString(s1, centerX(font, s1), 5, 0);
                g.drawString(s3, centerX(font, s3), screenHeight - 20, 0);
                break;
            }

            // Last chapter: after text 25, scrolling is set back for the next game and the ending
            // screen starts.
            case 4:
                if (GameController.scrolling) {
                    if (GameController.mapHeight < 75) {
                        GameController.mapHeight++;
                    } else {
                        GameController.scrolling = false;
                    }
                    ScreenWipe.reset();
                } else {
                    if (checkFadeScene(g, (byte) 25)) {
                        GameController.mapHeight = 75;
                        // Reset here for the next visit to the map.
                        GameController.scrolling = true;
                        GameController.setMode((byte) 9);
                    }
                }
                break;
        }
    }

    /**
     * setColor is called only when the colour differs from the current one.
     */
    private void drawColoredText(Graphics g, int i, String s, int j, int k) {
        if (g.getColor() != i) {
            g.setColor(i);
        }
        g.drawString(s, j, k, 0);
    }

    /**
     * Fills the rectangle at (j, k) of size l x i1 with colour i.
     */
    private void drawPanelFill(Graphics g, int i, int j, int k, int l, int i1) {
        g.setColor(i);
        g.fillRect(j, k, l, i1);
    }

    /**
     * scrolling is set for the next map visit, and the mode is set before the stage changes.
     */
    private void startStory(byte byte0, String s) {
        GameController.scrolling = true;
        GameController.setMode((byte) 5);
        GameController.changeStage(byte0, s, null);
    }

    /**
     * Called when the canvas leaves the display, so the game shows the pause overlay when it
     * returns.
     */
    protected void hideNotify() {
        pauseGame();
    }

    // byte0 selects which of the four timers is checked
    private boolean checkTimer(byte byte0, long l, boolean flag) {
        // Example with flag true: armed at 5000 with l = 2000, a call at 6900 returns false and
        // one at 7000 true, and the call after that re-arms at its own now. With flag false it
        // keeps returning true until something clears the start time.
        boolean flag1 = false;
        switch (byte0) {
            case 0:
                if (timerStart0 == 0L) {
                    timerStart0 = now;
                }
                if (now - timerStart0 >= l) {
                    flag1 = true;
                    if (flag) {
                        timerStart0 = 0L;
                    }
                } else {
                    flag1 = false;
                }
                break;

            case 1:
                if (timerStart1 == 0L) {
                    timerStart1 = now;
                }
                if (now - timerStart1 >= l) {
                    flag1 = true;
                    if (flag) {
                        timerStart1 = 0L;
                    }
                } else {
                    flag1 = false;
                }
                break;

            case 2:
                if (timerStart2 == 0L) {
                    timerStart2 = now;
                }
                if (now - timerStart2 >= l) {
                    flag1 = true;
                    if (flag) {
                        timerStart2 = 0L;
                    }
                } else {
                    flag1 = false;
                }
                break;

            case 3:
                if (timerStart3 == 0L) {
                    timerStart3 = now;
                }
                if (now - timerStart3 >= l) {
                    flag1 = true;
                    if (flag) {
                        timerStart3 = 0L;
                    }
                } else {
                    flag1 = false;
                }
                break;
        }
        return flag1;
    }

    /**
     * Works like checkTimer(0, l, true): true once every l ms, disarming so the next call starts a
     * new period. Example: l = 80 with frames every 60 ms gives true on every second frame.
     */
    private boolean checkDelay(long l) {
        if (timerStart0 == 0L) {
            timerStart0 = now;
        }
        if (now - timerStart0 >= l) {
            timerStart0 = 0L;
            return true;
        } else {
            return false;
        }
    }

    // 1: enough presses counted, -1: time window ran out, 2: still counting, 0: nothing counted
    private byte pollSwipe(int i) {
        // Examples for a limit of 2: count 2 gives 1 and clears the burst; count 1 with the first
        // press 1.2 s ago gives -1 and clears it; count 1 at 0.4 s gives 2; no presses give 0.
        if (pollCount >= i) {
            pollStart = 0L;
            pollCount = 0L;
            return 1;
        }
        // The 1-second window is measured from the first press of the burst.
        if (pollCount != 0L) {
            if (System.currentTimeMillis() - pollStart > 1000L) {
                pollStart = 0L;
                pollCount = 0L;
                return -1;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    /**
     * Any code below -10 counts as back, so -11 does and -10 itself does not.
     */
    private boolean isBackKey(int i) {
        return i < -10;
    }

    /**
     * Returns true exactly once, on the frame the transition finishes after the dialog is done,
     * and resets the dialog for the next use. The shared TextRenderer line height is set to 25 on
     * every call.
     */
    private boolean checkFadeScene(Graphics g, byte byte0) {
        TextRenderer.lineHeight = 25;
        TextRenderer.setShadowColor(0x462709);
        TextRenderer.drawScrolling(g, 0xffffff, GameController.getStoryText(byte0), 15, 55, 145, 90, 9, 50L, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The wipe starts only after the text has finished or been skipped.
        if (TextRenderer.active == 0) {
            ScreenWipe.drawFade(g, 0, 4, screenWidth, screenHeight);
            if (ScreenWipe.state == ScreenWipe.STATE_FULL) {
                TextRenderer.reset();
                return true;
            }
        }
        return false;
    }

    /**
     * A press counts only within i ms of the first press of the burst. Example with i = 500:
     * presses at 0 and 300 ms count 2, one at 600 ms is ignored, and pollSwipe clears the burst
     * later.
     */
    private void countPoll(int i) {
        if (pollStart == 0L) {
            pollStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - pollStart < i) {
            pollCount++;
        }
    }

    /**
     * Key handling by mode. The pause overlay takes the soft keys first; then each mode maps keys
     * to screen changes. Gameplay keys go on to handleGameKey.
     */
    protected void keyPressed(int i) {
        // Left soft key resumes through startTimer, right soft key leaves to the main menu; other
        // keys fall through to the mode handling below.
        if (menuActive) {
            if (i == -6) {
                startTimer();
                return;
            } else if (i == -7) {
                GameController.setMode((byte) 0);
                buildMenuItems();
                onBack();
                menuActive = false;
                return;
            }
        }

        // Modes handled: 0 menu, 5 gameplay, 7 game over, 9 ending, 12 help, 13 about, 14 story,
        // 15 sailing map, 16 new-game confirmation, 17 purchase.
        switch (GameController.getMode()) {
            case 0:
                if (i == 53 || i == KEY_FIRE || i == -6) {
                    // With a save the entries are continue, new game, help, about, exit; without
                    // one continue is absent and every index moves down by one.
                    if (GameController.hasSaveStores()) {
                        switch (menuCursor) {
                            case 0:
                                timerStart0 = 0L;
                                gameState = 0;
                                resumeGame = true;
                                GameController.setMode((byte) 10);
                                logoImage = null;
                                break;
                            case 1:
                                timerStart0 = 0L;
                                GameController.setMode((byte) 16);
                                logoImage = null;
                                break;
                            case 2:
                                GameController.setMode((byte) 12);
                                // The mode is set first because navigate_help builds pages for the
                                // current mode; menuFocus matches neither direction, so the page
                                // stays at selectedIndex.
                                navigate_help(5, menuFocus);
                                break;
                            case 3:
                                GameController.setMode((byte) 13);
                                navigate_help(1, menuFocus);
                                break;
                            case 4:
                                ((MIDlet) (midlet)).notifyDestroyed();
                                break;
                        }
                    } else {
                        // Without a save, new game goes straight to loading, with no confirmation
                        // screen.
                        switch (menuCursor) {
                            case 0:
                                timerStart0 = 0L;
                                gameState = 0;
                                GameController.setMode((byte) 10);
                                logoImage = null;
                                break;
                            case 1:
                                GameController.setMode((byte) 12);
                                navigate_help(5, menuFocus);
                                break;
                            case 2:
                                GameController.setMode((byte) 13);
                                navigate_help(1, menuFocus);
                                break;
                            case 3:
                                ((MIDlet) (midlet)).notifyDestroyed();
                                break;
                        }
                    }
                } else if (i == 52 || i == KEY_LEFT_ARROW) {
                    // Key 4 moves forward and key 6 back, each wrapping at the ends of menuItems.
                    menuCursor++;
                    if (menuCursor >= menuItems.length) {
                        menuCursor = 0;
                    }
                } else if (i == 54 || i == KEY_RIGHT_ARROW) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = menuItems.length - 1;
                    }
                }
                break;

            // The key still reaches handleGameKey after pauseGame.
            case 5:
                if (i == -7 || isBackKey(i)) {
                    pauseGame();
                }
                handleGameKey(i, true);
                break;

            // Game over: select returns to the menu.
            case 7:
                if (i == 53 || i == KEY_FIRE) {
                    onBack();
                    buildMenuItems();
                    GameController.setMode((byte) 0);
                }
                break;

            // Ending: key 5 or fire leaves at any time, the left soft key only once the text has
            // finished.
            case 9:
                if (i == 53 || i == KEY_FIRE || (i == -6 && TextRenderer.active == 0)) {
                    TextRenderer.reset();
                    GameController.setMode((byte) 0);
                    buildMenuItems();
                }
                break;

            // Leaving resets the page to 1 and clears the lines, so the next visit starts fresh.
            case 12:
                if (i == -7 || isBackKey(i)) {
                    GameController.setMode((byte) 0);
                    selectedIndex = 1;
                    helpLines = null;
                } else if (i == -6 || i == 56 || i == 53 || i == KEY_DOWN_ARROW || i == KEY_FIRE) {
                    navigate_help(5, moveDirectionUp);
                } else if (i == 50 || i == KEY_UP_ARROW) {
                    navigate_help(5, moveDirectionDown);
                }
                break;

            // About has one page, so only back is handled.
            case 13:
                if (i == -7 || isBackKey(i)) {
                    GameController.setMode((byte) 0);
                    selectedIndex = 1;
                    helpLines = null;
                }
                break;

            // Skips the opening story and starts the first stage with the same calls
            // drawStoryScreen makes at its end.
            case 14:
                if (i == -7 || isBackKey(i)) {
                    pauseGame();
                }
                if (i == 53 || i == KEY_FIRE) {
                    TextRenderer.reset();
                    noop();
                    gameState = 0;
                    GameController.changeStage((byte) 0, "1\u5e74\u540e\uff0c\u57c3\u57c3\u5384\u6d77\u5c9b", null);
                    GameController.setMode((byte) 5);
                }
                break;

            // Key 5 on the sailing map: the first press ends scrolling, a later one sets
            // TextRenderer.active to 0 to end the text.
            case 15:
                if (i == -7 || isBackKey(i)) {
                    pauseGame();
                }
                if (i == 53 || i == KEY_FIRE) {
                    switch (GameController.chapter) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            // Chapters 0, 1, 2 and 4 share this handling.
                            if (GameController.scrolling) {
                                GameController.scrolling = false;
                            } else {
                                TextRenderer.active = 0;
                            }
                            break;
                        // While crossing the whirlpool presses feed the burst counter; afterwards
                        // they skip the text only once subState is 1, snapping the ship to 50.
                        case 3:
                            if (!GameController.scrolling) {
                                if (subState == 1) {
                                    GameController.mapWidth = 50;
                                    TextRenderer.active = 0;
                                }
                            } else {
                                countPoll(500);
                            }
                            break;
                    }
                }
                break;

            // New-game confirmation: back returns to the menu, the left soft key starts loading
            // without setting resumeGame.
            case 16:
                if (i == -7 || isBackKey(i)) {
                    GameController.setMode((byte) 0);
                } else if (i == -6) {
                    GameController.setMode((byte) 10);
                }
                break;

            // Purchase flow: at status -1 the left soft key starts sending and the right one
            // returns to the menu; at 5 the left soft key adds to buyFlag, saves it and resumes
            // gameplay; at 6 any key returns to the order screen.
            case 17:
                if (smsStatus == -1 && i == -6) {
                    sending = true;
                    smsBody = smsText;
                    // Status 0 before the task is scheduled, so the next frame already shows the
                    // progress screen; the Timer runs the task on its own thread at once.
                    smsStatus = 0;
                    (new Timer()).schedule(new SmsTask(this), 0L);
                    break;
                } else if (smsStatus == -1 && i == -7) {
                    // timerRunning is set again on leaving, since the purchase screen clears it
                    // every frame.
                    buildMenuItems();
                    timerRunning = true;
                    GameController.setMode((byte) 0);
                }
                // buyFlag is saved before returning to gameplay.
                if (smsStatus == 5 && i == -6) {
                    sending = false;
                    GameController.buyFlag++;
                    GameController.saveBuyFlag();
                    timerRunning = true;
                    GameController.setMode((byte) 5);
                    smsStatus = -1;
                }
                // Only the left soft key also clears sending.
                if (smsStatus == 6) {
                    if (i == -6) {
                        sending = false;
                    }
                    smsStatus = -1;
                }
                break;
        }
    }

    /**
     * Releases matter only in gameplay, where they end movement.
     */
    protected void keyReleased(int i) {
        switch (GameController.getMode()) {
            case 5:
                handleGameKey(i, false);
                break;
            default:
                break;
        }
    }

    /**
     * Moves selectedIndex one page in byte0's direction, wraps it within 1 and i, then rebuilds
     * helpLines for that page in the current mode. The mode must be set before this call.
     */
    private void navigate_help(int i, byte byte0) {
        if (byte0 == moveDirectionUp) {
            selectedIndex++;
        } else if (byte0 == moveDirectionDown) {
            selectedIndex--;
        }
        // With 5 pages, forward from 5 gives 1 and back from 1 gives 5.
        if (selectedIndex > i) {
            selectedIndex = 1;
        } else if (selectedIndex <= 0) {
            selectedIndex = i;
        }

        // Twelve spaces, s twice, indent the first text line of a paragraph.
        String s = "      ";
        switch (GameController.getMode()) {
            case 12:
                switch (selectedIndex) {
                    case 1:
                        helpLines = new String[9];
                        helpLines[0] = "             -- \u6e38\u620f\u63cf\u8ff0 -- ";
                        helpLines[1] = "";
                        helpLines[2] = new StringBuffer().append(s).append(s).append("\u6545\u4e8b\u4ece\u5965\u5fb7\u8d5b\u6765\u5230").toString();
                        helpLines[3] = "\u5730\u72f1\u5165\u53e3\u5f00\u59cb\uff0c\u8bb2\u8ff0\u5965";
                        helpLines[4] = "\u5fb7\u8d5b\u9014\u4e2d\u906d\u9047\u7528\u6b4c\u58f0\u8ff7";
                        helpLines[5] = "\u60d1\u884c\u4eba\u7684\u4eba\u5934\u9e1f\u8eab\u585e\u58ec";
                        helpLines[6] = "\u5973\u4ed9\uff0c\u5728\u5361\u5f8b\u5e03\u72c4\u65af\u5927";
                        helpLines[7] = "\u6f29\u6da1\u4e2d\u5927\u6218\u516d\u5934\u6d77\uff0c\u5728";
                        helpLines[8] = "\u7279\u91cc\u7eb3\u5580\u4e9a\u5c9b\u4e0e\u592a\u9633\u795e";
                        break;
                    case 2:
                        helpLines = new String[9];
                        helpLines[0] = "             -- \u6e38\u620f\u63cf\u8ff0 -- ";
                        helpLines[1] = "";
                        helpLines[2] = "\u7684\u725b\u7fa4\u6df7\u6218\uff0c\u6700\u540e\u987a\u5229";
                        helpLines[3] = "\u8fd4\u56de\u6545\u4e61\u4f0a\u5854\u523b\u7684\u4f20\u5947";
                        helpLines[4] = "\u7ecf\u5386\u3002";
                        helpLines[5] = "";
                        helpLines[6] = "";
                        helpLines[7] = "";
                        helpLines[8] = "";
                        break;
                    case 3:
                        helpLines = new String[10];
                        helpLines[0] = "             -- \u6e38\u620f\u89c4\u5219 -- ";
                        helpLines[1] = "";
                        helpLines[2] = new StringBuffer().append(s).append(s).append("\u6e38\u620f\u5206\u4e3a4\u90e8\u5206\uff0c").toString();
                        helpLines[3] = "\u5206\u522b\u4e3a\u5730\u72f1\uff0c\u585e\u58ec\u4ed9\u5973";
                        helpLines[4] = "\u5c9b\uff0c\u6d77\u5996\u6d1e\u7a74\uff0c\u592a\u9633\u795e";
                        helpLines[5] = "\u4e4b\u5c9b\u3002\u6e38\u620f\u5fc5\u987b\u5b8c\u6210\u5f53";
                        helpLines[6] = "\u524d\u5173\u7684\u4efb\u52a1\u624d\u80fd\u8fdb\u5165\u4e0b";
                        helpLines[7] = "\u4e00\u5173\uff0c\u5f53\u73a9\u5bb6\u5b8c\u6210\u6700\u540e";
                        helpLines[8] = "\u4e00\u5173\u4efb\u52a1\u540e\uff0c\u6e38\u620f\u7ed3\u675f";
                        helpLines[9] = "\u3002";
                        break;
                    case 4:
                        helpLines = new String[10];
                        helpLines[0] = "             -- \u64cd\u4f5c\u8bf4\u660e -- ";
                        helpLines[1] = "";
                        helpLines[2] = new StringBuffer().append(s).append(s).append("\u4e0a\u4e0b\u5de6\u53f3\u952e\u548c\u6570\u5b57").toString();
                        helpLines[3] = "\u952e1\u30017\u30014\u30015\u63a7\u5236\u4e3b\u89d2";
                        helpLines[4] = "\u884c\u8d70\u3002";
                        helpLines[5] = "\u6570\u5b57\u952e8\uff1a\u5c5e\u6027\u83dc\u5355\u3002";
                        helpLines[6] = "\u6570\u5b57\u952e6\uff1a\u653b\u51fb\u3002";
                        helpLines[7] = "\u6570\u5b57\u952e9\uff1a\u706b\u7130\u9b54\u6cd5\u3002";
                        helpLines[8] = "\u6570\u5b57\u952e#\uff1a\u5b9a\u8eab\u9b54\u6cd5\u3002";
                        helpLines[9] = "";
                        break;
                    case 5:
                        helpLines = new String[10];
                        helpLines[0] = "             -- \u64cd\u4f5c\u8bf4\u660e -- ";
                        helpLines[1] = "";
                        helpLines[2] = "\u6e38\u620f\u4e2d\uff0c\u53f3\u952e\u6682\u505c\u3002";
                        helpLines[3] = "\u5728\u5c5e\u6027\u83dc\u5355\u4e2d:";
                        helpLines[4] = "\u6570\u5b57\u952e3\uff1a\u66f4\u6362\u6b66\u5668";
                        helpLines[5] = "\u6570\u5b57\u952e6\uff1a\u52a0\u751f\u547d";
                        helpLines[6] = "\u6570\u5b57\u952e9\uff1a\u52a0\u9b54\u6cd5";
                        helpLines[7] = "";
                        helpLines[8] = "";
                        helpLines[9] = "";
                        break;
                }
                break;

            // About page: one fixed page, whatever the direction.
            case 13:
                switch (selectedIndex) {
                    case 1:
                        helpLines = new String[6];
                        helpLines[0] = "\u7248\u6743\u6240\u6709\uff1a";
                        helpLines[1] = "Example Games";
                        helpLines[2] = "Studio";
                        helpLines[3] = "www.gamestudio.example";
                        helpLines[4] = "";
                        helpLines[5] = "\u6e38\u620f\u7248\u672c\uff1aV1.0";
                        break;
                }
                break;
        }
    }

    /**
     * Runs on a LoaderTask thread; drawGameplay sees levelReady on the paint thread and finishes
     * the setup there.
     */
    private void loadLevelData() {
        levelReady = false;
        // The map file is chosen by GameController.stage.
        levelReady = Stage.loadMap(new DataInputStream(getClass().getResourceAsStream(GameController.mapFiles[GameController.stage])));
        pendingMove = 4;
    }

    /**
     * Runs on a LoaderTask thread and creates every gameplay image once; mode 11 waits for
     * imagesLoaded before going on.
     */
    private void loadImages() {
        try {
            // Fixed 320 x 384 world image; updateCamera bounds the camera by its size, so cameraX
            // stays within -144..0 and cameraY within -176..0 on the 176 x 208 screen.
            worldImage = Image.createImage(320, 384);
            Stage.loadImages(new DataInputStream(getClass().getResourceAsStream("/data/gameimg.xconf")));
            Stage.loadTileInfos(new DataInputStream(getClass().getResourceAsStream("/data/gameiteam.xconf")));
            Stage.loadObjects(new DataInputStream(getClass().getResourceAsStream("/data/gamehuman.xconf")));
            Stage.loadUnits(new DataInputStream(getClass().getResourceAsStream("/data/gamefixity.xconf")));

            dialogBoards = new Image[4];
            dialogBoards[0] = Image.createImage("/img/game/dialog_board01.png");
            dialogBoards[1] = Image.createImage("/img/game/dialog_board02.png");
            dialogBoards[2] = Image.createImage("/img/game/dialog_board03.png");
            dialogBoards[3] = Image.createImage("/img/game/dialog_board04.png");
            headOdysseus = Image.createImage("/img/game/head_odysseus.png");
            headFairy = Image.createImage("/img/game/head_fairy.png");
            headAtirisy = Image.createImage("/img/game/head_atirisy.png");
            headSunGod = Image.createImage("/img/game/head_sungod.png");
            headBird = Image.createImage("/img/game/head_bird.png");
            magicIcon = Image.createImage("/img/game/magicvalue.png");
            hpIcon = Image.createImage("/img/game/hpvalue.png");
            controlBar = Image.createImage("/img/game/controllwin.png");
            poolMasks = new Image[4];
            poolMasks[0] = Image.createImage("/img/game/pool_mask1.png");
            poolMasks[1] = Image.createImage("/img/game/pool_mask2.png");
            poolMasks[2] = Image.createImage("/img/game/pool_mask3.png");
            poolMasks[3] = Image.createImage("/img/game/pool_mask4.png");
            sailingMap = Image.createImage("/img/game/sailingmap.png");
            shipsImage = Image.createImage("/img/game/ships.png");
            storyBackground = Image.createImage("/img/game/story_bg.png");
            magicBar = Image.createImage("/img/game/magic_bar.png");
            dragonHandImage = Image.createImage("/img/game/dragonhand.png");
            gameOverImage = Image.createImage("/img/game/gameover.png");
            whirlpools = new Image[2];
            whirlpools[0] = Image.createImage("/img/game/whirlpool1.png");
            whirlpools[1] = Image.createImage("/img/game/whirlpool2.png");
            // Set after the last image, so true means every image above exists.
            imagesLoaded = true;
        } catch (Exception exception) {
            exception.printStackTrace();
            // On failure imagesLoaded stays false, so mode 11 keeps showing the progress bar and
            // paint draws this message on top.
            errorMessage = "eooro";
        }
    }

    // whether the camera should follow the hero in direction i instead of the hero moving on screen
    private boolean canScroll(int i) {
        // Whether the camera should follow the hero in direction i. Small maps never scroll: with
        // 16-px tiles, a map of at most 15 rows and 13 columns. Otherwise the camera moves only
        // when the hero is more than 15 px off the screen centre in that direction.
        if (Stage.getMap().getRows() <= screenHeight / Point.getTileHeight() + 2 && Stage.getMap().getCols() <= screenWidth / Point.getTileWidth() + 2) {
            return false;
        }
        int j = 15;
        int k = 15;
        int l = screenWidth / 2;
        int i1 = screenHeight / 2;
        Point point = controller.getHero().getPosition();
        // j1 and k1 are the hero's screen position: tile times tile size, plus its offset within
        // the tile, plus the camera offset.
        int j1 = point.x * Point.getTileWidth() + controller.getHero().getOffsetX();
        int k1 = point.y * Point.getTileHeight() + controller.getHero().getOffsetY() + cameraY;
        j1 += cameraX;
        // Example on the 208-px screen: centre 104, so a hero at screen y 80 is above the band;
        // directions 2, 1 and 3 then return true and 6, 5 and 7 false.
        if (k1 < i1 - k) {
            if (i == 6 || i == 5 || i == 7) {
                return false;
            }
            if (i == 2 || i == 1 || i == 3) {
                return true;
            }
        } else if (k1 > i1 + k) {
            if (i == 2 || i == 1 || i == 3) {
                return false;
            }
            if (i == 6 || i == 7 || i == 5) {
                return true;
            }
        }
        // The horizontal test is reached only when the vertical one did not decide.
        if (j1 < l - j) {
            if (i == 0 || i == 7 || i == 1) {
                return false;
            }
            if (i == 4 || i == 3 || i == 5) {
                return true;
            }
        } else if (j1 > l + j) {
            if (i == 4 || i == 3 || i == 5) {
                return false;
            }
            if (i == 0 || i == 1 || i == 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gameplay keys; flag is true on press and false on release. In play (gameState 3) keys move,
     * attack, cast, open the status menu or feed the key-0 counter; in scene states 4 to 11 they
     * move the dialog on.
     */
    private void handleGameKey(int i, boolean flag) {
        switch (gameState) {
            case 3:
                // Five presses of key 0 within 1 s flip invincible. pollSwipe runs before this
                // event is counted, so the flip happens on the event after the fifth press,
                // usually that key's release.
                if (pollSwipe(5) == 1) {
                    if (!GameController.invincible) {
                        GameController.invincible = true;
                    } else {
                        GameController.invincible = false;
                    }
                    GameController.state = 5;
                }
                // With the status menu open only menu keys are handled, and none reaches movement.
                if (inStatusMenu) {
                    if (i == 52 || i == KEY_LEFT_ARROW) {
                        if (flag) {
                            tab--;
                        }
                    } else if (i == 53 || i == KEY_RIGHT_ARROW) {
                        if (flag) {
                            tab++;
                        }
                    } else if (i == 56) {
                        if (flag) {
                            inStatusMenu = false;
                            // Time spent in the menu is added to startTime: opened at 10,000 and
                            // closed at 13,000 pushes it by 3000.
                            if (GameController.startTime > 0L) {
                                GameController.startTime += now - actionStart;
                            }
                            actionStart = 0L;
                        }
                    }
                    // Clamped rather than wrapped, so the two tabs do not cycle.
                    if (tab < 0) {
                        tab = 0;
                    }
                    if (tab > 1) {
                        tab = 1;
                    }
                    if (tab == 0) {
                        if ((i == 51 || i == KEY_FIRE) && flag) {
                            // Weapon rank cycles 0, 1, 2 and wraps at baseIds.length. A rank
                            // whose counters entry is 0 is skipped. For example, rank 0 with
                            // counters {x, 0, 1} lands on 2, and with counters {x, 0, 0} it falls
                            // back to 0.
                            GameController.rank++;
                            if (GameController.rank >= GameController.baseIds.length) {
                                GameController.rank = 0;
                            }
                            if (GameController.counters[GameController.rank] == 0) {
                                if (GameController.rank == 1) {
                                    if (GameController.counters[2] == 1) {
                                        GameController.rank = 2;
                                    } else {
                                        GameController.rank = 0;
                                    }
                                } else if (GameController.rank == 2) {
                                    GameController.rank = 0;
                                }
                            }
                        } else if (i == 54 && flag) {
                            // Key 6 spends one score to call resetHero, only while hp is below the
                            // maximum.
                            if (GameController.score > 0 && controller.getHero().getHp() < controller.getHero().getMaxHp()) {
                                controller.resetHero();
                                GameController.score--;
                            }
                        } else if (i == 57 && flag && GameController.lives > 0 && controller.getHero().getStamina() < controller.getHero().getMaxStamina()) {
                            controller.pauseHero();
                            GameController.lives--;
                        }
                    }
                    break;
                }
                System.out.println(i);
                // A press sets the request and any release of these keys sets 4, even while
                // another movement key is still held.
                if (i == 55 || i == KEY_DOWN_ARROW) {
                    if (flag) {
                        pendingMove = 0;
                    } else {
                        pendingMove = 4;
                    }
                } else if (i == 49 || i == KEY_UP_ARROW) {
                    if (flag) {
                        pendingMove = 1;
                    } else {
                        pendingMove = 4;
                    }
                } else if (i == 52 || i == KEY_LEFT_ARROW) {
                    if (flag) {
                        pendingMove = 3;
                    } else {
                        pendingMove = 4;
                    }
                } else if (i == 53 || i == KEY_RIGHT_ARROW) {
                    if (flag) {
                        pendingMove = 2;
                    } else {
                        pendingMove = 4;
                    }
                } else if (i == 54 || i == KEY_FIRE) {
                    if (flag) {
                        pendingMove = 6;
                    } else {
                        pendingMove = 4;
                    }
                } else if (i == 57) {
                    // Casting keys act on press only and never touch pendingMove.
                    if (flag) {
                        controller.playFlashAnimation();
                    }
                } else if (i == 35) {
                    if (flag) {
                        controller.playStopAnimation();
                    }
                } else if (i == 48 && flag) {
                    // Key-0 presses are counted within 1 s of the first, for the toggle at the
                    // top.
                    countPoll(1000);
                } else if (i == 56) {
                    // Opening the menu records when, for the startTime adjustment on close.
                    if (flag) {
                        inStatusMenu = true;
                        actionStart = now;
                    }
                }
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (i == 53 || i == KEY_FIRE) {
                    if (flag) {
                        // State 0 moves to the next phase at once; state 1 asks the typewriter to
                        // advance.
                        switch (TypewriterText.state) {
                            case 0:
                                TypewriterText.reset();
                                phase++;
                                break;
                            case 1:
                                TypewriterText.requestAdvance();
                                break;
                        }
                    }
                } else if (i == -6) {
                    // The left soft key always moves to the next phase.
                    if (flag) {
                        TypewriterText.reset();
                        phase++;
                    }
                }
                break;

        }
    }

    /**
     * Keeps at most one frame per 50 ms: with the default 10-ms timer a request must come more
     * than 50 ms after the last drawn one, so a frame is drawn about every 60 ms. Any exception
     * blanks the screen to black for that frame.
     */
    protected void paint(Graphics g) {
        now = System.currentTimeMillis();
        // now is updated even for skipped requests.
        if (now - lastPaintTime <= 50L) {
            return;
        }
        lastPaintTime = now;
        try {
            drawCurrentScreen(g);
            if (errorMessage != null) {
                TextRenderer.drawText(g, 0xffffff, errorMessage, 10, 30, 10);
            }
        } catch (Exception exception) {
            // Nothing is drawn in the white set last; the next frame draws over it.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            exception.printStackTrace();
        }
    }

    /**
     * Shows the pause overlay and ends movement, except in modes where gameplay is not running:
     * menu, game over, ending, help, about, 100, logo, loading and purchase.
     */
    protected void pauseGame() {
        if (GameController.getMode() == 0) {
            if (GameController.getMode() == 9) {
                if (GameController.getMode() == 13) {
                    if (GameController.getMode() == 12) {
                    }
                }
            }
        }

        // Modes in which the pause overlay is never shown.
        if (GameController.getMode() != 0) {
            if (GameController.getMode() != 7) {
                if (GameController.getMode() != 9) {
                    if (GameController.getMode() != 13) {
                        if (GameController.getMode() != 12) {
                            if (GameController.getMode() != 100) {
                                if (GameController.getMode() != -1) {
                                    if (GameController.getMode() != 11) {
                                        if (GameController.getMode() != 17) {
                                            menuActive = true;
                                            pendingMove = 4;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * While pendingFlag is 0, phase is held at 0. When it is 1, pendingAction 0 to 7 selects
     * gameState 4 to 11, and the flag goes to 2 so the switch happens once.
     */
    private void updatePhase() {
        switch (GameController.pendingFlag) {
            case 0:
                phase = 0;
                break;

            case 1:
                if (GameController.pendingAction == 0) {
                    gameState = 4;
                } else if (GameController.pendingAction == 1) {
                    gameState = 5;
                } else if (GameController.pendingAction == 2) {
                    gameState = 6;
                } else if (GameController.pendingAction == 3) {
                    gameState = 7;
                } else if (GameController.pendingAction == 4) {
                    gameState = 8;
                } else if (GameController.pendingAction == 5) {
                    gameState = 9;
                } else if (GameController.pendingAction == 6) {
                    gameState = 10;
                } else if (GameController.pendingAction == 7) {
                    gameState = 11;
                }
                // Other pendingFlag values leave phase and gameState alone.
                GameController.pendingFlag = 2;
                break;
        }
    }

    /**
     * Clears the scene step and timer 1 together, since drawStatusMenuScene expects timer 1
     * unarmed at phase 0.
     */
    private void resetPhase() {
        phase = 0;
        timerStart1 = 0L;
    }

    private void noop() {
    }

    /**
     * Returns all gameplay and text state to its start; the menu calls it on every frame it draws,
     * so leaving the menu always starts from here.
     */
    private void resetGame() {
        coverY = -40;
        gameState = 0;
        subState = 0;
        timerStart3 = 0L;
        GameController.resetState();
        noop();
        resetPhase();
        TypewriterText.reset();
        TextRenderer.reset();
        ScreenWipe.reset();
        resumeGame = false;
        inStatusMenu = false;
    }

    /**
     * Turns pendingMove into a hero action and, when canScroll agrees, moves the camera by the
     * hero's step, then clamps the camera to worldImage. The case labels stand for the numeric
     * values 0, 1, 2, 3, 4 and 6 of pendingMove.
     */
    private void updateCamera() {
        switch (pendingMove) {
            // Value 0 tries hero action 6 and pulls the world up as the hero moves down the map; 1
            // is the reverse with action 2; 2 and 3 do the same on x with actions 0 and 4.
            case MOVE_LEFT:
                if (controller != null && controller.tryHeroAction((byte) 6) && canScroll(MOVE_UP)) {
                    cameraY -= controller.getHero().getMoveStep();
                    updateCameraBounds();
                }
                break;

            case ACTION_ONE:
                if (controller != null && controller.tryHeroAction((byte) 2) && canScroll(MOVE_DOWN)) {
                    cameraY += controller.getHero().getMoveStep();
                    updateCameraBounds();
                }
                break;

            case MOVE_DOWN:
                if (controller != null && controller.tryHeroAction((byte) 0) && canScroll((byte) 0)) {
                    cameraX -= controller.getHero().getMoveStep();
                    updateCameraBounds();
                }
                break;

            case ACTION_THREE:
                if (controller != null && controller.tryHeroAction((byte) 4) && canScroll(MOVE_RIGHT)) {
                    cameraX += controller.getHero().getMoveStep();
                    updateCameraBounds();
                }
                break;

            // Value 4, the released state, calls prepareHero every frame; value 6 plays the attack
            // animation.
            case MOVE_RIGHT:
                if (controller != null) {
                    controller.prepareHero();
                }
                break;

            case MOVE_UP:
                if (controller != null) {
                    controller.playChopAnimation();
                }
                break;
        }

        // Clamping needs the world image's size, so it waits until loadImages has run.
        if (worldImage == null) {
            return;
        }

        int i = worldImage.getHeight() - screenHeight;
        if (cameraY > 0) {
            cameraY = 0;
        } else if (cameraY < -i) {
            cameraY = -i;
        }
        int j = worldImage.getWidth() - screenWidth;
        if (cameraX > 0) {
            cameraX = 0;
        } else if (cameraX < -j) {
            cameraX = -j;
        }
    }

    /**
     * Colour ramp for the logo text: black for 1 s, then greys in 100-ms steps, then white from
     * 1.5 s to 2.5 s. After that the colour stays white, and once timer 0 shows more than 3 s the
     * mode switches to byte0.
     */
    private void flashScreen(Graphics g, byte byte0) {
        if (fadeStart == 0L) {
            fadeStart = now;
        }
        if (now - fadeStart < 1000L) {
            g.setColor(0);
        } else if (now - fadeStart < 1100L) {
            g.setColor(0x292929);
        } else if (now - fadeStart < 1200L) {
            g.setColor(0x666666);
        } else if (now - fadeStart < 1300L) {
            g.setColor(0xa3a2a2);
        } else if (now - fadeStart < 1400L) {
            g.setColor(0xe5e3e3);
        } else if (now - fadeStart < 1500L) {
            g.setColor(0xe5e3e3);
        } else if (now - fadeStart < 2500L) {
            g.setColor(0xffffff);
        } else if (now - timerStart0 > 3000L) {
            timerStart0 = 0L;
            GameController.setMode(byte0);
        }
    }

    /**
     * Called when the MIDlet is destroyed; record stores are closed after every use, so nothing
     * is left open.
     */
    protected void release() {
    }

    /**
     * Keeps the MIDlet for the exit entry and the repaint period for startTimer, then reads the
     * configuration texts.
     */
    protected void start(net.obranor.game.odysseus.GameMidlet midlet, int i) {
        this.midlet = midlet;
        timerPeriod = i;
        loadConfig("/data/allocation.xconf");
    }

    /**
     * Draws one frame for the current mode, or only the pause overlay while menuActive.
     */
    public void drawCurrentScreen(Graphics g) {
        g.setFont(font);
        if (menuActive) {
            drawPauseScreen(g);
        } else {
            switch (GameController.getMode()) {
                // Logo screen: the logo slides right 10 px per frame until centred; with a 100-px
                // logo, from -100 to the snap at 38 takes 14 frames. Then flashScreen fades in the
                // text and switches to the menu.
                case -1:
                    if (timerStart0 == 0L) {
                        timerStart0 = now;
                    }
                    drawPanelFill(g, 0, 0, 0, screenWidth, screenHeight);
                    // Centred x is half the 176-px width less half the logo width.
                    if (logoY < screenWidth / 2 - logoImage.getWidth() / 2) {
                        logoY += 10;
                    } else {
                        logoY = screenWidth / 2 - logoImage.getWidth() / 2;
                        // flashScreen only sets the colour the next drawString uses.
                        flashScreen(g, (byte) 0);
                        g.drawString("www.gamestudio.example", centerX(font, "www.gamestudio.example"), 70 + logoImage.getHeight() + 20, 0);
                    }
                    g.drawImage(logoImage, logoY, 70, 0);
                    break;

                // Main menu: cover image and the one entry menuCursor selects. resetGame runs on
                // every menu frame, and the fade state is cleared for the confirmation screen.
                case 0: {
                    fadeBuffer = null;
                    fadeLevel = 1;
                    g.drawImage(coverImage, 0, 0, 0);
                    resetGame();
                    g.setColor(0xfff100);
                    // Only the selected entry is drawn; keys 4 and 6 step through them.
                    String s = menuItems[menuCursor];
                    int i = 1;
                    if (GameController.hasSaveStores()) {
                        i = 2;
                    }
                    if (menuCursor == i) {
                    }

                    g.drawString(s, centerX(font, s), screenHeight - 43, 0);
                    break;
                }

                case 5:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawGameplay(g);
                    break;

                // Game over draws the gameplay frame behind the centred image.
                case 7:
                    drawGameplay(g);
                    g.drawImage(gameOverImage, screenWidth / 2 - gameOverImage.getWidth() / 2, screenHeight / 2 - gameOverImage.getHeight() / 2, 0);
                    break;

                // Ending: text 26 scrolls on black, then the confirm label and a large heading
                // appear.
                case 9:
                    drawPanelFill(g, 0, 0, 0, screenWidth, screenHeight);
                    TextRenderer.setShadowColor(0x462709);
                    TextRenderer.drawScrolling(g, 0xffffff, GameController.getStoryText((byte) 26), 15, 55, 145, 90, 9, 50L, 2);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (TextRenderer.active == 0) {
                        g.setColor(0xffffff);
                        g.drawString("\u786e\u5b9a", 2, screenHeight - TypewriterText.lineHeight - 2, 0);
                        // Monospace face, bold style, large size in MIDP constants.
                        Font font1 = Font.getFont(32, 1, 16);
                        g.setFont(font1);
                        g.drawString("\u6e38\u620f\u7ed3\u675f", centerX(font1, "\u6e38\u620f\u7ed3\u675f"), screenHeight / 2 - 5, 0);
                    }
                    break;

                // Starts the image loader once and goes straight to the waiting mode 11.
                case 10:
                    fadeBuffer = null;
                    fadeLevel = 1;
                    if (!imagesLoaded) {
                        (new Thread(new LoaderTask((byte) 2))).start();
                    }
                    GameController.setMode((byte) 11);
                    break;

                // Waits for the images, then either loads the save into gameplay or starts the
                // opening story.
                case 11:
                    if (imagesLoaded) {
                        if (resumeGame) {
                            GameController.loadGame();
                            GameController.setMode((byte) 5);
                        } else {
                            GameController.setMode((byte) 14);
                        }
                    }
                    drawProgressBar(g);
                    break;

                // Help has five pages, paged by the keys handled in keyPressed.
                case 12:
                    drawPanelFill(g, 0, 0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    drawTitledPage(g, "=== \u6e38\u620f\u5e2e\u52a9 ===", 5);
                    g.drawString("\u7ffb\u9875", 2, screenHeight - TypewriterText.lineHeight - 2, 0);
                    g.drawString("\u9000\u51fa", screenWidth - textWidth(font, "\u9000\u51fa") - 2, screenHeight - TypewriterText.lineHeight - 2, 0);
                    break;

                // Uses the system face, plain, small, for the about page.
                case 13:
                    drawPanelFill(g, 0, 0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(0, 0, 8));
                    drawTitledPage(g, "=== \u5173 \u4e8e ===", 1);
                    g.drawString("\u9000\u51fa", screenWidth - textWidth(font, "\u9000\u51fa") - 2, screenHeight - TypewriterText.lineHeight - 2, 0);
                    break;

                case 14:
                    drawStoryScreen(g);
                    break;

                case 15:
                    drawWorldMap(g);
                    break;

                // New-game confirmation over a darkened cover. Pixels are 0x11000000, black at
                // alpha 0x11; later frames use (1 + fadeLevel) x 0x11 alpha: 0x55 with fadeLevel
                // 4, then 0x88 with 7, where it stays.
                case 16: {
                    drawPanelFill(g, 0, 0, 0, screenWidth, screenHeight);
                    g.drawImage(coverImage, 0, 0, 0);
                    // The first frame only creates the buffer at the lightest shade.
                    if (fadeBuffer == null) {
                        fadeBuffer = new int[coverImage.getWidth() * coverImage.getHeight()];
                        for (int i = 0; i < fadeBuffer.length; i++) {
                            fadeBuffer[i] = 285212672;
                        }
                    } else {
                        // At 7 the int sum goes past the int maximum and turns negative, but its
                        // bits are still 0x88000000, which drawRGB reads as ARGB.
                        if (fadeLevel < 7) {
                            fadeLevel += 3;
                        }
                        for (int k = 0; k < fadeBuffer.length; k++) {
                            fadeBuffer[k] = 285212672 + fadeLevel * 285212672;
                        }
                    }
                    // processAlpha true makes drawRGB blend the translucent black over the cover.
                    g.drawRGB(fadeBuffer, 0, coverImage.getWidth(), 0, 0, coverImage.getWidth(), coverImage.getHeight(), true);
                    g.setColor(0xffffff);
                    String s1 = "\u65b0\u6e38\u620f";
                    String s3 = "\u5c06\u8986\u76d6\u5df2\u6709\u7684\u5b58\u6863";
                    String s4 = "\u786e\u5b9a\u8fd9\u6837\u5417\uff1f";
                    g.drawString(s1, centerX(font, s1), 50, 0);
                    g.drawString(s3, centerX(font, s3), 90, 0);
                    g.drawString(s4, centerX(font, s4), 130, 0);
                    g.drawString("\u786e\u5b9a", 2, screenHeight - TypewriterText.lineHeight - 2, 0);
                    g.drawString("\u9000\u51fa", screenWidth - textWidth(font, "\u9000\u51fa") - 2, screenHeight - TypewriterText.lineHeight - 2, 0);
                    break;
                }

                // Purchase screen: order details at status -1, the progress screen for all other
                // statuses.
                case 17:
                    timerRunning = false;
                    switch (smsStatus) {
                        case -1:
                            drawOrderScreen(g);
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
            }
        }
    }

    /**
     * serviceRepaints waits for the pending paint, so each RepaintTask run covers one paint call.
     */
    private void requestRepaint() {
        super.repaint();
        super.serviceRepaints();
    }

    /**
     * Puts the calling thread to sleep for i ms.
     */
    private void sleepMillis(int i) {
        try {
            Thread.currentThread();
            Thread.sleep(i);
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
    }

    /**
     * The first call schedules RepaintTask every timerPeriod ms; later calls only close the pause
     * overlay.
     */
    protected void startTimer() {
        if (!timerRunning) {
            (new Timer()).schedule(new RepaintTask(this), 0L, timerPeriod);
            timerRunning = true;
        } else {
            if (menuActive) {
                menuActive = false;
            }
        }
    }

    /**
     * Reads the configuration resource: an int count, then that many UTF strings, each passed
     * through decode; the ten fields take entries 0 to 9 in order.
     */
    private void loadConfig(String s) {
        try {
            InputStream inputstream = getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // The count sizes the array, and at least ten entries are read below.
            int i = datainputstream.readInt();
            String s1 = null;
            String as[] = new String[i];
            for (int j = 0; j < i; j++) {
                s1 = datainputstream.readUTF();
                as[j] = decode(s1);
            }

            // each entry is "key:value"; only the value is kept
            smsPort = as[0].substring(as[0].indexOf(":") + 1, as[0].length());
            // indexOf gives -1 when there is no colon, so such an entry is kept whole; only the
            // first colon splits, and later colons stay in the value.
            price = as[1].substring(as[1].indexOf(":") + 1, as[1].length());
            smsText = as[2].substring(as[2].indexOf(":") + 1, as[2].length());
            orderContent = as[3].substring(as[3].indexOf(":") + 1, as[3].length());
            orderTip = as[4].substring(as[4].indexOf(":") + 1, as[4].length());
            leftSoftkey = as[5].substring(as[5].indexOf(":") + 1, as[5].length());
            rightSoftkey = as[6].substring(as[6].indexOf(":") + 1, as[6].length());
            promptA = as[7].substring(as[7].indexOf(":") + 1, as[7].length());
            promptB = as[8].substring(as[8].indexOf(":") + 1, as[8].length());
            footerText = as[9].substring(as[9].indexOf(":") + 1, as[9].length());

            inputstream.close();
            datainputstream.close();
            return;
        } catch (IOException ioexception) {
            return;
        }
    }

    /**
     * Left x that centres s on the 176-px screen: a 60-px string gives 88 - 30 = 58.
     */
    private int centerX(Font font1, String s) {
        return screenWidth / 2 - font1.substringWidth(s, 0, s.length()) / 2;
    }

    private int textWidth(Font font1, String s) {
        return font1.substringWidth(s, 0, s.length());
    }

    /**
     * Tile window for drawing and updates: two tiles before the camera on each axis, then the
     * screen's tile count plus 2, clamped to the map. With 16-px tiles, cameraY -100 gives rows 4
     * to 19 and cameraX -50 columns 1 to 14.
     */
    private void updateCameraBounds() {
        viewTopTile = Math.abs(cameraY) / Point.getTileHeight() - 2;
        viewBottomTile = viewTopTile + screenHeight / Point.getTileHeight() + 2;
        viewLeftTile = Math.abs(cameraX) / Point.getTileWidth() - 2;
        viewRightTile = viewLeftTile + screenWidth / Point.getTileWidth() + 2;
        if (viewTopTile < 0) {
            viewTopTile = 0;
        }
        if (viewBottomTile > Stage.getMap().getRows()) {
            viewBottomTile = Stage.getMap().getRows();
        }
        if (viewLeftTile < 0) {
            viewLeftTile = 0;
        }
        if (viewRightTile > Stage.getMap().getCols()) {
            viewRightTile = Stage.getMap().getCols();
        }
    }

    /**
     * When GameController.pendingSend is set, it is consumed and the level restarts from loading
     * on the same frame, with the scene step, the pending flag and the spawned actor cleared.
     */
    private void checkResetRequest(Graphics g) {
        if (GameController.pendingSend) {
            GameController.pendingSend = false;
            GameController.pendingFlag = 0;
            gameState = 0;
            phase = 0;
            actor = null;
        }
    }

    /**
     * Five entries with a save and four without, in the same order keyPressed's cursor indices
     * use.
     */
    private void buildMenuItems() {
        if (GameController.hasSaveStores()) {
            menuItems = new String[5];
            menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
            menuItems[1] = "\u65b0\u7684\u6e38\u620f";
            menuItems[2] = "\u5e2e      \u52a9";
            menuItems[3] = "\u5173      \u4e8e";
            menuItems[4] = "\u9000      \u51fa";
        } else {
            menuItems = new String[4];
            menuItems[0] = "\u65b0\u7684\u6e38\u620f";
            menuItems[1] = "\u5e2e      \u52a9";
            menuItems[2] = "\u5173      \u4e8e";
            menuItems[3] = "\u9000      \u51fa";
        }
    }

    /**
     * Each LoaderTask runs on its own thread after loadBuyFlag. Mode 1 loads the level map and
     * mode 2 the images. Modes 3 and 4 do nothing more.
     */
    class LoaderTask implements Runnable {

        public void run() {
            GameController.loadBuyFlag();
            if (mode == 1) {
                loadLevelData();
            } else if (mode == 2) {
                loadImages();
            }
        }

        public static final byte MODE_LEVEL = 1;
        public static final byte MODE_FOUR = 4;
        public static final byte MODE_THREE = 3;
        public static final byte MODE_IMAGES = 2;

        private byte mode;

        public LoaderTask(byte byte0) {
            mode = byte0;
        }
    }

    /**
     * One-shot task that sends the purchase message on its Timer's thread, writing smsStatus as
     * each step completes so the paint thread can show the progress.
     */
    static class SmsTask extends TimerTask {
        private final GameCanvas canvas;

        SmsTask(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            // sending is checked when the task runs, so clearing it beforehand stops the send.
            if (canvas.sending) {
                sendSms(canvas.smsTarget, canvas.smsPort, canvas.smsBody);
            }
        }

        public void sendSms(String s, String s1, String s2) {
            MessageConnection connection = null;
            String s3;

            // With a null target the text comes from smsText instead of s2.
            if (s != null) {
                s3 = s2;
            } else {
                s3 = canvas.smsText;
            }
            try {
                String s4 = new StringBuffer().append("sms://").append(s1).toString();
                // Each status is written right after the step before it, so a failure leaves the
                // bar at the last step reached until 6 replaces it.
                smsStatus = 1;
                connection = (MessageConnection) Connector.open(s4);
                smsStatus = 2;
                TextMessage textmessage = (TextMessage) connection.newMessage("text");
                smsStatus = 3;
                textmessage.setAddress(s4);
                textmessage.setPayloadText(s3);
                smsStatus = 4;
                connection.send(textmessage);
                smsStatus = 5;
            } catch (Exception exception) {
                // The paint thread then shows promptB, and keyPressed returns to the order screen
                // on the next key.
                smsStatus = 6;
                System.out.println(new StringBuffer().append("\u53d1\u9001\u77ed\u6d88\u606f\u9519\u8bef\uff1a").append(exception.toString()).toString());
            } finally {
                try {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    // Runs after the close, whether or not sending succeeded.
                    System.gc();
                } catch (IOException ioexception) {
                }
            }
        }
    }

    /**
     * Timer task that asks the canvas for one repaint per run; startTimer schedules it every
     * timerPeriod ms.
     */
    static class RepaintTask extends TimerTask {
        private final GameCanvas canvas;

        RepaintTask(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            canvas.requestRepaint();
        }
    }
}
