package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.SpriteAnimator;
import net.obranor.game.mobilepetII.gameMidlet;
import net.obranor.game.mobilepetII.engine.battle.BattleLogic;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.engine.save.RecordStoreUtil;
import net.obranor.game.mobilepetII.entity.script.ScriptInterpreter;
import net.obranor.game.mobilepetII.entity.script.ScriptReader;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.text.GameState;

/**
 * Full-screen canvas that drives the game as a state machine on state, using codes 100 to 115.
 * updateState advances the current state, paintCurrentState draws it, enterState sets one up and
 * triggerAction leaves one.
 */
public class GameScreen extends FullCanvas implements Runnable {
    gameMidlet midlet;
    Image backgroundImage;
    private RecordStore recordStore;
    boolean gameRunning;
    public int state;
    /**
     * This holds the state that was current before the last enterState call, and the returns for
     * 108, 109, 110 and 111 restore it.
     */
    public int pendingState;
    public static final byte ACTION_SELECT = 101;
    public static final byte GAME_STATE = 107;
    TileMap map;
    private static byte currentLevel = 0;
    public GameState gameState;
    ScriptReader backSprite;
    ScriptReader footerIcon;
    ScriptReader leftSprite;
    ScriptReader mapIcon;
    ScriptReader attackPet1Map;
    ScriptReader attackPet2Map;
    ScriptReader attackPet3Map;
    ScriptReader fatherMap;
    ScriptInterpreter karingActor;
    ScriptInterpreter infoPanel;
    ScriptInterpreter attackedPet;
    ScriptInterpreter effectSprite;
    ScriptInterpreter attackPet1Actor;
    ScriptInterpreter attackPet2Actor;
    ScriptInterpreter attackPet3Actor;
    ScriptInterpreter cursorSprite;
    /**
     * These flags are static, so every instance of this class shares them.
     */
    private static boolean needsClear = false;
    private static boolean needsUpdate = false;
    private static boolean finished = false;
    private static boolean keyLeftHeld = false;
    private static boolean keyRightHeld = false;
    private static boolean keyUpHeld = false;
    private static boolean keyDownHeld = false;
    static int counter = 0;
    static int turnIndex = 0;
    Sprite hpBar;
    Sprite enemyPet;
    Sprite attackIcon;
    Sprite attackSprite2;
    Sprite attackSprite3;
    public Sprite player;
    Sprite fatherSprite;
    Sprite npcSprite;
    Sprite overlaySprite;
    public Sprite[] sprites;
    private byte newGameIndex;
    private static String[] menuItems = null;
    private static boolean resumePending = false;
    private int page;
    private int option;
    private int loadStep;
    private int choice;
    private int elapsedFrames;
    private int animStep;
    private static boolean display = false;
    private static boolean waitingInput = false;
    private long startTime;
    public int scrollX;
    public int scrollY;
    public int petHp;
    public int stage;
    private int activeIndex;
    private int selectedIndex;
    public Sprite[] battlers;
    public byte[][] bagItems;
    public byte slotCount;
    public byte[] eventLog;
    public byte eventCount;
    public static final byte[] ANIM_FRAMES_A = {16, 19, 16, 19, 21, 16, 19, 21, 16,
        16, 21, 10, 9, 9, 9, 9, 9, 10, 9, 9};
    public static final byte[] ANIM_FRAMES_B = {40, 46, 26, 32, 30, 26, 30, 33,
        26, 28, 46, 30, 26, 26, 26, 26, 26, 30, 26, 26};
    private static final String encodedLabelA = "\u6c34\u6676";
    private static final String encodedLabelB = "\u8840\u74f6";

