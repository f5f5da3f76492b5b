/*
 * Holds the game's shared progress in static fields (stage, a stack of pending action codes with a
 * second stack of matched ones, movement origin, a pending text box) and, per instance, the tables
 * of characters and map effects. Each code first placed on codeStack has one partner:
 * mapForwardCode and isMatchingPair go from code to partner, mapBackCode goes back. tryConsumeCode
 * pops the top code when its partner arrives and moves it to usedStack, and pushCode puts a code
 * back. updateInRange drives the characters inside a rectangle while the phase is STATE_MOVING,
 * and startEffect and startCharacterEffect stamp map layers before registering new objects.
 * saveState/loadState and saveBuyFlag/loadBuyFlag keep part of the statics in record stores, and
 * the write and read orders must match.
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

import net.obranor.game.actor.GameData;
import net.obranor.game.actor.Human;
import net.obranor.game.actor.MapArray;
import net.obranor.game.actor.Point;
import net.obranor.game.actor.Scene;
import net.obranor.geo.FixedMath;

public class GameState
{
    /**
     * Values for both the phase field and the stage byte: updateInRange compares phase with
     * STATE_MOVING and STATE_DEAD, and STATE_ATTACKING is passed to scheduleStage as a stage
     * number.
     */
    public static final byte STATE_NONE = 0;
    public static final byte STATE_START = 1;
    public static final byte STATE_MOVING = 5;
    public static final byte STATE_DEAD = 7;
    public static final byte STATE_ATTACKING = 9;
    public static final byte STATE_SLEEP = 10;
    public static final byte STATE_BOSS = 11;
    public static final byte STATE_TALK = 12;
    public static final byte STATE_SCENE_END = 13;
    public static final byte STATE_GAME_OVER = 14;
    public static final byte STATE_FINAL = 15;
    public static final byte STATE_LIMIT = 100;
    public static final byte STATE_UNSET = -1;
    /**
     * Set by beginMove and set back to MODE_NONE by resetMovement.
     */
    public static byte mode;
    /**
     * Set by beginMove to originY minus 20.
     */
    public static int minY;
    /**
     * Pixel origin from beginMove; originX comes from the grid y coordinate and originY from the
     * grid x coordinate.
     */
    public static int originX;
    public static int originY;
    public static int scrollIndex;
    /**
     * Grows by the delta on each beginMove call; only resetAll sets it back to 0, and it is saved
     * and loaded with the stage.
     */
    public static int stepCount;
    public static int moveDelta;
    /**
     * Number of live entries at the bottom of codeStack; the top is codeStack[codeStackSize - 1],
     * and slots above it are kept at 0.
     */
    public static int codeStackSize;
    /**
     * Codes taken off codeStack by tryConsumeCode, in the order they were taken.
     */
    public static int[] usedStack;
    public static int usedStackSize;
    public static int[] codeStack;
    /**
     * Ten map resource paths, filled in by the static initializer.
     */
    public static String[] mapFiles;
    /**
     * setPlayer applies this to the player only when it is positive.
     */
    public static int heroHealth;
    public static int actionCount;
    /**
     * setPlayer applies this unless it is -1000; with the initial 0, a new player's mana is set to
     * 0.
     */
    public static int heroMana;
    public static String stageMessage;
    /**
     * The static initializer sets 0 and then 4, so the starting stage is 4; resetAll sets it to
     * STATE_NONE (0).
     */
    public static byte stage;
    public static int pendingHeight;
    public static int pendingWidth;
    /**
     * Text box data; setPendingText fills these fields together with hasPendingText, and
     * clearPendingText empties them.
     */
    public static String pendingText;
    public static int pendingX;
    public static int pendingY;
    /**
     * Fixed-point form of the current player's max health, set by setPlayer.
     */
    public static long heroMaxHealth;
    public static final byte MODE_NONE = 0;
    public static final byte MODE_EXPLORE = 1;
    public static final byte MODE_MENU = 2;
    public static final byte MODE_BATTLE = 3;
    /**
     * Filled with four effect codes in the static initializer; EFFECT_FINISH fills both of the
     * last two slots.
     */
    public static final int[] initialCodes = new int[5];
    public static final int[] reserveCodes = new int[9];
    /**
     * Event codes; EVENT_IDLE and EVENT_PAUSE have the same value, 31001.
     */
    public static final int EVENT_TALK_START = 31036;
    public static final int EVENT_TALK_END = 31037;
    public static final int EVENT_IDLE = 31001;
    public static final int EVENT_PAUSE = 31001;
    public static final int EVENT_CANCEL = 31046;
    public static final int EVENT_CONFIRM = 31045;
    public static final int EVENT_MOVE_UP = 31017;
    public static final int EVENT_MOVE_DOWN = 31018;
    public static final int EVENT_MOVE_LEFT = 31020;
    public static final int EVENT_MOVE_RIGHT = 31047;
    public static final int EVENT_ITEM_USE = 31024;
    public static final int EVENT_ITEM_GET = 31023;
    public static final int EVENT_DOOR_OPEN = 31026;
    public static final int EVENT_DOOR_CLOSE = 31025;
    public static final int EVENT_CHARGE = 31048;
    /**
     * Action codes. Each code first placed on codeStack is linked to one other code here by
     * mapForwardCode, mapBackCode and isMatchingPair.
     */
    public static final int ACTION_ATTACK = 31008;
    public static final int ACTION_ATTACK_DONE = 31030;
    public static final int ACTION_DEFEND = 31029;
    public static final int ACTION_DEFEND_DONE = 31009;
    public static final int ACTION_SKILL = 31027;
    public static final int ACTION_SKILL_DONE = 31038;
    public static final int ACTION_HEAL = 31039;
    public static final int ACTION_HEAL_DONE = 31040;
    public static final int ACTION_SHIELD = 31041;
    public static final int ACTION_SHIELD_DONE = 31042;
    public static final int ACTION_FLASH = 31043;
    public static final int ACTION_FLASH_DONE = 31044;
    public static final int ACTION_MAGIC = 31028;
    public static final int ACTION_MAGIC_DONE = 31010;
    public static final int EVENT_BATTLE_END = 21001;
    public static final int EVENT_BATTLE_START = 21004;
    public static final int EFFECT_ROUND = 31013;
    public static final int EFFECT_CHAIN = 31014;
    public static final int EFFECT_FINISH = 31016;
    public static final int EFFECT_SPLASH = 31015;
    /**
     * Together with stage 8, enables runQueuedEffects and the request in updateInRange; it is
     * saved and loaded with the stage.
     */
    public static boolean battleActive;
    /**
     * Range 0 to 2; selects how many live codes move updateInRange to STATE_FINAL (3, 5 or 7). It
     * is stored on its own by saveBuyFlag.
     */
    public static byte purchased = 0;
    /**
     * Scenes keyed by their cachedHashCode(), the same value startEffect writes into map layer 2.
     */
    private Hashtable effectTable;
    private int frameCounter;
    /**
     * Characters in insertion order, the only list that updateInRange, areAllDone and the bulk
     * state methods walk; characterTable keys characters by getId() and also holds the player.
     */
    private Vector characters;
    private Hashtable characterTable = new Hashtable();
    private Human player;
    public static boolean hasPendingText;
    public static boolean dialogPending;
    /**
     * Starts at -1 (STATE_UNSET), so updateInRange does nothing until setPhase sets STATE_MOVING.
     */
    private static byte phase;
    /**
     * 0 means no stage change has been applied yet; scheduleStage treats the first call specially
     * because of this.
     */
    public static long lastTriggerTime;

    /**
     * Sets the starting values for the statics; the code stack starts full, with all seven slots
     * used.
     */
    static
    {
        mapFiles = new String[10];
        codeStack = new int[7];
        codeStackSize = 0;
        usedStack = new int[7];
        usedStackSize = 0;
        stage = 0;
        dialogPending = false;
        lastTriggerTime = 0;
        phase = -1;
        mode = MODE_NONE;
        scrollIndex = 0;
        heroHealth = 0;
        heroMana = 0;
        stepCount = 0;
        actionCount = 0;
        moveDelta = 0;
        originY = 0;
        originX = 0;
        minY = 0;
        battleActive = false;
        hasPendingText = false;
        pendingText = null;
        pendingX = 0;
        pendingY = 0;
        pendingWidth = 0;
        pendingHeight = 0;
        heroMaxHealth = 0;
        initialCodes[0] = EFFECT_ROUND;
        initialCodes[1] = EFFECT_CHAIN;
        initialCodes[2] = EFFECT_SPLASH;
        initialCodes[3] = EFFECT_FINISH;
        initialCodes[4] = EFFECT_FINISH;
        mapFiles[0] = "/data/m1.map";
        mapFiles[1] = "/data/m2.map";
        mapFiles[2] = "/data/m3.map";
        mapFiles[3] = "/data/m4.map";
        mapFiles[4] = "/data/m5.map";
        mapFiles[5] = "/data/m6.map";
        mapFiles[6] = "/data/m7.map";
        mapFiles[7] = "/data/m8.map";
        mapFiles[8] = "/data/m9.map";
        mapFiles[9] = "/data/m10.map";
        // Replaces the 0 set above, so a fresh run starts in stage 4.
        stage = 4;
        // Index 6, ACTION_ATTACK_DONE, is the top, so the first code tryConsumeCode accepts is its
        // partner, ACTION_SHIELD_DONE.
        codeStack[0] = ACTION_ATTACK;
        codeStack[1] = ACTION_DEFEND_DONE;
        codeStack[2] = ACTION_MAGIC_DONE;
        codeStack[3] = ACTION_SKILL;
        codeStack[4] = ACTION_MAGIC;
        codeStack[5] = ACTION_DEFEND;
        codeStack[6] = ACTION_ATTACK_DONE;
        codeStackSize = 7;
    }

    /**
     * Applies a new stage at most once per five seconds. Calls that are ignored leave
     * lastTriggerTime unchanged. Example: a call at t=1000 applies, one at t=4000 is dropped (3000
     * ms), and one at t=6001 applies (5001 > 5000).
     */
    public static void scheduleStage(byte newStage)
    {
        // The first call applies at once, whatever the clock reads.
        if (lastTriggerTime == 0)
        {
            lastTriggerTime = System.currentTimeMillis();
            dialogPending = true;
            stage = newStage;
        }
        else
        {
            long now = System.currentTimeMillis();
            // A gap of exactly 5000 ms is not enough; the gap must be longer.
            if (now - lastTriggerTime > 5000)
            {
                lastTriggerTime = System.currentTimeMillis();
                dialogPending = true;
                stage = newStage;
            }
        }
    }

    /**
     * Inverse of mapForwardCode for its seven pairs. Example: ACTION_FLASH (31043) gives
     * ACTION_ATTACK (31008), and mapForwardCode(31008) gives 31043. Any other code gives 0.
     */
    public static int mapBackCode(int code)
    {
        int back;
        switch (code)
        {
            case ACTION_SKILL_DONE:
                back = ACTION_DEFEND_DONE;
                break;
            case ACTION_HEAL:
                back = ACTION_SKILL;
                break;
            case ACTION_HEAL_DONE:
                back = ACTION_MAGIC;
                break;
            case ACTION_SHIELD:
                back = ACTION_DEFEND;
                break;
            case ACTION_SHIELD_DONE:
                back = ACTION_ATTACK_DONE;
                break;
            case ACTION_FLASH:
                back = ACTION_ATTACK;
                break;
            case ACTION_FLASH_DONE:
                back = ACTION_MAGIC_DONE;
                break;
            default:
                back = 0;
        }
        return back;
    }

    /**
     * Gives the partner of each of the seven codes placed on codeStack by the static initializer;
     * any other code gives 0.
     */
    public static int mapForwardCode(int code)
    {
        int forward;
        switch (code)
        {
            case ACTION_ATTACK:
                forward = ACTION_FLASH;
                break;
            case ACTION_DEFEND_DONE:
                forward = ACTION_SKILL_DONE;
                break;
            case ACTION_MAGIC_DONE:
                forward = ACTION_FLASH_DONE;
                break;
            case ACTION_SKILL:
                forward = ACTION_HEAL;
                break;
            case ACTION_MAGIC:
                forward = ACTION_HEAL_DONE;
                break;
            case ACTION_DEFEND:
                forward = ACTION_SHIELD;
                break;
            case ACTION_ATTACK_DONE:
                forward = ACTION_SHIELD_DONE;
                break;
            default:
                forward = 0;
        }
        return forward;
    }

    /**
     * Returns the fixed text for indexes 1 to 16 and the default text for any other index,
     * including 0 and negative values.
     */
    public static String getStoryText(byte index)
    {
        String text;
        switch (index)
        {
            case 1:
                text =
                        "\u4f20\u8bf4\u5728\u5965\u5730\u5229\u7684\u67d0\u5904\u60ac\u5d16\u8fb9\u4e0a\uff0c\u8038\u7acb\u7740\u4e00\u5ea7\u9634\u68ee\u6050\u6016\u7684\u57ce\u5821\u3002\u57ce\u5821\u7684\u4e3b\u4eba\u662f\u4e00\u4f4d\u4f2f\u7235\uff0c\u540d\u53eb\u5a01\u5ec9.\u62c9\u8fea\u798f\u5409\u5fb7\uff0c\u800c\u5979\u7684\u5973\u513f\u51ef\u745f\u7433\u516c\u4e3b\uff0c\u7531\u4e8e\u88ab\u65bd\u4e86\u8bc5\u5492\uff0c\u4e00\u76f4\u6c89\u7761\u5728\u90a3\u53e4\u5821\u7684\u9601\u697c\u4e0a\u3002\u4f20\u8a00\u662f\u53ea\u8981\u4e00\u4e2a\u5e74\u8f7b\u7537\u5b50\u7684\u543b\uff0c\u5c31\u80fd\u5524\u9192\u516c\u4e3b\u3002\u4e00\u76f4\u4ee5\u6765\uff0c\u90fd\u6709\u597d\u5947\u7684\u5e74\u8f7b\u4eba\u524d\u53bb\u53e4\u5821\u89e3\u6551\u516c\u4e3b\uff0c\u4f46\u90fd\u6ca1\u6709\u56de\u6765\u8fc7\u2026\u2026";
                break;
            case 2:
                text = "\u4f60\u53c8\u8f93\u4e86\uff0c\u770b\u4f60\u73b0\u5728\u62ff\u4ec0\u4e48\u7ed9\u6211!";
                break;
            case 3:
                text =
                        "\u63d0\u5c14\uff0c\u4f60\u522b\u6025\uff0c\u867d\u7136\u6211\u6ca1\u6709\u94b1\uff0c\u4f46\u6211\u6709\u4e00\u6837\u4e1c\u897f\u4f60\u4e00\u5b9a\u611f\u5174\u8da3\u3002\u8fd9\u8db3\u4ee5\u66ff\u4ee3\u6211\u8f93\u7ed9\u4f60\u7684\u94b1\u3002";
                break;
            case 4:
                text = "\u54e6\uff1f\u4ec0\u4e48\u4e1c\u897f\uff1f";
                break;
            case 5:
                text =
                        "\u8fd9\u662f\u6211\u4ee5\u524d\u5728\u8239\u4e0a\u7684\u65f6\u5019\uff0c\u4e00\u4f4d\u6c34\u624b\u7ed9\u6211\u7684\u85cf\u5b9d\u56fe\u3002\u8fd9\u91cc\u636e\u8bf4\u5728\u9065\u8fdc\u7684\u540d\u53eb\u5a01\u5ec9\u7684\u57ce\u5821\u5185\uff0c\u7761\u7740\u4e00\u4f4d\u7f8e\u4e3d\u7684\u516c\u4e3b\uff0c\u53ea\u8981\u6709\u8c01\u80fd\u591f\u8fdb\u5165\u57ce\u5821\u543b\u516c\u4e3b\u4e00\u4e0b\uff0c\u516c\u4e3b\u5c31\u4f1a\u548c\u4ed6\u7ed3\u5a5a\u5e76\u4e14\u4ed6\u5c06\u5f97\u5230\u6574\u5ea7\u57ce\u5821\u4ee5\u53ca\u6240\u6709\u7684\u5b9d\u85cf\u3002";
                break;
            case 6:
                text =
                        "\u542c\u8d77\u6765\u597d\u8c61\u5f88\u6709\u610f\u601d\u7684\u6837\u5b50\u3002\u8fd9\u5730\u56fe\u6211\u6536\u4e86\uff0c\u4ee5\u62b5\u4f60\u4eca\u5929\u6b20\u6211\u7684\uff0c\u4f60\u5982\u679c\u6562\u9a97\u6211\uff0c\u56de\u6765\u7edd\u9976\u4e0d\u4e86\u4f60\u3002";
                break;
            case 7:
                text = "\u5730\u56fe\u4e0a\u8bf4\uff0c\u8981\u8fdb\u5165\u53e4\u5821\uff0c\u5fc5\u987b\u5148\u641c\u96c6\u5230\u6563\u843d\u5728\u5b83\u5468\u56f4\u7684\u4e09\u9897\u5b9d\u77f3\uff01";
                break;
            case 8:
                text = "\u516c\u4e3b\u5e94\u8be5\u5728\u91cc\u9762\uff0c\u4f46\u6ca1\u6709\u641c\u96c6\u5230\u4e03\u9897\u5b9d\u77f3\u6211\u8fdb\u4e0d\u53bb\u5440\uff01...";
                break;
            case 9:
                text =
                        "\u8fd9\u4e0a\u9762\u5199\u7740\uff0c\u4e3a\u4e86\u5524\u9192\u516c\u4e3b\uff0c\u6211\u5fc5\u987b\u628a\u641c\u96c6\u5230\u7684\u4e03\u9897\u5b9d\u77f3\u6309\u7167\u6361\u5230\u7684\u4ece\u53f3\u5411\u5de6\u7684\u987a\u5e8f\u653e\u5230\u5bf9\u5e94\u989c\u8272\u7684\u796d\u575b\u4e0a\uff01";
                break;
            case 10:
                text = "\u54c8\u54c8\u54c8\u54c8\u54c8\uff0c\u4e09\u767e\u5e74\u7684\u5c01\u5370\u7ec8\u4e8e\u89e3\u9664\u4e86\uff0c\u6211\u7ec8\u4e8e\u9192\u6765\u4e86\uff01";
                break;
            case 11:
                text = "\u4e0a\u5e1d\u5440\uff0c\u5979\u5c31\u662f\u4f20\u8bf4\u4e2d\u7684\u516c\u4e3b\uff1f\u5c45\u7136\u662f\u4e00\u4e2a\u5438\u8840\u9b3c\uff1f";
                break;
            case 12:
                text =
                        "\u6ca1\u9519\uff0c\u6211\u7684\u7537\u5b69\u3002\u4e09\u767e\u5e74\u524d\uff0c\u6211\u88ab\u68b5\u8d6b\u5e78\u5c01\u5370\u5728\u8fd9\u91cc\uff0c\u4e16\u754c\u4e0a\u6d41\u4f20\u7684\u5a01\u5ec9\u53e4\u5821\u4e2d\u7f8e\u4e3d\u516c\u4e3b\u7684\u4e8b\u60c5\u662f\u5047\u7684\uff0c\u6211\u5c31\u662f\u8981\u8ba9\u8c61\u4f60\u4e00\u6837\u7684\u8822\u4eba\u6765\u628a\u6211\u91ca\u653e\u51fa\u6765\u3002\u8fd9\u4e2a\u4e16\u754c\u53c8\u662f\u6211\u4eec\u5438\u8840\u9b3c\u5bb6\u65cf\u7684\u4e86\u3002";
                break;
            case 13:
                text =
                        "\u5c01\u5370\u4e00\u5b9a\u662f\u5b9d\u77f3\uff0c\u6211\u4e00\u5b9a\u8981\u628a\u5b89\u653e\u5728\u796d\u575b\u4e0a\u7684\u5b9d\u77f3\u6361\u8d77\u6765\uff0c\u8ba9\u4f60\u7684\u9634\u8c0b\u65e0\u6cd5\u5f97\u901e\uff01\uff01\uff01\uff01";
                break;
            case 14:
                text = "\u554a\u3001\u554a\u2026\u2026\u4e0d\u2026\u2026\u4e0d\uff0c\u6211\u4e0d\u8981\u518d\u88ab\u5c01\u5370\u5230\u5e7d\u6697\u7684\u4e16\u754c\uff01\uff01\uff01";
                break;
            case 15:
                text =
                        "\u8c22\u5929\u8c22\u5730\uff0c\u603b\u7b97\u91cd\u65b0\u5c01\u5370\u4e86\u5438\u8840\u9b3c\u3002\u539f\u6765\u9a71\u9b54\u4eba\u68b5\u8d6b\u5e78\u7684\u4f20\u8bf4\u662f\u771f\u7684\u3002\u8fd9\u4e2a\u5965\u5c14\u7eb3\uff0c\u7ed9\u6211\u7684\u8fd9\u4e2a\u5730\u56fe\uff0c\u5dee\u70b9\u8ba9\u6211\u72af\u4e0b\u5f25\u5929\u5927\u9519\uff0c\u6211\u56de\u53bb\u4e00\u5b9a\u8981\u597d\u597d\u6559\u8bad\u4ed6\u3002";
                break;
            case 16:
                text = "\u6ca1\u6709\u6361\u8d77\u6765\u6240\u6709\u7684\u9b54\u6cd5\u5b9d\u77f3\uff0c\u6211\u4e0d\u80fd\u5c06\u91cd\u65b0\u542f\u52a8\u5c01\u5370\uff01";
                break;
            default:
                text = "\u4f60\u8ba9\u6211\u8bf4\u4ec0\u4e48\u5440";
        }
        return text;
    }

    /**
     * Accepts the same pairs as mapForwardCode. An unknown first code gives false even when second
     * is 0, though mapForwardCode would return 0 for it.
     */
    public static boolean isMatchingPair(int first, int second)
    {
        boolean result;
        switch (first)
        {
            case ACTION_ATTACK:
                result = second == ACTION_FLASH;
                break;
            case ACTION_DEFEND_DONE:
                result = second == ACTION_SKILL_DONE;
                break;
            case ACTION_MAGIC_DONE:
                result = second == ACTION_FLASH_DONE;
                break;
            case ACTION_SKILL:
                result = second == ACTION_HEAL;
                break;
            case ACTION_MAGIC:
                result = second == ACTION_HEAL_DONE;
                break;
            case ACTION_DEFEND:
                result = second == ACTION_SHIELD;
                break;
            case ACTION_ATTACK_DONE:
                result = second == ACTION_SHIELD_DONE;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Only the top code can be matched; a partner of a deeper code returns false. Requires
     * codeStackSize of at least 1, because it reads index codeStackSize - 1. Example: with the
     * initial stack, passing ACTION_SHIELD_DONE pops ACTION_ATTACK_DONE, leaving size 6 and
     * usedStack[0] = ACTION_ATTACK_DONE.
     */
    public static boolean tryConsumeCode(int code)
    {
        boolean matched;
        int top = codeStack[codeStackSize - 1];
        if (isMatchingPair(top, code))
        {
            codeStackSize--;
            usedStack[usedStackSize++] = top;
            // Clears the freed slot so slots above the top stay 0.
            codeStack[codeStackSize] = 0;
            matched = true;
        }
        else
        {
            matched = false;
        }
        return matched;
    }

    /**
     * Does no bounds check; callers must keep codeStackSize below codeStack.length (7) before
     * pushing.
     */
    public static void pushCode(int code)
    {
        codeStack[codeStackSize++] = code;
        // In stage 8 the pushed code is also taken off the used stack
        if (stage == 8)
        {
            int count = 0;
            int[] remaining = new int[usedStack.length];
            // Scans the whole array, not only the first usedStackSize entries, and drops every
            // copy of code. Zero slots are carried into remaining and then left out below.
            for (int i = 0; i < usedStack.length; i++)
            {
                if (usedStack[i] != code)
                {
                    remaining[count++] = usedStack[i];
                }
            }
            // Example: usedStack [A, B, 0, ...] and pushing B gives remaining [A, 0, ...], so
            // usedStackSize becomes 1 with A at index 0.
            usedStackSize = 0;
            for (int i = 0; i < remaining.length; i++)
            {
                if (remaining[i] != 0)
                {
                    usedStack[usedStackSize++] = remaining[i];
                }
            }
        }
    }

    /**
     * Clears counters, flags, both code stacks and the movement origin. It leaves purchased, the
     * pending text, heroMaxHealth, phase and lastTriggerTime as they are. The stage becomes 0, not
     * the starting value 4.
     */
    public static void resetAll()
    {
        scrollIndex = 0;
        heroHealth = 0;
        heroMana = 0;
        stepCount = 0;
        actionCount = 0;
        battleActive = false;
        stage = STATE_NONE;
        codeStackSize = 0;
        usedStackSize = 0;
        int i;
        for (i = 0; i < usedStack.length; i++)
        {
            usedStack[i] = 0;
        }
        for (i = 0; i < codeStack.length; i++)
        {
            codeStack[i] = 0;
        }
        resetMovement();
    }

    /**
     * Sets only the movement fields back; stepCount and moveDelta keep their values.
     */
    public static void resetMovement()
    {
        mode = MODE_NONE;
        originX = 0;
        originY = 0;
        minY = 0;
    }

    /**
     * Empties only codeStack; usedStack and usedStackSize keep their values.
     */
    public static void clearCodeStack()
    {
        for (int i = 0; i < codeStack.length; i++)
        {
            codeStack[i] = 0;
        }
        codeStackSize = 0;
    }

    public static void clearPendingText()
    {
        hasPendingText = false;
        pendingText = null;
        pendingX = 0;
        pendingY = 0;
        pendingWidth = 0;
        pendingHeight = 0;
    }

    /**
     * Records the start of a move in pixels, using crossed axes. Example: with a grid position
     * x=3, y=5 and a default cell width and height of 16, originX = 5*16 = 80, originY = 3*16 = 48
     * and minY = 28. The delta adds to stepCount on each call.
     */
    public static void beginMove(Human human, byte newMode, int delta)
    {
        mode = newMode;
        moveDelta = delta;
        stepCount += moveDelta;
        originX = human.getPosition().y * Point.getDefaultHeight();
        originY = human.getPosition().x * Point.getDefaultWidth();
        minY = originY - 20;
    }

    public static void setPendingText(String text, int x, int y, int width,
                                      int height)
    {
        hasPendingText = true;
        pendingText = text;
        pendingX = x;
        pendingY = y;
        pendingWidth = width;
        pendingHeight = height;
    }

    /**
     * Steps the characters whose grid position lies in the inclusive rectangle, but only while the
     * phase is STATE_MOVING. The minY parameter hides the static minY. The player must be set,
     * because its state is read first.
     */
    public void updateInRange(int minX, int minY, int maxX, int maxY)
    {
        byte playerState = player.getState();
        Human current = player;
        // A dead player forces the dead phase, so nothing below runs for that call.
        if (playerState == Human.STATE_DEAD)
        {
            phase = STATE_DEAD;
        }
        switch (phase)
        {
            case STATE_MOVING:

                // Example: with purchased 1, five live codes move the phase to STATE_FINAL. The
                // loop below still runs during this call.
                if (purchased == 0 && codeStackSize == 3 ||
                    purchased == 1 && codeStackSize == 5 ||
                    purchased == 2 && codeStackSize == 7)
                {
                    phase = STATE_FINAL;
                }
                // Only characters in the vector are stepped; the player, held only in
                // characterTable, is not stepped here.
                for (int i = 0; i < characters.size(); i++)
                {
                    Human sprite = (Human) characters.elementAt(i);
                    if (sprite.getPosition().x >= minX &&
                        sprite.getPosition().x <= maxX &&
                        sprite.getPosition().y >= minY &&
                        sprite.getPosition().y <= maxY)
                    {
                        sprite.update();
                    }
                }
                // A full stack in stage 8 during a battle requests the attacking stage each frame,
                // and scheduleStage lets through one request per five seconds.
                if (stage == 8 && battleActive && codeStackSize >= 7)
                {
                    scheduleStage(STATE_ATTACKING);
                }
                break;
            default:
        }
    }

    /**
     * Returns false when closing throws a RecordStoreException.
     */
    private static boolean closeStore(RecordStore store)
    {
        boolean closed;
        try
        {
            store.closeRecordStore();
            closed = true;
        }
        catch (RecordStoreException ex)
        {
            closed = false;
        }
        return closed;
    }

    /**
     * Returns false when the store is missing or cannot be deleted.
     */
    private static boolean deleteStore(String name)
    {
        boolean deleted;
        try
        {
            RecordStore.deleteRecordStore(name);
            deleted = true;
        }
        catch (RecordStoreException ex)
        {
            deleted = false;
        }
        return deleted;
    }

    /**
     * Drops all per-instance objects; the static progress fields are not touched.
     */
    public void clearAll()
    {
        characters.removeAllElements();
        characterTable.clear();
        effectTable.clear();
        player = null;
    }

    public static byte getPhase()
    {
        return phase;
    }

    /**
     * The id is the effect's cachedHashCode(), the key used by addEffect, not its type code.
     */
    public Scene getEffect(int id)
    {
        return (Scene) effectTable.get(new Integer(id));
    }

    /**
     * The id is getId(), the key used by addCharacter and setPlayer.
     */
    public Human getCharacter(int id)
    {
        return (Human) characterTable.get(new Integer(id));
    }

    public Human getCharacterAt(int index)
    {
        return (Human) characters.elementAt(index);
    }

    public int getCharacterCount()
    {
        return characters.size();
    }

    public Human getPlayer()
    {
        return player;
    }

    /**
     * MIDP returns null from listRecordStores when this suite owns no record stores.
     */
    public static boolean hasRecordStores()
    {
        return RecordStore.listRecordStores() != null;
    }

    /**
     * Builds a separate copy of the template scene for the code, places it, and marks its area in
     * three layers of the map array. Layer 1 gets 2 here, while startCharacterEffect writes 1.
     * Layer 2 gets cachedHashCode(), which is also the effectTable key, so a map cell can be
     * traced back to its scene.
     */
    public void startEffect(int code, Point position, int offsetX, int offsetY)
    {
        Scene effect = GameData.getSequence(code).copyScene();
        effect.loadAnimation("stand");
        effect.setPosition(position);
        effect.setOffsetX(offsetX);
        effect.setOffsetY(offsetY);
        // Layer 0 stores getTypeId(), the value the lookups in this class compare against codes.
        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x,
                                       position.y,
                                       0, effect.getTypeId(),
                                       effect.getCellSize(),
                                       effect.getWidthTiles(), -1);
        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x,
                                       position.y,
                                       1, 2, effect.getCellSize(),
                                       effect.getWidthTiles(), 2);
        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x,
                                       position.y,
                                       2, effect.cachedHashCode(),
                                       effect.getCellSize(),
                                       effect.getWidthTiles(),
                                       effect.cachedHashCode());
        addEffect(effect);
    }

    /**
     * Same three-layer marking as startEffect, but for a copied character. Height and width go
     * where effects pass cell size and width in tiles, and layer 2 holds getId(), the
     * characterTable key. The character joins the vector, so updateInRange steps it.
     */
    public void startCharacterEffect(int code, Point position)
    {
        Human character = GameData.getMotion(code).copy();
        character.idle();
        character.setPosition(position);
        character.setTargetPosition(position);
        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x,
                                       position.y,
                                       0, character.getTypeId(),
                                       character.getHeight(),
                                       character.getWidth(), -1);
        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x,
                                       position.y,
                                       1, 1, character.getHeight(),
                                       character.getWidth(), 1);
        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x,
                                       position.y,
                                       2, character.getId(),
                                       character.getHeight(),
                                       character.getWidth(),
                                       character.getId());
        addCharacter(character);
    }

    /**
     * Looks only at live entries below codeStackSize.
     */
    private boolean containsCode(int code)
    {
        boolean found = false;
        for (int i = 0; i < codeStackSize; i++)
        {
            if (codeStack[i] == code)
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True when every character in the vector is STATE_REMOVED; an empty vector also gives true.
     * The player counts only if it was added to the vector.
     */
    public boolean areAllDone()
    {
        boolean allDone = true;
        for (int i = 0; i < characters.size(); i++)
        {
            Human sprite = (Human) characters.elementAt(i);
            if (sprite.getState() != Human.STATE_REMOVED)
            {
                allDone = false;
                break;
            }
        }
        return allDone;
    }

    /**
     * Reads record 1 in the order saveState writes it: stage byte, stack size and codes, used size
     * and codes, stepCount, battleActive. Any exception, such as a store without record 1, is
     * printed. Fields read before the failure keep their new values.
     */
    public static void loadState()
    {
        RecordStore store = openStore("OBRANOR_WILLIAM", true);
        try
        {
            byte[] data = store.getRecord(1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buffer);
            stage = input.readByte();
            codeStackSize = input.readInt();
            for (int i = 0; i < codeStackSize; i++)
            {
                codeStack[i] = input.readInt();
            }
            usedStackSize = input.readInt();
            for (int i = 0; i < usedStackSize; i++)
            {
                usedStack[i] = input.readInt();
            }
            stepCount = input.readInt();
            battleActive = input.readBoolean();
            buffer.close();
            buffer = null;
            input.close();
            input = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Calls handleDying on each character in the vector, the player excepted unless it is in the
     * vector.
     */
    public void updateCharacters()
    {
        for (int i = 0; i < characters.size(); i++)
        {
            ((Human) characters.elementAt(i)).handleDying();
        }
    }

    /**
     * The x offset grows by 5 per scroll step; for example, scrollIndex 3 gives an offset of 15.
     */
    public void playShake()
    {
        player.attackAt("chopat", scrollIndex * 5, 0);
    }

    public void playFlashSound()
    {
        player.attackHere("flash");
    }

    public void finishPlayer()
    {
        player.heal();
    }

    public void resetPlayer()
    {
        player.restoreMana();
    }

    /**
     * The only player method here that checks for a missing player.
     */
    public void stopPlayer()
    {
        if (player != null)
        {
            player.idle();
        }
    }

    public boolean checkPlayerState(byte state)
    {
        return (player.walk(state));
    }

    /**
     * Returns null when opening fails for any RecordStoreException, including a full store or a
     * missing one when create is false.
     */
    private static RecordStore openStore(String name, boolean create)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, create);
        }
        catch (RecordStoreFullException ex)
        {
        }
        catch (RecordStoreNotFoundException ex)
        {
        }
        catch (RecordStoreException ex)
        {
        }
        return store;
    }

    /**
     * Calls stand(true) on each character in the vector.
     */
    public void lockCharacters()
    {
        for (int i = 0; i < characters.size(); i++)
        {
            ((Human) characters.elementAt(i)).stand(true);
        }
    }

    /**
     * Calls walk on each character in the vector; the results are not used.
     */
    public void setAllStates(byte state)
    {
        for (int i = 0; i < characters.size(); i++)
        {
            Human sprite = (Human) characters.elementAt(i);
            sprite.walk(state);
        }
    }

    /**
     * An effect with the same cachedHashCode replaces the earlier one.
     */
    public void addEffect(Scene effect)
    {
        effectTable.put(new Integer(effect.cachedHashCode()), effect);
    }

    /**
     * The vector accepts duplicates, but characterTable keeps only the last character for each id.
     */
    public void addCharacter(Human character)
    {
        characters.addElement(character);
        characterTable.put(new Integer(character.getId()), character);
    }

    /**
     * Registers the player in characterTable only, not in the vector. heroMaxHealth is taken
     * before any health override. A heroMana of -1000 means the player keeps its own mana.
     */
    public void setPlayer(Human player)
    {
        this.player = player;
        heroMaxHealth = FixedMath.toFixed(this.player.getMaxHealth());
        // A positive heroHealth overrides the player's health; 0 or less keeps it.
        if (heroHealth > 0)
        {
            this.player.setHealth(heroHealth);
        }
        if (heroMana != -1000)
        {
            this.player.setMana(heroMana);
        }
        characterTable.put(new Integer(this.player.getId()), this.player);
    }

    /**
     * Opens the store with create=true, so it exists afterwards. An empty store sets purchased to
     * 0. On a read error purchased keeps its old value and a message is printed.
     */
    public static void loadBuyFlag()
    {
        byte[] b1 = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("BuyFlag", true);
            if (rs.getNumRecords() == 0)
            {
                purchased = 0;
                rs.closeRecordStore();
                rs = null;
                return;
            }
            b1 = rs.getRecord(1);
            rs.closeRecordStore();
            rs = null;
        }
        catch (RecordStoreException ex)
        {
            System.out.println("reading error");
            return;
        }
        ByteArrayInputStream bin = new ByteArrayInputStream(b1); //读入缓存数组到数据流
        DataInputStream din = new DataInputStream(bin); //建立DataInputStream到输入流
        try
        {
            purchased = din.readByte();
            bin.close();
            bin = null;
            din.close();
            din = null;
        }
        catch (IOException ex2)
        { //Read byte exception
            System.out.println("read byte error");
            return;
        }
    }

    /**
     * Removes by cachedHashCode, the key used by addEffect.
     */
    public void removeEffect(Scene effect)
    {
        effectTable.remove(new Integer(effect.cachedHashCode()));
    }

    /**
     * Removes every effect whose type id equals code and frees its tiles. Returns the position of
     * the last match enumerated, which depends on hashtable order, or null if none match.
     */
    public Point extractEffectPosition(int code)
    {
        Enumeration effects = effectTable.elements();
        Point position = null;
        while (effects.hasMoreElements())
        {
            Scene scene = (Scene) effects.nextElement();
            if (scene.getTypeId() == code)
            {
                position = scene.getPosition();
                scene.refreshTiles();
                effectTable.remove(new Integer(scene.cachedHashCode()));
            }
        }
        return position;
    }

    /**
     * Removes each effect whose type id is still a live entry of codeStack, freeing its tiles
     * first.
     */
    public void removeFinishedEffects()
    {
        Enumeration effects = effectTable.elements();
        while (effects.hasMoreElements())
        {
            Scene scene = (Scene) effects.nextElement();
            if (containsCode(scene.getTypeId()))
            {
                scene.refreshTiles();
                effectTable.remove(new Integer(scene.cachedHashCode()));
            }
        }
    }

    /**
     * Matches getTypeId() against id, not getId().
     */
    public Point extractCharacterPosition(int id)
    {
        Enumeration characters = characterTable.elements();
        Point position = null;
        while (characters.hasMoreElements())
        {
            Human character = (Human) characters.nextElement();
            if (character.getTypeId() == id)
            {
                position = character.getPosition();
                character.refreshTileLayers();
                // Removes the character from characterTable only; the vector still holds it, so
                // updateInRange and areAllDone still see it.
                characterTable.remove(new Integer(character.getId()));
            }
        }
        return position;
    }

    public void playFlashEffect()
    {
        player.playAnimation("flash");
    }

    /**
     * Deletes and recreates the store so the single record added gets id 1, the id loadState
     * reads. The write order must match the read order in loadState.
     */
    public static void saveState()
    {
        deleteStore("OBRANOR_WILLIAM");
        RecordStore store = openStore("OBRANOR_WILLIAM", true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try
        {
            output.writeByte(stage);
            output.writeInt(codeStackSize);
            for (int i = 0; i < codeStackSize; i++)
            {
                output.writeInt(codeStack[i]);
            }
            output.writeInt(usedStackSize);
            for (int i = 0; i < usedStackSize; i++)
            {
                output.writeInt(usedStack[i]);
            }
            output.writeInt(stepCount);
            output.writeBoolean(battleActive);
            output.flush();
            byte[] data = buffer.toByteArray();
            // The byte array was already copied out by toByteArray, so resetting the buffer does
            // not affect data.
            buffer.reset();
            store.addRecord(data, 0, data.length);
            output.close();
            output = null;
            buffer.close();
            buffer = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        closeStore(store);
    }

    public static void setPhase(byte newPhase)
    {
        phase = newPhase;
    }

    // In stage 8 with an active battle, every queued effect is replaced by its counterpart
    public void runQueuedEffects()
    {
        if (!battleActive || stage != 8)
        {
            return;
        }

        Enumeration effects = effectTable.elements();
        while (effects.hasMoreElements())
        {
            Scene effect = (Scene) effects.nextElement();
            switch (effect.getTypeId())
            {
                // A talk-start effect is swapped for a talk-end effect at the same position.
                case EVENT_TALK_START:
                    Point position = effect.getPosition();
                    effect.refreshTiles();
                    effectTable.remove(new Integer(effect.cachedHashCode()));
                    startEffect(EVENT_TALK_END, position, 0, 0);
                    break;
                // Each partner code is swapped, through mapBackCode, for the code it pairs with.
                // Example: an ACTION_FLASH effect becomes an ACTION_ATTACK effect at the same
                // cell.
                case ACTION_SKILL_DONE:
                case ACTION_HEAL:
                case ACTION_HEAL_DONE:
                case ACTION_SHIELD:
                case ACTION_SHIELD_DONE:
                case ACTION_FLASH:
                case ACTION_FLASH_DONE:
                    Point target = effect.getPosition();
                    effect.refreshTiles();
                    effectTable.remove(new Integer(effect.cachedHashCode()));
                    startEffect(mapBackCode(effect.getTypeId()), target, 0, 0);
                    break;
            }
        }
        // Runs on every call that passes the guard, so two calls add two battle-start characters
        // at (17, 4).
        startCharacterEffect(EVENT_BATTLE_START, new Point(17, 4));
    }

    /**
     * Writes purchased as one byte into a recreated store. If the delete throws, for example
     * because the store does not exist yet, the catch skips the write. Calling loadBuyFlag first
     * creates the store and closes it, so the delete can succeed.
     */
    public static void saveBuyFlag()
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try
        {
            dout.writeByte(purchased);
        }
        catch (IOException ex)
        {
            System.out.println("write byte error");
        }
        byte[] b1 = bout.toByteArray();
        try
        {
            RecordStore.deleteRecordStore("BuyFlag");
            RecordStore rs = RecordStore.openRecordStore("BuyFlag", true);
            rs.addRecord(b1, 0, b1.length);
            rs.closeRecordStore();
            rs = null;
            bout.close();
            bout = null;
            dout.close();
            dout = null;
        }
        catch (RecordStoreException ex1)
        {
            System.out.println("writing error");
        }
        catch (IOException ex2)
        { //Write byte exception
            System.out.println("write byte error");
        }
    }


    /**
     * Creates the effect table and the character vector; characterTable is created where it is
     * declared.
     */
    public GameState()
    {
        effectTable = new Hashtable();
        frameCounter = 0;
        characters = new Vector();

    }


}
