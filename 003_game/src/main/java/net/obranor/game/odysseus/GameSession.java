/*
 * Keeps a single-player game's progression as static fields: stage, substage, map, chapter, items
 * and per-map return points. Each instance holds the live actors, units, scene objects and player
 * of the current scene. tick drives a frame: while sceneState is 5 it runs the stage script in
 * checkStage, advances the chapter once progress is high enough, updates scene objects and lets
 * units inside a given rectangle act. handleKey turns a byte code into a map change through
 * enterMap, which accepts at most one change per five seconds. saveState and loadState write and
 * read the static progress as one record in a fixed field order, and saveBuyFlag and loadBuyFlag
 * keep one byte in a store of its own.
 */
package net.obranor.game.odysseus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.obranor.geo.FixedMath;
import net.obranor.game.human.Actor;
import net.obranor.game.human.Board;
import net.obranor.game.human.Human;
import net.obranor.game.human.MapArray;
import net.obranor.game.human.Position;

/**
 * Static fields are shared by every instance, so two sessions see and change the same progression,
 * while the collections below belong to each instance.
 */
public class GameSession {
    /**
     * Three entries, allocated in the static block; reset sets them to 1, 0, 0. saveState writes
     * each with writeByte and loadState reads each with readByte, so only values from -128 to 127
     * come back unchanged after a save and load.
     */
    public static final int[] items;
    /**
     * Picks the branch in both checkStage and handleKey; those methods have cases for stages 0 to
     * 3 only, and any other value makes both do nothing.
     */
    public static byte stage;
    /**
     * In stage 0, substage 0 runs the timed spawning, 1 raises pending trigger 1 and 2 sets
     * sceneState to 7. In stages 1 to 3 only substage 1 does anything. checkStage itself raises it
     * from 0 to 1 only in stage 0, once more than 70 seconds have passed.
     */
    public static byte substage;
    /**
     * rangeX and rangeY default to 40 and 25 in both the static block and reset, and are persisted
     * as ints by saveState.
     */
    public static int rangeX;
    public static int rangeY;

    /**
     * setPendingTrigger sets this to 1 together with pendingTrigger; reset sets both back to 0.
     */
    public static byte triggerFlag;
    public static byte pendingTrigger;
    /**
     * Zero means the stage 0 timer has not started; the first checkStage call in stage 0, substage
     * 0, on map 3 stamps it with the current time.
     */
    public static long startTime;
    /**
     * Holds the 10-second band of stage 0's elapsed time, from 0 to 6, set by checkStage.
     */
    public static byte timeLevel;
    /**
     * Counts the units checkStage has spawned in stage 0; a failed spawn attempt does not count.
     */
    public static byte tries;
    /**
     * Set once tries reaches 8, which stops further spawning until tries has dropped to 0 or
     * below. In this class only reset lowers tries.
     */
    public static boolean waiting;
    /**
     * checkStage compares this against 1 together with buyFlag and stage to decide whether to
     * switch sceneState to 17.
     */
    public static int paidCount;
    /**
     * Despite its name this holds the player's max hp passed through FixedMath.toFixed. setPlayer
     * and the chapter advance in tick set it, each after the max hp has been updated.
     */
    public static long lastSpawnTime;
    /**
     * Starts at -1 in the static block, which reset leaves alone. tick only does work while this
     * is 5. A dead player, checkStage or setSceneState change it.
     */
    private static byte sceneState;
    /**
     * tick sets this to 2 when the chapter advances; clearFlag and reset set it back to 0.
     */
    public static byte flagState;

    /**
     * Keyed by an Integer of each actor's getHash, so actors sharing a hash replace each other.
     */
    private Hashtable actors;
    /**
     * Scene objects updated in insertion order on each tick that runs case 5, whether or not they
     * lie inside the rectangle given to tick.
     */
    Vector extras;
    /**
     * Keyed by an Integer of getHashId. It also holds the player, which setPlayer puts here but
     * never into units.
     */
    private Hashtable unitsById = new Hashtable();
    /**
     * Ordered list of non-player units that tick, allUnitsStopped and notifyDying walk by index.
     */
    private Vector units;

    private Human player;
    /**
     * Starts at 1. It rises by one each time progress reaches chapter * 20, and it scales the
     * player's max hp, max energy and attack values.
     */
    public static int chapter;
    /**
     * When above 0, setPlayer uses this as the player's current hp. Zero, the value from the
     * static block and reset, leaves the hp as it is.
     */
    public static int savedOffset;
    /**
     * setPlayer uses this as the player's energy unless it equals -1000, which is the value that
     * skips the energy change.
     */
    public static int savedExtra;
    /**
     * Compared with chapter * 20 in tick: chapter 1 advances at 20 and chapter 2 at 40. It returns
     * to 0 on each advance.
     */
    public static int progress;
    /**
     * counterA and counterB are reset to 0 and persisted as ints next to chapter.
     */
    public static int counterA;
    public static int counterB;
    /**
     * Byte codes named by their values. checkStage passes CODE_1 and CODE_3 to setPendingTrigger
     * and the literals 5 and 7 for stages 2 and 3.
     */
    public static final byte CODE_2 = 2;
    public static final byte CODE_6 = 6;
    public static final byte CODE_0 = 0;
    public static final byte CODE_1 = 1;
    public static final byte CODE_4 = 4;
    public static final byte CODE_3 = 3;
    public static final byte CODE_5 = 5;
    public static final byte CODE_7 = 7;
    public static final byte CODE_8 = 8;
    /**
     * Three ids set in the static block, in the same shape as rewards.
     */
    public static final int[] costs;
    public static final int ID_31046 = 31046;
    public static final int ID_31045 = 31045;
    public static final int ID_31017 = 31017;
    public static final int ID_31010 = 31010;
    public static final int ID_31011 = 31011;
    public static final int ID_31003 = 31003;
    /**
     * Three ids set in the static block.
     */
    public static final int[] rewards;
    public static final int ID_21003 = 21003;
    public static final int ID_21005 = 21005;
    public static final int ID_21006 = 21006;
    public static final int ID_21008 = 21008;
    public static final int ID_21010 = 21010;
    public static final int ID_21001 = 21001;
    public static final int ID_21004 = 21004;
    public static final int ID_21002 = 21002;
    public static final int ID_21007 = 21007;
    public static final int ID_31018 = 31018;
    public static final int ID_31015 = 31015;
    public static final int ID_31019 = 31019;
    public static final int ID_31016 = 31016;
    /**
     * Enters playChopat's amount as (level + 1) * 5 and is persisted as a byte.
     */
    public static byte level = 0;
    /**
     * Reset to false and persisted by saveState and loadState.
     */
    public static boolean talked;
    public static boolean shown;
    public static boolean active;
    public static byte phase;
    /**
     * Index of the current map: it picks the savedPositions slot and matches a mapPaths entry, so
     * it must stay between 0 and 16.
     */
    public static byte mapState;
    /**
     * A null value is stored as the text "null" by saveState and turned back into null by
     * loadState.
     */
    public static String mapName;
    /**
     * enterMap sets this to true on each change it accepts.
     */
    public static boolean mapChanged;
    /**
     * Zero means no map change has happened yet, so enterMap accepts the first change without any
     * wait.
     */
    public static long lastChangeTime;
    /**
     * Seventeen resource paths, one per mapState value, filled in the static block.
     */
    public static String[] mapPaths;
    /**
     * One slot per map, sized from mapPaths. A slot holds the position recorded when the player
     * left that map, and null means none.
     */
    public static Position[] savedPositions;
    /**
     * A second set of byte codes named by their values, including 100 and -1.
     */
    public static final byte CODE_13 = 13;
    public static final byte CODE_16 = 16;
    public static final byte CODE_14 = 14;
    public static final byte CODE_ZERO = 0;
    public static final byte CODE_11 = 11;
    public static final byte CODE_5B = 5;
    public static final byte CODE_9 = 9;
    public static final byte CODE_7B = 7;
    public static final byte CODE_10 = 10;
    public static final byte CODE_12 = 12;
    public static final byte CODE_100 = 100;
    public static final byte CODE_NEG1 = -1;
    public static final byte CODE_17 = 17;
    public static final byte CODE_15 = 15;

