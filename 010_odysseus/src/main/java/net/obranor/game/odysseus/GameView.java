/*
 * Runs a small tile-map game on a full-screen canvas: a repeating timer repaints the canvas, and
 * paint dispatches on GameWorld's scene state to draw the logo, menu, help and about pages, intro
 * story, cover, loading screens, play field, endings and an SMS order screen. Key presses and
 * releases change that scene state, page through dialog text, or queue a move in pendingMove.
 * Worker threads load map data, images and data files and report back only through the dataLoaded
 * and assetsLoaded flags that the painting code polls. During play, drawGameState steps loadStage
 * from map reload to play or story, updateMovement turns the queued move into scroll offsets, and
 * updateViewport turns those offsets into the tile window that drawEntityTiles reads. Fields such
 * as now, timerStart, loadStage and phase are shared across screens, so each screen that reuses
 * them must reset them when it hands over.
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

import net.obranor.geo.FixedMath;
import net.obranor.game.actor.Human;
import net.obranor.game.actor.MapLoader;
import net.obranor.game.actor.MapArray;
import net.obranor.game.actor.SoundManager;
import net.obranor.game.actor.Actor;
import net.obranor.game.actor.Point;
import net.obranor.game.actor.Margins;

/**
 * 游戏主类<br>
 */

public class GameView extends FullCanvas {
    /**
     * These two values equal the Nokia DirectGraphics flip constants, and DEG_90, DEG_180 and
     * DEG_270 equal its rotation values, so any of them can be passed as the trans argument of
     * drawDirect.
     */
    public static final int FLAG_8192 = 0x2000;
    public static final int FLAG_16384 = 0x4000;
    /**
     * Direction codes. handleKeyState stores some of them in pendingMove as the key intent, and
     * updateMovement passes a different code, together with the raw values 5 and 7 used in
     * shouldMoveDirection, to GameWorld as the actual direction.
     */
    public static final byte DIR_SIX = 6;
    public static final byte DIR_FOUR = 4;
    public static final byte DIR_TWO = 2;
    public static final byte DIR_ONE = 1;
    public static final byte DIR_ZERO = 0;
    public static final byte DIR_THREE = 3;
    /**
     * Numeric key codes equal the character codes of the digits, star and hash, as MIDP reports
     * them to keyPressed; 48 is the code of the digit zero.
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
    public static final int KEY_STAR = 42;
    public static final int KEY_HASH = 35;
    /**
     * Negative codes are the device's arrow and fire keys; unlike the others these fields are not
     * final.
     */
    public static int KEY_DOWN_ARROW = -2;
    public static int KEY_LEFT_ARROW = -3;
    public static int KEY_FIRE = -5;
    public static int KEY_RIGHT_ARROW = -4;
    public static int KEY_UP_ARROW = -1;
    public static final int DEG_180 = 180;
    public static final int DEG_270 = 270;
    public static final int DEG_90 = 90;
    /**
     * Soft key codes: the left one confirms, sends or pauses and the right one skips or exits,
     * depending on the screen.
     */
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    /**
     * Set by failed loads and by exceptions caught in paint; while it is non-null, paint draws it
     * over every later frame.
     */
    public static String errorMessage;
    /**
     * sendSms sends smsPendingText when this is non-null and smsContent when it is null.
     */
    private String smsTarget = null;

    // 订购图层数据
    private String orderText;// 计费提示内容
    /**
     * These strings, with orderText above, are filled by loadConfig from config records 0 to 9 in
     * the order the fields are declared, each taking the text after its first colon.
     */
    private String price;// 计费价格
    private String smsAddress;// 计费短信接收号码
    private String smsContent;// 计费短信内容
    private String orderLabel;// 计费提示标签
    private String leftHint;// 左下角提示语
    private String rightHint;// 右下角提示语
    private String promptOne;// 发送成功提示语
    private String promptTwo;// 发送失败提示语
    private String bottomPrompt;// 发送结果框左下角提示语
    /**
     * Copied from smsContent when the player confirms the order, just before the send task is
     * scheduled.
     */
    private String smsPendingText = null;// 待发送的短信内容
    /**
     * Dropped when a game starts and loaded again the next time the menu is drawn.
     */
    private Image coverNameImage = null;

    /**
     * Starts at minus the logo width so the logo enters from the left edge; the logo screen moves
     * it 10 pixels a frame until it is centred.
     */
    private int logoX = 0;
    // 短信发送状态
    public static byte smsStatus = -1;
    /**
     * 游戏变量
     */
    private int offsetX = 0;// 场景x偏移量
    /**
     * With offsetX, a pixel shift added to every background and sprite draw; updateMovement clamps
     * both to the range from minus (background size minus screen size) up to 0, so they are never
     * positive.
     */
    private int mapOffsetY = 0;// 场景y偏移量
    private int screenWidth = 0;// 屏幕宽
    private int screenHeight = 0;// 屏幕高
    /**
     * Index in the map array where the per-cell entity triples begin, as returned by
     * drawLayerTiles after it reads the fill tile and one value per cell.
     */
    private int backgroundY = 0;// 实体图层数据的起始偏移
    /**
     * Offscreen 384×384 image made by loadMapAssets; the static map layers are drawn into it once
     * per map load, and its size sets the scroll limits.
     */
    private Image background = null;// 背景
    /**
     * Period in ms of the RepaintTask timer set by startGame; paint still skips any frame that
     * comes within 50 ms of the last drawn one.
     */
    private int frameDelay = 10;// 游戏刷新频率(ms)
    private Image coverImage = null;// 封面
    private Image logoImage = null;// logo
    private Image princessHead = null;// 公主头像
    private Image snoopyHead = null;// 提尔头像
    private Image thiefHead = null;// 小偷头像
    /**
     * Refers to the same array object as GameCanvas.batImages, so the frames loadMapAssets stores
     * are seen through both names.
     */
    public static Image[] batFrames = GameCanvas.batImages;
    private Image barImage = null;// 载入界面背景条
    private Image hpIcon = null;// 血量图标
    private Image energyIcon = null;// 法力图标
    private Image lvIcon = null;// 等级图标
    /**
     * Ten images indexed by digit value; every index used by the HUD must therefore be between 0
     * and 9.
     */
    public static Image[] digitImages = null;// 数字位图
    private Image plusImage = null;// 加号图标
    private Image labelImage = null;// 标签图标
    private Image[] gemImages = null;// 宝石图标
    private Image gameOverImage = null;// 游戏结束
    /**
     * -40 marks the first frame of the cover; drawCover moves it down to 41 and resetIntro sets it
     * back.
     */
    private int introY = -40;// 封面图片的Y坐标
    /**
     * Ten objects created on the first cover frame; the cover ends only when none of them reports
     * state 0.
     */
    private Monster[] particles = null;// 粒子
    /**
     * Replaced on every map load and null from the start of a reload until the new map is placed,
     * so drawing and input code check it for null.
     */
    public static GameWorld gameState = null;
    /**
     * Set at the start of each drawn frame and read by every timer and animation in the class.
     */
    private long now = 0;// 现在的时间
    /**
     * Time of the last frame actually drawn; paint compares against it to throttle drawing.
     */
    private long lastPaintTime = 0;
    private Font font = null;
    /**
     * Set when the menu's continue item is chosen; state 11 then restores the saved game instead
     * of showing the cover.
     */
    private boolean hasSave = false;
    /**
     * Guards startTimer so only one repaint timer is created; the order screen clears it on every
     * frame and the two ways out of that screen set it again.
     */
    private boolean timerStarted = false;
    /**
     * Written on the loader thread by loadMapAssets or loadDataFiles and polled by states 10 and
     * 11 on the painting thread.
     */
    private boolean assetsLoaded = false;
    /**
     * Written on the loader thread by loadMapData; stage 1 of drawGameState waits for it and
     * clears it after use.
     */
    private boolean dataLoaded = false;
    // 动画成员
    private byte phase = 0;
    /**
     * Start time of a story's 2-second effect phase; 0 means the phase has not started, so its
     * first frame creates the effect sprites.
     */
    private long phaseStartTime = 0;
    /**
     * Effect actors for the stories, allocated on first use and dropped by resetPhase.
     */
    private Actor[] effectSprites = null;
    /**
     * Makes the white flash fire once per animation cycle: set when the first effect sprite
     * reaches frame 1 and cleared when it leaves it.
     */
    private byte flashFlag = 0;
    /**
     * Grows by 2 per call of playWipeTransition; the wipe is over once it passes 20.
     */
    private int wipeStep = 0;
    /**
     * Height in pixels of each black band in playCurtainTransition, reset to 0 when the curtain
     * completes.
     */
    private int curtainHeight = 0;
    /**
     * Start time of the logo fade, set on the fade's first frame.
     */
    private long fadeStartTime = 0;
    // 计时器成员
    private long timerStart = 0;
    // 待执行的移动
    private byte pendingMove = DIR_FOUR;
    // 载入参数
    private int loadStage = 0;
    // 可见区域(格子)
    private int viewStartRow = 0;
    /**
     * Visible tile window from updateViewport; drawEntityTiles treats the start values as
     * inclusive and the end values as exclusive.
     */
    private int viewEndRow = 0;
    private int viewStartCol = 0;
    private int viewEndCol = 0;
    //菜单成员
    private byte MENU_NEXT = 0;// 菜单下一页
    /**
     * Actions for changeMenuPage: next and previous turn the page, while select keeps the page and
     * only rebuilds its lines.
     */
    private byte MENU_PREV = 1;// 菜单上一页
    private byte MENU_SELECT = 2;// 菜单选中
    /**
     * 1-based page number of the help or about text; exiting those screens sets it back to 1.
     */
    private int menuIndex = 1;// 菜单页码
    private String[] menuLines = null;// 菜单内容
    /**
     * Built by buildMenuItems with six entries when a save exists and five otherwise, which shifts
     * every index used by the menu key handling and the sound label.
     */
    private String[] menuItems = null;
    /**
     * Index into menuItems of the one item the menu shows; left and right keys wrap it around the
     * array.
     */
    private int selectedIndex = 0;
    /**
     * Set by startGame; used only to end the application from the menu.
     */
    private ViewMidlet midlet;
    /**
     * While true, renderScreen draws only the pause screen and keyPressed accepts only the two
     * soft keys.
     */
    private boolean paused = false;

    public GameView() {
        // The screen size is fixed at 176×208 rather than read from the canvas, and it is shared
        // with TextRenderer. Layout numbers elsewhere, such as 88, 168 and 190, assume this size.
        screenHeight = 208;
        screenWidth = 176;
        TextRenderer.SCREEN_HEIGHT = screenHeight;
        TextRenderer.SCREEN_WIDTH = screenWidth;
    }

    /**
     *混淆解码
     */
    private String xorDecode(String data) {
        // Each character is XORed with 2, which flips one bit of its code; XOR is its own inverse,
        // so the same routine would also encode. For example, code 0x30 becomes 0x32 and back.
        int count = data.length();
        char[] value = new char[count];
        int mask = 'a';
        for (int i = 0; i < count; ++i) {
            value[i] = (char) (data.charAt(i) ^ 2);
        }
        return String.valueOf(value);
    }