    private void updateState() {
        switch (state) {
            case 100: {
                player.advanceTransition();
                npcSprite.advanceTransition();
                hpBar.advanceTransition();
                enemyPet.advanceTransition();

                // The three checks below share the state != 108 guard. Once one of them enters
                // 108, the rest are skipped for this tick, and pendingState holds 100 so the popup
                // returns to the prelude.
                if ((karingActor.getCurrentCommand().equals(GameData.actionNames[4]))
                        && (state != 108) && (karingActor.actorId != -1)) {
                    scrollX = karingActor.target.shiftX - 45 - map.cameraX;
                    scrollY = karingActor.target.shiftY - 50 - map.cameraY;
                    // Values under 8 become 12, so 8 to 11 pass unchanged while 7 jumps to 12. For
                    // example, shiftX 300 with cameraX 250 gives 5, which is replaced by 12.
                    if (scrollX < 8) {
                        scrollX = 12;
                    }
                    if (scrollY < 5) {
                        scrollY = 5;
                    }
                    petHp = karingActor.actorId;
                    enterState((byte) 108);
                }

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

                if ((cursorSprite.getCurrentCommand().equals(GameData.actionNames[4])) && (state != 108) && (cursorSprite.actorId != -1)) {
                    // The father's popup is placed from the fixed coordinates 307, 94, not from
                    // its sprite.
                    scrollX = 307 - map.cameraX;
                    scrollY = 94 - map.cameraY;
                    if (scrollX < 8) {
                        scrollX = 12;
                    }
                    if (scrollY < 5) {
                        scrollY = 5;
                    }
                    petHp = cursorSprite.actorId;
                    enterState((byte) 108);
                }

                if ((attackedPet.getCurrentCommand().equals(GameData.actionNames[6]))
                        && (attackedPet.duration != -1)) {
                    stage = attackedPet.duration;
                    enterState((byte) 109);
                }
                // When the father's script reaches actionNames[7], the prelude ends after
                // pause(100L) and play moves to the world.
                if (cursorSprite.getCurrentCommand().equals(GameData.actionNames[7])) {
                    pause(100L);
                    triggerAction((byte) 100);
                }
                break;
            }

            case ACTION_SELECT: {
                player.advanceTransition();
                // A move applies only while a single axis is held. A horizontal and a vertical key
                // pressed together move the player neither way.
                if (keyRightHeld && !keyUpHeld && !keyDownHeld) {
                    // Each move is given a bound: right stops 2 short of tileWidth * mapCols, left
                    // at 2, up at 10, and down at tileHeight * mapRows.
                    player.moveRight(map.tileWidth * map.mapCols - 2);
                }
                if (keyLeftHeld && !keyUpHeld && !keyDownHeld) {
                    player.moveLeft(2);
                }
                if (keyUpHeld && !keyLeftHeld && !keyRightHeld) {
                    player.moveUp(10);
                }
                if (keyDownHeld && !keyLeftHeld && !keyRightHeld) {
                    player.moveDown(map.tileHeight * map.mapRows);
                }
                // Corners are recomputed after all four moves, so clampToMap works on this tick's
                // position.
                player.computeCorners();
                player.clampToMap(map, 1);
                // the first sprite is the player, the others run their own behaviour
                for (int i = 0; i < sprites.length; i++) {
                    // Only sprites whose lives is 0 are advanced, and index 0 is skipped even when
                    // it matches.
                    if (i != 0 && sprites[i].lives == 0) {
                        sprites[i].advanceTransition();
                        advanceBehavior(sprites[i], sprites[i].boundFlag);
                    }
                }
                break;
            }

            case 106: {
                if (display) {
                    finished = true;
                }
                // The intro leaves on the first tick where counter reads 26 or more.
                if (counter > 25) {
                    triggerAction((byte) 106);
                    enterState((byte) 100);
                }
                break;
            }

            case GAME_STATE: {
                // Only the first two battlers animate here, so battlers must hold at least two
                // entries.
                battlers[0].advanceTransition();
                battlers[1].advanceTransition();
                break;
            }

            case 109: {
                hpBar.advanceTransition();
                enemyPet.advanceTransition();
                // Each checkpoint fires on exactly one counter value: sequence 2 at 8, sequence 1
                // at 70, and the one-step priority drop at 30.
                if (counter == 8) {
                    hpBar.setSequence(2, GameData.stateBytes);
                }
                if (counter == 70) {
                    hpBar.setSequence(1, GameData.stateBytes);
                }
                if (counter == 30) {
                    hpBar.priority--;
                }
                // On each tick while hpBar is active, priority drops by 8 for altIndex 1 or by 10
                // for altIndex 2, starting from the 34 set on entry. With altIndex 2 it goes 24,
                // 14, 4, then clamps to 0 on the fourth tick, which also resets selectedIndex.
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

            case 111: {
                if (counter == 0) {
                    triggerAction((byte) 111);
                }
                break;
            }

            case 114: {
                player.advanceTransition();
                hpBar.advanceTransition();
                enemyPet.advanceTransition();
                attackIcon.advanceTransition();
                attackSprite2.advanceTransition();
                attackSprite3.advanceTransition();

                if (karingActor.getCurrentCommand() != null) {
                    // Each check tests the command for null first, since equals is called on the
                    // result.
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

                if (attackedPet.getCurrentCommand() != null) {
                    if ((attackedPet.getCurrentCommand().equals(GameData.actionNames[4]))
                            && (state != 108) && (attackedPet.actorId != -1)) {
                        scrollX = attackedPet.target.shiftX - 35 - map.cameraX;
                        scrollY = attackedPet.target.shiftY - 45 - map.cameraY;
                        if (scrollX < 8) {
                            scrollX = 12;
                        }
                        if (scrollY < 5) {
                            scrollY = 5;
                        }
                        petHp = attackedPet.actorId;
                        enterState((byte) 108);
                    }
                }

                if (karingActor.getCurrentCommand() != null) {
                    if (karingActor.getCurrentCommand().equals(GameData.actionNames[7])) {
                        pause(100L);
                        triggerAction((byte) 114);
                    }
                }
                break;
            }

            case 115: {
                if (display) {
                    finished = true;
                }
                if (counter > 25) {
                    pendingState = -1;
                    resetTask();
                    enterState((byte) 103);
                    gameRunning = false;
                    option = 0;
                }
                break;
            }

            default:
                break;
        }
    }

    private void paintCurrentState(Graphics graphics) {
        // The full clear runs once per request and then the flag drops, so later frames draw over
        // what is already on screen.
        if (needsClear) {
            clearScreen(graphics);
            needsClear = false;
        }
        switch (state) {
            case 100:
                paintPrelude(graphics);
                break;
            case ACTION_SELECT:
                paintWorld(graphics);
                break;
            case 102:
                paintLoading(graphics);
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
                paintIntro(graphics);
                break;
            case GAME_STATE:
                paintBattle(graphics);
                break;
            case 108:
                paintView(graphics);
                break;
            case 109:
                paintPetScene(graphics);
                break;
            case 110:
                paintDialog(graphics);
                break;
            case 111:
                paintNotice(graphics);
                break;
            case 112:
                paintMenu(graphics);
                break;
            case 113:
                paintChoice(graphics);
                break;
            case 114:
                paintAttackScene(graphics);
                break;
            case 115:
                paintEnding(graphics);
                break;
            default:
                break;
        }
    }

    public void enterState(byte action) {
        try {
            switch (action) {
                case 100: {
                    needsUpdate = true;
                    needsClear = true;
                    if (hpBar == null) {
                        // hpBar and enemyPet are created once and kept across later entries. Every
                        // reader and interpreter below is rebuilt on each entry.
                        hpBar = new Sprite(midlet.spriteImages[9], (byte) 50, 5, 3);
                    }
                    if (enemyPet == null) {
                        enemyPet = new Sprite(midlet.spriteImages[0], (byte) 51, 5, 3);
                    }
                    currentLevel = 1;
                    stage = 1;
                    map.loadLevel(currentLevel);
                    backSprite = new ScriptReader();
                    footerIcon = new ScriptReader();
                    leftSprite = new ScriptReader();
                    mapIcon = new ScriptReader();
                    fatherMap = new ScriptReader();
                    // Each reader must open and readLines before its interpreter is built, because
                    // the interpreter is given lines and lineCount as they stand then.
                    backSprite.open("/map/preludekaring.spt");
                    backSprite.readLines();
                    karingActor = new ScriptInterpreter(player, backSprite.lines, backSprite.lineCount);
                    footerIcon.open("/map/preludeNPC1.spt");
                    footerIcon.readLines();
                    infoPanel = new ScriptInterpreter(npcSprite, footerIcon.lines, footerIcon.lineCount);
                    leftSprite.open("/map/preludePet.spt");
                    leftSprite.readLines();
                    attackedPet = new ScriptInterpreter(hpBar, leftSprite.lines, leftSprite.lineCount);
                    mapIcon.open("/map/preludePet1.spt");
                    mapIcon.readLines();
                    effectSprite = new ScriptInterpreter(enemyPet, mapIcon.lines, mapIcon.lineCount);
                    fatherMap.open("/map/preludeFather.spt");
                    fatherMap.readLines();
                    cursorSprite = new ScriptInterpreter(fatherSprite, fatherMap.lines, fatherMap.lineCount);
                    int baseX = 192;
                    int baseY = 272;
                    // With base 192, 272, the player starts at 262, 412, the NPC at 242, 352,
                    // hpBar at 242, 342 and enemyPet at 242, 382.
                    player.shiftX = 70 + baseX;
                    player.shiftY = 140 + baseY;
                    player.row = 2;
                    player.setFrames(GameData.actionCodes);
                    npcSprite.shiftX = 50 + baseX;
                    npcSprite.shiftY = 80 + baseY;
                    npcSprite.row = 0;
                    npcSprite.setFrames(GameData.actionCodes);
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

                case ACTION_SELECT: {
                    needsClear = true;
                    selectedIndex = 0;
                    activeIndex = -1;
                    buildStage();
                    if (resumePending) {
                        resumePending = false;
                    }
                    break;
                }

                case 102: {
                    loadStep = 0;
                    gameRunning = true;
                    break;
                }

                case 103: {
                    needsClear = true;
                    needsUpdate = true;
                    option = 0;
                    newGameIndex = 0;
                    // newGameIndex records whether findFreeRS returned true, and paintTitle reads
                    // it to colour the second entry.
                    if (RecordStoreUtil.findFreeRS(recordStore)) {
                        newGameIndex = 1;
                    }
                    collectGarbage();
                    break;
                }

                case 104: {
                    needsClear = true;
                    page = 0;
                    break;
                }

                case 105: {
                    page = 0;
                    needsClear = true;
                    break;
                }

                case 106: {
                    needsUpdate = true;
                    needsClear = true;
                    display = false;
                    waitingInput = false;
                    finished = false;
                    counter = 0;
                    break;
                }

                case GAME_STATE: {
                    needsClear = true;
                    counter = 0;
                    // bonusTimer is cleared before loadBattleInit, which runs both before and
                    // after the per-battler setup.
                    BattleLogic.bonusTimer = 0;
                    BattleLogic.loadBattleInit(map);

                    for (int i = 0; i < battlers.length; i++) {
                        BattleLogic.initTurn(battlers[i], this);
                        SpriteAnimator.resetAnimation(battlers[i]);
                    }

                    turnIndex = 0;
                    selectedIndex = 0;

                    BattleLogic.loadBattleInit(map);
                    break;
                }

                case 108:
                case 110: {
                    display = false;
                    waitingInput = false;
                    finished = false;
                    counter = 0;
                    elapsedFrames = 0;
                    needsUpdate = true;
                    break;
                }

                case 109: {
                    counter = 0;
                    needsClear = true;
                    selectedIndex = 0;
                    hpBar.priority = 34;
                    enemyPet.priority = 34;
                    SpriteAnimator.resetAnimation(hpBar);
                    turnIndex = 0;
                    break;
                }

                case 111: {
                    display = false;
                    waitingInput = false;
                    finished = false;
                    counter = 0;
                    elapsedFrames = 0;
                    // counter starts this state at 30, while updateState fires triggerAction(111)
                    // only when it reads 0.
                    counter = 30;
                    needsUpdate = true;
                    break;
                }

                case 112: {
                    ItemList.scrollTop = 0;
                    ItemList.cursor = 0;
                    ItemList.selectedItem = -1;
                    break;
                }

                case 113: {
                    choice = 0;
                    break;
                }

                case 114: {
                    collectGarbage();
                    needsUpdate = true;
                    needsClear = true;
                    // These are built only when still null. After the prelude, the sprites made
                    // there from spriteImages[9] and [0] are reused, so the images and sizes given
                    // here apply only on a first entry into 114.
                    if (hpBar == null) {
                        hpBar = new Sprite(midlet.spriteImages[10], (byte) 50, 3, 3);
                    }
                    if (enemyPet == null) {
                        enemyPet = new Sprite(midlet.spriteImages[9], (byte) 51, 5, 3);
                    }
                    attackIcon = new Sprite(midlet.spriteImages[9], (byte) 52, 5, 3);
                    attackSprite2 = new Sprite(midlet.spriteImages[9], (byte) 53, 5, 3);
                    attackSprite3 = new Sprite(midlet.spriteImages[9], (byte) 54, 5, 3);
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
                    attackedPet = new ScriptInterpreter(hpBar, leftSprite.lines, leftSprite.lineCount);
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
                    int baseX = 368;
                    int baseY = 64;
                    // With base 368, 64, the positions are: player 416, 160; hpBar 232, 136;
                    // enemyPet 240, 96; attackIcon 304, 112; attackSprite2 304, 160; attackSprite3
                    // 240, 208.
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
                    // The attack scene runs on level 13 with stage 4, and triggerAction(114) loads
                    // level 1 again when it ends.
                    map.loadLevel(13);
                    System.out.println("init prelude1 finished........");
                    break;
                }

                case 115: {
                    needsUpdate = true;
                    needsClear = true;
                    display = false;
                    waitingInput = false;
                    finished = false;
                    counter = 0;
                    break;
                }

                default:
                    break;
            }

            // The state being left is saved here so a popup state can hand control back to it.
            // Only one level is kept, and the next enterState call overwrites it.
            pendingState = this.state;
            this.state = action;
        } catch (Exception e) {
            System.out.println("enterOtherState wrong happend");
            e.printStackTrace();
        }
    }

    private void triggerAction(byte action) {
        switch (action) {
            case 100: {
                needsUpdate = false;
                needsClear = true;
                releaseFightState();
                // The map already holds level 1 from enterState(100), so it is not reloaded here,
                // unlike the 114 exit.
                currentLevel = 1;
                player.setPosition(352, 160, false);
                enterState(ACTION_SELECT);
                break;
            }

            case 103: {
                needsClear = true;
                break;
            }

            case 106:
            case 115: {
                counter = 0;
                animStep = 0;
                elapsedFrames = 0;
                startTime = 0L;
                finished = false;
                display = false;
                waitingInput = false;
                needsClear = true;
                break;
            }

            case 108:
            // These cases return to the saved state without calling enterState again, so that
            // state's setup is not rerun and its objects carry on as they were.
            case 110: {
                scrollX = 0;
                scrollY = 0;
                petHp = -1;
                counter = 0;
                animStep = 0;
                elapsedFrames = 0;
                startTime = 0L;
                finished = false;
                display = false;
                waitingInput = false;
                state = this.pendingState;
                needsClear = true;
                break;
            }

            case 109: {
                selectedIndex = 0;
                hpBar.altIndex = -1;
                // Setting duration to -1 makes the duration check in updateState fail until the
                // script sets a new value. nextCommand then moves the script past the command that
                // opened 109.
                attackedPet.duration = -1;
                attackedPet.nextCommand();
                needsClear = true;
                state = this.pendingState;
                break;
            }

            case 111: {
                scrollX = 0;
                scrollY = 0;
                petHp = -1;
                counter = 0;
                animStep = 0;
                elapsedFrames = 0;
                startTime = 0L;
                finished = false;
                display = false;
                waitingInput = false;
                counter = 0;
                GameState.selectedSlot = -1;
                if (gameState.pendingEvent != 0) {
                    gameState.pendingEvent = 0;
                }
                state = this.pendingState;
                break;
            }

            case 113: {
                gameState.choiceFlag = 0;
                switch (choice) {
                    case 0:
                        gameState.level++;
                        gameState.points--;
                        // The indices are taken after the increment, so level 0 becomes 1 and
                        // entries 3 and 4 are marked. menuItems starts null, so by now it must be
                        // filled and hold at least level + 4 entries.
                        menuItems[gameState.level + 2] = "-";
                        menuItems[gameState.level + 3] = "-";
                        break;
                    case 1:
                        gameState.level += 3;
                        gameState.points -= 2;
                        break;
                    default:
                        break;
                }

                // state is set to ACTION_SELECT first so enterState saves it as pendingState. The
                // re-entered state therefore returns to the world rather than to 113.
                int previousState = this.pendingState;
                state = ACTION_SELECT;
                enterState((byte) previousState);
                break;
            }

            case 114: {
                needsUpdate = false;
                needsClear = true;
                releaseBattleState();
                bagItems[2][1] = 3;
                // This appends at eventCount and advances it, so eventLog must have a free slot at
                // that index.
                eventLog[eventCount++] = 81;
                gameState.stats[8][2]++;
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

    private void paintAbout(Graphics graphics) {
        clearScreen(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("==关于==", 88, 6, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 9; i++) {
            graphics.drawString(GameData.creditsText[page][i], 30, 24 + 18 * i,
                    Graphics.LEFT | Graphics.TOP);
        }
        // The total shown is fixed at 2 pages, and creditsText[page] must hold at least 9 lines.
        graphics.drawString((page + 1) + "/"
                + 2, 88, 208 - 18, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(" \u7ffb\u9875                              \u9000\u51fa  ", 0, 208 - 18, Graphics.LEFT | Graphics.TOP);
    }

    private void paintHelp(Graphics graphics) {
        clearScreen(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("=游戏帮助=", 88, 24, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 8; i++) {
            graphics.drawString(GameData.helpTexts[page][i], 30, 42 + 18 * i,
                    Graphics.LEFT | Graphics.TOP);
        }
        // helpTexts[page] must hold at least 8 lines, and the page total comes from the array
        // length.
        graphics.drawString((page + 1) + "/"
                + GameData.helpTexts.length, 88, 208 - 18, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(" \u7ffb\u9875                              \u9000\u51fa  ", 0, 208 - 18, Graphics.LEFT | Graphics.TOP);
    }

    private void paintTitle(Graphics graphics) {//标题界面
        // The background and top image are drawn only on the first frame after enterState(103)
        // sets needsUpdate. The lower image and menu text are redrawn every frame over them.
        if (needsUpdate) {
            graphics.drawImage(midlet.menuBackground, 0, 0, Graphics.LEFT
                    | Graphics.TOP);
            graphics.drawImage(midlet.tileImageA, 88, 41, Graphics.TOP
                    | Graphics.HCENTER);
            needsUpdate = false;
        }
        graphics.drawImage(midlet.tileImageB, 88, 150, Graphics.TOP
                | Graphics.HCENTER);
        // The colour is reset to black each frame, so red never carries over to option 0.
        graphics.setColor(0x000000);
        // the second entry is shown in red when there is nothing to continue
        if (option == 1) {
            if (newGameIndex == 0)
                graphics.setColor(0xff0000);
        }
        graphics.drawString(GameData.menuItems[option], 88, 160, Graphics.TOP
                | Graphics.HCENTER);
    }
}