    /**
     * Values 0, 1 and 2 match stages 1, 2 and 3 in checkStage's first test. It is persisted on its
     * own through saveBuyFlag and loadBuyFlag and is not touched by reset.
     */
    public static byte buyFlag = 0;
    public static boolean invincible;
    public static int bossKills;

    /**
     * unitsById is created at its declaration, so all four collections exist before any method
     * runs.
     */
    public GameSession() {
        this.actors = new Hashtable();
        this.units = new Vector();
        this.extras = new Vector();
    }

    /**
     * Throttled map switch: a call is taken when no change has happened yet or when more than 5000
     * ms have passed since the last one. A change at time t followed by calls at t + 3000 and t +
     * 5001 ignores the first and takes the second. Other calls do nothing, including the position
     * save.
     */
    public static void enterMap(byte state, String name, Position pos) {
        if (lastChangeTime == 0L) {
            // The position is stored in the slot of the map being left, so it has to run before
            // mapState is overwritten below.
            if (pos != null) {
                // A new Position is built from row and col, so later moves of the caller's object
                // do not alter the stored return point.
                savedPositions[mapState] = new Position(pos.row, pos.col);
            }
            lastChangeTime = System.currentTimeMillis();
            mapChanged = true;
            mapState = state;
            mapName = name;
        } else if (System.currentTimeMillis() - lastChangeTime > 5000L) {
            if (pos != null) {
                savedPositions[mapState] = new Position(pos.row, pos.col);
            }
            lastChangeTime = System.currentTimeMillis();
            mapChanged = true;
            mapState = state;
            mapName = name;
        }
    }

    /**
     * Returns a fixed text for codes 0 to 4 and a default text for any other code.
     */
    public static String getMissionText(byte code) {
        switch (code) {
            case 0:
                return "\u4fdd\u62a4\u8840\u6c60\u4e0d\u53d7\u4e0d\u65ad\u6d8c\u73b0\u7684\u5e7d\u7075\u4eec\u7684\u6c61\u67d3\uff0c\u575a\u630170\u79d2\u949f\uff0c\u63d0\u745e\u963f\u897f\u65af\u4f1a\u51fa\u73b0\uff0c\u5e76\u9884\u8a00\u4f60\u7684\u672a\u6765\u3002";
            case 1:
                return "\u627e\u5230\u585e\u58ec\u5973\u4ed9\u7687\u540e\uff0c\u53ea\u6709\u5f97\u5230\u5979\u7684\u5141\u8bb8\u4f60\u624d\u53ef\u4ee5\u7ee7\u7eed\u4f60\u7684\u822a\u7a0b\u3002\u4f60\u6700\u597d\u4f7f\u7528\u52c7\u8005\u4e4b\u5251\u624d\u80fd\u8f7b\u677e\u6218\u80dc\u5979\u3002";
            case 2:
                return "\u627e\u5230\u6d77\u602a\u62c9\u65af\u7b56\u6816\u606f\u7684\u5730\u65b9\u5e76\u5c06\u5b83\u51fb\u8d25\u3002\u4eba\u7c7b\u7684\u9b54\u6cd5\u65e0\u6cd5\u5bf9\u5b83\u9020\u6210\u4f24\u5bb3\uff0c\u7384\u51b0\u4e4b\u5251\u5bf9\u4ed6\u7684\u4f24\u5bb3\u6700\u5927\u3002";
            case 3:
                return "\u627e\u5230\u592a\u9633\u795e\u8d6b\u5229\u4fc4\u65af\uff0c\u4e3a\u4f60\u968f\u4ece\u6740\u4e86\u592a\u9633\u795e\u7684\u725b\u7fa4\u800c\u5411\u4ed6\u5fcf\u6094\u3002\u6ce8\u610f\u8eb2\u907f\u592a\u9633\u795e\u5468\u56f4\u7684\u706b\u7130\u3002";
            case 4:
                return "\u5c0f\u793c\u7269\uff1a\u5386\u7ecf\u5343\u8f9b\u4e07\u82e6\uff0c\u7ec8\u4e8e\u8e0f\u4e0a\u4e86\u6545\u4e61\u4f0a\u5854\u523b\u5c9b\uff0c\u8ba9\u6211\u4eec\u56de\u987e\u4e00\u4e0b\u9014\u4e2d\u90a3\u4e9b\u963b\u6321\u6211\u4eec\u7684\u602a\u517d\u5427\u3002";
            default:
                return "\u4e0d\u660e\u4efb\u52a1";
        }
    }