    /**
     * 图片裁剪绘制
     */
    public void drawImageClipped(Graphics g, int dstX, int dstY,
                                 int srcWidth, int srcHeight, int srcX, int srcY, Image src) {
        // Draws the srcWidth×srcHeight region at (srcX, srcY) of src by placing the whole image so
        // that point lands on (dstX, dstY) and clipping to the destination box; with srcX 32 the
        // image is drawn at dstX - 32. The clip is then set to the full screen, replacing any clip
        // the caller had.
        if (src == null || g == null) {
            return;
        }
        // 限定显示区域
        g.setClip(dstX, dstY, srcWidth, srcHeight);
        // 根据裁剪参数的坐标绘制图像
        g.drawImage(src, dstX - srcX, dstY - srcY, Graphics.TOP
                | Graphics.LEFT);
        // 恢复显示到整个屏幕
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 清除外部重置标志<br>
     */
    private void clearPendingReset(Graphics g) {
        // Consumes GameWorld.pendingRequest. loadStage 0 makes drawGameState reload the map on the
        // next frame. g is not used.
        if (GameWorld.pendingRequest) {
            GameWorld.pendingRequest = false;
            loadStage = 0;
        }
    }

    /**
     * 加载资源<br>
     */
    public void loadAssets() {
        // Loads the menu images, menu items, font and sound resources; the first IOException skips
        // everything after it.
        try {
            coverImage = Image.createImage("/img/cover.png");
            coverNameImage = Image.createImage("/img/cover_william.png");
            logoImage = Image.createImage("/img/logo_obranor.png");
            // Placing the logo one full width left of the screen hides it on the first logo frame.
            logoX = -logoImage.getWidth();
            // 菜单项
            buildMenuItems();
            // 加载字体
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);// 创建字体
            // sound init
            SoundManager.allocate(4);
            // The four sounds are registered with SoundManager in this order after allocate(4).
            SoundManager.load(this.getClass().getResourceAsStream(
                    "/sound/sndCover.MID"), "audio/midi");
            SoundManager.load(this.getClass().getResourceAsStream(
                    "/sound/sndStory.mid"), "audio/midi");
            SoundManager.load(this.getClass().getResourceAsStream(
                    "/sound/sndHit.WAV"), "audio/X-wav");
            SoundManager.load(this.getClass().getResourceAsStream(
                    "/sound/sndRelift.mid"), "audio/midi");
        } catch (IOException ex) {
            // paint shows this message on every later frame; resources after the failing one stay
            // null.
            errorMessage = "error:" + ex.toString();
            ex.printStackTrace();
        }
    }

    /**
     * 放置地图上的角色和精灵<br>
     */
    private void placeEntities(MapArray layer) {
        // Walks every cell's entity triple once after a map loads, turning anchor cells into live
        // objects in gameState and writing each object's id back into the map so drawEntityTiles
        // can find it.
        Human player;
        Human collider = null;
        Actor enemy = null;
        boolean hasPlayer = false;
        // Triples start after getLayerCount() + getCellCount() values; each cell holds tile id,
        // type and a parameter, stored row by row with getHeight() cells per row, the layout
        // drawEntityTiles indexes.
        int index = layer.getLayerCount() + layer.getCellCount();
        for (int row = 0; row < layer.getWidth(); row++) {
            for (int col = 0; col < layer.getHeight(); col++) {
                // The three reads advance index past the cell, so index - 1 is the cell's
                // parameter slot that setValue overwrites below.
                int tileId = layer.getValue(index++);
                int type = layer.getValue(index++);
                int param = layer.getValue(index++);
                // A type-1 cell with a positive id and parameter 0 is a human anchor: the human is
                // built from the id, given its cell as both position and target, sized in tiles
                // from the trigger margins, and copied.
                if (tileId > 0 && type == 1 && param == 0) {
                    Margins info = MapLoader.getTrigger(tileId);
                    player = MapLoader.buildHuman(tileId);
                    Point t = new Point(col, row);
                    player.setPosition(t);
                    player.setTarget(t);
                    player.setMap(layer);
                    // The tile info's width goes to setWidthTiles and its height to setHeightTiles.
                    player.setWidthTiles(info.getLeft());
                    player.setHeightTiles(info.getTop());
                    // The copy, not the built template, is what gets registered and whose id is
                    // written into the map.
                    player = player.copy();
                    collider = player;
                    // The parameter slot now holds the human's id, which drawEntityTiles later
                    // passes to getEntityById.
                    layer.setValue(index - 1, player.getId2());
                    // Humans for which isControlled is true go to addEntity; all others to setCurrentEntity.
                    if (player.isControlled()) {
                        gameState.addEntity(player);
                    } else {
                        gameState.setCurrentEntity(player);
                    }
                    // At least one anchor of this type must exist, or the method throws after the
                    // scan.
                    hasPlayer = true;
                } else if (tileId == -1 && type == 1
                        && collider != null) {
                    // A -1 id marks another cell of the last type-1 object; it gets that object's
                    // id so the object can be found from any of its cells. Before the first anchor
                    // such cells keep their value.
                    layer.setValue(index - 1, collider.getId2());
                } else if (tileId > 0 && type == 2
                        && param == 0) {
                    // A type-2 anchor becomes an actor built by buildLayer, sized from its trigger
                    // margins, copied, added as a task, and its session id written into the
                    // parameter slot for getTask.
                    Margins info = MapLoader.getTrigger(tileId);
                    enemy = MapLoader.buildLayer(tileId);
                    enemy.setPosition(new Point(row, col));
                    enemy.setMap(layer);
                    enemy.setWidth(info.getLeft());
                    enemy.setHeight(info.getTop());
                    enemy = enemy.copy();
                    gameState.addTask(enemy);
                    layer.setValue(index - 1, enemy.getSessionId());
                } else if (tileId == -1 && type == 2
                        && enemy != null) {
                    // Extra cells of the last type-2 object receive its session id, like the
                    // type-1 case.
                    layer.setValue(index - 1, enemy.getSessionId());
                }
            }
        }
        // The exception reaches paint's catch, which shows its message; loadStage and dataLoaded
        // stay as they were, so the next frame runs the whole placement again.
        if (!hasPlayer) {
            throw new RuntimeException("no human");
        }
    }

