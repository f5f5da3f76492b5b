/*
 * Holds the game's session state in static fields (the stack of base items the player carries, the
 * list of items already placed, the mode, dialog, timing and pixel position) and, per instance,
 * registries of tasks (Actors keyed by session id) and entities (Humans in a Vector plus a map
 * keyed by getId2). Base item ids and placed item ids pair one to one through toInternalId,
 * toDisplayId and matchesSlot. tryPlace moves the top stack item onto the collected list when the
 * target slot pairs with it, and pushStack moves an item back. The spawn methods build actors from
 * MapLoader templates, stamp three map layers and register them. saveGame and loadGame keep mode,
 * stack, collected, elapsedTime and goalReached in one MIDP record store, while saveBuyFlag and
 * loadBuyFlag keep purchaseTier in another.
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
import net.obranor.game.actor.Actor;
import net.obranor.game.actor.Human;
import net.obranor.game.actor.MapArray;
import net.obranor.game.actor.MapLoader;
import net.obranor.game.actor.Point;

public class GameWorld {
    public static byte phase;
    public static int baseY;
    public static int pixelX;
    public static int pixelY;
    public static int hitCount;
    public static int elapsedTime;
    public static int frameDelta;
    public static int stackSize;
    /**
     * Base item ids taken off the stack by tryPlace, in placement order. Only the first
     * collectedCount entries are live, and pushStack compacts the array so no zero sits between
     * live entries.
     */
    public static int[] collected;
    public static int collectedCount;
    /**
     * Base item ids the player holds, used as a stack whose top is index stackSize - 1. tryPlace
     * and clearStack zero the slots past stackSize.
     */
    public static int[] stack;
    /**
     * Copied into the entity by setCurrentEntity only when positive, so 0 leaves the entity's own
     * hp.
     */
    public static int savedHp;
    public static int counter;
    /**
     * The value -1000 tells setCurrentEntity to leave mana alone. Any other value, 0 included, is
     * applied.
     */
    public static int savedMana;
    public static byte mode;
    public static int dialogHeight;
    public static int dialogWidth;
    public static String dialogText;
    public static int dialogSpeaker;
    public static int dialogPortrait;
    /**
     * MODE_TITLE and MODE_INTRO are both 1, and MODE_NONE and MODE_RESET are both 0, so a
     * comparison against mode cannot tell them apart.
     */
    public static final byte MODE_TITLE = 1;
    public static final byte MODE_PAUSE = 3;
    public static final byte MODE_LOAD = 2;
    public static final byte MODE_NONE = 0;
    public static final int[] eventIds;
    public static final int[] mapSlots;
    public static final int ACTION_ATTACK = 31036;
    public static final int ACTION_ATTACK_RESULT = 31037;
    public static final int ACTION_MOVE = 31001;
    public static final int ACTION_OPEN = 31001;
    public static final int ACTION_GUARD = 31046;
    public static final int ACTION_GUARD_RESULT = 31045;
    public static final int ACTION_SPECIAL = 31018;
    public static final int ACTION_BUY = 31020;
    public static final int ACTION_USE = 31017;
    public static final int ACTION_ITEM = 31023;
    public static final int ACTION_TRAP = 31024;
    public static final int ACTION_TRAP_RESULT = 31025;
    /**
     * The seven base item ids are 31008, 31009, 31010, 31027, 31028, 31029 and 31030. Each has one
     * placed counterpart among 31038 to 31044.
     */
    public static final int ACTION_STEP = 31008;
    public static final int ACTION_SWITCH = 31030;
    public static final int ACTION_CHARGE = 31029;
    public static final int ACTION_STEP_RESULT = 31009;
    public static final int ACTION_SWAP = 31027;
    /**
     * Placed item ids run from 31038 to 31044. toDisplayId maps each one back to its base id.
     */
    public static final int ACTION_OPEN_DOOR = 31038;
    public static final int ACTION_CLOSE_DOOR = 31039;
    public static final int ACTION_LOCK = 31040;
    public static final int ACTION_UNLOCK = 31041;
    public static final int ACTION_PUSH = 31042;
    public static final int ACTION_PULL = 31043;
    public static final int ACTION_SEARCH = 31044;
    public static final int ACTION_WAIT = 31028;
    public static final int ACTION_END = 31010;
    public static final int SCENE_MAIN = 21001;
    public static final int SCENE_ENDING = 21004;
    public static final int SLOT_FIRST = 31013;
    public static final int SLOT_SECOND = 31014;
    public static final int SLOT_FOURTH = 31016;
    public static final int SLOT_THIRD = 31015;
    public static final int SLOT_FIFTH = 31019;
    public static boolean goalReached;
    public static boolean dialogActive;
    public static boolean pendingRequest;
    /**
     * 0 means no mode request has been accepted yet, which lets the first requestMode call through
     * at once.
     */
    public static long lastModeTime;
    public static String[] mapFiles;
    /**
     * Fixed-point form of the current entity's max hp, set in setCurrentEntity.
     */
    public static long levelSeed;
    private int selectedIndex;
    /**
     * Starts at -1. notifyEntitiesInArea acts only on the value 5, sets 7 when the player's kind
     * is 5, and sets 15 when the purchase tier's stack size is reached.
     */
    private static byte sceneState;
    private Hashtable tasks;
    /**
     * Source for nextId, which hands out 10000, 10001 and so on.
     */
    private static int idCounter;
    /**
     * Keyed by each Human's getId2. Unlike the entities vector, it also holds the current entity
     * once setCurrentEntity runs.
     */
    private Hashtable entityMap = new Hashtable();
    private Vector entities;
    private Human currentEntity;
    public static final byte MODE_DONE = 0xD;
    public static final byte MODE_CANCEL = 0xE;
    public static final byte MODE_RESET = 0;
    public static final byte MODE_FINISH = 0xB;
    public static final byte MODE_PLAYING = 5;
    public static final byte MODE_DIALOG = 9;
    public static final byte MODE_BATTLE = 7;
    public static final byte MODE_TRANSITION = 10;
    public static final byte MODE_INTRO = 1;
    public static final byte MODE_ENDING = 12;
    public static final byte MODE_SAVE = 100;
    public static final byte MODE_UNSET = -1;
    public static final byte MODE_OVER = 15;
    static {
        // Static initializers run in textual order, so these arrays exist before the second block
        // fills stack.
        idCounter = 10000;
        eventIds = new int[5];
        mapSlots = new int[9];
        stack = new int[7];
        collected = new int[7];
        sceneState = -1;
        eventIds[0] = GameWorld.SLOT_FIRST;
        eventIds[1] = GameWorld.SLOT_SECOND;
        eventIds[2] = GameWorld.SLOT_THIRD;
        eventIds[3] = GameWorld.SLOT_FOURTH;
        eventIds[4] = GameWorld.SLOT_FOURTH;
    }

    static {
        mapFiles = new String[7];
        mapFiles[0] = "/data/m1.map";
        mapFiles[1] = "/data/m2.map";
        mapFiles[2] = "/data/m3.map";
        mapFiles[3] = "/data/m4.map";
        mapFiles[4] = "/data/m5.map";
        mapFiles[5] = "/data/m6.map";
        mapFiles[6] = "/data/m7.map";

        // 5 is MODE_PLAYING, so pushStack starts out rebuilding collected. resetSession later sets
        // mode to 0.
        mode = 5;

        // The stack starts out holding all seven base items.
        stack[0] = GameWorld.ACTION_STEP;
        stack[1] = GameWorld.ACTION_STEP_RESULT;
        stack[2] = GameWorld.ACTION_END;
        stack[3] = GameWorld.ACTION_SWAP;
        stack[4] = GameWorld.ACTION_WAIT;
        stack[5] = GameWorld.ACTION_CHARGE;
        stack[6] = GameWorld.ACTION_SWITCH;
        stackSize = 7;
    }

    /**
     * entityMap is created at its declaration; the other two collections are created here.
     */
    public GameWorld() {
        tasks = new Hashtable();
        selectedIndex = 0;
        entities = new Vector();
    }

    /**
     * Tiers 0, 1 and 2 require stack sizes 3, 5 and 7 in notifyEntitiesInArea. saveBuyFlag and
     * loadBuyFlag keep it in its own record store.
     */
    public static byte purchaseTier = 0;

    // Accepts a new mode at most once every five seconds.
    public static void requestMode(byte newMode) {
        if (lastModeTime == 0) {
            lastModeTime = System.currentTimeMillis();
            pendingRequest = true;
            mode = newMode;
            return;
        }
        // A later request is accepted only after more than 5000 ms. For example, after an accepted
        // call at 1000 ms, a call at 4000 ms is dropped with mode unchanged, and a call at 7000 ms
        // is taken.
        long elapsed = System.currentTimeMillis();
        long duration = elapsed - lastModeTime;
        if (duration > 5000) {
            lastModeTime = System.currentTimeMillis();
            pendingRequest = true;
            mode = newMode;
            return;
        }
    }

    // Maps a placed item id back to its base item id.
    public static int toDisplayId(int entityId) {
        // This is the inverse of toInternalId. For example, 31038 gives 31009. Any id outside
        // 31038 to 31044 gives 0.
        int result;
        switch (entityId) {
        case GameWorld.ACTION_OPEN_DOOR:
            result = GameWorld.ACTION_STEP_RESULT;
            break;
        case GameWorld.ACTION_CLOSE_DOOR:
            result = GameWorld.ACTION_SWAP;
            break;
        case GameWorld.ACTION_LOCK:
            result = GameWorld.ACTION_WAIT;
            break;
        case GameWorld.ACTION_UNLOCK:
            result = GameWorld.ACTION_CHARGE;
            break;
        case GameWorld.ACTION_PUSH:
            result = GameWorld.ACTION_SWITCH;
            break;
        case GameWorld.ACTION_PULL:
            result = GameWorld.ACTION_STEP;
            break;
        case GameWorld.ACTION_SEARCH:
            result = GameWorld.ACTION_END;
            break;
        default:
            result = 0;
            break;
        }
        return result;
    }

    // Maps a base item id to its placed item id.
    public static int toInternalId(int entityId) {
        // For example, ACTION_STEP (31008) gives ACTION_PULL (31043). Any id other than the seven
        // base ids gives 0.
        int result;
        switch (entityId) {
        case GameWorld.ACTION_STEP:
            result = GameWorld.ACTION_PULL;
            break;
        case GameWorld.ACTION_STEP_RESULT:
            result = GameWorld.ACTION_OPEN_DOOR;
            break;
        case GameWorld.ACTION_END:
            result = GameWorld.ACTION_SEARCH;
            break;
        case GameWorld.ACTION_SWAP:
            result = GameWorld.ACTION_CLOSE_DOOR;
            break;
        case GameWorld.ACTION_WAIT:
            result = GameWorld.ACTION_LOCK;
            break;
        case GameWorld.ACTION_CHARGE:
            result = GameWorld.ACTION_UNLOCK;
            break;
        case GameWorld.ACTION_SWITCH:
            result = GameWorld.ACTION_PUSH;
            break;
        default:
            result = 0;
            break;
        }
        return result;
    }

    /**
     * Returns one of the fixed text lines chosen by index 0 to 16. Any other value, negatives
     * included, takes the default branch, whose text is the same as case 0.
     */
    public static String getDialogText(byte select) {
        String line;
        switch (select) {
        case 0: {
            line = "\u4f60\u8ba9\u6211\u8bf4\u4ec0\u4e48\u5440";
            break;
        }
        case 1: {
            line = "\u4f20\u8bf4\u5728\u5965\u5730\u5229\u7684\u67d0\u5904\u60ac\u5d16\u8fb9\u4e0a\uff0c\u8038\u7acb\u7740\u4e00\u5ea7\u9634\u68ee\u6050\u6016\u7684\u57ce\u5821\u3002\u57ce\u5821\u7684\u4e3b\u4eba\u662f\u4e00\u4f4d\u4f2f\u7235\uff0c\u540d\u53eb\u5a01\u5ec9.\u62c9\u8fea\u798f\u5409\u5fb7\uff0c\u800c\u5979\u7684\u5973\u513f\u51ef\u745f\u7433\u516c\u4e3b\uff0c\u7531\u4e8e\u88ab\u65bd\u4e86\u8bc5\u5492\uff0c\u4e00\u76f4\u6c89\u7761\u5728\u90a3\u53e4\u5821\u7684\u9601\u697c\u4e0a\u3002\u4f20\u8a00\u662f\u53ea\u8981\u4e00\u4e2a\u5e74\u8f7b\u7537\u5b50\u7684\u543b\uff0c\u5c31\u80fd\u5524\u9192\u516c\u4e3b\u3002\u4e00\u76f4\u4ee5\u6765\uff0c\u90fd\u6709\u597d\u5947\u7684\u5e74\u8f7b\u4eba\u524d\u53bb\u53e4\u5821\u89e3\u6551\u516c\u4e3b\uff0c\u4f46\u90fd\u6ca1\u6709\u56de\u6765\u8fc7\u2026\u2026";
            break;
        }
        case 2: {
            line = "\u4f60\u53c8\u8f93\u4e86\uff0c\u770b\u4f60\u73b0\u5728\u62ff\u4ec0\u4e48\u7ed9\u6211!";
            break;
        }
        case 3: {
            line = "\u63d0\u5c14\uff0c\u4f60\u522b\u6025\uff0c\u867d\u7136\u6211\u6ca1\u6709\u94b1\uff0c\u4f46\u6211\u6709\u4e00\u6837\u4e1c\u897f\u4f60\u4e00\u5b9a\u611f\u5174\u8da3\u3002\u8fd9\u8db3\u4ee5\u66ff\u4ee3\u6211\u8f93\u7ed9\u4f60\u7684\u94b1\u3002";
            break;
        }
        case 4: {
            line = "\u54e6\uff1f\u4ec0\u4e48\u4e1c\u897f\uff1f";
            break;
        }
        case 5: {
            line = "\u8fd9\u662f\u6211\u4ee5\u524d\u5728\u8239\u4e0a\u7684\u65f6\u5019\uff0c\u4e00\u4f4d\u6c34\u624b\u7ed9\u6211\u7684\u85cf\u5b9d\u56fe\u3002\u8fd9\u91cc\u636e\u8bf4\u5728\u9065\u8fdc\u7684\u540d\u53eb\u5a01\u5ec9\u7684\u57ce\u5821\u5185\uff0c\u7761\u7740\u4e00\u4f4d\u7f8e\u4e3d\u7684\u516c\u4e3b\uff0c\u53ea\u8981\u6709\u8c01\u80fd\u591f\u8fdb\u5165\u57ce\u5821\u543b\u516c\u4e3b\u4e00\u4e0b\uff0c\u516c\u4e3b\u5c31\u4f1a\u548c\u4ed6\u7ed3\u5a5a\u5e76\u4e14\u4ed6\u5c06\u5f97\u5230\u6574\u5ea7\u57ce\u5821\u4ee5\u53ca\u6240\u6709\u7684\u5b9d\u85cf\u3002";
            break;
        }
        case 6: {
            line = "\u542c\u8d77\u6765\u597d\u8c61\u5f88\u6709\u610f\u601d\u7684\u6837\u5b50\u3002\u8fd9\u5730\u56fe\u6211\u6536\u4e86\uff0c\u4ee5\u62b5\u4f60\u4eca\u5929\u6b20\u6211\u7684\uff0c\u4f60\u5982\u679c\u6562\u9a97\u6211\uff0c\u56de\u6765\u7edd\u9976\u4e0d\u4e86\u4f60\u3002";
            break;
        }
        case 7: {
            line = "\u5730\u56fe\u4e0a\u8bf4\uff0c\u8981\u8fdb\u5165\u53e4\u5821\uff0c\u5fc5\u987b\u5148\u641c\u96c6\u5230\u6563\u843d\u5728\u5b83\u5468\u56f4\u7684\u4e09\u9897\u5b9d\u77f3\uff01";
            break;
        }
        case 8: {
            line = "\u516c\u4e3b\u5e94\u8be5\u5728\u91cc\u9762\uff0c\u4f46\u6ca1\u6709\u641c\u96c6\u5230\u4e03\u9897\u5b9d\u77f3\u6211\u8fdb\u4e0d\u53bb\u5440\uff01...";
            break;
        }
        case 9: {
            line = "\u8fd9\u4e0a\u9762\u5199\u7740\uff0c\u4e3a\u4e86\u5524\u9192\u516c\u4e3b\uff0c\u6211\u5fc5\u987b\u628a\u641c\u96c6\u5230\u7684\u4e03\u9897\u5b9d\u77f3\u6309\u7167\u6361\u5230\u7684\u4ece\u53f3\u5411\u5de6\u7684\u987a\u5e8f\u653e\u5230\u5bf9\u5e94\u989c\u8272\u7684\u796d\u575b\u4e0a\uff01";
            break;
        }
        case 10: {
            line = "\u54c8\u54c8\u54c8\u54c8\u54c8\uff0c\u4e09\u767e\u5e74\u7684\u5c01\u5370\u7ec8\u4e8e\u89e3\u9664\u4e86\uff0c\u6211\u7ec8\u4e8e\u9192\u6765\u4e86\uff01";
            break;
        }
        case 11: {
            line = "\u4e0a\u5e1d\u5440\uff0c\u5979\u5c31\u662f\u4f20\u8bf4\u4e2d\u7684\u516c\u4e3b\uff1f\u5c45\u7136\u662f\u4e00\u4e2a\u5438\u8840\u9b3c\uff1f";
            break;
        }
        case 12: {
            line = "\u6ca1\u9519\uff0c\u6211\u7684\u7537\u5b69\u3002\u4e09\u767e\u5e74\u524d\uff0c\u6211\u88ab\u68b5\u8d6b\u5e78\u5c01\u5370\u5728\u8fd9\u91cc\uff0c\u4e16\u754c\u4e0a\u6d41\u4f20\u7684\u5a01\u5ec9\u53e4\u5821\u4e2d\u7f8e\u4e3d\u516c\u4e3b\u7684\u4e8b\u60c5\u662f\u5047\u7684\uff0c\u6211\u5c31\u662f\u8981\u8ba9\u8c61\u4f60\u4e00\u6837\u7684\u8822\u4eba\u6765\u628a\u6211\u91ca\u653e\u51fa\u6765\u3002\u8fd9\u4e2a\u4e16\u754c\u53c8\u662f\u6211\u4eec\u5438\u8840\u9b3c\u5bb6\u65cf\u7684\u4e86\u3002";
            break;
        }
        case 13: {
            line = "\u5c01\u5370\u4e00\u5b9a\u662f\u5b9d\u77f3\uff0c\u6211\u4e00\u5b9a\u8981\u628a\u5b89\u653e\u5728\u796d\u575b\u4e0a\u7684\u5b9d\u77f3\u6361\u8d77\u6765\uff0c\u8ba9\u4f60\u7684\u9634\u8c0b\u65e0\u6cd5\u5f97\u901e\uff01\uff01\uff01\uff01";
            break;
        }
        case 14: {
            line = "\u554a\u3001\u554a\u2026\u2026\u4e0d\u2026\u2026\u4e0d\uff0c\u6211\u4e0d\u8981\u518d\u88ab\u5c01\u5370\u5230\u5e7d\u6697\u7684\u4e16\u754c\uff01\uff01\uff01";
            break;
        }
        case 15: {
            line = "\u8c22\u5929\u8c22\u5730\uff0c\u603b\u7b97\u91cd\u65b0\u5c01\u5370\u4e86\u5438\u8840\u9b3c\u3002\u539f\u6765\u9a71\u9b54\u4eba\u68b5\u8d6b\u5e78\u7684\u4f20\u8bf4\u662f\u771f\u7684\u3002\u8fd9\u4e2a\u5965\u5c14\u7eb3\uff0c\u7ed9\u6211\u7684\u8fd9\u4e2a\u5730\u56fe\uff0c\u5dee\u70b9\u8ba9\u6211\u72af\u4e0b\u5f25\u5929\u5927\u9519\uff0c\u6211\u56de\u53bb\u4e00\u5b9a\u8981\u597d\u597d\u6559\u8bad\u4ed6\u3002";
            break;
        }
        case 16:
            line = "\u6ca1\u6709\u6361\u8d77\u6765\u6240\u6709\u7684\u9b54\u6cd5\u5b9d\u77f3\uff0c\u6211\u4e0d\u80fd\u5c06\u91cd\u65b0\u542f\u52a8\u5c01\u5370\uff01";
            break;
        default: {
            line = "\u4f60\u8ba9\u6211\u8bf4\u4ec0\u4e48\u5440";
            break;
        }
        }
        return line;
    }
    /**
     * For the seven base ids, this is true exactly when slotId equals toInternalId(itemId). Any
     * other itemId gives false, even if slotId is 0.
     */
    public static boolean matchesSlot(int itemId, int slotId) {
        boolean matches = false;
        
        switch(itemId) {
        case ACTION_STEP:
            if (slotId == ACTION_PULL) {
                matches = true;
            }
            break;
        case ACTION_STEP_RESULT:
            if (slotId == ACTION_OPEN_DOOR) {
                matches = true;
            }
            break;
        case ACTION_END:
            if (slotId == ACTION_SEARCH) {
                matches = true;
            }
            break;
        case ACTION_SWAP:
            if (slotId == ACTION_CLOSE_DOOR) {
                matches = true;
            }
            break;
        case ACTION_WAIT:
            if (slotId == ACTION_LOCK) {
                matches = true;
            }
            break;
        case ACTION_CHARGE:
            if (slotId == ACTION_UNLOCK) {
                matches = true;
            }
            break;
        case ACTION_SWITCH:
            if (slotId == ACTION_PUSH) {
                matches = true;
            }
            break;
        }
        return matches;
    }

    public static boolean tryPlace(int position) {
        // Only the top of the stack can be placed. The stack must hold at least one item, since
        // index stackSize - 1 is read.
        int slot = GameWorld.stack[GameWorld.stackSize - 1];
        
        if (GameWorld.matchesSlot(slot, position)) {
            // Popping and appending keep the item in exactly one list. Example: with stack [31008,
            // 31009], tryPlace(31038) matches 31009, so the stack becomes [31008] and collected
            // becomes [31009].
            GameWorld.stackSize--;
            GameWorld.collected[GameWorld.collectedCount++] = slot;
            GameWorld.stack[GameWorld.stackSize] = 0;
            return true;
        }
        
        return false;
    }

    public static void pushStack(int item) {
        // Writes at stackSize before any check, so callers must keep stackSize below 7, the array
        // length.
        GameWorld.stack[GameWorld.stackSize++] = item;
        // Outside MODE_PLAYING, collected is left as is and the item is then held in both lists.
        if(GameWorld.mode != GameWorld.MODE_PLAYING)
            return;

        int[] result = new int[GameWorld.collected.length];
        int resultIndex = 0;

        // Copies every entry except those equal to item, so duplicates of item all go. Example:
        // collected [31009, 31008] and item 31009 leave [31008] with collectedCount 1.
        for(int i = 0; i < GameWorld.collected.length; i++) {
            if(GameWorld.collected[i] != item) {
                result[resultIndex++] = GameWorld.collected[i];
            }
        }
        GameWorld.collectedCount = 0;
        // The second pass drops zeros so the live entries sit at the front again and
        // collectedCount matches them.
        for(int i = 0; i < result.length; i++) {
            if(result[i] != 0) {
                GameWorld.collected[GameWorld.collectedCount++] = result[i];
            }
        }
    }

    /**
     * Empties the stack, unlike the static setup that fills it with all seven base items. Dialog
     * fields, frameDelta and purchaseTier are left as they are.
     */
    public static void resetSession() {
        GameWorld.hitCount = 0;
        GameWorld.savedHp = 0;
        // 0 is not the -1000 sentinel checked in setCurrentEntity, so the next setCurrentEntity
        // call sets mana to 0. savedHp 0, by contrast, skips setHp.
        GameWorld.savedMana = 0;
        GameWorld.elapsedTime = 0;
        GameWorld.counter = 0;
        GameWorld.goalReached = false;
        // MODE_RESET is not MODE_PLAYING, so pushStack stops editing collected until mode is set
        // back to 5.
        GameWorld.mode = GameWorld.MODE_RESET;
        GameWorld.stackSize = 0;
        GameWorld.collectedCount = 0;
        
        for(int i = 0; i < GameWorld.collected.length; i++) {
            GameWorld.collected[i] = 0;
        }
        
        for(int i = 0; i < GameWorld.stack.length; i++) {
            GameWorld.stack[i] = 0;
        }
        
        GameWorld.resetTimers();
    }

    public static void resetTimers() {
        GameWorld.phase = 0;
        GameWorld.pixelX = 0;
        GameWorld.pixelY = 0;
        GameWorld.baseY = 0;
    }

    public static void clearStack() {
        for(int i = 0; i < GameWorld.stack.length; i++) {
            GameWorld.stack[i] = 0;
        }
        GameWorld.stackSize = 0;
    }

    public static void clearDialog() {
        GameWorld.dialogActive = false;
        GameWorld.dialogText = null;
        GameWorld.dialogSpeaker = 0;
        GameWorld.dialogPortrait = 0;
        GameWorld.dialogWidth = 0;
        GameWorld.dialogHeight = 0;
    }

    public static void syncFromEntity(Human entity, byte phase, int duration) {
        GameWorld.phase = phase;
        GameWorld.frameDelta = duration;
        // elapsedTime adds up every duration passed in, and resetSession sets it back to 0.
        GameWorld.elapsedTime += GameWorld.frameDelta;
        // Converts tile coordinates to pixels by multiplying by the default tile size. If the
        // default height were 16, tile row 4 would give pixelY 64 and baseY 44.
        GameWorld.pixelX = entity.getPosition().x * Point.getDefaultWidth();
        GameWorld.pixelY = entity.getPosition().y * Point.getDefaultHeight();
        GameWorld.baseY = (GameWorld.pixelY - 20);
    }

    public static void showDialog(String text, int speaker, int portrait, int width, int height) {
        GameWorld.dialogActive = true;
        GameWorld.dialogText = text;
        GameWorld.dialogSpeaker = speaker;
        GameWorld.dialogPortrait = portrait;
        GameWorld.dialogWidth = width;
        GameWorld.dialogHeight = height;
    }

    /**
     * Bounds are tile coordinates and inclusive: top and bottom limit y, left and right limit x.
     * currentEntity must be set before this call, since its kind is read first.
     */
    public void notifyEntitiesInArea(int top, int left, int bottom, int right) {
        byte playerKind = this.currentEntity.getKind();
        Human currentEntity = this.currentEntity;
        
        // sceneState 7 has no case in the switch below, so a kind-5 player makes this call do
        // nothing more.
        if(playerKind == 5) {
            GameWorld.sceneState = 7;
        }
        
        switch(GameWorld.sceneState) {
        case 5:
            // When the tier's stack size is reached, sceneState becomes 15 for the next call, but
            // the rest of case 5 still runs this time.
            if(GameWorld.purchaseTier == 0 && GameWorld.stackSize == 3
            || GameWorld.purchaseTier == 1 && GameWorld.stackSize == 5
            || GameWorld.purchaseTier == 2 && GameWorld.stackSize == 7) {
                GameWorld.sceneState = 15;
            }
            
            for(int i = 0; i < this.entities.size(); i++) {
                Human entity = (Human) this.entities.elementAt(i);
                if(entity.getPosition().y >= top
                && entity.getPosition().y <= bottom
                && entity.getPosition().x >= left
                && entity.getPosition().x <= right) {
                    entity.update();
                }
            }
            
            // The value 6 goes through requestMode's five-second throttle, so it may be dropped.
            if(GameWorld.mode == GameWorld.MODE_PLAYING
            && GameWorld.goalReached
            && GameWorld.stackSize >= 7) {
                GameWorld.requestMode((byte) 6);
            }
            break;
        }
    }

    /**
     * Failures are turned into a false result rather than thrown. The callers in this class ignore
     * the result.
     */
    private static boolean closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch(RecordStoreException e) {
            return false;
        }
        
        return true;
    }

    /**
     * A store that does not exist throws RecordStoreNotFoundException, a RecordStoreException
     * subclass, so this returns false instead of failing on a first save.
     */
    private static boolean deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch(RecordStoreException e) {
            return false;
        }
        
        return true;
    }

    /**
     * Clears only per-instance registries. Static session fields such as stack, mode and dialog
     * are untouched.
     */
    public void clearAll() {
        this.entities.removeAllElements();
        this.entityMap.clear();
        this.tasks.clear();
        this.currentEntity = null;
    }

    public static byte getSceneState() {
        return GameWorld.sceneState;
    }

    /**
     * Keys are the session ids used by addTask. Returns null when no task has that id.
     */
    public Actor getTask(int id) {
        return (Actor) this.tasks.get(new Integer(id));
    }

    public static int nextId() {
        return GameWorld.idCounter++;
    }
    
    /**
     * Lookup by the getId2 key. The current entity can be found here even though it is not in the
     * entities vector.
     */
    public Human getEntityById(int id) {
        return (Human) this.entityMap.get(new Integer(id));
    }

    /**
     * Index into the entities vector only, so getEntityAt and getEntityCount never include the
     * current entity unless it was also added through addEntity.
     */
    public Human getEntityAt(int index) {
        return (Human) this.entities.elementAt(index);
    }

    public int getEntityCount() {
        return this.entities.size();
    }

    public Human getCurrentEntity() {
        return this.currentEntity;
    }

    /**
     * In MIDP, listRecordStores returns null when the suite owns no record stores, so a false
     * result means nothing has been saved yet.
     */
    public static boolean hasRecordStores() {
        return RecordStore.listRecordStores() != null;
    }

    public void spawnTask(MapArray map, int typeId, Point position, int offsetX, int offsetY) {
        // Works on the copy() result of the MapLoader template, then sets its position, offsets
        // and map before stamping.
        Actor task = MapLoader.buildLayer(typeId).copy();
        task.setAnimation("stand");
        task.setPosition(position);
        task.setOffsetX(offsetX);
        task.setOffsetY(offsetY);
        task.setMap(map);
        // Stamps the actor's height by width footprint on three layers: layer 0 gets the actor id,
        // layer 1 gets the marker 2, and layer 2 gets the session id.
        map.fillRegion(MapArray.LAYER_ID, position.x, position.y, 0, task.getId(), task.getHeight(), task.getWidth(), -1);
        map.fillRegion(MapArray.LAYER_ID, position.x, position.y, 1, 2, task.getHeight(), task.getWidth(), 2);
        map.fillRegion(MapArray.LAYER_ID, position.x, position.y, 2, task.getSessionId(), task.getHeight(), task.getWidth(), task.getSessionId());
        this.addTask(task);
    }

    public void spawnEntity(MapArray map, int typeId, Point position) {
        Human entity = MapLoader.buildHuman(typeId).copy();
        // Stopping movement and setting the target to the spawn tile makes the new Human start
        // idle where it stands.
        entity.stopMoving();
        entity.setPosition(position);
        entity.setTarget(position);
        entity.setMap(map);
        map.fillRegion(MapArray.LAYER_ID, position.y, position.x, 0, entity.getId(), entity.getHeightTiles(), entity.getWidthTiles(), -1);
        // Layer 1 gets 1 for entities and 2 for tasks in spawnTask, so the two kinds differ on
        // that layer.
        map.fillRegion(MapArray.LAYER_ID, position.y, position.x, 1, 1, entity.getHeightTiles(), entity.getWidthTiles(), 1);
        map.fillRegion(MapArray.LAYER_ID, position.y, position.x, 2, entity.getId2(), entity.getHeightTiles(), entity.getWidthTiles(), entity.getId2());
        this.addEntity(entity);
    }
    
    private boolean containsStackValue(int value) {
        // Checks only the live entries below stackSize.
        for(int i = 0; i < GameWorld.stackSize; i++) {
            if(GameWorld.stack[i] == value)
                return true;
        }
        return false;
    }

    public boolean allEntitiesDone() {
        // Returns true only if every entity in the vector has kind 7. An empty vector also gives
        // true, and the current entity is not checked unless it is in the vector.
        for(int i = 0; i < this.entities.size(); i++) {
            Human entity = (Human) this.entities.elementAt(i);
            if(entity.getKind() != 7) {
                return false;
            }
        }
        return true;
    }

    public static void loadGame() {
        // Opens with create set to true, then reads record 1 in the same field order saveGame
        // writes: mode byte, stackSize, that many ints, collectedCount, that many ints,
        // elapsedTime, goalReached.
        RecordStore store = GameWorld.openStore("OBRANOR_WILLIAM", true);
        
        try {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            GameWorld.mode = dis.readByte();
            
            GameWorld.stackSize = dis.readInt();
            for(int i = 0; i < GameWorld.stackSize; i++) {
                GameWorld.stack[i] = dis.readInt();
            }
            
            GameWorld.collectedCount = dis.readInt();
            for(int i = 0; i < GameWorld.collectedCount; i++) {
                GameWorld.collected[i] = dis.readInt();
            }
            
            GameWorld.elapsedTime = dis.readInt();
            GameWorld.goalReached = dis.readBoolean();
            bais.close();
            dis.close();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        
        GameWorld.closeStore(store);
    }

    public void updateEntities() {
        for(int i = 0; i < this.entities.size(); i++) {
            Human representation = (Human) this.entities.elementAt(i);
            // Calls die() on every Human in the vector. Nothing else is updated here.
            representation.die();
        }
    }

    public void playChopSound() {
        // Passes 5 times hitCount as the skill's second argument; for example, 3 hits give 15.
        this.currentEntity.useSkill("chopat", GameWorld.hitCount * 5, 0);
    }

    public void playFlashSound() {
        this.currentEntity.useSkillOnSelf("flash");
    }

    public void pauseCurrent() {
        // Restores the current entity's hp through healHp.
        this.currentEntity.healHp();
    }

    public void resumeCurrent() {
        // Restores the current entity's mana through healMana.
        this.currentEntity.healMana();
    }

    public void refreshCurrent() {
        // The only current-entity helper here that checks for null first, so it is safe to call
        // after clearAll.
        if(this.currentEntity != null) {
            this.currentEntity.stopMoving();
        }
    }
    
    public boolean checkCurrentState(byte phase) {
        return this.currentEntity.walk(phase);
    }

    /**
     * Returns null if opening fails. The three catches cover RecordStoreException and its two
     * subclasses.
     */
    private static RecordStore openStore(String name, boolean flag) {
        RecordStore store = null;
        
        try {
            store = RecordStore.openRecordStore(name, flag);
        } catch(RecordStoreFullException exception) {
            ;
        } catch(RecordStoreNotFoundException exception) {
            ;
        } catch(RecordStoreException exception) {
            ;
        }
        
        return store;
    }

    public void showEntities() {
        for(int i = 0; i < this.entities.size(); i++) {
            ((Human)this.entities.elementAt(i)).stand(true);
        }
    }

    /**
     * Calls walk(phase) on each entity in the vector and ignores each result, unlike
     * checkCurrentState.
     */
    public void setAllState(byte phase) {
        for(int i = 0; i < this.entities.size(); i++) {
            ((Human) this.entities.elementAt(i)).walk(phase);
        }
    }

    public void addTask(Actor task) {
        // Gives the task a back reference to this world. A second task with the same session id
        // replaces the first in the table.
        task.setGame(this);
        this.tasks.put(new Integer(task.getSessionId()), task);
    }

    public void addEntity(Human entity) {
        entity.setWorld(this);
        this.entities.addElement(entity);
        // Stored both in the vector and in the map. A repeated getId2 replaces the map entry, but
        // the vector keeps both elements.
        this.entityMap.put(new Integer(entity.getId2()), entity);
    }

    public void setCurrentEntity(Human entity) {
        this.currentEntity = entity;
        this.currentEntity.setWorld(this);
        // Computed before savedHp and savedMana are applied, from the entity's max hp, not its
        // current hp.
        GameWorld.levelSeed = FixedMath.toFixed(this.currentEntity.getMaxHp());
        
        if(GameWorld.savedHp > 0) {
            this.currentEntity.setHp(GameWorld.savedHp);
        }
        
        if(GameWorld.savedMana != -1000) {
            this.currentEntity.setMana(GameWorld.savedMana);
        }
        
        // Registered only in entityMap, so loops over the entities vector skip the player.
        this.entityMap.put(new Integer(this.currentEntity.getId2()), this.currentEntity);
    }

    public static void loadBuyFlag() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("BuyFlag", true);
            int recordCount = store.getNumRecords();
            byte[] record;
            // An empty store means no purchase was ever saved, so the tier falls back to 0.
            if (recordCount == 0) {
                purchaseTier = 0;
                store.closeRecordStore();
                return;
            }

            record = store.getRecord(1);
            // The store is closed before parsing, since the record bytes are already copied into
            // the array.
            store.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream ds = new DataInputStream(bais);
            try {
                purchaseTier = ds.readByte();
                bais.close();
                ds.close();
                return;
            } catch (IOException e) {
            }
            // When the byte cannot be read, the error is printed and purchaseTier keeps its
            // previous value.
            System.out.println("read byte error");
            return;

        } catch (RecordStoreException e) {
        }
        System.out.println("reading error");
    }

    public void removeTask(Actor task) {
        this.tasks.remove(new Integer(task.getSessionId()));
    }

    public Point takeTaskTarget(int entityId) {
        // Removes every task whose type id equals entityId and returns the position of the last
        // one found. Hashtable order is not fixed, and the result is null if none match.
        Point target = null;
        
        Enumeration enumeration = this.tasks.elements();
        
        while(enumeration.hasMoreElements()) {
            Actor task = (Actor) enumeration.nextElement();
            if(task.getId() == entityId) {
                target = task.getPosition();
                // refreshTiles is called before removal, as in every other place in this class
                // that drops a task.
                task.refreshTiles();
                this.tasks.remove(new Integer(task.getSessionId()));
            }
        }
        
        return target;
    }

    /**
     * Removes every task whose type id is still among the live stack entries.
     */
    public void removeTasksByStack() {
        Enumeration enumeration = this.tasks.elements();
        
        while(enumeration.hasMoreElements()) {
            Actor task = (Actor) enumeration.nextElement();
            if(this.containsStackValue(task.getId())) {
                task.refreshTiles();
                this.tasks.remove(new Integer(task.getSessionId()));
            }
        }
    }

    /**
     * Walks entityMap, so the current entity is removed too if its getId matches. Only entityMap
     * entries are removed; the entities vector is left as is.
     */
    public Point removeEntitiesOfType(int kind) {
        Point point = null;
        Enumeration enumeration = this.entityMap.elements();
        
        while(enumeration.hasMoreElements()) {
            Human entity = (Human) enumeration.nextElement();
            if(entity.getId() == kind) {
                point = entity.getPosition();
                // stampMap runs before removal, as refreshTiles does for tasks.
                entity.stampMap();
                this.entityMap.remove(new Integer(entity.getId2()));
            }
        }
        
        return point;
    }

    public void stopFlashSound() {
        this.currentEntity.playOnLayers("flash");
    }

    public static void saveGame() {
        // Deleting first leaves the new store with one record, which gets id 1, the id loadGame
        // reads.
        GameWorld.deleteStore("OBRANOR_WILLIAM");
        RecordStore store = GameWorld.openStore("OBRANOR_WILLIAM", true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(output);
        
        try {
            dos.writeByte(GameWorld.mode);
            dos.writeInt(GameWorld.stackSize);
            
            for(int i = 0; i < GameWorld.stackSize; i++) {
                dos.writeInt(GameWorld.stack[i]);
            }
            
            dos.writeInt(GameWorld.collectedCount);
            
            for(int i = 0; i < GameWorld.collectedCount; i++) {
                dos.writeInt(GameWorld.collected[i]);
            }
            
            dos.writeInt(GameWorld.elapsedTime);
            dos.writeBoolean(GameWorld.goalReached);
            // Flushing before toByteArray makes sure every field written so far is in the byte
            // array.
            dos.flush();
            
            byte[] data = output.toByteArray();
            output.reset();
            store.addRecord(data, 0, data.length);
            dos.close();
            output.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        GameWorld.closeStore(store);
    }

    public static void setSceneState(byte state) {
        GameWorld.sceneState = state;
    }

    /**
     * Does nothing unless goalReached is true and mode is MODE_PLAYING.
     */
    public void processTasks(MapArray map) {
        if(GameWorld.goalReached
        && GameWorld.mode == GameWorld.MODE_PLAYING) {
            Enumeration enumeration = this.tasks.elements();
            
            while(enumeration.hasMoreElements()) {
                Actor task = (Actor) enumeration.nextElement();
                int taskId;
                switch(task.getId()) {
                // Each ACTION_ATTACK task is swapped for an ACTION_ATTACK_RESULT task on the same
                // tile, with zero offsets.
                case GameWorld.ACTION_ATTACK:
                    Point position;
                    position = task.getPosition();
                    task.refreshTiles();
                    this.tasks.remove(new Integer(task.getSessionId()));
                    this.spawnTask(map, GameWorld.ACTION_ATTACK_RESULT, position, 0, 0);
                    break;
                case GameWorld.ACTION_OPEN_DOOR:
                case GameWorld.ACTION_CLOSE_DOOR:
                case GameWorld.ACTION_LOCK:
                case GameWorld.ACTION_UNLOCK:
                case GameWorld.ACTION_PUSH:
                case GameWorld.ACTION_PULL:
                case GameWorld.ACTION_SEARCH:
                    taskId = task.getId();
                    position = task.getPosition();
                    task.refreshTiles();
                    this.tasks.remove(new Integer(task.getSessionId()));
                    // Each placed-item task becomes its base item at the same point. For example,
                    // a 31038 task is replaced by a 31009 task.
                    this.spawnTask(map, GameWorld.toDisplayId(taskId), position, 0, 0);
                    break;
                }
            }
            
            // Adds one SCENE_ENDING entity at tile (17, 4) on every call that passes the guard.
            this.spawnEntity(map, GameWorld.SCENE_ENDING, new Point(17, 4));
        }
    }
    
    public static void saveBuyFlag(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(baos);
        
        try {
            // purchaseTier is written as a single byte, which loadBuyFlag reads back with
            // readByte.
            ds.writeByte(GameWorld.purchaseTier);
        } catch (IOException e) {
            System.out.println("write byte error");
        }
        
        byte[] data = baos.toByteArray();
        try {
            // Deleting and recreating the store leaves the single byte as record 1, the record
            // loadBuyFlag reads.
            RecordStore.deleteRecordStore("BuyFlag");
            RecordStore rs = RecordStore.openRecordStore("BuyFlag", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            baos.close();
            ds.close();
            return;

        } catch (RecordStoreException e) {
            System.out.println("writing error");
        } catch (IOException e) {
            System.out.println("write byte error");
        }
    }
}