    /**
     * Returns a fixed text for codes 0 to 26 and a default text for any other code.
     */
    public static String getDialogText(byte code) {
        switch (code) {
            case 0:
                return "\u5730\u72f1\u5165\u53e3";
            case 1:
                return "\u5965\u5fb7\u4fee\u65af\u4e00\u884c\u4eba\u4ece\u7279\u6d1b\u4f0a\u6218\u4e89\u7ed3\u675f\u540e\u5750\u8239\u8fd4\u56de\u5bb6\u4e61\u4f0a\u5854\u523b\u5c9b\u7684\u9014\u4e2d\uff0c\u7ecf\u5386\u4e86\u4f0a\u65af\u739b\u6d1b\u65af\u57ce\u7684\u6218\u4e89\uff0c\u906d\u9047\u4e86\u5e93\u514b\u7f57\u666e\u65af\u5c9b\u4e0a\u7684\u72ec\u773c\u5de8\u4eba\uff0c\u9971\u53d7\u5fd2\u52d2\u83f2\u7f57\u65af\u57ce\u98df\u4eba\u5de8\u4eba\u7684\u9a9a\u6270\uff0c\u6700\u540e\u8bc6\u7834\u4e86\u57c3\u57c3\u5384\u6d77\u5c9b\u7684\u4ed9\u5973\u7684\u4f30\u8ba1\uff0c\u5e76\u7b54\u5e94\u4e86\u4ed9\u5973\u7559\u5728\u5979\u8eab\u8fb9\u4e00\u5e74\u7684\u8bf7\u6c42\u3002";
            case 2:
                return "\u656c\u7231\u7684\u5580\u8033\u523b\uff0c\u867d\u7136\u6211\u53ef\u4ee5\u63a5\u53d7\u60a8\u7684\u70ed\u60c5\u6b3e\u5f85\uff0c\u4f46\u5374\u65e0\u6cd5\u63a5\u53d7\u81ea\u5df1\u9010\u6e10\u51b7\u5374\u7684\u5f52\u5bb6\u4e4b\u5fc3\u3002\u6073\u8bf7\u60a8\u5c65\u884c\u60a8\u7684\u8bfa\u8a00\uff0c\u8ba9\u6211\u91cd\u8fd4\u4f0a\u5854\u523b\uff0c\u90a3\u513f\u624d\u662f\u6211\u7684\u5f52\u5bbf\u3002";
            case 3:
                return "\u6211\u7b54\u5e94\u4f60\u7684\u8bf7\u6c42\uff0c\u4f46\u4f60\u5f97\u5230\u51a5\u738b\u54c8\u5e95\u65af\u7684\u9634\u95f4\u738b\u56fd\u53bb\uff0c\u5411\u9884\u8a00\u5bb6\u63d0\u745e\u897f\u963f\u65af\u8be2\u95ee\u672a\u6765\u7684\u4e8b\u3002\u4ed6\u867d\u7136\u5df2\u6b7b\uff0c\u4f46\u4ed6\u7684\u7075\u9b42\u4ecd\u4fdd\u7559\u4e86\u9884\u8a00\u672a\u6765\u7684\u80fd\u529b\u3002";
            case 4:
                return "\u9634\u95f4\uff1f\u8fd9\u4e48\u8bf4\u5982\u679c\u6211\u6c38\u8fdc\u7559\u5728\u4e86\u90a3\u91cc\uff0c\u90a3\u6211\u4e0e\u6211\u7684\u5bb6\u4eba\u53ea\u6709\u5728\u53e6\u4e00\u4e2a\u4e16\u754c\u624d\u80fd\u56e2\u805a\u4e86\u3002";
            case 5:
                return "\u4e0d\u7528\u6015\uff0c\u6211\u7684\u82f1\u96c4\uff0c\u4f60\u628a\u9ed1\u7f8a\u7684\u9c9c\u8840\u6ce8\u5165\u796d\u575b\uff0c\u6b7b\u8005\u7684\u7075\u9b42\u4f1a\u4e89\u76f8\u6d8c\u6765\u3002\u5982\u679c\u6709\u8c01\u80c6\u6562\u63a5\u8fd1\u796d\u575b\uff0c\u4f60\u5c31\u8ba9\u4ed6\u4eec\u5c1d\u5c1d\u5b9d\u5251\u7684\u6ecb\u5473\u3002\u76f4\u5230\u63d0\u745e\u897f\u963f\u65af\u7075\u9b42\u7684\u51fa\u73b0\uff0c\u4ed6\u4f1a\u4e3a\u4f60\u6307\u5f15\u56de\u5bb6\u7684\u65b9\u5411\uff01";
            case 6:
                return "\u6211\u4eec\u542c\u4ece\u4e86\u79d1\u5c14\u514b\u4ed9\u5973\u7684\u5efa\u8bae\uff0c\u5e26\u4e0a\u9ed1\u5c71\u7f8a\uff0c\u9a7e\u7740\u6728\u821f\uff0c\u626c\u8d77\u98ce\u5e06\uff0c\u5411\u5730\u72f1\u9a76\u53bb\u2026\u2026";
            case 7:
                return "\u63d0\u745e\u897f\u963f\u65af\u51fa\u73b0";
            case 8:
                return "\u5965\u5fb7\u4fee\u65af\uff0c\u6211\u7b49\u4f60\u5f88\u4e45\u4e86\u3002\u867d\u7136\u6211\u5f88\u60f3\u544a\u8bc9\u4f60\u597d\u7684\u6d88\u606f\uff0c\u4f46\u662f\u4e00\u4e2a\u795e\u8879\u5374\u5728\u963b\u62e6\u4f60\uff0c\u8fd9\u5c31\u662f\u6d77\u795e\u6ce2\u585e\u51ac\u3002\u4f60\u66fe\u7ecf\u662f\u90a3\u6837\u9a84\u50b2\u7684\u523a\u778e\u4e86\u4ed6\u513f\u5b50\u6ce2\u5415\u6590\u6469\u65af\u7684\u773c\u775b\uff0c\u5e76\u7559\u4e0b\u4e86\u81ea\u5df1\u7684\u5927\u540d\u3002\u4ed6\u4f1a\u5236\u9020\u5404\u79cd\u9ebb\u70e6\u963b\u6b62\u4f60\uff0c\u4f60\u7684\u5f52\u7a0b\u5c06\u4e0d\u4f1a\u4e00\u5e06\u98ce\u987a\u3002\u4f60\u9996\u5148\u4f1a\u5728\u7279\u91cc\u7eb3\u5580\u4e9a\u5c9b\u767b\u9646\uff0c\u800c\u5982\u679c\u4f60\u4e0e\u4f60\u7684\u624b\u4e0b\u80c6\u6562\u4f24\u5bb3\u592a\u9633\u795e\u517b\u7684\u5723\u725b\uff0c\u4f60\u4e0e\u4f60\u7684\u670b\u53cb\u5c31\u4f1a\u906d\u5230\u795e\u4f7f\u7684\u8bc5\u5492\u3002\u5728\u5feb\u8981\u5230\u8fbe\u4f0a\u5854\u523b\u6d77\u5cb8\u7684\u65f6\u5019\uff0c\u6d77\u795e\u6ce2\u585e\u51ac\u4f1a\u6307\u793a\u4ed6\u7684\u624b\u4e0b\u963b\u788d\u4f60\u7684\u524d\u8fdb\uff0c\u6b64\u65f6\u4f60\u53ea\u6709\u4e0d\u754f\u8270\u9669\uff0c\u786e\u4fdd\u8239\u671d\u6d77\u5cb8\u4f7f\u53bb\uff0c\u53ea\u8981\u5230\u8fbe\u4f0a\u5854\u523b\u6d77\u5cb8\uff0c\u4f60\u5c31\u5b89\u5168\u4e86\u3002";
            case 9:
                return "\u822a\u884c\u9014\u4e2d\uff0c\u6211\u4eec\u6765\u5230\u4e86\u585e\u58ec\u5973\u4ed9\u4eec\u5c45\u4f4f\u7684\u6d77\u5c9b\u4e0a\u3002\u5979\u4eec\u4e13\u95e8\u4ee5\u7f8e\u5999\u7684\u6b4c\u5589\u8ff7\u60d1\u822a\u6d77\u7684\u4eba\u3002\u5979\u4eec\u5750\u5728\u7eff\u8272\u7684\u6d77\u5cb8\u4e0a\uff0c\u770b\u89c1\u8239\u53ea\u9a76\u8fc7\uff0c\u5c31\u5531\u8d77\u52a8\u542c\u7684\u9b54\u6b4c\u3002\u88ab\u6b4c\u58f0\u5438\u5f15\u800c\u60f3\u767b\u9646\u7684\u4eba\u603b\u662f\u906d\u5230\u6b7b\u4ea1\u3002\u56e0\u6b64\uff0c\u8fd9\u513f\u7684\u6d77\u5cb8\u4e0a\u5c38\u9aa8\u6210\u5806\uff0c\u663e\u5f97\u6050\u6016\u800c\u9634\u68ee\u3002\u6211\u4eec\u7684\u8239\u5728\u5973\u5996\u6d77\u5c9b\u65c1\u7a81\u7136\u505c\u4e86\u4e0b\u6765\uff0c\u56e0\u4e3a\u5439\u52a8\u6211\u4eec\u524d\u8fdb\u7684\u987a\u98ce\u7a81\u7136\u505c\u606f\u4e86\u3002";
            case 10:
                return "\u585e\u58ec\u5973\u4ed9\u5c9b";
            case 11:
                return "\u8fdc\u5904\u4f20\u6765\u6b4c\u58f0\uff1a\u6765\u5440\uff0c\u5965\u5fb7\u4fee\u65af\uff0c\u8363\u8000\u7684\u5e0c\u814a\u4eba\uff0c \u8bf7\u505c\u4e0b\u6765\uff0c\u503e\u542c\u6211\u4eec\u7684\u6b4c\u58f0\uff01 \u6ca1\u6709\u4e00\u53ea\u8239\u80fd\u9a76\u8fc7\u7f8e\u4e3d\u7684\u585e\u58ec\u5c9b\uff0c \u9664\u975e\u8235\u624b\u503e\u542c\u6211\u4eec\u7f8e\u5999\u7684\u6b4c\u58f0\u3002 \u4f18\u7f8e\u7684\u6b4c\u7ed9\u4f60\u4eec\u5feb\u4e50\u4e0e\u667a\u6167\uff0c \u4f34\u968f\u4f60\u4eec\u5e73\u5b89\u5730\u822a\u6d77\u524d\u8fdb\u3002 \u585e\u58ec\u5973\u4ed9\u5b8c\u5168\u77e5\u9053\u5728\u7279\u6d1b\u4f0a\u7684\u539f\u91ce\uff0c \u795e\u8879\u4f7f\u53cc\u65b9\u7684\u82f1\u96c4\u5907\u5c1d\u751f\u6d3b\u7684\u8270\u8f9b\u3002 \u6211\u4eec\u7684\u777f\u667a\u5982\u666e\u7167\u5929\u4e0b\u7684\u65e5\u6708\uff0c \u6df1\u77e5\u4eba\u95f4\u53d1\u751f\u7684\u6218\u4e89\u4e0e\u7231\u60c5\u3002";
            case 12:
                return "\u5580\u8033\u523b\u66fe\u7ed9\u6211\u8bf4\u8fc7\u585e\u58ec\u5973\u4ed9\u5c9b\u7684\u5973\u5996\u4f1a\u7528\u6b4c\u58f0\u8bf1\u60d1\u56fd\u738b\u7684\u8239\u53ea\uff0c\u770b\u6765\u53ea\u6709\u6253\u8d25\u585e\u58ec\u5973\u4ed9\u7687\u540e\u624d\u80fd\u89e3\u9664\u6b4c\u58f0\u5bf9\u6211\u968f\u4ece\u7684\u63a7\u5236\u3002";
            case 13:
                return "\u6b4c\u58f0\u6d88\u5931\u4e86\uff0c\u968f\u4ece\u4eec\u90fd\u6062\u590d\u4e86\u7406\u667a\uff0c\u6211\u4eec\u56de\u5230\u8239\u4e0a\u7ee7\u7eed\u822a\u884c\u3002";
            case 14:
                return "\u5361\u5f8b\u5e03\u72c4\u65af\u5927\u6f29\u6da1\u7684\u5f3a\u5927\u529b\u91cf\u628a\u8239\u5377\u5230\u4e86\u4e00\u4e2a\u6f6e\u6e7f\u7684\u6d1e\u7a74\u53e3\u3002\u636e\u8bf4\u8fd9\u91cc\u662f\u6d77\u602a\u62c9\u65af\u7b56\u6816\u606f\u7684\u5730\u65b9\u3002";
            case 15:
                return "\u65af\u7b56\u62c9\u5ca9\u6d1e";
            case 16:
                return "\u6218\u58eb\u4eec\uff0c\u4eca\u5929\u6211\u4eec\u9047\u5230\u7684\u5371\u9669\u4e0d\u4f1a\u8d85\u8fc7\u6211\u4eec\u5728\u5e93\u514b\u7f57\u666e\u65af\u7684\u5c71\u6d1e\u91cc\u7684\u906d\u9047\uff0c\u5f53\u65f6\u6211\u4eec\u4e5f\u4ece\u90a3\u91cc\u9003\u51fa\u6765\u4e86\u3002\u6211\u4eec\u5fc5\u987b\u53bb\u5ca9\u6d1e\u6df1\u5904\u6253\u63a2\u4e00\u4e0b\uff0c\u786e\u4fdd\u6ca1\u6709\u5371\u9669\uff0c\u597d\u8ba9\u6211\u4eec\u7684\u8239\u53ea\u987a\u5229\u7684\u7a7f\u8fc7\u6d1e\u7a74\uff0c\u56de\u5230\u822a\u7ebf\u4e0a\u3002";
            case 17:
                return "\u6211\u4eec\u8d81\u6d77\u602a\u88ab\u6253\u8d25\u7684\u65f6\u5019\uff0c\u8d76\u5feb\u56de\u5230\u8239\u4e0a\uff0c\u7a7f\u8d8a\u6d1e\u7a74\u3002";
            case 18:
                return "\u7279\u91cc\u7eb3\u5580\u4e9a\u5c9b\u51fa\u73b0\u5728\u6211\u4eec\u7684\u773c\u524d\u3002\u5c9b\u4e0a\u9633\u5149\u660e\u5a9a\uff0c\u751f\u610f\u76ce\u7136\u3002\u90a3\u91cc\u4f20\u6765\u795e\u725b\u7684\u54de\u54de\u53eb\u58f0\u548c\u7ef5\u7f8a\u7684\u54a9\u54a9\u58f0\uff0c\u5b83\u4eec\u662f\u592a\u9633\u795e\u7684\u7267\u7fa4\u3002\u4e0d\u5e78\u548c\u707e\u96be\u4f7f\u6211\u4eec\u53d8\u5f97\u806a\u660e\u591a\u4e86\u3002\u6211\u60f3\u8d77\u4e86\u5580\u8033\u523b\u548c\u63d0\u745e\u897f\u963f\u65af\u7684\u8b66\u544a\uff0c\u4fbf\u8fde\u5fd9\u5429\u5490\u540c\u4f34\u4eec\u907f\u5f00\u592a\u9633\u795e\u7684\u6d77\u5c9b\uff0c\u4f46\u6211\u7684\u540c\u4f34\u4eec\u542c\u5230\u8fd9\u8bdd\u5374\u5f88\u4e0d\u9ad8\u5174\u3002\u4ed6\u4eec\u4e0d\u542c\u6211\u7684\u547d\u4ee4\uff0c\u51b3\u5b9a\u4e0a\u5c9b\u53bb\u770b\u770b\u3002";
            case 19:
                return "\u7279\u91cc\u7eb3\u5580\u4e9a\u5c9b";
            case 20:
                return "\u968f\u4ece\u4eec\u6740\u4e86\u592a\u9633\u795e\u7684\u725b\u7fa4\u70e4\u6765\u5403\uff0c\u8fd9\u79cd\u611a\u8822\u7684\u884c\u4e3a\u60f9\u6012\u4e86\u592a\u9633\u795e\u8d6b\u5229\u4fc4\u65af\uff0c\u8d6b\u5229\u4fc4\u65af\u628a\u968f\u4ece\u4eec\u5168\u90e8\u56da\u7981\u8d77\u6765\u4e86\uff0c\u867d\u7136\u6211\u5bf9\u8fd9\u79cd\u611a\u8822\u7684\u884c\u4e3a\u5411\u8d6b\u5229\u4fc4\u65af\u611f\u5230\u62b1\u6b49\uff0c\u4f46\u6211\u5f97\u4e0a\u5c9b\u53bb\u6551\u6211\u7684\u968f\u4ece\u4eec\u3002";
            case 21:
                return "\u4f1f\u5927\u7684\u8d6b\u5229\u4fc4\u65af\uff0c\u8bf7\u5bbd\u6055\u6211\u4eec\u611a\u8822\u7684\u884c\u4e3a\u5427\uff0c\u4ed6\u4eec\u7684\u5fc3\u88ab\u9b54\u9b3c\u9a71\u4f7f\uff0c\u4eb5\u6e0e\u4e86\u795e\u7075\u3002";
            case 22:
                return "\u611a\u8822\u7684\u4eba\u4eec\uff0c\u5728\u4f60\u4eec\u8654\u8bda\u7684\u5fcf\u6094\u9762\u524d\u6211\u6253\u6d88\u4e86\u5411\u4e07\u795e\u4e4b\u795e\u5b99\u65af\u62a5\u544a\u5bf9\u4f60\u4eec\u60e9\u7f5a\u7684\u51b3\u5b9a\uff0c\u4f46\u4f60\u4eec\u7684\u524d\u9014\u4f9d\u7136\u5145\u6ee1\u5371\u673a\u3002";
            case 23:
                return "\u4f1f\u5927\u7684\u8d6b\u5229\u4fc4\u65af\uff0c\u8c22\u8c22\u4f60\u7528\u4ec1\u6148\u7684\u5fc3\u7ed9\u4e88\u6211\u4eec\u7684\u5bbd\u6055\u3002";
            case 24:
                return "\u4e00\u76f4\u5411\u524d\u884c\u4f7f\uff0c\u4f60\u4eec\u5c31\u4f1a\u89c1\u5230\u4f0a\u5854\u523b\u7684\u6d77\u5cb8\u7ebf\u4e86\uff0c\u795d\u597d\u8fd0\uff01";
            case 25:
                return "\u5728\u5f97\u5230\u4e86\u592a\u9633\u795e\u7684\u5bbd\u6055\u540e\uff0c\u6211\u4eec\u79bb\u5f00\u4e86\u7279\u91cc\u7eb3\u5580\u4e9a\u5c9b\uff0c\u7ecf\u8fc7\u4e867\u5929\u7684\u822a\u884c\uff0c\u6211\u4eec\u7ec8\u4e8e\u5230\u8fbe\u4e86\u6211\u9614\u522b\u4e8c\u5341\u5e74\u7684\u6545\u4e61-\u4f0a\u5854\u523b\u5c9b";
            case 26:
                return "\u5f53\u5965\u5fb7\u8d5b\u8e0f\u4e0a\u79bb\u5f00\u4e86\u4e8c\u5341\u5e74\u7684\u6545\u4e61\u7684\u571f\u5730\u540e\uff0c\u4ed6\u5f97\u77e5\u4ed6\u7684\u5bab\u6bbf\u548c\u59bb\u5b50\u6b63\u5728\u88ab\u65e0\u8d56\u7684\u8d35\u65cf\u9738\u5360\uff0c\u5965\u5fb7\u8d5b\u5fc3\u4e2d\u71c3\u8d77\u6124\u6012\u7684\u706b\u7130\uff0c\u7b49\u5f85\u4ed6\u7684\u5c06\u662f\u4e00\u573a\u66f4\u6b8b\u9177\u7684\u6597\u4e89\u3002";
            default:
                return "\u4f60\u8ba9\u6211\u8bf4\u4ec0\u4e48\u5440";
        }
    }