    /**
     * 载入图片<br>
     *
     */
    private Image loadImage(String filename) {
        // Returns null when the resource cannot be read; the stack trace is printed and nothing
        // else records the failure.
        Image img = null;
        try {
            img = Image.createImage(filename);
            return img;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 时间定时器<br>
     */
    private boolean isWithinTime(int duration) {
        // Shares timerStart with isElapsed and the SMS animation. The first call starts the
        // window; calls return true until more than duration ms have passed, then one call returns
        // false and clears the start. With 500 ms from 1000, now 1500 gives true and 1501 gives
        // false.
        if (timerStart == 0) {
            timerStart = now;
        }
        if (now - timerStart > (long) duration) {
            timerStart = 0;
            return false;
        }
        return true;
    }

    /**
     * 退出游戏<br>
     *
     */
    protected void onGameExit() {
    }

    /**
     * 绘制HUD<br>
     */
    private void drawHud(Graphics g) {
        // Draws a rising energy gain: in GameWorld phase 1 the marker moves up 2 pixels per frame
        // and shows the energy icon, a plus sign and the digit frameDelta, so frameDelta must be 0
        // to 9.
        switch (GameWorld.phase) {
            case 1:
                // The rise is applied before drawing, and the marker follows the map scroll
                // through offsetX and mapOffsetY.
                GameWorld.pixelY -= 2;
                g.drawImage(energyIcon, GameWorld.pixelX + offsetX, GameWorld.pixelY + mapOffsetY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(plusImage, GameWorld.pixelX + offsetX + energyIcon.getWidth(), GameWorld.pixelY + mapOffsetY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(digitImages[GameWorld.frameDelta], GameWorld.pixelX + offsetX + energyIcon.getWidth() + plusImage.getWidth(), GameWorld.pixelY + mapOffsetY, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        // Runs in every phase: once pixelY is at or above baseY the HUD timers are reset through
        // GameWorld.
        if (GameWorld.pixelY <= GameWorld.baseY) {
            GameWorld.resetTimers();
        }

    }

    /**
     * 绘制第一个故事<br>
     */
    private void drawIntroStory(Graphics g) {
        // Played when stage 6 starts with goalReached false. Phase 0 walks the player up (DIR_TWO)
        // until walk reports no step. Phase 1 holds the player until its status is 1. Phase 2 runs
        // a 2-second flash effect and then places actors. Phases 3 to 6 are dialog pages advanced
        // by handleKeyState.
        if (princessHead == null) {
            princessHead = loadImage("/img/game/head_princess.png");
        }
        // Called on every frame of the story; the second argument is passed through unchanged to
        // SoundManager.
        SoundManager.play(3, -1);
        // The array survives between frames and is dropped by resetPhase, so the seven slots are
        // filled only once per story.
        if (effectSprites == null) {
            effectSprites = new Actor[7];
        }
        TextRenderer.lineHeight = 16;
        switch (phase) {
            case 0:
                // Phase 0 ends on the first frame where walk returns false.
                if (!gameState.getCurrentEntity().walk(DIR_TWO)) {
                    phase = 1;
                }
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                break;
            case 1:
                // The player is stopped every frame of phase 1 until getKind reports 1.
                if (gameState.getCurrentEntity().getKind() == 1) {
                    phase = 2;
                }
                gameState.getCurrentEntity().stopMoving();
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                break;
            case 2:
                // First frame of the effect: seven copies of actor 31046 are placed at fixed cells
                // and phaseStartTime is stamped.
                if (phaseStartTime == 0) {
                    phaseStartTime = now;
                    effectSprites[0] = MapLoader.buildLayer(31046).copy();
                    effectSprites[0].setPosition(new Point(7, 10));
                    effectSprites[1] = MapLoader.buildLayer(31046).copy();
                    effectSprites[1].setPosition(new Point(9, 3));
                    effectSprites[2] = MapLoader.buildLayer(31046).copy();
                    effectSprites[2].setPosition(new Point(9, 18));
                    effectSprites[3] = MapLoader.buildLayer(31046).copy();
                    effectSprites[3].setPosition(new Point(15, 5));
                    effectSprites[4] = MapLoader.buildLayer(31046).copy();
                    effectSprites[4].setPosition(new Point(15, 16));
                    effectSprites[5] = MapLoader.buildLayer(31046).copy();
                    effectSprites[5].setPosition(new Point(19, 1));
                    effectSprites[6] = MapLoader.buildLayer(31046).copy();
                    effectSprites[6].setPosition(new Point(19, 20));
                }
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                // After 2 seconds the object found under 31036 is replaced by a 31037 at its
                // target, actor 21004 appears at cell (11, 12), and the dialog pages start. now is
                // set to 0 here, and paint overwrites it at the start of the next frame.
                if (now - phaseStartTime > 2000) {
                    gameState.getCurrentEntity().stopMoving();
                    Point t = gameState.takeTaskTarget(31036);
                    gameState.spawnTask(MapLoader.getMapArray(), 31037, t, 0, 0);
                    gameState.spawnEntity(MapLoader.getMapArray(), 21004, new Point(11, 12));
                    now = 0;
                    phase = 3;
                    phaseStartTime = 0;
                } else {
                    // The white full-screen flash covers the map once per time the first effect
                    // sprite enters frame 1.
                    if (effectSprites[0].getFrameIndex() == 1) {
                        if (flashFlag == 0) {
                            flashFlag = 1;
                            fillColorRect(g, 0XFFFFFF, 0, 0, screenWidth, screenHeight);
                        }
                    } else {
                        flashFlag = 0;
                    }
                    for (int i = 0; i < effectSprites.length; ++i) {
                        effectSprites[i].paintAt(g, offsetX, mapOffsetY, now);
                    }
                }
                break;
            case 3:
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                g.drawImage(princessHead, 140, 15, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFB10);
                // Dialog pages alternate between the princess portrait with text at the top and
                // the hero portrait with text at the bottom; each page is advanced by KEY_5 in
                // handleKeyState.
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 10), 10, 35, 80, 8, 2, false);
                break;
            case 4:
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                g.drawImage(snoopyHead, 0, 130, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFB10);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 11), 35, 144, 80, 8, 2, false);
                break;
            case 5:
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                g.drawImage(princessHead, 140, 15, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFB10);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 12), 10, 35, 80, 8, 2, false);
                break;
            case 6:
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                g.drawImage(snoopyHead, 0, 130, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFB10);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 13), 35, 144, 80, 8, 2, false);
                break;
            default:
                break;
        }
        // An external reset request consumed here sets loadStage to 0, which leaves the story and
        // reloads the map on the next frame.
        clearPendingReset(g);
    }

    /**
     * Played when stage 6 starts with goalReached true. Phase 0 places the actors once and moves
     * on. Phases 1 and 3 are dialog pages. Phase 2 is the 2-second effect, after which actor 21004
     * is removed. Confirming phase 3 clears goalReached and switches to state 9.
     */
    private void drawSecondStory(Graphics g) {
        if (princessHead == null) {
            princessHead = loadImage("/img/game/head_princess.png");
        }
        SoundManager.play(3, -1);
        if (effectSprites == null) {
            effectSprites = new Actor[1];
        }
        TextRenderer.lineHeight = 16;
        switch (phase) {
            case 0:
                // Phase 0 lasts one frame, so the swap and the spawn of 21004 happen once per
                // story start.
                Point t = gameState.takeTaskTarget(31036);
                gameState.spawnTask(MapLoader.getMapArray(), 31037, t, 0, 0);
                gameState.spawnEntity(MapLoader.getMapArray(), 21004, new Point(11, 12));
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                phase = 1;
                break;
            case 1:
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                g.drawImage(princessHead, 140, 15, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFB10);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 14), 10, 35, 80, 8, 2, false);
                break;
            case 2:
                // The effect uses a single 31046 actor at cell (11, 12), where 21004 was spawned.
                if (phaseStartTime == 0) {
                    phaseStartTime = now;
                    effectSprites[0] = MapLoader.buildLayer(31046).copy();
                    effectSprites[0].setPosition(new Point(11, 12));
                }
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                // After 2 seconds the swap is undone, 31037 back to 31036, and every 21004 entity
                // is removed before the last page.
                if (now - phaseStartTime > 2000) {
                    gameState.getCurrentEntity().stopMoving();
                    Point t2 = gameState.takeTaskTarget(31037);
                    gameState.spawnTask(MapLoader.getMapArray(), 31036, t2, 0, 0);
                    gameState.removeEntitiesOfType(21004);
                    now = 0;
                    phase = 3;
                    phaseStartTime = 0;
                } else {
                    // Only slot 0 is tested before the loop; the loop still skips any empty slot.
                    if (effectSprites[0] != null) {
                        if (effectSprites[0].getFrameIndex() == 1) {
                            if (flashFlag == 0) {
                                flashFlag = 1;
                                fillColorRect(g, 0XFFFFFF, 0, 0, screenWidth, screenHeight);
                            }
                        } else {
                            flashFlag = 0;
                        }
                        for (int i = 0; i < effectSprites.length; ++i) {
                            if (effectSprites[i] != null) {
                                effectSprites[i].paintAt(g, offsetX, mapOffsetY, now);
                            }
                        }
                    }
                }
                break;
            case 3:
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                g.drawImage(snoopyHead, 0, 130, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFB10);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 15), 35, 144, 80, 8, 2, false);
                break;
            default:
                break;
        }
    }

    /**
     * 绘制地图图层<br>
     */
    private int drawLayerTiles(Graphics g, int offset, MapArray ml, boolean isDarw) {
        // Reads one tile id per cell starting at offset and returns the index just past the layer.
        // Each image is centred horizontally over its footprint and its bottom edge aligned with
        // the footprint's bottom. With 16-pixel cells, a 2×1 footprint and a 40×50 image at column
        // 3, row 5, the image goes to x 44, y 46 before scrolling.
        boolean hasTile = false;
        Image tileImg;
        Margins info;
        for (int row = 0; row < ml.getWidth(); row++) {
            for (int col = 0; col < ml.getHeight(); col++) {
                // offset advances for every cell, drawn or not, so the returned index is the same
                // either way.
                int tileId = ml.getValue(offset++);
                if (!isDarw) {
                    if (row >= viewStartRow && row <= viewEndRow && col >= viewStartCol && col <= viewEndCol) {
                        hasTile = true;
                    }
                }
                // With isDarw true every positive tile is drawn regardless of the view window; the
                // loading code passes true.
                if (isDarw || hasTile) {
                    if (tileId > 0) {
                        tileImg = MapLoader.getImage(tileId);
                        info = MapLoader.getTrigger(tileId);
                        if (tileImg != null) {
                            // Footprint width and height in pixels come from the trigger margins
                            // of the tile id, left for width and top for height.
                            int imgWidth = info.getLeft() * Point.getDefaultWidth();
                            int imgHeight = info.getTop() * Point.getDefaultHeight();
                            int offsetX = tileImg.getWidth() / 2 - imgWidth / 2;
                            int offsetY = tileImg.getHeight() - imgHeight;
                            int x = col * Point.getDefaultWidth() - offsetX;
                            int y = row * Point.getDefaultHeight() - offsetY;
                            // The local offsetX shadows the scroll field, hence this.offsetX. When
                            // drawn into the background both scroll offsets are 0, so the
                            // background holds the unshifted map.
                            g.drawImage(tileImg, x + this.offsetX, y + mapOffsetY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        return offset;
    }

    /**
     * 绘制地图图层<br>
     */
    private void drawMapLayer(Graphics g, MapArray ml, boolean isDarw) {
        // Draws the map's static part: the first value is a fill tile stamped across the whole
        // map, then drawLayerTiles draws the tile layer; the index after that layer is kept in
        // backgroundY.
        ml.rewind();
        int offset = 0;
        // A fill id of 0 or less skips the fill, but the value is still consumed so the layer
        // starts at index 1.
        int tileId = ml.getValue(offset++);
        if (tileId > 0) {
            Margins info = MapLoader.getTrigger(tileId);
            // The fill steps by its own footprint, so on a 24×24 cell map a 2×2 fill is stamped 12
            // × 12 = 144 times.
            for (int row = 0; row < ml.getWidth(); row += info.getTop()) {
                for (int col = 0; col < ml.getHeight(); col += info.getLeft()) {
                    Image tileImg = MapLoader.getImage(tileId);
                    if (tileImg != null) {
                        int imgWidth = info.getLeft() * Point.getDefaultWidth();
                        int imgHeight = info.getTop() * Point.getDefaultHeight();
                        int offsetX = tileImg.getWidth() / 2 - imgWidth / 2;
                        int offsetY = tileImg.getHeight() - imgHeight;
                        int x = col * Point.getDefaultWidth() - offsetX;
                        int y = row * Point.getDefaultHeight() - offsetY;
                        g.drawImage(tileImg, x + this.offsetX, y + mapOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // drawEntityTiles and drawStatusBar read backgroundY on later frames, so this must run
        // before play starts.
        backgroundY = drawLayerTiles(g, offset, ml, isDarw);
    }

    /**
     * 绘制状态栏<br>
     */
    private void drawStatusBar(Graphics g) {
        try {
            // Any exception in this method is caught at its end, which stops the rest of the
            // status bar for that frame only.
            Human human = gameState.getCurrentEntity();
            if (human == null) {
                return;
            }
            // The top label is shown only while the player's tile row is greater than 3 and no
            // dialog is open.
            if (human.getPosition().y > 3 && !GameWorld.dialogActive) {
                boolean flag = false;
                // The label is green when the mode's goal is met and orange otherwise: modes 0 and
                // 1 need at least 3 stacked items, modes 2 to 4 need 7, mode 5 needs 7 collected
                // before goalReached, and mode 6 is always green.
                switch (GameWorld.mode) {
                    case 0:
                    case 1:
                        if (GameWorld.stackSize >= 3) {
                            flag = true;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (GameWorld.stackSize >= 7) {
                            flag = true;
                        }
                        break;
                    case 5:
                        if (GameWorld.collectedCount >= 7 && !GameWorld.goalReached) {
                            flag = true;
                        }
                        break;
                    case 6:
                        flag = true;
                        break;
                    default:
                        break;
                }
                if (flag) {
                    fillColorRect(g, 0xACF205, 0, 0, labelImage.getWidth(), labelImage.getHeight());
                } else {
                    fillColorRect(g, 0xD07818, 0, 0, labelImage.getWidth(), labelImage.getHeight());
                }
                g.drawImage(labelImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Stacked items are drawn 16 pixels apart from x 44; getGemImage maps each item id
                // to its image.
                for (int i = 0; i < GameWorld.stackSize; ++i) {
                    g.drawImage(getGemImage(GameWorld.stack[i]), 44 + i * 16, 3, Graphics.TOP | Graphics.LEFT);
                }
            }
            boolean isHost = true;
            // The bottom bar is drawn only while the player's row is more than 5 rows above the
            // map's last row and no dialog is open.
            if (human.getPosition().y < MapLoader.getMapArray().getWidth() - 5 && !GameWorld.dialogActive) {
                // Four nested filled rectangles, each inset by one more pixel, give the 30-pixel
                // bar a bevelled border.
                int barHeight = 30;
                g.setColor(0x8D4B10);
                g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                g.setColor(0xCF8707);
                g.fillRect(1, screenHeight - barHeight + 1, screenWidth - 2, barHeight - 2);
                g.setColor(0xF6B908);
                g.fillRect(2, screenHeight - barHeight + 2, screenWidth - 4, barHeight - 4);
                g.setColor(0xBE4D08);
                g.fillRect(3, screenHeight - barHeight + 3, screenWidth - 6, barHeight - 6);

                human.getMaxHp();
                // Fixed-point fraction of hp over levelSeed times five icon widths; levelSeed is
                // passed without toFixed. For a ratio of 0.5 and 8-pixel icons this gives 20
                // pixels, so two boxes fill fully, the third fills 4 pixels, and the last two stay
                // white.
                int currentExpWidth = (int) FixedMath
                        .fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(human.getHp()), GameWorld.levelSeed),
                                FixedMath.toFixed(hpIcon.getWidth() * 5)));
                // The whole part picks how many boxes are full and the remainder how far the next
                // box fills.
                int expLevels = currentExpWidth / hpIcon.getWidth();
                int remainingWidth = currentExpWidth % hpIcon.getWidth();
                int y = screenHeight - barHeight + 5;
                for (int i = 0; i < 5; i++) {
                    if (expLevels > i) {
                        g.setColor(0xDF30E3);
                        g.fillRect(40 + i * (hpIcon.getWidth() + 2), y,
                                hpIcon.getWidth(), hpIcon.getHeight());
                    } else if (expLevels == i) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(40 + i * (hpIcon.getWidth() + 2), y,
                                hpIcon.getWidth(), hpIcon.getHeight());
                        g.setColor(0xDF30E3);
                        g.fillRect(40 + i * (hpIcon.getWidth() + 2), y,
                                remainingWidth, hpIcon.getHeight());
                    } else {
                        g.setColor(0xFFFFFF);
                        g.fillRect(40 + i * (hpIcon.getWidth() + 2), y,
                                hpIcon.getWidth(), hpIcon.getHeight());
                    }
                    g.drawImage(hpIcon, 40 + i * (hpIcon.getWidth() + 2), y,
                            Graphics.TOP | Graphics.LEFT);
                }
                // 生命值
                int maxMana = human.getMaxMana();
                int hp = human.getMana();
                int totalHpWidth = 5
                        * (hpIcon.getWidth() + 2);
                // Mana over maxMana scales the full width of the five boxes and gaps; with 8-pixel
                // icons that is 50 pixels, and mana 30 of 60 fills 25 pixels in red.
                int currentHpWidth = (int) FixedMath
                        .fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(hp), FixedMath.toFixed(maxMana)),
                                FixedMath.toFixed(totalHpWidth)));
                g.setColor(0xFFFFFF);
                g.fillRect(40, y + hpIcon.getHeight() + 2, totalHpWidth, 5);

                g.setColor(0xFD0F03);
                g.fillRect(40, y + hpIcon.getHeight() + 2, currentHpWidth, 5);
                g.setColor(0x00);
                g.drawRect(40, y + hpIcon.getHeight() + 2, totalHpWidth, 5);
                // 提尔的头像
                g.drawImage(snoopyHead, 5, 178, Graphics.TOP | Graphics.LEFT);
                // 等级图标/等级
                int iconY = y + 5;
                // The level icon starts 5 pixels after the last box, and the counter digit follows
                // 3 pixels after the icon.
                int x = 40 + 5 * (hpIcon.getWidth() + 2)
                        + 5;
                g.drawImage(lvIcon, x, iconY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(digitImages[GameWorld.counter], x + lvIcon.getWidth() + 3, iconY + 2, Graphics.TOP | Graphics.LEFT);
                // 金币/法力
                x += lvIcon.getWidth() + digitImages[GameWorld.counter].getWidth() + 8;
                g.drawImage(energyIcon, x, iconY + 2, Graphics.TOP | Graphics.LEFT);
                // elapsedTime is split into hundreds, tens and units, so 357 gives digits 3, 5 and
                // 7; the split fits only 0 to 999 because each digit indexes digitImages.
                int coins3 = GameWorld.elapsedTime / 100;
                int coins2 = (GameWorld.elapsedTime - coins3 * 100) / 10;
                int coins1 = GameWorld.elapsedTime - coins3 * 100 - coins2 * 10;
                g.drawImage(digitImages[coins3], x + energyIcon.getWidth() + 3, iconY + 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(digitImages[coins2], x + energyIcon.getWidth() + 3 + digitImages[coins3].getWidth(), iconY + 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(digitImages[coins1], x + energyIcon.getWidth() + 3 + digitImages[coins3].getWidth() + digitImages[coins2].getWidth(), iconY + 2, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }

    private void drawGameState(Graphics g) {
        // 根据移动向量修改viewport偏移量
        updateMovement();
        // loadStage drives the play screen: 0 starts a map load, 1 waits for it and builds the
        // world, 2 chooses play or a story, 3 is play, and 4 and 5 are the two stories.
        switch (loadStage) {
            case 0:
                // The old world is cleared and dropped and the scroll reset before the loader
                // thread starts, so stage 1 builds on an empty state with zero offsets.
                fillColorRect(g, 0x000000, 0, 0, screenWidth, screenHeight);
                if (gameState != null) {
                    gameState.clearAll();
                }
                gameState = null;
                offsetX = 0;
                mapOffsetY = 0;
                // The thread reads the map chosen by GameWorld.mode and sets dataLoaded; this
                // stage moves on at once so only one thread starts per reload.
                new Thread(new LoadTask(LoadTask.TASK_MAP)).start();
                loadStage = 1;
                break;
            case 1:
                // Nothing is built until the loader thread has set dataLoaded; until then only the
                // loading bar is drawn.
                if (dataLoaded) {
                    GameWorld.clearDialog();
                    // The dialog is cleared and the game saved before the new world exists, on
                    // every map load.
                    GameWorld.saveGame();
                    gameState = new GameWorld();
                    // Entities must be placed before the task filtering and processing calls,
                    // which work on what placement registered.
                    placeEntities(MapLoader.getMapArray());
                    gameState.removeTasksByStack();
                    gameState.processTasks(MapLoader.getMapArray());
                    // The static layers are drawn into the background image while both scroll
                    // offsets are 0, so it holds the map unshifted.
                    drawMapLayer(background.getGraphics(), MapLoader.getMapArray(), true);
                    // The view window must exist before stage 3 draws entities or notifies them.
                    updateViewport();
                    loadStage = 2;
                    // Clearing the flag makes the next reload wait for its own loader thread.
                    dataLoaded = false;
                }
                // The loading bar is drawn on every stage-1 frame, including the one that finishes
                // the build.
                drawLoadingBar(g);
                break;
            case 2:
                // Stage 6 plays the first story while goalReached is false and the second story
                // once it is true. phase restarts at 0 either way.
                switch (GameWorld.mode) {
                    case 6:
                        if (!GameWorld.goalReached) {
                            phase = 0;
                            loadStage = 4;
                        } else {
                            phase = 0;
                            loadStage = 5;
                        }
                        break;
                    default:
                        loadStage = 3;
                        break;
                }
                break;
            case 3:
                // Entities in the view window are notified only while no dialog is open.
                if (!GameWorld.dialogActive) {
                    gameState.notifyEntitiesInArea(viewStartRow, viewStartCol, viewEndRow, viewEndCol);
                }
                // Draw order: background, entities, status bar, dialog overlay, then the floating
                // HUD marker, so later items cover earlier ones.
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);// 绘制背景
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());// 绘制场景
                drawStatusBar(g);// 绘制状态栏
                drawGameOverOverlay(g);
                drawHud(g);
                clearPendingReset(g);
                break;
            case 4:
                // 第一段故事
                drawIntroStory(g);
                break;
            case 5:
                // 第二段故事
                drawSecondStory(g);
                break;
            default:
                break;
        }

    }

    private void drawCenteredTitle(Graphics g, String title, int maxPage) {
        // Centres the title on x 88, half of the fixed 176-pixel width, using the default font's
        // width; lines from menuLines follow 17 pixels apart from y 20, so menuLines must be set
        // before these screens are drawn.
        g.drawString(title, 88 - Font.getDefaultFont()
                .substringWidth(title, 0, title.length()) / 2, 2,
                Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < menuLines.length; i++) {
            g.drawString(menuLines[i], 5, 20 + i * 17, Graphics.TOP
                    | Graphics.LEFT);
        }
        // The page indicator, such as 2/5, is drawn at y 190 only for texts of more than one page.
        if (maxPage > 1) {
            String pageInfo = menuIndex + "/" + maxPage;
            g.drawString(pageInfo, 88 - Font.getDefaultFont()
                    .substringWidth(pageInfo, 0, pageInfo.length()) / 2,
                    190, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制载入工具条<br>
     */
    private void drawLoadingBar(Graphics g) {
        // Music is stopped on every frame this bar is drawn.
        SoundManager.stop();// 停止播放音乐
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.setColor(0x00);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The fill is loadedImages over imageCount times 109 pixels in fixed point, so 30 of 60
        // images gives about half the width.
        int barWidth = (int) FixedMath
                .fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(MapLoader.loadedImages),
                        FixedMath.toFixed(MapLoader.imageCount)), FixedMath.toFixed(109L)));
        g.setColor(0xFFFFFF);
        // The 2-pixel fill at (23, 184) sits inside the frame drawn at (21, 182).
        g.fillRect(23, 184, barWidth, 2);
        g.drawRect(21, 182, 112, 5);
    }

    /**
     * 绘制订购图层<br>
     *
     */
    private void drawOrderDialog(Graphics g) {// 绘制计费提示
        // getFont(0, 0, 8) is the system face, plain style, small size in MIDP constants.
        g.setFont(Font.getFont(0, 0, 8));
        // The order text is cut into lines of 10 characters plus one more for the rest; 23
        // characters give lines of 10, 10 and 3, and 20 characters give two full lines and an
        // empty one.
        String[] lines = new String[orderText.length() / 10 + 1];
        int maxY = screenHeight - 20;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1BDC11);
        g.drawRoundRect(5, 5, screenWidth - 10, maxY - 10, 20, 20);
        g.drawString("订购提示", centerX(font, "订购提示"), 8,
                Graphics.TOP | Graphics.LEFT);
        g.drawLine(5, 30, screenWidth - 5, 30);
        // 每行10个字符
        for (int i = 0; i < orderText.length() / 10 + 1; i++) {
            // Every line but the last takes exactly 10 characters; the last takes whatever
            // remains.
            if (i != orderText.length() / 10) {
                lines[i] = orderText.substring(10 * i, 10 * (i + 1));
            } else {
                lines[i] = orderText.substring(10 * i, orderText.length());
            }
            g.drawString(lines[i], 8, 70 + 25 * i, Graphics.TOP
                    | Graphics.LEFT);
        }
        // The price line sits at y 150, the left hint at the bottom left, and the right hint
        // right-aligned 2 pixels from the edge.
        g.drawString("资费：" + price + "元/条", 10, 150,
                Graphics.TOP | Graphics.LEFT);
        g.drawString(leftHint, 2, maxY + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightHint, screenWidth - Font.getDefaultFont()
                        .substringWidth(rightHint, 0, rightHint.length()) - 2, maxY,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Obtained from the first Graphics passed to drawDirect and reused for every later call.
     */
    private static DirectGraphics directGraphics = null;

    public static void drawDirect(Graphics g, Image tileImg, int x, int y,
                                  int trans) {
        // DirectUtils is asked for the DirectGraphics only once.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }
        // trans is the DirectGraphics manipulation value, such as a flip or rotation.
        directGraphics.drawImage(tileImg, x, y, Graphics.TOP | Graphics.LEFT,
                trans);
    }

    /**
     * 绘制可见区域内的实体图层<br>
     */
    private int drawEntityTiles(Graphics g, int offset, MapArray ml) {
        // Draws only the cells inside the view window, end values excluded; each cell's triple
        // holds the tile id, the type, and for types 1 and 2 the id written by placeEntities.
        for (int row = viewStartRow; row < viewEndRow; row++) {
            for (int col = viewStartCol; col < viewEndCol; col++) {
                // 每个格子占3个数据：编号、类型、参数
                int index = offset + ml.getHeight() * 3 * row
                        + 3 * col;
                // The cell's triple starts 3 values per cell into the row-major block; with 20
                // cells per row, row 3, column 4 is offset + 180 + 12.
                int tileId = ml.getValue(index);
                if (tileId > 0) {
                    int tileType = ml.getValue(index + 1);
                    Image tileImg = null;
                    Margins info = MapLoader.getTrigger(tileId);
                    // Type 0 is a static image anchored like the map tiles, type 1 a human found
                    // by id, and type 2 a task found by its session id; any other type draws
                    // nothing.
                    switch (tileType) {
                        case 0:
                            tileImg = MapLoader.getImage(tileId);
                            if (tileImg != null) {
                                int imgWidth = info.getLeft() * Point.getDefaultWidth();
                                int imgHeight = info.getTop() * Point.getDefaultHeight();
                                int offsetX = tileImg.getWidth() / 2 - imgWidth / 2;
                                int offsetY = tileImg.getHeight() - imgHeight;
                                int x = col * Point.getDefaultWidth() - offsetX;
                                int y = row * Point.getDefaultHeight() - offsetY;
                                g.drawImage(tileImg, x + this.offsetX, y + mapOffsetY, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 1:
                            // Cells whose id no longer maps to a human draw nothing.
                            int actorId = ml.getValue(index + 2);
                            Human actor = gameState.getEntityById(actorId);
                            if (actor != null) {
                                actor.draw(g, this.offsetX, mapOffsetY, now);
                            }
                            break;
                        case 2:
                            int spriteId = ml.getValue(index + 2);
                            Actor sprite = gameState.getTask(spriteId);
                            if (sprite != null) {
                                sprite.paintAt(g, this.offsetX, mapOffsetY, now);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The offset is returned unchanged.
        return offset;
    }

    /**
     * 绘制暂停菜单<br>
     */
    private void drawPauseMenu(Graphics g) {
        // Music is stopped on every paused frame; the soft key labels match keyPressed, where left
        // resumes and right returns to the menu.
        SoundManager.stop();// 停止播放音乐
        int maxY = screenHeight - 20;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1BDC11);
        g.drawRoundRect(5, 5, screenWidth - 10, maxY - 10, 20, 20);
        g.drawString("游戏暂停", centerX(font, "游戏暂停"), 8,
                Graphics.TOP | Graphics.LEFT);
        g.drawLine(5, 30, screenWidth - 5, 30);
        g.drawString("继续", 2, maxY, Graphics.TOP | Graphics.LEFT);
        g.drawString("退出", screenWidth
                - Font.getDefaultFont().substringWidth("退出", 0,
                "退出".length()) - 2, maxY, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * 绘制发送短信<br>
     *
     */
    private void drawSendingSms(Graphics g) {
        // Shows send progress from smsStatus, which SmsTask advances on its timer thread: 1 to 3
        // fill one to three boxes, 4 animates while send runs, 5 shows the success prompt and 6
        // the failure prompt; 0 shows only the frame.
        g.setFont(Font.getFont(0, 0, 8));
        int maxY = screenHeight - 20;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1BDC11);
        g.drawRoundRect(5, 5, screenWidth - 10, maxY - 10, 20, 20);
        g.drawRect(40, 95, 86, 15);
        g.drawRect(39, 94, 88, 17);
        g.drawString("发送中...", 40, 75, Graphics.TOP | Graphics.LEFT);
        switch (smsStatus) {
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
                // Status 4 adds a box every 500 ms and clears timerStart after 2 seconds, so the
                // animation repeats until the status changes.
                if (timerStart == 0) {
                    timerStart = now;
                }
                if (now - timerStart > 500) {
                    g.fillRect(41, 96, 20, 14);
                }
                if (now - timerStart > 1000) {
                    g.fillRect(63, 96, 20, 14);
                }
                if (now - timerStart > 1500) {
                    g.fillRect(85, 96, 20, 14);
                }
                if (now - timerStart > 2000) {
                    g.fillRect(107, 96, 20, 14);
                    timerStart = 0;
                }
                break;
            // Status 5 and 6 draw a box with the result and the left hint; keyPressed then waits
            // for the left soft key.
            case 5:
                g.setColor(0x000000);
                g.fillRect(35, 75, 100, 80);
                g.setColor(0x1BDC11);
                g.drawRect(35, 75, 100, 80);
                g.drawString(promptOne, 60, 110, Graphics.TOP | Graphics.LEFT);
                g.drawString(bottomPrompt, 2, maxY + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                g.setColor(0x000000);
                g.fillRect(35, 75, 100, 80);
                g.setColor(0x1BDC11);
                g.drawRect(35, 75, 100, 80);
                g.drawString(promptTwo, 60, 110, Graphics.TOP | Graphics.LEFT);
                g.drawString(bottomPrompt, 2, maxY + 2, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the whole screen with one colour and centres text horizontally 30 pixels above the
     * middle.
     */
    private void drawFullScreenText(Graphics g, int bgColor, String text,
                                    int textColor) {
        g.setColor(bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(textColor);
        g.drawString(text, centerX(font, text), screenHeight / 2 - 30,
                Graphics.TOP | Graphics.LEFT);
    }

    private void drawGameOverOverlay(Graphics g) {
        // Draws the open dialog: mode 5 shows the portrait and text at the top of the screen,
        // every other mode at the bottom.
        if (GameWorld.dialogActive) {
            switch (GameWorld.mode) {
                case 5:
                    g.drawImage(snoopyHead, 0, 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFB10);
                    TextRenderer.drawTypedText(g, GameWorld.dialogText, 40, 25, 80, 8, 2, false);
                    break;
                default:
                    // 提尔的头像
                    g.drawImage(snoopyHead, 0, 130, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFB10);
                    TextRenderer.drawTypedText(g, GameWorld.dialogText, 35, 144, 80, 8, 2, false);
                    break;
            }
        }
    }

    /**
     * 绘制封面<br>
     */
    private void drawCover(Graphics g) {
        // The cover slides down while the story text scrolls; once the text finishes, the
        // particles run, and the screen moves to state 1 when no particle reports state 0.
        SoundManager.play(1, -1);
        // 创建粒子
        if (particles == null) {
            // Ten particles are created once per cover and dropped by resetIntro.
            particles = new Monster[10];
            for (int i = 0; i < particles.length; ++i) {
                particles[i] = new Monster();
            }
        }
        // 封面的Y坐标刚开始就是-40
        if (introY == -40) {
            // The scroll start is set only on the first cover frame, before introY moves.
            TextRenderer.scrollY = 145;
        }
        // 载入封面图片
        if (coverImage == null) {
            coverImage = loadImage("/img/cover.png");
        }
        // 绘制封面
        g.drawImage(coverImage, 0, introY, Graphics.TOP | Graphics.LEFT);

        // 每190毫秒封面下移1像素，直到40
        if (isElapsed(190) && introY <= 40) {
            ++introY;
        }
        g.setColor(0xFCF301);
        TextRenderer.lineHeight = 25;
        // 滚动文字结束后返回false
        if (!TextRenderer.scrollText(g, GameWorld.getDialogText((byte) 1), 15, 55, 145, 90, 9, 50L, 2)) {
            // finish becomes true if any particle is in state 0, which holds the cover for another
            // frame.
            boolean finish = false;
            // 所有粒子结束后进入下一状态
            for (int i = 0; i < particles.length; ++i) {
                particles[i].update();
                particles[i].paint(g);
                if (particles[i].getState() == 0) {
                    finish = true;
                }
            }
            // Leaving the cover resets it so a later visit starts again from -40.
            if (!finish) {
                resetIntro();
                GameWorld.setSceneState((byte) 1);
            }
        }
        // Black bands 40 pixels high at the top and bottom are drawn last, over the cover and
        // text.
        fillColorRect(g, 0, 0, 0, screenWidth, 40);
        fillColorRect(g, 0, 0, screenHeight - 40, screenWidth, 40);
    }

    /**
     * 画载入背景<br>
     */
    private void drawLoadingHud(Graphics g) {
        // Intro dialog before play: loadStage is reused here as the page number, 0 to 4, and
        // keyPressed's state-1 handler advances it.
        if (barImage == null) {
            barImage = loadImage("/img/game/bar.png");
        }
        if (thiefHead == null) {
            thiefHead = loadImage("/img/game/head_thief.png");
        }
        g.drawImage(barImage, 0, 40, Graphics.TOP | Graphics.LEFT);

        fillColorRect(g, 0, 0, 0, screenWidth, 40);
        fillColorRect(g, 0, 0, screenHeight - 40, screenWidth, 40);
        TextRenderer.lineHeight = 15;
        // Even pages show the hero portrait at the left with text beside it; odd pages show the
        // thief portrait at the right with text at the left.
        switch (loadStage) {
            case 0:
                g.drawImage(snoopyHead, 5, screenHeight - 48,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                int x = 5 + snoopyHead.getWidth() + 5;
                int y = screenHeight - 33;
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 2), x, y, 50, 8, 2,
                        false);
                break;
            case 1:
                g.drawImage(thiefHead, screenWidth - thiefHead.getWidth() - 5,
                        screenHeight - 48, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 3), 5,
                        screenHeight - 33, 50, 8, 2, false);
                break;
            case 2:
                g.drawImage(snoopyHead, 5, screenHeight - 48,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 4), 5 + snoopyHead.getWidth() + 5,
                        screenHeight - 33, 50, 8, 2, false);
                break;
            case 3:
                g.drawImage(thiefHead, screenWidth - thiefHead.getWidth() - 5,
                        screenHeight - 48, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 5), 5,
                        screenHeight - 33, 50, 8, 2, false);
                break;
            case 4:
                g.drawImage(snoopyHead, 5, screenHeight - 48,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                TextRenderer.drawTypedText(g, GameWorld.getDialogText((byte) 6), 5 + snoopyHead.getWidth() + 5,
                        screenHeight - 33, 50, 8, 2, false);
                break;
            // Page 5 starts play; resetLoadFlags sets loadStage to 0, so drawGameState begins with
            // a map load.
            case 5:
                GameWorld.setSceneState((byte) 5);
                resetLoadFlags();
                break;
            default:
                break;
        }

    }

    /**
     * Each call draws ten vertical and ten horizontal bars 21 pixels apart that shrink by 2
     * pixels; after 11 drawing calls wipeStep passes 20 and the method returns false.
     */
    private boolean playWipeTransition(Graphics g, int height, int width) {
        if (wipeStep > 20) {
            return false;
        }
        for (int i = 0; i < 10; ++i) {
            g.setColor(0xEFF1D1);
            g.fillRect(0 + i * 21, 0, 20 - wipeStep, height);
            g.fillRect(0, 0 + i * 21, width, 20 - wipeStep);
            g.setColor(0xFFFF00);
        }
        wipeStep += 2;
        // The 40 ms sleep blocks whichever thread is painting.
        sleepMs(40);
        return true;
    }

    private boolean playCurtainTransition(Graphics g) {
        // Bands grow 4 pixels per call from the top and bottom; on the 208-pixel screen the
        // heights 0 to 104 give 27 drawing calls before the reset and the false result.
        if (curtainHeight > screenHeight / 2) {
            curtainHeight = 0;
            return false;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, curtainHeight);
        g.fillRect(0, screenHeight - curtainHeight, screenWidth, curtainHeight);
        curtainHeight += 4;
        return true;
    }

    /**
     * r and b are width and height, passed straight to fillRect.
     */
    private void fillColorRect(Graphics g, int p, int l, int t, int r, int b) {
        g.setColor(p);
        g.fillRect(l, t, r, b);
    }

    /**
     * Maps collectible item ids to gem image slots; any other id gives null.
     */
    private Image getGemImage(int type) {
        switch (type) {
            case 31008:
                return gemImages[5];
            case 31009:
                return gemImages[0];
            case 31010:
                return gemImages[6];
            case 31027:
                return gemImages[1];
            case 31028:
                return gemImages[2];
            case 31029:
                return gemImages[3];
            case 31030:
                return gemImages[4];
            default:
                return null;
        }
    }

    /**
     * When the system hides the canvas, play pauses in the states pauseIfNeeded allows.
     */
    protected void hideNotify() {
        pauseIfNeeded();
    }

    /**
     * Unlike isWithinTime, this returns false until duration ms have passed, then true once, and
     * restarts on the next call; with 190 it returns true at 190 ms or later.
     */
    private boolean isElapsed(long duration) {
        if (timerStart == 0) {
            timerStart = now;
        }
        if (now - timerStart >= duration) {
            timerStart = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 按键事件<br>
     */
    protected void keyPressed(int keyCode) {
        // While paused, the left soft key resumes through startTimer; the timer already runs, so
        // this only clears paused. The right soft key releases the game data and returns to the
        // menu. Other keys are ignored.
        if (paused) {
            // Resuming through startTimer only clears paused here because the repaint timer
            // already exists.
            if (keyCode == KEY_SOFT_LEFT) {// 继续游戏
                startTimer();
                return;
            }
            // Quitting from pause goes straight to the menu and rebuilds its items; the world is
            // reset by resetToMenu when the menu draws.
            if (keyCode == KEY_SOFT_RIGHT) {
                GameWorld.setSceneState((byte) 0);
                buildMenuItems();
                onGameExit();
                paused = false;
                return;
            }
            return;
        }
        // Each scene state accepts its own keys; states not listed ignore key presses.
        switch (GameWorld.getSceneState()) {
            case 0:
                // Confirming acts on the selected item, whose meaning depends on whether a save
                // exists: with a save, index 1 is continue and the other items move up by one.
                if (keyCode == KEY_5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) {
                    //如果存在继续游戏
                    if (GameWorld.hasRecordStores()) {
                        // Indices here follow the six-entry list from buildMenuItems.
                        switch (selectedIndex) {
                            case 0:
                                // New game: timers and load stage are reset, the menu images are
                                // dropped, and state 10 starts loading.
                                timerStart = 0;
                                loadStage = 0;
                                GameWorld.setSceneState((byte) 10);
                                coverNameImage = null;
                                logoImage = null;
                                break;
                            case 1:
                                // hasSave makes state 11 call GameWorld.loadGame and go straight to
                                // play, skipping the cover.
                                hasSave = true;
                                GameWorld.setSceneState((byte) 10);
                                coverNameImage = null;
                                logoImage = null;
                                timerStart = 0;
                                loadStage = 0;
                                break;
                            case 2:
                                // The sound item toggles SoundManager.enabled and stops any music
                                // when turning it off.
                                if (SoundManager.enabled) {
                                    SoundManager.enabled = false;
                                    SoundManager.stop();
                                } else {
                                    SoundManager.enabled = true;
                                }
                                break;
                            case 3:
                                // The scene state is set before changeMenuPage because the page
                                // text is chosen by the current state.
                                GameWorld.setSceneState((byte) 12);
                                changeMenuPage(5, MENU_SELECT);
                                break;
                            case 4:
                                GameWorld.setSceneState((byte) 13);
                                changeMenuPage(1, MENU_SELECT);
                                break;
                            case 5:
                                // Exit ends the application through the MIDlet.
                                midlet.notifyDestroyed();
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Without a save there is no continue item, so every later item is one
                        // index lower.
                        switch (selectedIndex) {
                            case 0:
                                timerStart = 0;
                                loadStage = 0;
                                GameWorld.setSceneState((byte) 10);
                                coverNameImage = null;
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
                                changeMenuPage(5, MENU_SELECT);
                                break;
                            case 3:
                                GameWorld.setSceneState((byte) 13);
                                changeMenuPage(1, MENU_SELECT);
                                break;
                            case 4:
                                midlet.notifyDestroyed();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (keyCode == KEY_4 || keyCode == KEY_LEFT_ARROW) {
                    // Left moves to the next item and right to the previous, both wrapping; with
                    // five items, left from index 4 gives 0.
                    selectedIndex++;
                    if (selectedIndex >= menuItems.length) {
                        selectedIndex = 0;
                    }
                } else if (keyCode == KEY_6 || keyCode == KEY_RIGHT_ARROW) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItems.length - 1;
                    }
                }
                break;
            case 1:
                // State 1 is the intro dialog; the left soft key pauses it.
                if (keyCode == KEY_SOFT_LEFT) {
                    pauseIfNeeded();
                }
                if (keyCode == KEY_5 || keyCode == KEY_FIRE) {
                    // TextRenderer.state 0 confirms the current dialog page and moves loadStage, used here
                    // as the page number, on by one. TextRenderer.state 1 only cancels.
                    switch (TextRenderer.state) {
                        case 0:
                            TextRenderer.resetTyping();
                            loadStage++;
                            break;
                        case 1:
                            TextRenderer.requestAdvance();
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == KEY_SOFT_RIGHT) {// 跳过开场介绍
                    // The right soft key skips the intro dialog and starts play from a fresh map
                    // load.
                    resetLoadFlags();
                    GameWorld.setSceneState((byte) 5);
                }
                break;
            case 5:
                // During play the left soft key pauses; the key still goes on to handleKeyState.
                if (keyCode == KEY_SOFT_LEFT) {
                    pauseIfNeeded();
                }
                handleKeyState(keyCode, true);
                break;
            case 7:
                // Confirming the game over screen calls the exit hook and returns to the menu.
                if (keyCode == KEY_5 || keyCode == KEY_FIRE) {
                    onGameExit();
                    GameWorld.setSceneState((byte) 0);
                    buildMenuItems();
                }
                break;

            case 9:
                if (keyCode == KEY_5 || keyCode == KEY_FIRE) {
                    GameWorld.setSceneState((byte) 0);
                    buildMenuItems();
                }
                break;

            case 12:
                // Help pages: the right soft key leaves and resets the page; left soft, 8, 5 or
                // down turn forward; 2 or up turn back.
                if (keyCode == KEY_SOFT_RIGHT) {
                    GameWorld.setSceneState((byte) 0);
                    menuIndex = 1;
                    menuLines = null;
                } else if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_8 || keyCode == KEY_5 || keyCode == KEY_DOWN_ARROW) {
                    changeMenuPage(5, MENU_NEXT);
                } else if (keyCode == KEY_2 || keyCode == KEY_UP_ARROW) {
                    changeMenuPage(5, MENU_PREV);
                }
                break;
            case 13:
                if (keyCode == KEY_SOFT_RIGHT) {
                    GameWorld.setSceneState((byte) 0);
                    menuIndex = 1;
                    menuLines = null;
                }
                break;
            case 14:
                // On the cover, confirming skips the rest of it and goes to the intro dialog.
                if (keyCode == KEY_SOFT_LEFT) {
                    pauseIfNeeded();
                }
                if (keyCode == KEY_5 || keyCode == KEY_FIRE) {
                    resetIntro();
                    GameWorld.setSceneState((byte) 1);
                }
                break;
            case 15:
                // The send starts only from the idle status -1; setting smsStatus to 0 before
                // scheduling means a second press cannot start another send.
                if (smsStatus == -1 && keyCode == KEY_SOFT_LEFT) {
                    // 发送定购短信
                    smsPendingText = smsContent;
                    // The task runs at once on the Timer's own thread, so the painting thread
                    // keeps drawing progress while the message is sent.
                    Timer timerSms = new Timer();
                    TimerTask exec = new SmsTask(this);
                    smsStatus = 0;
                    timerSms.schedule(exec, 0);
                    // break ends handling of this key press here.
                    break;
                } else if (smsStatus == -1 && keyCode == KEY_SOFT_RIGHT) {
                    // 切换到主界面
                    buildMenuItems();
                    // Declining the order returns to the menu.
                    timerStarted = true;
                    GameWorld.setSceneState((byte) 0);
                }
                // After a successful send the left soft key raises purchaseTier, saves it, and
                // resumes play.
                if (smsStatus == 5 && keyCode == KEY_SOFT_LEFT) {
                    GameWorld.purchaseTier++;
                    GameWorld.saveBuyFlag();
                    timerStarted = true;
                    GameWorld.setSceneState((byte) 5);
                    smsStatus = -1;
                }
                // After a failed send the left soft key goes back to the order screen so the
                // player can try again.
                if (smsStatus == 6 && keyCode == KEY_SOFT_LEFT) {
                    smsStatus = -1;
                }
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        // Only play reacts to releases, which lets handleKeyState stop the queued move.
        switch (GameWorld.getSceneState()) {
            case 5:
                handleKeyState(keyCode, false);
                break;
            default:
                break;
        }
    }

    /**
     * 改变菜单内容<br>
     */
    private void changeMenuPage(int maxPage, byte action) {
        // Pages wrap: with maxPage 5, next from page 5 gives 1 and previous from page 1 gives 5.
        // Select leaves the page as it is and only rebuilds the lines.
        if (action == MENU_NEXT) {
            ++menuIndex;
        } else if (action == MENU_PREV) {
            --menuIndex;
        }
        if (menuIndex > maxPage) {
            menuIndex = 1;
        } else if (menuIndex <= 0) {
            menuIndex = maxPage;
        }
        // Six spaces; two of them start the first line of a paragraph.
        String indent = "      ";
        // The text shown depends on the current scene state, 12 for help and 13 for about.
        switch (GameWorld.getSceneState()) {
            case 12:
                switch (menuIndex) {
                    case 1:
                        menuLines = new String[9];
                        menuLines[0] = "             -- 游戏描述 -- ";
                        menuLines[1] = "";
                        menuLines[2] = indent + indent + "提尔在酒吧里赌博";
                        menuLines[3] = "的时候，一个小偷因为";
                        menuLines[4] = "输了给不出钱，于是拿";
                        menuLines[5] = "出一张藏宝图抵押，提";
                        menuLines[6] = "尔竟然信以为真了，地";
                        menuLines[7] = "图上描述，在遥远的名";
                        menuLines[8] = "叫威廉古堡的城堡里，";
                        break;
                    case 2:
                        menuLines = new String[9];
                        menuLines[0] = "             -- 游戏描述 -- ";
                        menuLines[1] = "";
                        menuLines[2] = "被囚禁着一位公主，公";
                        menuLines[3] = "主被施了魔法，一直昏";
                        menuLines[4] = "睡不醒，必须一位英雄";
                        menuLines[5] = "上前吻她，才能破除魔";
                        menuLines[6] = "法。只要你和公主结婚";
                        menuLines[7] = "，城堡里的所有财富都";
                        menuLines[8] = "是你的。于是提尔开始";
                        break;
                    case 3:
                        menuLines = new String[9];
                        menuLines[0] = "             -- 游戏描述 -- ";
                        menuLines[1] = "";
                        menuLines[2] = "了在威廉古堡的迷宫探";
                        menuLines[3] = "险旅行。";
                        menuLines[4] = "";
                        menuLines[5] = "";
                        menuLines[6] = "";
                        menuLines[7] = "      ";
                        menuLines[8] = "      ";
                        break;
                    case 4:
                        // The rules page has ten lines, so its last line lands at y 173 with
                        // drawCenteredTitle's 17-pixel spacing.
                        menuLines = new String[10];
                        menuLines[0] = "             -- 游戏规则 -- ";
                        menuLines[1] = "";
                        menuLines[2] = indent + indent + "玩家必须寻找7颗";
                        menuLines[3] = "宝石，并把搜集到的7";
                        menuLines[4] = "颗宝石放到7个颜色的";
                        menuLines[5] = "宝石祭坛上，最终BOSS";
                        menuLines[6] = "就会出现。而此时玩家";
                        menuLines[7] = "需要按照相因的顺序放";
                        menuLines[8] = "置7颗宝石，才能杀死";
                        menuLines[9] = "最终BOSS。";
                        break;
                    case 5:
                        menuLines = new String[9];
                        menuLines[0] = "             -- 操作说明 -- ";
                        menuLines[1] = "";
                        menuLines[2] = indent + indent + "方向键上下左右和";
                        menuLines[3] = "数字键1、7、4、5控制";
                        menuLines[4] = "主角提尔行走；数字键";
                        menuLines[5] = "6   攻击；在战斗的时候";
                        menuLines[6] = "，数字键 9 可以使用魔";
                        menuLines[7] = "法。";
                        menuLines[8] = "游戏中，左键暂停。";
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (menuIndex) {
                    case 1:
                        menuLines = new String[6];
                        menuLines[0] = "版权所有：";
                        menuLines[1] = "示例互动娱乐";
                        menuLines[2] = "工作室";
                        menuLines[3] = "www.game-studio.example";
                        menuLines[4] = "";
                        menuLines[5] = "游戏版本：V1.0";
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void loadMapData() {
        dataLoaded = false;
        // This runs on the loader thread. The map file is chosen by GameWorld.mode. dataLoaded
        // becomes true only if loadTiles reports success.
        DataInputStream dis = new DataInputStream(this.getClass()
                .getResourceAsStream(GameWorld.mapFiles[GameWorld.mode]));
        dataLoaded = MapLoader.loadMapArray(dis);
        // Any move queued before the reload is cleared so the player starts standing still.
        pendingMove = DIR_FOUR;
    }

    private void loadMapAssets() {// 加载游戏图片
        // Loads every image used in play, then the data files; assetsLoaded is set at the end only
        // if nothing threw.
        try {
            // The background's fixed size limits the map that can be drawn and sets the scroll
            // limits in updateMovement.
            background = Image.createImage(384, 384);
            Class cls = this.getClass();
            MapLoader.loadImages(new DataInputStream(cls.getResourceAsStream("/data/gameimgc.xconf")), cls);
            // loadDataFiles catches its own exceptions, so a failure there does not stop the image
            // loading that follows.
            loadDataFiles();
            // Bat frame files are numbered from 1 while the array is indexed from 0.
            for (int i = 0; i < batFrames.length; i++) {
                batFrames[i] = Image.createImage("/img/game/bat/" + (i + 1) + ".png");
            }
            snoopyHead = Image.createImage("/img/game/head_snoopy.png");
            hpIcon = Image.createImage("/img/game/hp.png");
            energyIcon = Image.createImage("/img/game/e.png");
            lvIcon = Image.createImage("/img/game/lv.png");
            digitImages = new Image[10];
            for (int i = 0; i < digitImages.length; i++) {
                digitImages[i] = Image.createImage("/img/game/" + i + ".png");
            }
            plusImage = Image.createImage("/img/game/+.png");
            labelImage = Image.createImage("/img/game/label.png");
            gemImages = new Image[7];
            for (int i = 0; i < gemImages.length; i++) {
                gemImages[i] = Image.createImage("/img/game/gem/" + (i + 1)
                        + ".png");
            }
            gameOverImage = Image.createImage("/img/game/gameover.png");
            assetsLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Wraps any earlier message so both failures stay visible on screen.
            errorMessage = "[" + errorMessage + "]" + "222erro";
        }
    }

    private void loadDataFiles() {// 加载动画数据文件
        // Loads the layer, trigger and human tables in this order; all three must load for
        // assetsLoaded to be set here.
        try {
            // 加载固定数据
            MapLoader.loadLayers(new DataInputStream(this.getClass().getResourceAsStream("/data/gamefixity.xconf")));
            // 加载物品数据
            MapLoader.loadTriggers(new DataInputStream(this.getClass().getResourceAsStream("/data/gameiteam.xconf")));
            // 加载英雄数据
            MapLoader.loadHumans(new DataInputStream(this.getClass().getResourceAsStream("/data/gamehuman.xconf")));
            assetsLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Replaces any earlier message.
            errorMessage = "111eooro";
        }

    }

    /**
     * 是否需要移动屏幕<br>
     */
    private boolean shouldMoveDirection(int direction) {
        // Maps that fit within the screen plus two cells in both directions never scroll.
        if (MapLoader.getMapArray().getWidth() <= screenHeight / Point.getDefaultHeight() + 2
                && MapLoader.getMapArray().getHeight() <= screenWidth / Point.getDefaultWidth() + 2) {
            return false;
        }
        // Dead zone of 15 pixels on each side of the screen centre, (88, 104): scrolling is needed
        // only when the player is outside it and moving further away.
        int halfRangeX = 15;
        int halfRangeY = 15;
        int screenCenterX = screenWidth / 2;
        int screenCenterY = screenHeight / 2;
        Point playerTile = gameState.getCurrentEntity().getPosition();
        // The player's on-screen position is cell times cell size, plus its sub-cell pixel shift,
        // plus the scroll offset.
        int playerX = playerTile.x * Point.getDefaultWidth()
                + gameState.getCurrentEntity().getPixelX();
        int playerY = playerTile.y * Point.getDefaultHeight()
                + gameState.getCurrentEntity().getPixelY() + mapOffsetY;
        playerX += offsetX;
        // Directions 2, 1 and 3 count as up and 6, 5 and 7 as down; above the zone only an upward
        // move scrolls and below it only a downward one. With 16-pixel cells and no scroll, a
        // player at row 10 is at y 160, below the zone, so a downward move scrolls.
        if (playerY < screenCenterY - halfRangeY) {
            if (direction == DIR_SIX || direction == 5 || direction == 7) {
                return false;
            } else if (direction == DIR_TWO || direction == DIR_ONE || direction == DIR_THREE) {
                return true;
            }
        } else if (playerY > screenCenterY + halfRangeY) {
            if (direction == DIR_TWO || direction == DIR_ONE || direction == DIR_THREE) {
                return false;
            } else if (direction == DIR_SIX || direction == 7 || direction == 5) {
                return true;
            }
        }
        // Reached when the vertical test decided nothing: directions 4, 3 and 5 count as left and
        // 0, 1 and 7 as right, and a move is allowed only away from the centre.
        if (playerX < screenCenterX - halfRangeX) {
            if (direction == DIR_ZERO || direction == 7 || direction == DIR_ONE) {
                return false;
            } else if (direction == DIR_FOUR || direction == DIR_THREE || direction == 5) {
                return true;
            }
        } else if (playerX > screenCenterX + halfRangeX) {
            if (direction == DIR_FOUR || direction == DIR_THREE || direction == 5) {
                return false;
            } else if (direction == DIR_ZERO || direction == DIR_ONE || direction == 7) {
                return true;
            }
        }
        // Inside the dead zone, or with a direction in neither group, the map does not scroll.
        return false;
    }

    private void handleKeyState(int keyCode, boolean isPressed) {
        // loadStage selects the handling: 3 is play, 4 the first story and 5 the second.
        switch (loadStage) {
            case 3:
                // While dialogActive is set, movement keys are ignored and KEY_5 or fire only pages
                // through the text. pendingMove is reset so the player stops.
                if (GameWorld.dialogActive) {
                    if (keyCode == KEY_5 || keyCode == KEY_FIRE) {
                        pendingMove = DIR_FOUR;
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                GameWorld.clearDialog();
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
                // Press sets the move intent: 7 or down gives ZERO, 1 or up ONE, 4 or left THREE,
                // 5 or right TWO, 6 or fire SIX. Releasing any of these keys sets DIR_FOUR, even
                // when another direction key is still held.
                if (keyCode == KEY_7 || keyCode == KEY_DOWN_ARROW) {
                    if (gameState != null) {
                        if (isPressed) {
                            pendingMove = DIR_ZERO;
                        } else {
                            pendingMove = DIR_FOUR;
                        }
                    }
                } else if (keyCode == KEY_1 || keyCode == KEY_UP_ARROW) {
                    if (isPressed) {
                        pendingMove = DIR_ONE;
                    } else {
                        pendingMove = DIR_FOUR;
                    }
                } else if (keyCode == KEY_4 || keyCode == KEY_LEFT_ARROW) {
                    if (isPressed) {
                        pendingMove = DIR_THREE;
                    } else {
                        pendingMove = DIR_FOUR;
                    }
                } else if (keyCode == KEY_5 || keyCode == KEY_RIGHT_ARROW) {
                    if (isPressed) {
                        pendingMove = DIR_TWO;
                    } else {
                        pendingMove = DIR_FOUR;
                    }
                } else if (keyCode == KEY_6 || keyCode == KEY_FIRE) {
                    if (isPressed) {
                        pendingMove = DIR_SIX;
                    } else {
                        pendingMove = DIR_FOUR;
                    }
                } else if (keyCode == KEY_9 && isPressed) {
                    gameState.playFlashSound();
                }
                break;
            case 4:
                // Story pages accept only KEY_5; fire is ignored here.
                if (keyCode != KEY_5) {
                    return;
                }
                // Pages 3 to 5: TextRenderer.state 0 moves to the next page, state 1 calls
                // requestAdvance.
                switch (phase) {
                    case 3:
                    case 4:
                    case 5:
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                phase++;
                                break;
                            case 1:
                                TextRenderer.requestAdvance();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Confirming the last page sets goalReached, requests mode 5 and clears the
                    // story state.
                    case 6:
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                // Confirming the last page sets goalReached and requests state 5.
                                // drawGameState's stage 2 uses goalReached to choose between the
                                // two stories.
                                GameWorld.goalReached = true;
                                GameWorld.requestMode((byte) 5);
                                phase = 0;
                                resetPhase();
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
                // The second story advances from page 1 to the effect in phase 2; phase 2 itself
                // moves on by time, not by key.
                if (keyCode != KEY_5) {
                    return;
                }
                switch (phase) {
                    case 1:
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                phase++;
                                break;
                            case 1:
                                TextRenderer.requestAdvance();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Confirming the last page clears goalReached and shows the ending in state 9.
                    case 3:
                        switch (TextRenderer.state) {
                            case 0:
                                TextRenderer.resetTyping();
                                GameWorld.goalReached = false;
                                GameWorld.setSceneState((byte) 9);
                                phase = 0;
                                resetPhase();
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
     * 绘制<br>
     */
    protected void paint(Graphics g) {
        // Frames closer than 50 ms to the last drawn one return without drawing, so drawing runs
        // at most about 20 times a second whatever frameDelay is.
        now = System.currentTimeMillis();
        if (now - lastPaintTime <= 50) {
            return;
        }
        lastPaintTime = now;
        try {
            renderScreen(g);
            // The stored message is drawn over the finished frame.
            if (errorMessage != null) {
                g.setColor(0xffffff);
                TextRenderer.drawWrappedText(g, errorMessage, 10, 30, 0, 10);
            }
        } catch (Exception ex) {
            // A failed frame stores the exception text and blanks the screen; the next frame draws
            // the message over whatever it renders.
            errorMessage = ex.toString();
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            ex.printStackTrace();
        }
    }

    /**
     * 游戏暂停<br>
     */
    protected void pauseIfNeeded() {
        // Pausing is allowed only outside the menu, game over, ending, help, about, logo, loading,
        // order screens and state 100; it sets paused and clears the queued move.
        if (GameWorld.getSceneState() != 0
                && GameWorld.getSceneState() != 7
                && GameWorld.getSceneState() != 9
                && GameWorld.getSceneState() != 13
                && GameWorld.getSceneState() != 12
                && GameWorld.getSceneState() != 100
                && GameWorld.getSceneState() != -1
                && GameWorld.getSceneState() != 11
                && GameWorld.getSceneState() != 15) {
            paused = true;
            pendingMove = DIR_FOUR;
        }
    }

    /**
     * 重置故事画面<br>
     */
    private void resetPhase() {
        // Returns a story to its first phase; the princess image is dropped and reloaded on the
        // next story.
        phase = 0;
        phaseStartTime = 0;
        effectSprites = null;
        flashFlag = 0;
        princessHead = null;
    }

    /**
     * 清理<br>
     */
    private void resetToMenu() {
        // Called on every menu frame: resets the load stage, session, intro, story and text state,
        // rewinds the map and drops the world.
        loadStage = 0;// 载入阶段重置
        GameWorld.resetSession();// 重置游戏状态
        resetIntro();
        resetPhase();// 重置故事动画
        TextRenderer.resetScroll();
        TextRenderer.resetTyping();
        MapLoader.getMapArray().rewind();
        gameState = null;
        hasSave = false;
    }

    private void resetIntro() {
        // Puts the cover back to its first frame and drops its image and particles.
        introY = -40;
        particles = null;
        TextRenderer.resetScroll();
        coverImage = null;
    }

    private void resetLoadFlags() {
        // Drops the intro dialog images and sets loadStage to 0 so the next play state starts with
        // a map load.
        TextRenderer.resetTyping();
        barImage = null;
        thiefHead = null;
        loadStage = 0;
    }

    private void updateMovement() {
        // pendingMove uses codes set by handleKeyState: ZERO for down, ONE for up, TWO for right,
        // THREE for left, FOUR for no key, and SIX for KEY_6 or fire. Each move code is passed to
        // checkCurrentState and shouldMoveDirection as a different direction code. The map scrolls the
        // opposite way to the move, so moving down lowers mapOffsetY.
        switch (pendingMove) {
            case DIR_ZERO:
                // The map scrolls only when GameWorld accepts the move and the player is outside
                // the dead zone in that direction; the scroll step is the player's speed in
                // pixels.
                if (gameState != null && gameState.checkCurrentState(DIR_SIX) && shouldMoveDirection(DIR_SIX)) {
                    mapOffsetY -= gameState.getCurrentEntity().getSpeed();
                    updateViewport();
                }
                break;
            case DIR_ONE:
                if (gameState != null && gameState.checkCurrentState(DIR_TWO) && shouldMoveDirection(DIR_TWO)) {
                    mapOffsetY += gameState.getCurrentEntity().getSpeed();
                    updateViewport();
                }
                break;
            case DIR_TWO:
                if (gameState != null && gameState.checkCurrentState(DIR_ZERO) && shouldMoveDirection(DIR_ZERO)) {
                    offsetX -= gameState.getCurrentEntity().getSpeed();
                    updateViewport();
                }
                break;
            case DIR_THREE:
                if (gameState != null && gameState.checkCurrentState(DIR_FOUR) && shouldMoveDirection(DIR_FOUR)) {
                    offsetX += gameState.getCurrentEntity().getSpeed();
                    updateViewport();
                }
                break;
            case DIR_FOUR:
                // With no movement key held, gameState.refreshCurrent() runs. While KEY_6 or fire is held,
                // playChopSound runs instead of refreshCurrent.
                if (gameState != null) {
                    gameState.refreshCurrent();
                }
                break;
            case DIR_SIX:
                if (gameState != null) {
                    gameState.playChopSound();
                }
                break;
            default:
                break;
        }
        // Before the first asset load there is no background, so the clamp is skipped.
        if (background == null) {
            return;
        }
        // 限制在整体地图范围内
        int limitY = background.getHeight() - screenHeight;
        // With the 384-pixel background and 208-pixel screen height, mapOffsetY stays between -176
        // and 0; with width 176, offsetX stays between -208 and 0.
        if (mapOffsetY > 0) {
            mapOffsetY = 0;
        } else if (mapOffsetY < -limitY) {
            mapOffsetY = -limitY;
        }
        int limitX = background.getWidth() - screenWidth;
        if (offsetX > 0) {
            offsetX = 0;
        } else if (offsetX < -limitX) {
            offsetX = -limitX;
        }
    }

    private void drawFadeIn(Graphics g, byte nextState) {
        // Only the current colour is set here; the caller's next drawString uses it, so the text
        // stays black for 1 second, then steps through greys every 100 ms to white by 1.5 seconds.
        if (fadeStartTime == 0) {
            fadeStartTime = now;
        }
        if (now - fadeStartTime < 1000) {
            g.setColor(0x000000);
        } else if (now - fadeStartTime < 1100) {
            g.setColor(0x292929);
        } else if (now - fadeStartTime < 1200) {
            g.setColor(0x666666);
        } else if (now - fadeStartTime < 1300) {
            g.setColor(0xA3A2A2);
        } else if (now - fadeStartTime < 1400) {
            g.setColor(0xE5E3E3);
        } else if (now - fadeStartTime < 1500) {
            g.setColor(0xE5E3E3);
        } else if (now - fadeStartTime < 2500) {
            g.setColor(0XFFFFFF);
        } else if (now - timerStart > 3000) {
            timerStart = 0;
            GameWorld.setSceneState(nextState);
        }
    }

    protected void startGame(ViewMidlet m, int delay) {
        // Stores the MIDlet and frame period and reads the order config; the repaint timer is
        // started separately by startTimer.
        midlet = m;
        frameDelay = delay;
        loadConfig("/data/allocation.xconf");
    }

    public void renderScreen(Graphics g) {
        // The field font is set at the start of each frame; some screens switch to another font
        // after this.
        g.setFont(font);
        // While paused, no scene state is drawn or advanced.
        if (paused) {
            drawPauseMenu(g);
            return;
        }
        switch (GameWorld.getSceneState()) {
            case -1:
                // Logo screen: timerStart is stamped on the first frame for drawFadeIn's final
                // test.
                if (timerStart == 0) {
                    timerStart = now;
                }
                fillColorRect(g, 0x000000, 0, 0, screenWidth, screenHeight);
                // The logo slides 10 pixels a frame until its left edge reaches the centred
                // position, then snaps there; a 100-pixel logo starts at -100, takes 14 steps to
                // 40, and snaps to 38 on the next frame.
                if (logoX < screenWidth / 2 - logoImage.getWidth() / 2) {
                    logoX += 10;
                } else {
                    logoX = screenWidth / 2 - logoImage.getWidth() / 2;
                    // The fade colour set here is the colour of the address text drawn just after
                    // it.
                    drawFadeIn(g, (byte) 0);
                    g.drawString("www.game-studio.example", centerX(font, "www.game-studio.example"), 70 + logoImage.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(logoImage, logoX, 70, Graphics.TOP | Graphics.LEFT);
                break;
            case 0:
                // Menu: only the selected item is drawn, centred at y 168.
                SoundManager.play(0, -1);
                if (coverImage == null) {
                    coverImage = loadImage("/img/cover.png");
                }
                if (coverNameImage == null) {
                    coverNameImage = loadImage("/img/cover_william.png");
                }
                g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(coverNameImage, screenWidth / 2 - coverNameImage.getWidth() / 2, 25, Graphics.TOP | Graphics.LEFT);
                // resetToMenu runs on every menu frame, so the game state, the TextRenderer state and the
                // map position stay reset while the menu is shown.
                resetToMenu();
                g.setColor(0xFFF100);
                String item = menuItems[selectedIndex];
                // The sound item sits at index 1 without a save and 2 with one, matching
                // buildMenuItems; it gets an on or off suffix.
                int soundIdx = 1;
                if (GameWorld.hasRecordStores()) {
                    soundIdx = 2;
                }
                if (selectedIndex == soundIdx) {
                    if (SoundManager.enabled) {
                        item += "：开";
                    } else {
                        item += "：关";
                    }
                }
                g.drawString(item, centerX(font, item), 168, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                drawLoadingHud(g);
                break;
            case 5:
                // The clip is reset to the full screen before play is drawn.
                g.setClip(0, 0, screenWidth, screenHeight);
                drawGameState(g);
                break;
            case 7:
                // Game over draws the live play screen, still updating, with the game over image
                // centred over it.
                drawGameState(g);
                g.drawImage(gameOverImage, screenWidth / 2 - gameOverImage.getWidth() / 2, screenHeight / 2 - gameOverImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 9:
                // Ending: the map is drawn without calling drawGameState, so nothing moves, and
                // the image sits at y 50.
                g.drawImage(background, offsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);// 绘制背景
                drawEntityTiles(g, backgroundY, MapLoader.getMapArray());
                // 绘制状态栏
                drawStatusBar(g);
                g.drawImage(gameOverImage, screenWidth / 2 - gameOverImage.getWidth()
                        / 2, 50,
                        Graphics.TOP | Graphics.LEFT);
                break;
            case 10:
                // After a first full load only the data files are reloaded; otherwise the images
                // and data files are loaded together.
                if (assetsLoaded) {
                    assetsLoaded = false;
                    new Thread(new LoadTask(LoadTask.TASK_DATA)).start();
                } else {
                    new Thread(new LoadTask(LoadTask.TASK_ASSETS)).start();
                }
                // Moving to state 11 at once means each visit to state 10 starts exactly one
                // loader thread.
                GameWorld.setSceneState((byte) 11);
                break;
            case 11:
                if (assetsLoaded) {
                    // With hasSave, GameWorld.loadGame is called and play starts directly.
                    // Otherwise the cover (state 14) is shown.
                    if (hasSave) {
                        GameWorld.loadGame();
                        GameWorld.setSceneState((byte) 5);
                    } else {
                        GameWorld.setSceneState((byte) 14);
                    }
                } else {
                    // State 11 shows the loading bar until the loader thread sets assetsLoaded.
                    drawLoadingBar(g);
                }
                break;
            case 12:
                fillColorRect(g, 0x000000, 0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                drawCenteredTitle(g, "=== 游戏帮助 ===", 5);
                g.drawString("翻页", 2, 190, Graphics.TOP | Graphics.LEFT);
                g.drawString("退出", screenWidth - textWidth(font, "退出") - 2, 190, Graphics.TOP | Graphics.LEFT);
                break;
            case 13:
                fillColorRect(g, 0x000000, 0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.setFont(Font.getFont(0, 0, 8));
                drawCenteredTitle(g, "=== 关 于 ===", 1);
                g.drawString("退出", screenWidth - textWidth(font, "退出") - 2, 190, Graphics.TOP | Graphics.LEFT);
                break;
            case 14:
                drawCover(g);
                break;
            case 15:// 计费提示
                // Statuses 0 to 6 all draw the sending screen; -1 draws the order text.
                timerStarted = false;
                switch (smsStatus) {
                    case -1:// 无发送
                        drawOrderDialog(g);
                        break;
                    case 0:
                        drawSendingSms(g);
                        break;
                    case 1:
                        drawSendingSms(g);
                        break;
                    case 2:
                        drawSendingSms(g);
                        break;
                    case 3:
                        drawSendingSms(g);
                        break;
                    case 4:
                        drawSendingSms(g);
                        break;
                    case 5:
                        drawSendingSms(g);
                        break;
                    case 6:
                        drawSendingSms(g);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;

        }

    }

    private void repaintNow() {
        // serviceRepaints blocks until the requested paint has run, so each timer tick draws at
        // most one frame before the next tick.
        super.repaint();
        super.serviceRepaints();
    }

    private void sleepMs(int durationMs) {
        // An interrupted sleep just ends early.
        try {
            Thread.currentThread();
            Thread.sleep(durationMs);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    protected void startTimer() {
        // The first call creates a repeating timer with period frameDelay; later calls only leave
        // pause.
        if (!timerStarted) {
            Timer timer = new Timer();
            RepaintTask task = new RepaintTask(this);
            timer.schedule(task, 0, frameDelay);
            timerStarted = true;
        } else if (paused) {
            paused = false;
        }
    }

    private void loadConfig(String fileName) {// 读取配置文件
        try {
            // The file holds an int count and then that many UTF strings, each XOR-decoded; the
            // first ten are used in field order.
            InputStream in = this.getClass().getResourceAsStream(fileName);
            DataInputStream din = new DataInputStream(in);
            int count = din.readInt();
            String[] orders = new String[count];
            for (int i = 0; i < count; i++) {
                orders[i] = xorDecode(din.readUTF());
            }
            // Each value is the text after the first colon, so "a:b:c" gives "b:c", and a string
            // without a colon is kept whole.
            smsAddress = orders[0].substring(orders[0].indexOf(":") + 1,
                    orders[0].length());
            price = orders[1].substring(orders[1].indexOf(":") + 1,
                    orders[1].length());
            smsContent = orders[2].substring(orders[2].indexOf(":") + 1,
                    orders[2].length());
            orderText = orders[3].substring(orders[3].indexOf(":") + 1,
                    orders[3].length());
            orderLabel = orders[4].substring(orders[4].indexOf(":") + 1,
                    orders[4].length());
            leftHint = orders[5].substring(orders[5].indexOf(":") + 1,
                    orders[5].length());
            rightHint = orders[6].substring(orders[6].indexOf(":") + 1,
                    orders[6].length());
            promptOne = orders[7].substring(orders[7].indexOf(":") + 1,
                    orders[7].length());
            promptTwo = orders[8].substring(orders[8].indexOf(":") + 1,
                    orders[8].length());
            bottomPrompt = orders[9].substring(orders[9].indexOf(":") + 1,
                    orders[9].length());
            in.close();
            din.close();
        } catch (IOException ex) {
        }
    }

    private int centerX(Font fnt, String txt) {
        // x at which text is horizontally centred: half the screen width minus half the text
        // width, so a 40-pixel text starts at 68.
        return screenWidth / 2 - fnt.substringWidth(txt, 0, txt.length()) / 2;
    }

    private int textWidth(Font fnt, String txt) {
        return fnt.substringWidth(txt, 0, txt.length());
    }

    private void updateViewport() {
        // Offsets are 0 or negative, so their magnitude is the scrolled distance. The window
        // starts 2 cells before the first visible cell and spans the screen's cells plus 2; with
        // 16-pixel cells and mapOffsetY -100 that is rows 4 to 18.
        viewStartRow = Math.abs(mapOffsetY) / Point.getDefaultHeight() - 2;
        viewEndRow = viewStartRow + screenHeight / Point.getDefaultHeight() + 2;
        viewStartCol = Math.abs(offsetX) / Point.getDefaultWidth() - 2;
        viewEndCol = viewStartCol + screenWidth / Point.getDefaultWidth() + 2;
        // The end is computed from the unclamped start, so at offset 0 with 16-pixel cells the
        // rows run from 0 up to 13 exclusive.
        if (viewStartRow < 0) {
            viewStartRow = 0;
        }
        if (viewEndRow > MapLoader.getMapArray().getWidth()) {
            viewEndRow = MapLoader.getMapArray().getWidth();
        }
        if (viewStartCol < 0) {
            viewStartCol = 0;
        }
        if (viewEndCol > MapLoader.getMapArray().getHeight()) {
            viewEndCol = MapLoader.getMapArray().getHeight();
        }
    }

    private void buildMenuItems() {
        // The item list depends on whether saved record stores exist, so it is rebuilt each time
        // control returns to the menu.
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
     * Inner class so its run method can call GameView's private loaders; each instance does one
     * job on its own thread.
     */
    class LoadTask implements Runnable {

        /**
         * TASK_MAP reads the map for the current mode, TASK_ASSETS loads images and data files,
         * and TASK_DATA loads only the data files.
         */
        public static final byte TASK_MAP = 1;// 读取地图数据文件
        public static final byte TASK_DATA = 3;// 读取游戏动画及其他数据文件
        public static final byte TASK_ASSETS = 2;// 读取动画图片文件
        private byte taskType;

        public LoadTask(byte taskType) {
            this.taskType = taskType;
        }

        /**
         * This runs on its own thread. Its results reach the painting thread only through
         * dataLoaded and assetsLoaded, which drawGameState and state 11 poll. loadBuyFlag is called
         * before loading starts.
         */
        public void run() {
            // The purchase flag is reloaded before each task.
            GameWorld.loadBuyFlag();
            if (taskType == TASK_MAP) {
                loadMapData();
            } else if (taskType == TASK_ASSETS) {
                loadMapAssets();
            } else if (taskType == TASK_DATA) {
                loadDataFiles();
            }
        }
    }

    /**
     * 这个类用来发送计费短信
     */
    static class SmsTask extends TimerTask {

        /**
         * The view's private fields are read when the task runs, so smsPendingText must be set
         * before scheduling.
         */
        private final GameView view;

        SmsTask(GameView view) {
            this.view = view;
        }

        public void run() {
            // smsTarget selects which text is sent, and smsAddress is the number.
            sendSms(view.smsTarget, view.smsAddress, view.smsPendingText);
        }

        public void sendSms(String type, String address, String content) {
            // A null type sends smsContent; otherwise the given content is sent.
            String target = (type != null ? content : view.smsContent);
            try {
                String addr = "sms://" + address;
                // smsStatus is static and written here on the timer thread while the painting
                // thread reads it, stepping 1 to 5 through open, message creation, setup and send.
                smsStatus = 1;
                MessageConnection cnnection = (MessageConnection) Connector.open(addr);
                smsStatus = 2;
                TextMessage txtMessage = (TextMessage) cnnection.newMessage(
                        MessageConnection.TEXT_MESSAGE);
                smsStatus = 3;
                txtMessage.setAddress(addr);
                txtMessage.setPayloadText(target);
                smsStatus = 4;
                cnnection.send(txtMessage);
                // 5 is written only after send returns without an exception.
                smsStatus = 5;
            } catch (Exception e) {
                // Any exception, including a failed open or send, ends at 6, which the order
                // screen shows as failure.
                smsStatus = 6;
                System.out.println("发送短消息错误：" + e.toString());
            }
        }
    }

    /**
     * Timer task that drives the game loop: each tick paints one frame synchronously.
     */
    static class RepaintTask extends TimerTask {

        private final GameView view;

        RepaintTask(GameView view) {
            this.view = view;
        }

        public void run() {
            view.repaintNow();
        }
    }
}
