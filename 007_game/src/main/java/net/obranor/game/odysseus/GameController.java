/*
 * Holds the state of one game session in static fields and the live level in per-instance
 * collections of actors, buildings and handlers. While mode is 5, updateTurn drives each tick: it
 * runs updateStage's chapter rules, checks for a level-up, updates every handler and lets actors
 * inside the given bounds think. advanceStory maps an event on the current stage to a target
 * stage, and changeStage records that request behind a 5-second throttle for another part of the
 * program to act on. saveGame and loadGame write and read one record in a fixed field order, and a
 * separate store holds only buyFlag.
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
import net.obranor.game.human.Human;
import net.obranor.game.human.Layer;
import net.obranor.game.human.Point;
import net.obranor.game.human.Stage;

public class GameController {

    /**
     * Buildings keyed by their uid, filled by registerBuilding and emptied by removeBuilding,
     * collectBuildingReward and clearAll.
     */
    private Hashtable buildingsById = new Hashtable();
    /**
     * Actors keyed by getHashCode. setHero puts the hero in this map but not in the actors list,
     * so getActorById finds the hero while the loops over actors skip it.
     */
    private Hashtable actorsById = new Hashtable();
    /**
     * Ordered actor list used by the per-tick think loop, the all-actor state checks and
     * getActorAt and getActorCount. addActor adds to it and to actorsById together.
     */
    private Vector actors = new Vector();
    /**
     * Handlers added by addBuilding and updated in order on every mode-5 tick of updateTurn.
     * clearAll leaves this list untouched.
     */
    Vector handlers = new Vector();
    private Human hero;
    public static byte buyFlag = 0;
    public static final int[] baseIds = {31006, 31007, 31008};
    /**
     * Three counters saved and loaded as single bytes. resetState sets them to 1, 0, 0.
     */
    public static final int[] counters = new int[3];
    public static final int[] extraIds = {31014, 31012, 31013};
    public static byte rank = 0;
    public static byte chapter = 0;
    public static boolean invincible = false;
    public static boolean scrolling = true;
    public static int bossKills = 0;
    public static byte subPhase = 0;
    public static long startTime = 0L;
    public static byte timeStage = 0;
    public static byte retries = 0;
    public static boolean waiting = false;
    public static byte sceneFlag = 0;
    public static byte pendingAction = 0;
    public static byte pendingFlag = 0;
    public static boolean paused = false;
    /**
     * Default map size of 40 by 25, restored by resetState and kept in the save record.
     */
    public static int mapWidth = 40;
    public static int mapHeight = 25;
    public static boolean newGame = true;
    public static int score = 0;
    public static int lives = 0;
    public static boolean ready = false;
    /**
     * One resource path per stage number, filled in the static initializer for indices 0 to 16.
     * Stage numbers used by advanceStory and changeStage index this array and savedPoints.
     */
    public static String[] mapFiles = new String[17];
    public static byte stage = 0;
    public static String saveName = "";
    /**
     * Last hero position on each stage, indexed by stage number and sized to match mapFiles. A
     * null entry is an unvisited slot and is saved as the -10 pair.
     */
    public static Point[] savedPoints = new Point[mapFiles.length];
    /**
     * Set by changeStage to mark a stage change as requested. This class never clears it.
     */
    public static boolean pendingSend = false;
    /**
     * Time of the last accepted stage change. 0 means none has been accepted yet, and this class
     * never sets it back to 0.
     */
    public static long sendTime = 0L;

    // Stage change requests are ignored for 5 seconds after the previous one.
    public static void changeStage(byte stage,String saveName,Point playerPos){
        // The first request after startup is always accepted because no earlier timestamp exists.
        if (sendTime == 0L) {
            if(playerPos!=null){
                // The position is stored under the stage being left, so this must run before
                // GameController.stage is overwritten below. The Point is built from the y and x
                // fields in that order, and loadGame uses the same order.
                savedPoints[GameController.stage] = new Point(playerPos.y, playerPos.x);
            }
            sendTime = System.currentTimeMillis();
            pendingSend = true;
            GameController.stage = stage;
            GameController.saveName=saveName;
        } else if (System.currentTimeMillis() - sendTime > 5000L) {
            // Same steps as the first branch, taken once more than 5000 ms have passed. For
            // example, a request 4999 ms after the last accepted one is dropped.
            if(playerPos!=null){
                savedPoints[GameController.stage] = new Point(playerPos.y, playerPos.x);
            }
            sendTime = System.currentTimeMillis();
            pendingSend = true;
            GameController.stage = stage;
            GameController.saveName=saveName;
        }
    }

    /**
     * Returns fixed text for indices 0 to 4 and a fallback string for any other index.
     */
    public static String getQuestDescription(byte index){
        switch(index){
            case 0:
                return "保护血池不受不断涌现的幽灵们的污染，坚持70秒钟，提瑞阿西斯会出现，并预言你的未来。";
            case 1:
                return "找到塞壬女仙皇后，只有得到她的允许你才可以继续你的航程。你最好使用勇者之剑才能轻松战胜她。";
            case 2:
                return "找到海怪拉斯策栖息的地方并将它击败。人类的魔法无法对它造成伤害，玄冰之剑对他的伤害最大。";
            case 3:
                return "找到太阳神赫利俄斯，为你随从杀了太阳神的牛群而向他忏悔。注意躲避太阳神周围的火焰。";
            case 4:
                return "小礼物：历经千辛万苦，终于踏上了故乡伊塔刻岛，让我们回顾一下途中那些阻挡我们的怪兽吧。";
            default:
                return "不明任务";
        }
    }

    /**
     * Returns fixed narrative text for indices 0 to 26 and a fallback string for any other index,
     * including negative ones.
     */
    public static String getStoryText(byte index){
        switch(index){
            case 0:
                return "地狱入口";
            case 1:
                return "奥德修斯一行人从特洛伊战争结束后坐船返回家乡伊塔刻岛的途中，经历了伊斯玛洛斯城的战争，遭遇了库克罗普斯岛上的独眼巨人，饱受忒勒菲罗斯城食人巨人的骚扰，最后识破了埃埃厄海岛的仙女的诡计，并答应了仙女留在她身边一年的请求。";
            case 2:
                return "敬爱的喀耳刻，虽然我可以接受您的热情款待，但却无法接受自己逐渐冷却的归家之心。恳请您履行您的诺言，让我重返伊塔刻，那儿才是我的归宿。";
            case 3:
                return "我答应你的请求，但你得到冥王哈底斯的阴间王国去，向预言家提瑞西阿斯询问未来的事。他虽然已死，但他的灵魂仍保留了预言未来的能力。";
            case 4:
                return "阴间？这么说如果我永远留在了那里，那我与我的家人只有在另一个世界才能团聚了。";
            case 5:
                return "不用怕，我的英雄，你把黑羊的鲜血注入祭坛，死者的灵魂会争相涌来。如果有谁胆敢接近祭坛，你就让他们尝尝宝剑的滋味。直到提瑞西阿斯灵魂的出现，他会为你指引回家的方向！";
            case 6:
                return "我们听从了科尔克仙女的建议，带上黑山羊，驾着木舟，扬起风帆，向地狱驶去……";
            case 7:
                return "提瑞西阿斯出现";
            case 8:
                return "奥德修斯，我等你很久了。虽然我很想告诉你好的消息，但是一个神衹却在阻拦你，这就是海神波塞冬。你曾经是那样骄傲的刺瞎了他儿子波吕斐摩斯的眼睛，并留下了自己的大名。他会制造各种麻烦阻止你，你的归程将不会一帆风顺。你首先会在特里纳喀亚岛登陆，而如果你与你的手下胆敢伤害太阳神养的圣牛，你与你的朋友就会遭到神使的诅咒。在快要到达伊塔刻海岸的时候，海神波塞冬会指示他的手下阻碍你的前进，此时你只有不畏艰险，确保船朝海岸使去，只要到达伊塔刻海岸，你就安全了。";
            case 9:
                return "航行途中，我们来到了塞壬女仙们居住的海岛上。她们专门以美妙的歌喉迷惑航海的人。她们坐在绿色的海岸上，看见船只驶过，就唱起动听的魔歌。被歌声吸引而想登陆的人总是遭到死亡。因此，这儿的海岸上尸骨成堆，显得恐怖而阴森。我们的船在女妖海岛旁突然停了下来，因为吹动我们前进的顺风突然停息了。";
            case 10:
                return "塞壬女仙岛";
            case 11:
                return
                "远处传来歌声：来呀，奥德修斯，荣耀的希腊人， " +
                "请停下来，倾听我们的歌声！ " +
                "没有一只船能驶过美丽的塞壬岛， " +
                "除非舵手倾听我们美妙的歌声。 " +
                "优美的歌给你们快乐与智慧， " +
                "伴随你们平安地航海前进。 " +
                "塞壬女仙完全知道在特洛伊的原野， " +
                "神衹使双方的英雄备尝生活的艰辛。 " +
                "我们的睿智如普照天下的日月， " +
                "深知人间发生的战争与爱情。";
            case 12:
                return "喀耳刻曾给我说过塞壬女仙岛的女妖会用歌声诱惑过往的船只，看来只有打败塞壬女仙皇后才能解除歌声对我随从的控制。";
            case 13:
                return "歌声消失了，随从们都恢复了理智，我们回到船上继续航行。";
            case 14:
                return "卡律布狄斯大漩涡的强大力量把船卷到了一个潮湿的洞穴口。据说这里是海怪拉斯策栖息的地方。";
            case 15:
                return "斯策拉岩洞";
            case 16:
                return "战士们，今天我们遇到的危险不会超过我们在库克罗普斯的山洞里的遭遇，当时我们也从那里逃出来了。我们必须去岩洞深处打探一下，确保没有危险，好让我们的船只顺利的穿过洞穴，回到航线上。";
            case 17:
                return "我们趁海怪被打败的时候，赶快回到船上，穿越洞穴。";
            case 18:
                return
                "特里纳喀亚岛出现在我们的眼前。岛上阳光明媚，生意盎然。那里传来神牛的哞哞叫声和绵羊的咩咩声，它们是太阳神的牧群。不幸和灾难使我们变得聪明多了。我想起了喀耳刻和提瑞西阿斯的警告，便连忙吩咐同伴们避开太阳神的海岛，但我的同伴们听到这话却很不高兴。他们不听我的命令，决定上岛去看看。";
            case 19:
                return "特里纳喀亚岛";
            case 20:
                return "随从们杀了太阳神的牛群烤来吃，这种愚蠢的行为惹怒了太阳神赫利俄斯，赫利俄斯把随从们全部囚禁起来了，虽然我对这种愚蠢的行为向赫利俄斯感到抱歉，但我得上岛去救我的随从们。";
            case 21:
                return "伟大的赫利俄斯，请宽恕我们愚蠢的行为吧，他们的心被魔鬼驱使，亵渎了神灵。";
            case 22:
                return "愚蠢的人们，在你们虔诚的忏悔面前我打消了向万神之神宙斯报告对你们惩罚的决定，但你们的前途依然充满危机。";
            case 23:
                return "伟大的赫利俄斯，谢谢你用仁慈的心给予我们的宽恕。";
            case 24:
                return "一直向前行使，你们就会见到伊塔刻的海岸线了，祝好运！";
            case 25:
                return "在得到了太阳神的宽恕后，我们离开了特里纳喀亚岛，经过了7天的航行，我们终于到达了我阔别二十年的故乡-伊塔刻岛";
            case 26:
                return "当奥德赛踏上离开了二十年的故乡的土地后，他得知他的宫殿和妻子正在被无赖的贵族霸占，奥德赛心中燃起愤怒的火焰，等待他的将是一场更残酷的斗争。";
            default:
                return "你让我说什么呀";
        }
    }

    /**
     * Shared phase byte. resetPhase sets it to 0, setState overwrites it, and the level-up in
     * updateTurn sets it to 2.
     */
    public static byte state = 0;
    public static int level = 1;
    public static int supply = 0;
    /**
     * Passed to setHero as a stamina value unless it equals -1000. It is saved and loaded as an
     * int.
     */
    public static int unitId = 0;
    public static int progress = 0;
    public static String hint = null;
    public static int targetX = 0;
    public static int targetY = 0;
    public static int hintX = 0;
    public static int hintY = 0;
    public static int killCount = 0;

    /**
     * Returns the session fields to new-game values and then clears state. buyFlag, killCount,
     * mode, the hint fields and the stage-change throttle (sendTime, pendingSend) are not touched.
     */
    public static void resetState() {
        chapter = 0;
        subPhase = 0;
        startTime = 0L;
        timeStage = 0;
        retries = 0;
        waiting = false;
        pendingAction = 0;
        pendingFlag = 0;
        paused = false;
        mapWidth = 40;
        mapHeight = 25;
        newGame = true;
        rank = 0;
        // The first counter starts at 1 and the others at 0.
        counters[0] = 1;
        counters[1] = 0;
        counters[2] = 0;
        level = 1;
        supply = 0;
        unitId = 0;
        progress = 0;
        score = 0;
        lives = 0;
        stage = 0;
        saveName = "";
        // Clears every remembered stage position so that no slot is saved with a stale point.
        for (int i = 0; i < savedPoints.length; ++i) {
            savedPoints[i] = null;
        }
        resetPhase();
    }

    public static void resetPhase() {
        state = 0;
    }

    public static void clearHint() {
        hint = null;
        targetX = 0;
        targetY = 0;
        hintX = 0;
        hintY = 0;
    }

    /**
     * Only the shared state byte changes; the actor and timerKey arguments do not affect it.
     */
    public static void setState(Human actor, byte newState, int timerKey) {
        state = newState;
    }

    /**
     * The parameter names shadow the static fields, so the class name is needed to reach the
     * fields.
     */
    public static void setHint(String text, int targetX, int targetY, int hintX, int hintY) {
        hint = text;
        GameController.targetX = targetX;
        GameController.targetY = targetY;
        GameController.hintX = hintX;
        GameController.hintY = hintY;
    }

    /**
     * Current game mode, starting at -1. updateTurn does its work only when the mode is 5. setMode
     * sets the mode, updateStage sets it to 17 or 7, and the hero entering state 5 forces it to 7.
     */
    private static byte mode = -1;

    /**
     * Called once per tick. The bounds are inclusive: an actor thinks only when its position's y
     * lies in minX..maxX and its x lies in minY..maxY.
     */
    public void updateTurn(int minX, int minY, int maxX, int maxY) {
        byte heroState = hero.getState();
        Human actor = hero;
        // A hero in state 5 switches the mode to 7 before the switch, so none of the mode-5 work
        // runs on that tick.
        if (heroState == 5) {
            mode = 7;
        }
        switch (mode) {
            case 5:
                // Chapter rules run first. If they change mode, the rest of this case still
                // finishes on the current tick.
                updateStage();
                // Level-up threshold grows with level. At level 1 progress must reach 20. Level
                // becomes 2, progress resets to 0, max hp rises by 20 and max stamina by 10. The
                // next step needs 40 progress and adds 40 hp and 20 stamina.
                if (progress >= level * 20) {
                    state = 2;
                    ++level;
                    progress = 0;
                    hero.setMaxHp(hero.getMaxHp() + (level - 1) * 20);
                    hero.setMaxStamina(hero.getMaxStamina() + (level - 1) * 10);
                    // Keeps the fixed-point copy of max hp in step with the new maximum.
                    GameController.fixedMaxHp = FixedMath.toFixed(hero.getMaxHp());
                }

                // Each handler is assumed to be a Lumberjack; any other element in handlers would
                // fail this cast.
                for (int i = 0; i < handlers.size(); ++i) {
                    Lumberjack lumberjack = (Lumberjack) handlers.elementAt(i);
                    lumberjack.update();
                }

                // Only the actors list is walked here, so the hero, which is held only in
                // actorsById, does not think through this loop.
                for (int i = 0; i < actors.size(); ++i) {
                    Human candidate = (Human) actors.elementAt(i);
                    if (candidate.getPosition().y >= minX && candidate.getPosition().y <= maxX && candidate.getPosition().x >= minY && candidate.getPosition().x <= maxY) {
                        candidate.think();
                    }
                }
            default:
        }
    }

    /**
     * Returns false instead of throwing when the store cannot be closed.
     */
    private static boolean closeStore(RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Returns false when the store is missing or cannot be deleted.
     */
    private static boolean deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Empties actors, both id maps and the hero reference. The handlers list is kept.
     */
    public void clearAll() {
        actors.removeAllElements();
        actorsById.clear();
        buildingsById.clear();
        hero = null;
    }

    public static byte getMode() {
        return GameController.mode;
    }

    public Vector getHandlers() {
        return handlers;
    }

    public Actor getBuilding(int actorId) {
        return (Actor) buildingsById.get(new Integer(actorId));
    }

    /**
     * Returns the first building of the given type in Hashtable enumeration order, which has no
     * defined order. Returns null when no building matches.
     */
    public Actor findBuildingByType(int type) {
        Enumeration enumeration = buildingsById.elements();

        Actor actor;
        do {
            if (!enumeration.hasMoreElements()) {
                return null;
            }

            actor = (Actor) enumeration.nextElement();
        } while (actor.getType() != type);

        return actor;
    }

    public Human getActorById(int actorId) {
        return (Human) actorsById.get(new Integer(actorId));
    }

    /**
     * Index is into the actors list, so an index at or beyond getActorCount throws
     * ArrayIndexOutOfBoundsException.
     */
    public Human getActorAt(int index) {
        return (Human) actors.elementAt(index);
    }

    public int getActorCount() {
        return actors.size();
    }

    public Human getHero() {
        return hero;
    }

    /**
     * RecordStore.listRecordStores returns null only when the suite owns no stores, so any store
     * at all, including the BuyFlag one, makes this true.
     */
    public static boolean hasSaveStores() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null;
    }

    /**
     * Places nothing if the prototype is unknown or if any cell of its footprint is blocked. The
     * outer loop steps the row over the height and the inner loop the column over the width, the
     * same order setLayerValue receives them.
     */
    public void placeBuilding(Layer map, int type, Point position, int widthOffset, int heightOffset) {
        // The prototype is never placed itself; a copy of it is placed only after every footprint
        // cell passes.
        Actor prototype = Stage.getUnit(type);
        if (prototype == null) {
            return;
        }

        int i;
        int j;
        for (i = 0; i < prototype.getHeight(); ++i) {
            for (j = 0; j < prototype.getWidth(); ++j) {
                // Occupancy is read from Stage.getMap(), while the writes below go to the map
                // argument.
                int cell = Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, position.y + i, position.x + j, 0);
                if (!Stage.getMap().canPlace(prototype, cell, position.y + i, position.x + j)) {
                    return;
                }
            }
        }

        // The copy is positioned and offset before the layer writes, and the writes use the copy's
        // own size. Its top-left cell is position, and it covers height rows by width columns.
        Actor copy = prototype.copy();
        copy.playAnimation("stand");
        copy.setPosition(position);
        copy.setOffsetX(widthOffset);
        copy.setOffsetY(heightOffset);
        // Sub-layer 0 gets the type, sub-layer 1 gets 2 (drawActor writes 1 there), and sub-layer
        // 2 gets the uid that registerBuilding uses as the key.
        map.setLayerValue(Layer.LAYER_ACTORS, position.y, position.x, 0, copy.getType(), copy.getHeight(), copy.getWidth(), -1);
        map.setLayerValue(Layer.LAYER_ACTORS, position.y, position.x, 1, 2, copy.getHeight(), copy.getWidth(), 2);
        map.setLayerValue(Layer.LAYER_ACTORS, position.y, position.x, 2, copy.getUid(), copy.getHeight(), copy.getWidth(), copy.getUid());
        registerBuilding(copy);
    }

    /**
     * Marks the actor's footprint in the three sub-layers of the actor layer: kind, the value 1,
     * and the hash code that addActor uses as the actorsById key.
     */
    public void drawActor(Layer map, Human actor, Point position) {
        map.setLayerValue(Layer.LAYER_ACTORS, position.y, position.x, 0, actor.getKind(), actor.getHeight(), actor.getWidth(), -1);
        map.setLayerValue(Layer.LAYER_ACTORS, position.y, position.x, 1, 1, actor.getHeight(), actor.getWidth(), 1);
        map.setLayerValue(Layer.LAYER_ACTORS, position.y, position.x, 2, actor.getHashCode(), actor.getHeight(), actor.getWidth(), actor.getHashCode());
    }

    /**
     * Returns false and leaves the map and lists unchanged when any footprint cell fails canPlace.
     * The copy is simply discarded in that case.
     */
    public boolean placeActor(Layer map, int type, Point position) {
        Human actor = Stage.getObject(type).copy();

        for (int i = 0; i < actor.getHeight(); ++i) {
            for (int j = 0; j < actor.getWidth(); ++j) {
                int cell = Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, position.y + i, position.x + j, 0);
                if (!Stage.getMap().canPlace(actor, cell, position.y + i, position.x + j)) {
                    return false;
                }
            }
        }

        actor.idle();
        actor.setGame(this);
        actor.setPosition(position);
        // The target is set to the start cell, so the new actor begins with no distance left to
        // travel.
        actor.setTarget(position);
        actor.setMap(map);
        // The map cells are written before the actor joins the lists, so the footprint is in place
        // by the time the next tick's think loop runs.
        drawActor(map, actor, position);
        addActor(actor);
        return true;
    }

    /**
     * True only when every listed actor is in state 5. An empty list returns true. The hero is not
     * part of this check.
     */
    public boolean allActorsIdle() {
        int i = 0;

        while (i < actors.size()) {
            if (((Human) actors.elementAt(i)).getState() == 5) {
                ++i;
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Same scan as allActorsIdle but for state 7. An empty list also returns true.
     */
    public boolean allActorsDone() {
        int i = 0;

        while (i < actors.size()) {
            if (((Human) actors.elementAt(i)).getState() == 7) {
                ++i;
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the fields in exactly the order saveGame writes them, from record 1. Any exception,
     * including one caused by a store that could not be opened, is caught and printed. Fields read
     * before the failure keep their new values, and the rest keep their old ones.
     */
    public static void loadGame() {
        RecordStore recordStore = openStore("OBRANOR_ODYSSUESII", true);

        try {
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            chapter = dataStream.readByte();
            stage = dataStream.readByte();
            saveName = dataStream.readUTF();
            // "null" is the text saveGame writes for a null name, so it is turned back into null
            // here.
            if (saveName.equals("null")) {
                saveName = null;
            }
            mapWidth = dataStream.readInt();
            mapHeight = dataStream.readInt();
            progress = dataStream.readInt();
            supply = dataStream.readInt();
            unitId = dataStream.readInt();
            level = dataStream.readInt();
            score = dataStream.readInt();
            lives = dataStream.readInt();
            paused = dataStream.readBoolean();
            rank = dataStream.readByte();

            int i;
            // Three counter bytes follow rank.
            for(i = 0; i < GameController.counters.length; ++i) {
                GameController.counters[i] = dataStream.readByte();
            }

            // An x of -10 marks an empty slot.
            for(i = 0; i < GameController.savedPoints.length; ++i) {
                int x = dataStream.readInt();
                int y = dataStream.readInt();
                // Slots written as empty are left as they were, because this loop does not clear
                // them. Call resetState first if stale slots must not survive a load.
                if(x != -10) {
                    // The Point is built with the same (y, x) argument order that changeStage
                    // uses, so a position saved there returns with the same fields.
                    GameController.savedPoints[i] = new Point(y, x);
                }
            }

            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (recordStore != null) {
            closeStore(recordStore);
        }
    }

    /**
     * Fixed-point copy of the hero's max hp, set by FixedMath.toFixed whenever setHero or a
     * level-up changes the maximum.
     */
    public static long fixedMaxHp = 0L;
    /**
     * Named constants whose names carry their own values. This class does not refer to them by
     * name.
     */
    public static final byte VALUE_13 = 13;
    public static final byte VALUE_16 = 16;
    public static final byte VALUE_14 = 14;
    public static final byte VALUE_0 = 0;
    public static final byte VALUE_11 = 11;
    public static final byte VALUE_5 = 5;
    public static final byte VALUE_9 = 9;
    public static final byte VALUE_7 = 7;
    public static final byte VALUE_10 = 10;
    public static final byte VALUE_12 = 12;
    public static final byte VALUE_100 = 100;
    public static final byte VALUE_MINUS_1 = -1;
    public static final byte VALUE_17 = 17;
    public static final byte VALUE_15 = 15;
    public static final byte DIRECTION_2 = 2;
    public static final byte DIRECTION_6 = 6;
    public static final byte DIRECTION_0 = 0;
    public static final byte DIRECTION_1 = 1;
    public static final byte DIRECTION_4 = 4;
    public static final byte DIRECTION_3 = 3;
    public static final byte DIRECTION_5 = 5;
    public static final byte DIRECTION_7 = 7;
    public static final byte DIRECTION_8 = 8;
    public static final int TYPE_31046 = 31046;
    public static final int TYPE_31045 = 31045;
    public static final int TYPE_31017 = 31017;
    public static final int TYPE_31010 = 31010;
    public static final int TYPE_31011 = 31011;
    public static final int TYPE_31003 = 31003;
    public static final int TYPE_21003 = 21003;
    public static final int TYPE_21005 = 21005;
    public static final int TYPE_21006 = 21006;
    public static final int TYPE_21008 = 21008;
    public static final int TYPE_21010 = 21010;
    public static final int TYPE_21001 = 21001;
    public static final int TYPE_21004 = 21004;
    public static final int TYPE_21002 = 21002;
    public static final int TYPE_21007 = 21007;
    public static final int TYPE_31018 = 31018;
    public static final int TYPE_31015 = 31015;
    public static final int TYPE_31019 = 31019;
    public static final int TYPE_31016 = 31016;

    /**
     * Called only from the mode-5 path of updateTurn, once per tick.
     */
    private void updateStage() {
        // A kill in chapter buyFlag + 1 switches the mode to 17. For example, buyFlag 1, chapter 2
        // and killCount 1 match the second clause.
        if ((GameController.buyFlag == 0 && GameController.killCount >= 1 && GameController.chapter == 1)
                || (GameController.buyFlag == 1 && GameController.killCount >= 1 && GameController.chapter == 2)
                || (GameController.buyFlag == 2 && GameController.killCount >= 1 && GameController.chapter == 3)) {
            GameController.mode = 17;
        }

        long now = System.currentTimeMillis();
        switch (GameController.chapter) {
            case 0: {
                // Once subPhase leaves 0 the timed wave stops. Subphase 1 requests pending action
                // 1 again on every tick, and subphase 2 switches the mode to 7.
                if (GameController.subPhase != 0) {
                    if (GameController.subPhase == 1) {
                        setPendingAction((byte) 1);
                    } else {
                        if (GameController.subPhase == 2) {
                            GameController.mode = 7;
                        }
                    }
                } else {
                    // The timed wave runs only on stage 3 of chapter 0.
                    if (GameController.stage != 3) {
                        return;
                    }

                    // The clock starts on the first tick spent on stage 3. Because startTime is
                    // then non-zero, a later return to this stage continues the same clock.
                    if (GameController.startTime == 0L) {
                        GameController.startTime = now;
                    }

                    // The time stage advances every 10 seconds; after 70 seconds the phase ends.
                    if (now - GameController.startTime < 10000L) {
                        GameController.timeStage = 0;
                    } else if (now - GameController.startTime < 20000L) {
                        GameController.timeStage = 1;
                    } else if (now - GameController.startTime < 30000L) {
                        GameController.timeStage = 2;
                    } else if (now - GameController.startTime < 40000L) {
                        GameController.timeStage = 3;
                    } else if (now - GameController.startTime < 50000L) {
                        GameController.timeStage = 4;
                    } else if (now - GameController.startTime < 60000L) {
                        GameController.timeStage = 5;
                    } else if (now - GameController.startTime > 70000L) {
                        GameController.timeStage = 6;
                        GameController.subPhase = 1;
                    }

                    // Spawning runs in batches. Each tick places at most one actor of type 21002
                    // at a fixed point, and retries counts only successful placements. After 8,
                    // waiting is set and spawning stops until retries drops to 0 or below. This
                    // class lowers retries only through resetState.
                    if (GameController.waiting) {
                        if (GameController.retries <= 0) {
                            GameController.waiting = false;
                        }
                    } else if (GameController.retries < 8) {
                        // A blocked spawn cell does not count, so the same tick is retried on the
                        // next call.
                        if (placeActor(Stage.getMap(), 21002, new Point(23, 10))) {
                            ++GameController.retries;
                        }
                    } else {
                        GameController.waiting = true;
                    }
                }
                break;
            }
            case 1: {
                // In chapters 1 to 3, subphase 1 requests pending action 2 * chapter + 1, so 3, 5
                // or 7. The request is repeated on every tick while the subphase lasts.
                if (GameController.subPhase == 1) {
                    setPendingAction((byte) 3);
                }
                break;
            }
            case 2: {
                if (GameController.subPhase == 1) {
                    setPendingAction((byte) 5);
                }
                break;
            }
            case 3: {
                if (GameController.subPhase == 1) {
                    setPendingAction((byte) 7);
                }
                break;
            }
        }

    }

    /**
     * Calls die on each listed actor. A hero set through setHero is not in this list and is not
     * affected.
     */
    public void updateActors() {
        int i;
        for (i = 0; i < actors.size(); ++i) {
            ((Human) actors.elementAt(i)).die();
        }
    }

    public void playChopAnimation() {
        // The action length grows with rank and level. Rank 0 at level 1 gives (0 + 1) * 5 + 1 * 5
        // = 10, and rank 2 at level 3 gives 15 + 15 = 30.
        int duration = (rank + 1) * 5 + level * 5;
        hero.doAction("chopat", duration, 0);
    }

    public void playFlashAnimation() {
        // Level 4 gives a length of 20.
        hero.doAction("flash", level * 5, 0);
    }

    public void resetHero() {
        hero.heal();
    }

    public void pauseHero() {
        hero.restoreStamina();
    }

    /**
     * The only hero method here that checks for a missing hero first. The other hero methods throw
     * NullPointerException if setHero has not been called, or after clearAll.
     */
    public void prepareHero() {
        if (hero != null) {
            hero.idle();
        }

    }

    public void playStopAnimation() {
        hero.doAction("stop");
    }

    /**
     * Returns the result of the hero's move call for the given action code.
     */
    public boolean tryHeroAction(byte actionType) {
        return hero.move(actionType);
    }

    /**
     * Returns null on any RecordStoreException, such as a missing store when create is false or a
     * full store. Callers must check for null.
     */
    private static RecordStore openStore(String storeName, boolean create) {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(storeName, create);
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }

        return recordStore;
    }

    /**
     * Raises pendingFlag together with the action code so that the consumer sees a new request.
     * This class does not lower pendingFlag except in resetState.
     */
    public static void setPendingAction(byte action) {
        pendingAction = action;
        pendingFlag = 1;
    }

    public void wakeActors() {
        for (int i = 0; i < actors.size(); ++i) {
            ((Human) actors.elementAt(i)).stand(true);
        }
    }

    /**
     * Sends the same move call that tryHeroAction sends, to every listed actor, and discards each
     * result. The hero is not included.
     */
    public void setAllActorsState(byte newState) {
        for (int i = 0; i < actors.size(); ++i) {
            ((Human) actors.elementAt(i)).move(newState);
        }
    }

    /**
     * Links the handler back to this controller before updateTurn starts updating it.
     */
    public void addBuilding(Lumberjack handler) {
        handler.setWorld(this);
        handlers.addElement(handler);
    }

    /**
     * Keyed by uid, so a second building with the same uid replaces the first in the map.
     */
    public void registerBuilding(Actor actor) {
        actor.setGame(this);
        buildingsById.put(new Integer(actor.getUid()), actor);
    }

    /**
     * The map is keyed by hash code, but the list accepts duplicates. Adding the same actor twice
     * leaves two list entries and one map entry.
     */
    public void addActor(Human actor) {
        actor.setGame(this);
        actors.addElement(actor);
        actorsById.put(new Integer(actor.getHashCode()), actor);
    }

    /**
     * Applies the level bonus on top of the hero's current maxima. At level 3 that adds 40 hp and
     * 20 stamina. It then refreshes fixedMaxHp before restoring carried values.
     */
    public void setHero(Human hero) {
        this.hero = hero;
        this.hero.setGame(this);
        this.hero.setMaxHp(this.hero.getMaxHp() + (level - 1) * 20);
        this.hero.setMaxStamina(this.hero.getMaxStamina() + (level - 1) * 10);
        GameController.fixedMaxHp = FixedMath.toFixed(this.hero.getMaxHp());
        // A positive supply replaces the hero's hp. Zero or below leaves the current hp.
        if (supply > 0) {
            this.hero.setHp(supply);
        }
        // -1000 means no stamina value is carried over. Any other value, including 0, is written
        // as stamina.
        if (unitId != -1000) {
            this.hero.setStamina(unitId);
        }

        // The hero is registered only in the id map, not in the actors list.
        actorsById.put(new Integer(this.hero.getHashCode()), this.hero);
    }

    /**
     * Reads the single byte stored in the BuyFlag record store. An empty store sets buyFlag to 0,
     * and a store error leaves buyFlag unchanged.
     */
    public static void loadBuyFlag() {
        byte[] data;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("BuyFlag", true);
            if (recordStore.getNumRecords() == 0) {
                buyFlag = 0;
                recordStore.closeRecordStore();
                return;
            }

            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            System.out.println("reading error");
            return;
        }

        // The record is copied into data before the store is closed, so parsing happens after the
        // store is released.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);

        try {
            buyFlag = dataStream.readByte();
            byteStream.close();
            byteStream = null;
            dataStream.close();
            dataStream = null;
        } catch (IOException ex) {
            System.out.println("read byte error");
        }
    }

    /**
     * Only removes the map entry; the layer cells are not changed here.
     */
    public void removeBuilding(Actor actor) {
        buildingsById.remove(new Integer(actor.getUid()));
    }

    /**
     * Removes every building of the given type and calls syncMap on each. It returns the position
     * of the last one in enumeration order, or null if none matched.
     */
    public Point collectBuildingReward(int type) {
        Point position = null;
        Enumeration enumeration = buildingsById.elements();

        while (enumeration.hasMoreElements()) {
            Actor actor = (Actor) enumeration.nextElement();
            if (actor.getType() == type) {
                position = actor.getPosition();
                actor.syncMap();
                buildingsById.remove(new Integer(actor.getUid()));
            }
        }

        return position;
    }

    /**
     * Matches on getKind, not on the hash-code key. Every actor of that kind is removed from both
     * the id map and the list, and each gets updateTiles. It returns the last matched position, or
     * null if none matched. The hero can match here because it is in actorsById.
     */
    public Point collectActorReward(int actorId) {
        Point position = null;
        Enumeration enumeration = actorsById.elements();

        while (enumeration.hasMoreElements()) {
            Human actor = (Human) enumeration.nextElement();
            if (actor.getKind() == actorId) {
                position = actor.getPosition();
                actor.updateTiles();
                actorsById.remove(new Integer(actor.getHashCode()));
                actors.removeElement(actor);
            }
        }

        return position;
    }

    /**
     * Removes the actor from both collections first and then calls updateTiles on it.
     */
    public void removeActor(Human actor) {
        actorsById.remove(new Integer(actor.getHashCode()));
        actors.removeElement(actor);
        actor.updateTiles();
    }

    /**
     * Deletes and recreates the store so that the one record added is the only record, which is
     * the record 1 that loadGame reads. Field order must match loadGame exactly: two bytes, a UTF
     * string, eight ints, a boolean, rank, three counter bytes, then one x,y int pair for each of
     * the 17 stage slots.
     */
    public static void saveGame() {
        deleteStore("OBRANOR_ODYSSUESII");
        RecordStore recordStore = openStore("OBRANOR_ODYSSUESII", true);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            dataStream.writeByte(chapter);
            dataStream.writeByte(stage);
            // A null name is written as the text "null" because writeUTF cannot write null, and
            // the field is set back to null straight after.
            if(saveName == null){
                saveName = "null";
            }
            dataStream.writeUTF(saveName);
            if(saveName.equals("null")){
                saveName = null;
            }
            dataStream.writeInt(mapWidth);
            dataStream.writeInt(mapHeight);
            dataStream.writeInt(progress);
            dataStream.writeInt(supply);
            dataStream.writeInt(unitId);
            dataStream.writeInt(level);
            dataStream.writeInt(score);
            dataStream.writeInt(lives);
            dataStream.writeBoolean(paused);
            dataStream.writeByte(rank);

            for(int i = 0; i < counters.length; ++i) {
                dataStream.writeByte(counters[i]);
            }

            // Empty slots are written as -10, -10.
            for(int i = 0; i < savedPoints.length; ++i) {
                if(savedPoints[i] == null) {
                    dataStream.writeInt(-10);
                    dataStream.writeInt(-10);
                }else{
                    dataStream.writeInt(savedPoints[i].x);
                    dataStream.writeInt(savedPoints[i].y);
                }
            }

            // Flush before toByteArray so that every written field is in the array.
            dataStream.flush();
            byte[] data = byteStream.toByteArray();
            byteStream.reset();
            recordStore.addRecord(data, 0, data.length);
            dataStream.close();
            byteStream.close();
            dataStream = null;
            byteStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The store is closed even when writing failed, as long as it was opened.
        if (recordStore != null) {
            closeStore(recordStore);
        }
    }

    /**
     * Setting 5 starts the per-tick work in updateTurn.
     */
    public static void setMode(byte gameMode) {
        mode = gameMode;
    }

    /**
     * Table of stage links for each chapter. Chapter 0 uses stages 1 to 3, chapter 1 stages 4 to
     * 7, chapter 2 stages 9 to 11, and chapter 3 stages 13 to 16. An event code with no entry for
     * the current stage does nothing. For example, in chapter 1 on stage 4, event 4 leads to stage
     * 7, and event 0 on stage 7 leads back to 4. Every link passes a null save name and goes
     * through changeStage's 5-second throttle.
     */
    public static void advanceStory(byte eventId, Point heroPos) {
        if(chapter == 0){
            if(stage == 1){
                switch(eventId){
                    case 6:
                        changeStage((byte) 2, null, heroPos);
                        break;
                    default:
                        break;
                }
            }else if(stage == 2){
                switch(eventId){
                    case 2:
                        changeStage((byte) 1, null, heroPos);
                        break;
                    case 6:
                        changeStage((byte) 3, null, heroPos);
                        break;
                    default:
                        break;
                }
            }
        }else if(chapter == 1){
            if(stage == 4){
                switch(eventId){
                    case 0:
                        changeStage((byte) 5, null, heroPos);
                        break;
                    case 4:
                        changeStage((byte) 7, null, heroPos);
                        break;
                    case 6:
                        changeStage((byte) 6, null, heroPos);
                        break;
                    default:
                        break;
                }
            }else if(stage == 5){
                switch(eventId){
                    case 4:
                        changeStage((byte) 4, null, heroPos);
                        break;
                    default:
                        break;
                }
            }else if(stage == 6){
                switch(eventId){
                    case 2:
                        changeStage((byte) 4, null, heroPos);
                        break;
                    default:
                        break;
                }
            }else if(stage == 7){
                switch(eventId){
                    case 0:
                        changeStage((byte) 4, null, heroPos);
                        break;
                    default:
                        break;
                }
            }
        }else if(chapter == 2){
            if(stage == 9){
                switch(eventId){
                    case 0:
                        changeStage((byte) 10, null, heroPos);
                        break;
                    default:
                        break;
                }
            }else if(stage == 10){
                switch(eventId){
                    case 2:
                        changeStage((byte) 11, null, heroPos);
                        break;
                    case 4:
                        changeStage((byte) 9, null, heroPos);
                        break;
                    default:
                        break;
                }
            }else if(stage == 11){
                switch(eventId){
                    case 6:
                        changeStage((byte) 10, null, heroPos);
                        break;
                    default:
                        break;
                }
            }
        }else if(chapter == 3){
            if(stage == 13){
                switch(eventId){
                    case 0:
                        changeStage((byte) 15, null, heroPos);
                        break;
                    case 4:
                        changeStage((byte) 14, null, heroPos);
                        break;
                    default:
                        break;
                }
            }else if(stage == 14){
                switch(eventId){
                    case 0:
                        changeStage((byte) 13, null, heroPos);
                        break;
                    default:
                        break;
                }
            }else if(stage == 15){
                switch(eventId){
                    case 0:
                        changeStage((byte) 16, null, heroPos);
                        break;
                    case 4:
                        changeStage((byte) 13, null, heroPos);
                        break;
                    default:
                        break;
                }
            }else if(stage == 16){
                switch(eventId){
                    case 4:
                        changeStage((byte) 15, null, heroPos);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static {
        // Writes the same ids the array initialisers already hold.
        baseIds[0] = 31006;
        baseIds[1] = 31007;
        baseIds[2] = 31008;
        extraIds[0] = 31014;
        extraIds[1] = 31012;
        extraIds[2] = 31013;
        GameController.state = 0;
        GameController.level = 1;
        GameController.supply = 0;
        GameController.unitId = 0;
        GameController.progress = 0;
        GameController.hint = null;
        GameController.targetX = 0;
        GameController.targetY = 0;
        GameController.hintX = 0;
        GameController.hintY = 0;
        GameController.killCount = 0;
        GameController.fixedMaxHp = 0L;
        // Path i belongs to stage number i, so the index here must match the stage numbers used by
        // advanceStory.
        GameController.mapFiles[0] = "/data/00.map";
        GameController.mapFiles[1] = "/data/01.map";
        GameController.mapFiles[2] = "/data/02.map";
        GameController.mapFiles[3] = "/data/03.map";
        GameController.mapFiles[4] = "/data/04.map";
        GameController.mapFiles[5] = "/data/05.map";
        GameController.mapFiles[6] = "/data/06.map";
        GameController.mapFiles[7] = "/data/07.map";
        GameController.mapFiles[8] = "/data/08.map";
        GameController.mapFiles[9] = "/data/09.map";
        GameController.mapFiles[10] = "/data/10.map";
        GameController.mapFiles[11] = "/data/11.map";
        GameController.mapFiles[12] = "/data/12.map";
        GameController.mapFiles[13] = "/data/13.map";
        GameController.mapFiles[14] = "/data/14.map";
        GameController.mapFiles[15] = "/data/15.map";
        GameController.mapFiles[16] = "/data/16.map";
    }

    /**
     * Stores buyFlag as the single record of a recreated BuyFlag store. Errors are printed rather
     * than thrown.
     */
    public static void saveBuyFlag() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            dataStream.writeByte(buyFlag);
        } catch (IOException ex) {
            System.out.println("write byte error");
        }

        // The byte array is taken before the store operations, so the data to write is ready even
        // if they fail.
        byte[] data = byteStream.toByteArray();

        try {
            RecordStore.deleteRecordStore("BuyFlag");
            RecordStore recordStore = RecordStore.openRecordStore("BuyFlag", true);
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
            byteStream.close();
            byteStream = null;
            dataStream.close();
            dataStream = null;
        } catch (RecordStoreException ex) {
            System.out.println("writing error");
        } catch (IOException ex) {
            System.out.println("write byte error");
        }
    }
}