    /**
     * Puts the progression back to new-game values. It leaves sceneState, buyFlag, paidCount,
     * lastSpawnTime and the enterMap throttle fields lastChangeTime and mapChanged as they are.
     */
    public static void reset() {
        stage = 0;
        substage = 0;
        startTime = 0L;
        timeLevel = 0;
        tries = 0;
        waiting = false;
        pendingTrigger = 0;
        triggerFlag = 0;
        talked = false;
        rangeX = 40;
        rangeY = 25;
        active = true;
        level = 0;
        // A new game starts with one of the first item and none of the other two.
        items[0] = 1;
        items[1] = 0;
        items[2] = 0;
        chapter = 1;
        savedOffset = 0;
        savedExtra = 0;
        progress = 0;
        counterA = 0;
        counterB = 0;
        mapState = 0;
        mapName = "";
        // Clearing every slot removes the return point of every map, so saveState afterwards
        // writes -10 pairs for all of them.
        for (int i = 0; i < savedPositions.length; ++i) {
            savedPositions[i] = null;
        }
        clearFlag();
    }

    public static void clearFlag() {
        flagState = 0;
    }

    /**
     * row, col, n3 and n4 bound a rectangle, inclusive on both ends, of units allowed to act. For
     * example tick(0, 0, 10, 20) lets units with rows 0 to 10 and columns 0 to 20 act. The player
     * is read first, so setPlayer must have been called since any clearAll.
     */
    public void tick(final int row, final int col, final int n3, final int n4) {
        final byte state = this.player.getFacing();
        // A dead player overrides the scene state before the switch, so case 5 is skipped for the
        // whole call. allUnitsStopped tests the same value.
        if (state == Human.STATE_DEAD) {
            GameSession.sceneState = 7;
        }
        switch (GameSession.sceneState) {
            case 5: {
                // checkStage may change sceneState to 17 or 7, but the rest of this case still
                // runs for the current call; the new value only takes effect from the next tick.
                this.checkStage();
                // advance to the next chapter and scale the player's start values
                if (progress >= chapter * 20) {
                    // A value of 2 marks that the chapter has just advanced; clearFlag and reset
                    // set it back to 0.
                    flagState = 2;
                    ++chapter;
                    progress = 0;
                    // This uses the chapter after the increment, so offsets accumulate. Reaching
                    // chapter 2 adds 20 to the max hp and 10 to the max energy, and reaching
                    // chapter 3 adds a further 40 and 20.
                    this.player.setMaxHp(this.player.getMaxHp() + (chapter - 1) * 20);
                    this.player.setMaxEnergy(this.player.getMaxEnergy() + (chapter - 1) * 10);
                    // This must follow the max hp update, since it uses the new value.
                    lastSpawnTime = FixedMath.toFixed(this.player.getMaxHp());
                }
                // Scene objects update before any unit acts, and all of them update regardless of
                // the rectangle.
                for (int i = 0; i < this.extras.size(); ++i) {
                    ((SceneObject) this.extras.elementAt(i)).update();
                }
                for (int j = 0; j < this.units.size(); ++j) {
                    final Human unit = (Human) this.units.elementAt(j);
                    // Both bounds are inclusive, so a unit with row equal to n3 still acts; units
                    // outside keep their state for this tick.
                    if (unit.getPosition().row >= row && unit.getPosition().row <= n3 && unit.getPosition().col >= col && unit.getPosition().col <= n4) {
                        unit.act();
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns false for a null store or when closing throws, so callers can pass the possibly null
     * result of openStore straight in.
     */
    private static boolean closeStore(final RecordStore recordStore) {
        if (recordStore == null) {
            return false;
        }
        try {
            recordStore.closeRecordStore();
            return true;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    /**
     * Returns false when deletion throws, which includes a store that does not exist yet.
     * saveState ignores the result, so its first save goes ahead.
     */
    private static boolean deleteStore(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
            return true;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    /**
     * Clears actors, units, the id table and the player, but leaves extras. tick reads the player,
     * so it needs setPlayer again before it is called.
     */
    public void clearAll() {
        this.units.removeAllElements();
        this.unitsById.clear();
        this.actors.clear();
        this.player = null;
    }

    public static byte getSceneState() {
        return GameSession.sceneState;
    }

    /**
     * Returns the live Vector rather than a copy, so anything a caller adds or removes changes
     * what tick updates.
     */
    public Vector getExtras() {
        return this.extras;
    }

    /**
     * Looks the actor up by the same Integer key registerActor uses, its getHash value, and
     * returns null when none is stored.
     */
    public Actor getActor(final int n) {
        return (Actor) this.actors.get(new Integer(n));
    }

    /**
     * This is a linear scan matching getType(). With several matches, the one returned depends on
     * Hashtable enumeration order, which is unspecified. Returns null when none match.
     */
    public Actor findActor(final int n) {
        // Walks the actor values of the table and compares each one's getType with n.
        Enumeration enumeration = this.actors.elements();
        while (enumeration.hasMoreElements()) {
            Actor actor = (Actor) enumeration.nextElement();
            if (actor.getType() == n) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Uses the getHashId key, so the player is found here too once setPlayer has run.
     */
    public Human getUnitById(final int n) {
        return (Human) this.unitsById.get(new Integer(n));
    }

    /**
     * Indexes the units list only; an index outside 0 to getUnitCount() - 1 makes Vector.elementAt
     * throw.
     */
    public Human getUnit(final int n) {
        return (Human) this.units.elementAt(n);
    }

    public int getUnitCount() {
        return this.units.size();
    }

    public Human getPlayer() {
        return this.player;
    }

    /**
     * RecordStore.listRecordStores returns null when the suite owns no record stores, so this is
     * true once any store exists, including the buy-flag store.
     */
    public static boolean hasRecordStores() {
        return RecordStore.listRecordStores() != null;
    }

    /**
     * Places a new copy of actor kind at position only if every cell of its getStage rows by
     * getSpeed2 columns passes checkTile; the first failing cell returns with nothing written. An
     * unknown kind, for which createActor returns null, also returns silently.
     */
    public void placeActor(final MapArray mapArray, final int kind, final Position position, final int offsetX, final int offsetY) {
        final Actor actorProto = Board.createActor(kind);
        if (actorProto == null) {
            return;
        }
        for (int i = 0; i < actorProto.getStage(); ++i) {
            for (int j = 0; j < actorProto.getSpeed2(); ++j) {
                // The fit test reads Board.getMap(), while the writes below go to the mapArray
                // argument.
                if (!Board.getMap().checkTile(actorProto, Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, position.row + i, position.col + j, 0), position.row + i, position.col + j)) {
                    return;
                }
            }
        }
        // The copy, not the object from createActor, gets the state, position, offsets and
        // registration.
        final Actor copy = actorProto.copy();
        copy.setState("stand");
        copy.setPosition(position);
        copy.setOffsetX(offsetX);
        copy.setOffsetY(offsetY);
        // Writes the actor's type, the constant 2 and its hash across its footprint at slots 0, 1
        // and 2. Slot 0 is the one checkTile is given through valueAtCell.
        mapArray.fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, 0, copy.getType(), copy.getStage(), copy.getSpeed2(), -1);
        mapArray.fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, 1, 2, copy.getStage(), copy.getSpeed2(), 2);
        mapArray.fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, 2, copy.getHash(), copy.getStage(), copy.getSpeed2(), copy.getHash());
        // Registration is keyed by hash, so an earlier actor with the same hash is replaced in
        // actors.
        this.registerActor(copy);
    }

    /**
     * Same three-slot marking as placeActor, over getHeight rows by getWidth columns, except that
     * slot 1 gets 1 where actors get 2.
     */
    public void fillUnit(final MapArray mapArray, final Human human, final Position position) {
        mapArray.fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, 0, human.getType(), human.getHeight(), human.getWidth(), -1);
        mapArray.fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, 1, 1, human.getHeight(), human.getWidth(), 1);
        mapArray.fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, 2, human.getHashId(), human.getHeight(), human.getWidth(), human.getHashId());
    }

    /**
     * Builds a copy of unit kind and adds it at base only if every footprint cell passes
     * checkTile. It returns false with nothing changed on the first blocked cell, which lets
     * checkStage count only successful spawns.
     */
    public boolean spawnUnit(final MapArray mapArray, final int kind, final Position base) {
        final Human copy = Board.createHuman(kind).copy();
        for (int i = 0; i < copy.getHeight(); ++i) {
            for (int j = 0; j < copy.getWidth(); ++j) {
                if (!Board.getMap().checkTile(copy, Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, base.row + i, base.col + j, 0), base.row + i, base.col + j)) {
                    return false;
                }
            }
        }
        copy.stand();
        copy.setWorld(this);
        copy.setPosition(base);
        // The spawn cell also becomes the unit's fallback target.
        copy.setFallbackTarget(base);
        copy.bindMap(mapArray);
        // The tiles are marked before the unit joins the collections, so a unit in the lists
        // always has its footprint on the map.
        this.fillUnit(mapArray, copy, base);
        this.addUnit(copy);
        return true;
    }

    /**
     * True when every entry of units reports Human.STATE_DEAD, and also when the list is empty.
     * The player is not in units, so it is not checked.
     */
    public boolean allUnitsStopped() {
        for (int i = 0; i < this.units.size(); ++i) {
            if (((Human) this.units.elementAt(i)).getFacing() != Human.STATE_DEAD) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads record 1 back into the static fields in exactly the order saveState writes them, so
     * any field added to one method must be added to the other at the same place. The store is
     * opened with create set to true.
     */
    public static void loadState() {
        final RecordStore openStore = openStore("OBRANOR_ODYSSUESII", true);
        try {
            // Any exception, such as a missing record, stops reading here; fields read before it
            // keep their new values and the rest keep their old ones.
            final ByteArrayInputStream in = new ByteArrayInputStream(openStore.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(in);
            GameSession.stage = dataInputStream.readByte();
            GameSession.mapState = dataInputStream.readByte();
            GameSession.mapName = dataInputStream.readUTF();
            // saveState writes a null name as the text "null", and this turns it back into null.
            if (GameSession.mapName.equals("null")) {
                GameSession.mapName = null;
            }
            GameSession.rangeX = dataInputStream.readInt();
            GameSession.rangeY = dataInputStream.readInt();
            progress = dataInputStream.readInt();
            savedOffset = dataInputStream.readInt();
            savedExtra = dataInputStream.readInt();
            chapter = dataInputStream.readInt();
            counterA = dataInputStream.readInt();
            counterB = dataInputStream.readInt();
            GameSession.talked = dataInputStream.readBoolean();
            GameSession.level = dataInputStream.readByte();
            // One byte per item, matching the writeByte calls in saveState.
            for (int i = 0; i < GameSession.items.length; ++i) {
                GameSession.items[i] = dataInputStream.readByte();
            }
            // -10 marks an empty saved position
            for (int j = 0; j < GameSession.savedPositions.length; ++j) {
                // Only the first int is checked against -10. Slots that read as empty are left as
                // they were rather than set to null, so call reset first to load into clear slots.
                final int int1 = dataInputStream.readInt();
                final int int2 = dataInputStream.readInt();
                if (int1 != -10) {
                    GameSession.savedPositions[j] = new Position(int1, int2);
                }
            }
            in.close();
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after the try block whether reading succeeded or not, and also when openStore
        // returned null.
        closeStore(openStore);
    }

    /**
     * Per-tick stage script called from tick. The first test is three conjunctions joined by ||,
     * so with paidCount at least 1 it matches buyFlag 0 with stage 1, 1 with stage 2, or 2 with
     * stage 3. For example buyFlag 1, paidCount 1 and stage 2 set sceneState to 17.
     */
    private void checkStage() {
        if (GameSession.buyFlag == 0 && GameSession.paidCount >= 1 && GameSession.stage == 1 || GameSession.buyFlag == 1 && GameSession.paidCount >= 1 && GameSession.stage == 2 || GameSession.buyFlag == 2 && GameSession.paidCount >= 1 && GameSession.stage == 3) {
            GameSession.sceneState = 17;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        switch (GameSession.stage) {
            case 0: {
                if (GameSession.substage == 0) {
                    // The timer and spawning only run while the current map is 3.
                    if (GameSession.mapState == 3) {
                        if (GameSession.startTime == 0L) {
                            GameSession.startTime = currentTimeMillis;
                        }
                        // Ten-second bands: an elapsed 25000 ms gives timeLevel 2. From 60000 up
                        // to and including 70000 no branch matches, so timeLevel stays at its last
                        // value, usually 5. Above 70000 it becomes 6 and substage moves to 1.
                        if (currentTimeMillis - GameSession.startTime < 10000L) {
                            GameSession.timeLevel = 0;
                        } else if (currentTimeMillis - GameSession.startTime < 20000L) {
                            GameSession.timeLevel = 1;
                        } else if (currentTimeMillis - GameSession.startTime < 30000L) {
                            GameSession.timeLevel = 2;
                        } else if (currentTimeMillis - GameSession.startTime < 40000L) {
                            GameSession.timeLevel = 3;
                        } else if (currentTimeMillis - GameSession.startTime < 50000L) {
                            GameSession.timeLevel = 4;
                        } else if (currentTimeMillis - GameSession.startTime < 60000L) {
                            GameSession.timeLevel = 5;
                        } else if (currentTimeMillis - GameSession.startTime > 70000L) {
                            GameSession.timeLevel = 6;
                            ++GameSession.substage;
                        }
                        // spawn up to 8 units, then wait until they are gone
                        if (GameSession.waiting) {
                            if (GameSession.tries <= 0) {
                                GameSession.waiting = false;
                            }
                        } else if (GameSession.tries < 8) {
                            if (this.spawnUnit(Board.getMap(), 21002, new Position(23, 10))) {
                                ++GameSession.tries;
                            }
                        } else {
                            GameSession.waiting = true;
                        }
                    }
                } else if (GameSession.substage == 1) {
                    // This runs on every call while substage stays 1, so triggerFlag is set back
                    // to 1 on each tick.
                    setPendingTrigger(CODE_1);
                } else if (GameSession.substage == 2) {
                    // Setting 7 stops tick from running case 5 from the next call on.
                    GameSession.sceneState = 7;
                }
                break;
            }
            case 1: {
                if (GameSession.substage == 1) {
                    setPendingTrigger(CODE_3);
                }
                break;
            }
            case 2: {
                if (GameSession.substage == 1) {
                    setPendingTrigger((byte) 5);
                }
                break;
            }
            case 3: {
                if (GameSession.substage == 1) {
                    setPendingTrigger((byte) 7);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public void notifyDying() {
        // Only entries of units get onDying; the player is not in that list.
        for (int i = 0; i < this.units.size(); ++i) {
            ((Human) this.units.elementAt(i)).onDying();
        }
    }

    /**
     * The amount is (level + 1) * 5 + chapter * 5: level 0 in chapter 1 gives 10, and level 2 in
     * chapter 3 gives 30.
     */
    public void playChopat() {
        final int n = (GameSession.level + 1) * 5 + GameSession.chapter * 5;
        this.player.performAt("chopat", n, 0);
    }

    public void playFlash() {
        // The amount grows with the chapter only: chapter 2 gives 10.
        this.player.performAt("flash", GameSession.chapter * 5, 0);
    }

    public void healPlayer() {
        this.player.heal();
    }

    public void restorePlayerEnergy() {
        this.player.restoreEnergy();
    }

    /**
     * The only player method here that checks for null first; the other player helpers need a
     * player set.
     */
    public void standPlayer() {
        if (this.player != null) {
            this.player.stand();
        }
    }

    public void stopPlayer() {
        this.player.perform("stop");
    }

    /**
     * Passes the walk result through unchanged.
     */
    public boolean walkPlayer(final byte b) {
        return this.player.walk(b);
    }

    /**
     * Every RecordStoreException, including a full or missing store, ends with null. With null,
     * the calls that loadState and saveState then make on the store throw inside their try blocks,
     * and their catch-all handlers print the error.
     */
    private static RecordStore openStore(final String s, final boolean b) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, b);
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreNotFoundException ex2) {
        } catch (RecordStoreException ex3) {
        }
        return openRecordStore;
    }

    /**
     * Sets the pending code and raises triggerFlag to 1 in one step.
     */
    public static void setPendingTrigger(final byte pendingTrigger) {
        GameSession.pendingTrigger = pendingTrigger;
        GameSession.triggerFlag = 1;
    }

    /**
     * The owner is set before the object is added, so tick never updates an extra without one.
     */
    public void addExtra(final SceneObject extra) {
        extra.setOwner(this);
        this.extras.addElement(extra);
    }

    /**
     * The game reference is set before the actor enters the table. A second actor with the same
     * getHash replaces the first.
     */
    public void registerActor(final Actor actor) {
        actor.setGame(this);
        this.actors.put(new Integer(actor.getHash()), actor);
    }

    /**
     * The unit goes into both collections. A second unit with the same getHashId replaces the
     * first in unitsById, but both stay in units.
     */
    public void addUnit(final Human human) {
        human.setWorld(this);
        this.units.addElement(human);
        this.unitsById.put(new Integer(human.getHashId()), human);
    }

    public void setPlayer(final Human player) {
        // The player is bound to this session before its values are changed.
        this.player = player;
        this.player.setWorld(this);
        // Offsets are applied on each call from the current chapter: with chapter 3, the max hp
        // gains 40 and the max energy gains 20.
        this.player.setMaxHp(this.player.getMaxHp() + (GameSession.chapter - 1) * 20);
        this.player.setMaxEnergy(this.player.getMaxEnergy() + (GameSession.chapter - 1) * 10);
        // This must follow the max hp update, because it converts the new value.
        GameSession.lastSpawnTime = FixedMath.toFixed(this.player.getMaxHp());
        // Restores the saved current hp after the max values are set; 0 or less keeps the hp the
        // player had.
        if (GameSession.savedOffset > 0) {
            this.player.setHp(GameSession.savedOffset);
        }
        // -1000 keeps the current energy. Any other value, including the default 0, is set as the
        // energy.
        if (GameSession.savedExtra != -1000) {
            this.player.setEnergy(GameSession.savedExtra);
        }
        // The player goes into unitsById only, so getUnitById and removeUnitsByKind can reach it
        // while tick's act loop, allUnitsStopped and notifyDying skip it.
        this.unitsById.put(new Integer(this.player.getHashId()), this.player);
    }

    /**
     * Reads one byte from record 1 of the buy-flag store, which is created when missing. An empty
     * store gives 0. The store is closed before the bytes are parsed, and on a read or store error
     * buyFlag keeps its old value after a message is printed.
     */
    public static void loadBuyFlag() {
        try {
            final RecordStore open = RecordStore.openRecordStore("BuyFlag", true);
            if (open.getNumRecords() == 0) {
                GameSession.buyFlag = 0;
                open.closeRecordStore();
                return;
            }
            final byte[] record = open.getRecord(1);
            open.closeRecordStore();
            final ByteArrayInputStream in = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(in);
            try {
                GameSession.buyFlag = dataInputStream.readByte();
                in.close();
                dataInputStream.close();
            } catch (IOException ex) {
                System.out.println("read byte error");
            }
        } catch (RecordStoreException ex3) {
            System.out.println("reading error");
        }
    }

    /**
     * Removes whatever is stored under this actor's hash, which can be a different actor that
     * shares the hash.
     */
    public void removeActor(final Actor actor) {
        this.actors.remove(new Integer(actor.getHash()));
    }

    /**
     * Removes every unit whose getType() equals n from both collections and returns the position
     * of the last one met, or null if there is none. The player sits in unitsById, so it can be
     * removed here too.
     */
    public Position removeUnitsByKind(final int n) {
        Position position = null;
        // Values are removed from the same table inside this loop, and the player is among the
        // values walked.
        final Enumeration<Human> elements = (Enumeration<Human>) this.unitsById.elements();
        while (elements.hasMoreElements()) {
            final Human human = elements.nextElement();
            if (human.getType() == n) {
                position = human.getPosition();
                // refreshTiles runs before the unit leaves the collections, the reverse of the
                // order in removeUnit.
                human.refreshTiles();
                this.unitsById.remove(new Integer(human.getHashId()));
                this.units.removeElement(human);
            }
        }
        return position;
    }

    /**
     * The unit leaves both collections first, and then refreshTiles runs on it.
     */
    public void removeUnit(final Human human) {
        this.unitsById.remove(new Integer(human.getHashId()));
        this.units.removeElement(human);
        human.refreshTiles();
    }

    /**
     * The store is deleted first, so the record added below is the first of a new store and gets
     * id 1, the id loadState reads. A failed delete, as on the first save, is ignored.
     */
    public static void saveState() {
        deleteStore("OBRANOR_ODYSSUESII");
        final RecordStore openStore = openStore("OBRANOR_ODYSSUESII", true);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(GameSession.stage);
            dataOutputStream.writeByte(GameSession.mapState);
            // writeUTF throws on null, so a null name is written as "null" and set back to null
            // right after.
            if (GameSession.mapName == null) {
                GameSession.mapName = "null";
            }
            dataOutputStream.writeUTF(GameSession.mapName);
            if (GameSession.mapName.equals("null")) {
                GameSession.mapName = null;
            }
            // Field order from here on must mirror loadState exactly.
            dataOutputStream.writeInt(GameSession.rangeX);
            dataOutputStream.writeInt(GameSession.rangeY);
            dataOutputStream.writeInt(progress);
            if (GameSession.savedOffset < 50) {
                int i = 50;
            }
            dataOutputStream.writeInt(GameSession.savedOffset);
            dataOutputStream.writeInt(GameSession.savedExtra);
            dataOutputStream.writeInt(GameSession.chapter);
            dataOutputStream.writeInt(counterA);
            dataOutputStream.writeInt(counterB);
            dataOutputStream.writeBoolean(GameSession.talked);
            dataOutputStream.writeByte(GameSession.level);
            // One byte per item; loadState reads the same count, so the length of items must not
            // change between a save and a load.
            for (int i = 0; i < GameSession.items.length; ++i) {
                dataOutputStream.writeByte(GameSession.items[i]);
            }
            // An empty slot is written as the pair -10, -10, which loadState tests on the first
            // int.
            for (int j = 0; j < GameSession.savedPositions.length; ++j) {
                if (GameSession.savedPositions[j] == null) {
                    dataOutputStream.writeInt(-10);
                    dataOutputStream.writeInt(-10);
                } else {
                    dataOutputStream.writeInt(GameSession.savedPositions[j].row);
                    dataOutputStream.writeInt(GameSession.savedPositions[j].col);
                }
            }
            // Flushes before taking the bytes so everything written to the data stream is in the
            // array.
            dataOutputStream.flush();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();
            openStore.addRecord(byteArray, 0, byteArray.length);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        closeStore(openStore);
    }

    /**
     * Setting 5 turns on tick's per-frame work, and 7 or 17 turns it off again.
     */
    public static void setSceneState(final byte sceneState) {
        GameSession.sceneState = sceneState;
    }

    /**
     * Maps a byte code to a neighbouring map for the current stage and mapState, and passes
     * position along so enterMap stores it under the map being left. Codes, maps and stages
     * without a case do nothing, and the 5-second throttle in enterMap can still refuse the move.
     */
    public static void handleKey(final byte b, final Position position) {
        if (GameSession.stage == 0) {
            // Stage 0 links map 1 to 2 on code 6, and map 2 to 1 on code 2 or to 3 on code 6. Map
            // 3, where the timed spawning runs, has no exit here.
            if (GameSession.mapState == 1) {
                switch (b) {
                    case 6: {
                        enterMap((byte) 2, null, position);
                        break;
                    }
                }
            } else if (GameSession.mapState == 2) {
                switch (b) {
                    case 2: {
                        enterMap((byte) 1, null, position);
                        break;
                    }
                    case 6: {
                        enterMap((byte) 3, null, position);
                        break;
                    }
                }
            }
        } else if (GameSession.stage == 1) {
            // Stage 1 has map 4 as a hub: code 0 goes to 5, 4 to 7 and 6 to 6, and each of those
            // returns to 4 on one code.
            if (GameSession.mapState == 4) {
                switch (b) {
                    case 0: {
                        enterMap((byte) 5, null, position);
                        break;
                    }
                    case 4: {
                        enterMap((byte) 7, null, position);
                        break;
                    }
                    case 6: {
                        enterMap((byte) 6, null, position);
                        break;
                    }
                }
            } else if (GameSession.mapState == 5) {
                switch (b) {
                    case 4: {
                        enterMap((byte) 4, null, position);
                        break;
                    }
                }
            } else if (GameSession.mapState == 6) {
                switch (b) {
                    case 2: {
                        enterMap((byte) 4, null, position);
                        break;
                    }
                }
            } else if (GameSession.mapState == 7) {
                switch (b) {
                    case 0: {
                        enterMap((byte) 4, null, position);
                        break;
                    }
                }
            }
        } else if (GameSession.stage == 2) {
            // Stage 2 runs 9 to 10 on code 0, 10 to 11 on code 2 or back to 9 on code 4, and 11
            // back to 10 on code 6.
            if (GameSession.mapState == 9) {
                switch (b) {
                    case 0: {
                        enterMap((byte) 10, null, position);
                        break;
                    }
                }
            } else if (GameSession.mapState == 10) {
                switch (b) {
                    case 2: {
                        enterMap((byte) 11, null, position);
                        break;
                    }
                    case 4: {
                        enterMap((byte) 9, null, position);
                        break;
                    }
                }
            } else if (GameSession.mapState == 11) {
                switch (b) {
                    case 6: {
                        enterMap((byte) 10, null, position);
                        break;
                    }
                }
            }
        } else if (GameSession.stage == 3) {
            // Stage 3 links 13 to 15 on code 0 and to 14 on code 4; 15 goes on to 16 on code 0 or
            // back to 13 on code 4; 14 and 16 each return one step.
            if (GameSession.mapState == 13) {
                switch (b) {
                    case 0: {
                        enterMap((byte) 15, null, position);
                        break;
                    }
                    case 4: {
                        enterMap((byte) 14, null, position);
                        break;
                    }
                }
            } else if (GameSession.mapState == 14) {
                switch (b) {
                    case 0: {
                        enterMap((byte) 13, null, position);
                        break;
                    }
                }
            } else if (GameSession.mapState == 15) {
                switch (b) {
                    case 0: {
                        enterMap((byte) 16, null, position);
                        break;
                    }
                    case 4: {
                        enterMap((byte) 13, null, position);
                        break;
                    }
                }
            } else if (GameSession.mapState == 16) {
                switch (b) {
                    case 4: {
                        enterMap((byte) 15, null, position);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes buyFlag as a single byte, then deletes the buy-flag store and recreates it holding
     * just that record, so loadBuyFlag finds it as record 1. Errors are printed and not passed on.
     */
    public static void saveBuyFlag() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(GameSession.buyFlag);
        } catch (IOException ex) {
            System.out.println("write byte error");
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            RecordStore.deleteRecordStore("BuyFlag");
            final RecordStore open = RecordStore.openRecordStore("BuyFlag", true);
            open.addRecord(byteArray, 0, byteArray.length);
            open.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (RecordStoreException ex4) {
            System.out.println("writing error");
        } catch (IOException ex5) {
            System.out.println("write byte error");
        }
    }

    static {
        // rewards, items and costs are allocated here; the other static fields are set to the same
        // values reset uses.
        rewards = new int[3];
        items = new int[3];
        costs = new int[3];
        GameSession.level = 0;
        GameSession.stage = 0;
        GameSession.substage = 0;
        GameSession.startTime = 0L;
        GameSession.timeLevel = 0;
        GameSession.tries = 0;
        GameSession.waiting = false;
        GameSession.phase = 0;
        GameSession.pendingTrigger = 0;
        GameSession.triggerFlag = 0;
        GameSession.talked = false;
        GameSession.rangeX = 40;
        GameSession.rangeY = 25;
        GameSession.active = true;
        GameSession.counterA = 0;
        GameSession.counterB = 0;
        GameSession.shown = false;
        // mapPaths must be created before savedPositions below, which takes its length from it.
        GameSession.mapPaths = new String[17];
        GameSession.mapState = 0;
        GameSession.mapName = "";
        GameSession.savedPositions = new Position[GameSession.mapPaths.length];
        GameSession.mapChanged = false;
        GameSession.lastChangeTime = 0L;
        // Starting at -1 means tick does nothing until setSceneState sets 5.
        GameSession.sceneState = -1;
        GameSession.flagState = 0;
        GameSession.chapter = 1;
        GameSession.savedOffset = 0;
        GameSession.savedExtra = 0;
        GameSession.progress = 0;
        GameSession.paidCount = 0;
        GameSession.lastSpawnTime = 0L;
        // Entry i is the resource path for mapState i, from 0 to 16.
        GameSession.mapPaths[0] = "/data/00.map";
        GameSession.mapPaths[1] = "/data/01.map";
        GameSession.mapPaths[2] = "/data/02.map";
        GameSession.mapPaths[3] = "/data/03.map";
        GameSession.mapPaths[4] = "/data/04.map";
        GameSession.mapPaths[5] = "/data/05.map";
        GameSession.mapPaths[6] = "/data/06.map";
        GameSession.mapPaths[7] = "/data/07.map";
        GameSession.mapPaths[8] = "/data/08.map";
        GameSession.mapPaths[9] = "/data/09.map";
        GameSession.mapPaths[10] = "/data/10.map";
        GameSession.mapPaths[11] = "/data/11.map";
        GameSession.mapPaths[12] = "/data/12.map";
        GameSession.mapPaths[13] = "/data/13.map";
        GameSession.mapPaths[14] = "/data/14.map";
        GameSession.mapPaths[15] = "/data/15.map";
        GameSession.mapPaths[16] = "/data/16.map";
        // Three fixed ids are stored in rewards and then three in costs.
        GameSession.rewards[0] = 31006;
        GameSession.rewards[1] = 31007;
        GameSession.rewards[2] = 31008;
        GameSession.costs[0] = 31014;
        GameSession.costs[1] = 31012;
        GameSession.costs[2] = 31013;
    }
}
