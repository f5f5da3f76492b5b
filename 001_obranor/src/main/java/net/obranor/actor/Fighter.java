/*
 * Models one combatant that walks on a tile map and also fights in scripted exchanges of hits. Its
 * skills live in the actions Vector: clearHitFlags builds them per unit type, or load rebuilds
 * them from a stream, and updateIndices picks the selected skill plus its neighbours that still
 * have value. hitFlags is a charge bar: addCharge and markHits fill it, updateHits drains it, and
 * canMove checks the selected skill's cost against it. getStatusDraw produces the attacker's
 * command and damage, onEvent applies them to the defender, and draw advances the animation and
 * calls onPoseEnd, which updates the shared GameProgress fields. statusFlags packs four nibble
 * counters read by onEvent, getStatusDraw, pickAttack and the icon row in draw.
 */
package net.obranor.actor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import net.obranor.game.GameCanvas;
import net.obranor.game.GameProgress;
import net.obranor.game.Skill;
import net.obranor.game.actor.ActorManager;

/**
 * attach casts its Unit argument to Fighter, so both sides of an encounter must be Fighter
 * instances.
 */
public class Fighter implements Unit, Entity {

    /**
     * canMove, canAttackNow, tryMove and returnToStand compare the state field against these
     * values to refuse actions while an animation is in progress.
     */
    public static final byte ACTION_WALK = 0;
    public static final byte ACTION_STAND = 1;
    public static final byte ACTION_HIT = 2;
    public static final byte ACTION_MAGIC = 3;
    public static final byte ACTION_BEHIT = 4;
    public static final byte ACTION_DEAD = 5;
    public static final byte ACTION_RECOVERY = 6;
    public static final byte ACTION_BAZOOKA = 7;

    /**
     * POSE_0 to POSE_7 are the eight direction indices used by tryMove, directionTo and
     * turnAround, and they index the per-direction pose lists in skills; for example POSE_1 moves
     * +x and -y in tryMove.
     */
    public static final byte POSE_0 = 0;
    public static final byte POSE_1 = 1;
    public static final byte POSE_2 = 2;
    public static final byte POSE_3 = 3;
    public static final byte POSE_4 = 4;
    public static final byte POSE_5 = 5;
    public static final byte POSE_6 = 6;
    public static final byte POSE_7 = 7;
    public static final byte POSE_8 = 8;
    public static final byte POSE_9 = 9;
    public static final byte POSE_10 = 10;
    public static final byte POSE_11 = 11;

    /**
     * These ids select the skill list in clearHitFlags, the base damage in getStatusDraw and the
     * attack-choice rules in pickAttack.
     */
    public static final int UNIT_TYPE_1 = 21001;
    public static final int UNIT_TYPE_3 = 21003;
    public static final int UNIT_TYPE_4 = 21004;
    public static final int UNIT_TYPE_2 = 21002;
    public static final int UNIT_TYPE_5 = 21005;
    public static final int UNIT_TYPE_6 = 21006;
    public static final int UNIT_TYPE_8 = 21008;
    public static final int UNIT_TYPE_7 = 21007;
    private String label;
    private byte facing;
    private int unitType;
    private int level;
    private String soundName;
    private boolean player;
    private int cost;
    private int maxHp;
    private byte moveStep;
    private byte moveDistance;
    private boolean canAttack;
    private String motion;
    private int range;
    /**
     * Holds one NamedItemList per direction index; setPose looks up an animation by name in
     * skills[direction], so the slot for every direction used must be filled before any pose is
     * set.
     */
    private NamedItemList[] skills = null;

    /**
     * Kept within 0..maxHp by changeHp; isDead treats 0 as dead.
     */
    private int hp;
    /**
     * Charge accumulator: addCharge turns every moveStep units into one filled hitFlags slot and
     * drops the remainder when the bar is full.
     */
    private int tick;
    private Tile position = new Tile();
    private Tile prevPosition;
    /**
     * The tile whose place marks were last written to the map; tryMove compares it with position
     * to decide whether marks must be moved.
     */
    private Tile lastPosition = new Tile();
    private Tile spareTile = new Tile();
    private int offsetX;
    private int offsetY;
    private int spriteId;
    private AnimState currentPose;
    private byte state = ACTION_STAND;
    private byte direction;
    /**
     * Sub-tile pixel offset inside the current tile, kept in 0..tile size by updatePixelPos.
     */
    private int pixelX;
    private int pixelY;
    /**
     * Charge slots: the first hitCount entries are 1 and the rest 0. initHitFlags sizes the array
     * (4 for player, 5 otherwise), and it must run before any charge method.
     */
    private int[] hitFlags;
    private int hitCount = 0;
    private int baseOffsetY;
    private int lastX;
    // four 4-bit status counters, one per nibble
    private int statusFlags = 0;
    /**
     * Skill type of the last hit received, or -1. draw picks an effect animation from it and
     * resets it to -1 when that effect ends.
     */
    private int currentAttackType = -1;
    private boolean hitPending = false;
    /**
     * After a blocked move, updateAi keeps the turned-around direction: with stepLimit 1 the next
     * two updateAi calls walk that way before it re-aims at the target.
     */
    private boolean pendingMove = false;
    private int stepLimit = 1;
    private int stepCounter = 0;
    /**
     * Skill objects in order; selectedAction and the carousel indices are positions in this
     * Vector, and save/load keep the order.
     */
    public Vector actions = new Vector();

    public int cardIndex = 0;

    /**
     * Carousel indices set by updateIndices: statA mirrors the selected skill, and the others are
     * the nearest skills with value left, one and two steps forward and back.
     */
    public int statA = 0;
    public int nextIndex = 0;
    public int prevIndex = 0;
    public int nextNextIndex = 0;
    public int prevPrevIndex = 0;
    public int selectedAction = 0;

    /**
     * lastDamage is the number drawDamage floats up, and hitType chooses its colour (2 draws
     * yellow for a doubled hit).
     */
    private int lastDamage = 0;
    private int hitType = 0;

    private boolean showDamage = false;
    private boolean bonusUsed = false;

    /**
     * Static, so it is shared by every Fighter. attach advances it modulo 4 when the player-side
     * fighter is UNIT_TYPE_2, and pickAttack only allows that type's bonus skill when it is 0.
     */
    private static int sharedCounter;

    static {
        sharedCounter = 0;
    }

    /**
     * frameIndex records the animation frame last reported by ActorManager; blinkTime starts the
     * status-icon blink cycle; effectFrame counts how many times the hit-effect animation has
     * played.
     */
    private int frameIndex = 0;
    private long blinkTime = 0;
    private byte effectFrame;

    /**
     * The damage text starts at y 180 and rises one pixel per drawDamage call until it passes 150.
     */
    private int damageTextY = 180;

    /**
     * Builds the skill list for the unit type passed in, with addSkill(type, damage, value). An
     * unknown type adds nothing. Only the UNIT_TYPE_1 branch refreshes the carousel indices here,
     * and repeating a type merges into the existing entry instead of adding a new one.
     */
    public void clearHitFlags(int flags) {
        switch (flags) {
            case Fighter.UNIT_TYPE_1:
                addSkill(1, 2, 1);
                addSkill(2, 1, 1);
                addSkill(4, 3, 3);
                updateIndices(0);
                break;
            case Fighter.UNIT_TYPE_2:
                addSkill(0, 2, 1);
                addSkill(2, 1, 1);
                addSkill(4, 3, 1);
                break;
            case Fighter.UNIT_TYPE_3:
                addSkill(0, 2, 1);
                addSkill(2, 1, 1);
                addSkill(8, 3, 1);
                break;
            case Fighter.UNIT_TYPE_4:
                addSkill(0, 2, 1);
                addSkill(2, 1, 1);
                addSkill(9, 2, 1);
                addSkill(6, 2, 1);
                break;
            case Fighter.UNIT_TYPE_5:
                addSkill(0, 2, 1);
                addSkill(2, 1, 1);
                addSkill(10, 1, 1);
                break;
            case Fighter.UNIT_TYPE_6:
                addSkill(0, 2, 1);
                addSkill(2, 1, 1);
                addSkill(10, 1, 1);
                addSkill(11, 1, 1);
                break;
            case Fighter.UNIT_TYPE_7:
                addSkill(1, 2, 1);
                break;
            case Fighter.UNIT_TYPE_8:
                addSkill(0, 2, 1);
                addSkill(2, 1, 1);
                addSkill(10, 1, 1);
                addSkill(12, 2, 1);
                break;
        }
    }

    public void clearActions() {
        if (actions != null) {
            actions.removeAllElements();
        }
    }

    /**
     * Writes the count, then four ints per skill (type, getDamage(true), counter,
     * getValue(false)); load reads them back in the same order.
     */
    public void save(DataOutputStream dos) throws IOException {
        dos.writeInt(actions.size());

        for (Enumeration iter = actions.elements(); iter.hasMoreElements(); ) {
            Skill eActionData = (Skill) iter.nextElement();
            dos.writeInt(eActionData.getSkillType());
            dos.writeInt(eActionData.getDamage(true));
            dos.writeInt(eActionData.getCounter());
            dos.writeInt(eActionData.getValue(false));
            eActionData = null;
        }
    }

    /**
     * Rebuilds each skill through addSkill and then restores its counter separately, since
     * Skill.reset takes no counter. With zero records, updateIndices then throws
     * ArithmeticException on its modulo by actions.size().
     */
    public void load(DataInputStream dis) throws IOException {

        int size = dis.readInt();
        actions.removeAllElements();
        for (int i = 0; i < size; i++) {
            int skillType = dis.readInt();
            int damage = dis.readInt();
            int counter = dis.readInt();
            int value = dis.readInt();
            addSkill(skillType, damage, value);
            Skill eActionData = (Skill) actions.elementAt(i);
            eActionData.setCounter(counter);

        }
        updateIndices(0);

    }

    /**
     * GameProgress.counter ends as the index of the skill that was touched: -1 at first, the
     * existing index when the type is already present, or the new last index. For an existing type
     * only the value is added through addRemaining, and the damage argument is ignored.
     */
    public void addSkill(int skill, int damage, int value) {
        GameProgress.counter = -1;
        for (Enumeration list_iter = (Enumeration) actions.elements(); list_iter.hasMoreElements(); ) {

            Skill action = (Skill) list_iter.nextElement();
            if (action.getSkillType() == skill) {
                if (skill != 0 || skill != 1 || skill != 2) {
                    GameProgress.counter = actions.indexOf(action);
                    action.addRemaining(value);
                }
                return;
            }
        }

        Skill eActionData = new Skill();
        eActionData.reset(skill, damage, value);
        actions.addElement(eActionData);
        GameProgress.counter = actions.size() - 1;
    }

    /**
     * Pays the selected skill's cost by clearing getDamage(false) slots from the top of the bar.
     * For example, with hitCount 3 and cost 2, slots 2 and 1 are cleared and hitCount becomes 1;
     * if hitCount reaches 0, slot 0 is cleared again for the remaining iterations.
     */
    public void updateHits() {
        Skill action = (Skill) actions.elementAt(selectedAction);
        int hits_count = action.getDamage(false);
        for (int i = 0; i < hits_count; i++) {
            hitCount--;
            if (hitCount < 0) {
                hitCount = 0;
            }
            hitFlags[hitCount] = 0;
        }
        if (!player) {
            action.consume();
        }
    }

    /**
     * Searches forward from cnt, wrapping around, for the first skill whose value is above 0 and
     * selects it. The neighbours are then searched forward and backward from it. Example with
     * values [1,0,2,1] and cnt 0: selected 0, next 2, nextNext 3, prev 3, prevPrev 2. If no skill
     * has value, the previous selection stays; cnt must be a valid index.
     */
    public void updateIndices(int cnt) {
        int index = cnt;

        for (int i = 0; i < actions.size(); i++) {
            Skill current_action = (Skill) actions.elementAt(index);
            if (current_action.getValue(false) > 0) {
                selectedAction = index;
                statA = index;
                break;
            }else{
                index++;
                index = (index) % actions.size();
            }
        }
        

        // Each loop visits at most actions.size() entries, so with only one usable skill every
        // index points to it.
        index = (statA + 1) % actions.size();
        for (int i = 0; i < actions.size(); i++) {
            Skill next_action = (Skill) actions.elementAt(index);
            if (next_action.getValue(false) > 0) {
                nextIndex = index;
                break;
            }else{
                index++;
                index = (index) % actions.size();
            }
        }
        
        index = (nextIndex + 1) % actions.size();
        for (int i = 0; i < actions.size(); i++) {
            Skill next_action = (Skill) actions.elementAt(index);
            if (next_action.getValue(false) > 0) {
                nextNextIndex = index;
                break;
            }else{
                index++;
                index = (index) % actions.size();
            }
        }

        // The backward search wraps from -1 to the last index before reading, which is why the
        // bound check comes first.
        index = statA - 1;
        for (int i = 0; i < actions.size(); i++) {
            if (index < 0) {
                index = actions.size() - 1;
            }
            Skill prev_action = (Skill) actions.elementAt(index);
            if (prev_action.getValue(false) > 0) {
                prevIndex = index;
                break;
            }
            index--;
        }
        
        index = prevIndex - 1;
        for (int i = 0; i < actions.size(); i++) {
            if (index < 0) {
                index = actions.size() - 1;
            }
            Skill prev_action = (Skill) actions.elementAt(index);
            if (prev_action.getValue(false) > 0) {
                prevPrevIndex = index;
                break;
            }
            index--;
        }
        
    }

    public void changeHp(int n) {
        hp += n;
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (hp < 0) {
            hp = 0;
        }
    }

    /**
     * Example: with moveStep 10, tick 5 and n 27, tick becomes 32, three slots fill, and 2
     * remains. Once the bar is full, tick is zeroed so extra charge is discarded.
     */
    public void addCharge(int n) {
        if (hitCount == hitFlags.length) {
            tick = 0;
            return;
        }
        tick += n;
        while (tick >= moveStep && hitCount < hitFlags.length) {
            tick -= moveStep;
            hitFlags[hitCount++] = 1;
        }
        if (hitCount == hitFlags.length) {
            tick = 0;
        }
    }

    /**
     * The guard only compares n with the array length, not with the free space, so n larger than
     * length minus hitCount runs past the end and throws ArrayIndexOutOfBoundsException.
     */
    public void markHits(int n) {
        if (n > hitFlags.length) {
            return;
        }
        for (int k = 0; k < n; k++) {
            hitFlags[hitCount++] = 1;
        }
    }

    /**
     * A false argument leaves the existing array as it is; hitCount is not reset here.
     */
    public void initHitFlags(boolean t) {
        if (t) {
            if (player) {
                hitFlags = new int[4];
            } else {
                hitFlags = new int[5];
            }
        }
    }

    public int[] getHitFlagsArray() {
        return hitFlags;
    }

    public void setLabel(String s) {
        label = s;
    }

    public void setFacing(byte n) {
        facing = n;
    }

    public void setUnitType(int type) {
        unitType = type;
    }

    public void setLevel(int n) {
        level = n;
    }

    public void setSoundName(String s) {
        soundName = s;
    }

    public void setPlayer(boolean p) {
        player = p;
    }

    public boolean isPlayer() {
        return player;
    }

    public void setCost(int cost_) {
        cost = cost_;
    }

    /**
     * Also refills hp, so setting maxHp restores full health.
     */
    public void setMaxHp(int max_) {
        maxHp = max_;
        hp = maxHp;
    }

    /**
     * Zeroes tick, so any partial charge is lost when the step changes.
     */
    public void setMoveStep(byte step) {
        moveStep = step;
        tick = 0;
    }

    public void setMoveDistance(byte distance) {
        moveDistance = distance;
    }

    public void setCanAttack(boolean canAttack_) {
        canAttack = canAttack_;
    }

    public void setMotion(String motion_) {
        motion = motion_;
    }

    public void setRange(int range_) {
        range = range_;
    }

    /**
     * Allocates eight slots, one per direction index POSE_0..POSE_7.
     */
    public void allocSkills(int capacity) {
        skills = new NamedItemList[8];
    }

    public void setPoseSets(NamedItemList[] list) {
        skills = list;
    }

    /**
     * The list's own getIndex() decides which direction slot it fills.
     */
    public void setPoseSet(NamedItemList list) {
        skills[list.getIndex()] = list;
    }

    /**
     * Only one slot changes: an empty target receives the source list, otherwise the source slot
     * receives the target's list, so both slots end up holding the same reference.
     */
    public void swapPoseSet(int from, int to) {
        NamedItemList list = skills[to];
        if (list == null) {
            skills[to] = skills[from];
        } else {
            skills[from] = list;
        }
    }

    public void setPrevPosition(Tile pos) {
        prevPosition = pos.copy();
    }

    /**
     * Stores the caller's Tile object itself, so later moves change it in place, while
     * lastPosition gets an independent copy.
     */
    public void setPosition(Tile pos) {
        position = null;
        lastPosition = null;
        position = pos;
        lastPosition = position.copy();
    }

    public void setOffsetY(int offset) {
        offsetY = offset;
    }

    public void setOffsetX(int ox) {
        offsetX = ox;
    }

    public int getOffsetXValue() {
        return offsetX;
    }

    public int getOffsetYValue() {
        return offsetY;
    }

    public int getTickValue() {
        return tick;
    }

    public int getHpValue() {
        return hp;
    }

    public int getMaxHp() {
        return maxHp;
    }

    /**
     * Assigned lazily from GameProgress.nextRandom; 0 means not yet assigned, so a random result
     * of 0 is drawn again on the next call.
     */
    public int getSpriteId() {
        if (spriteId == 0) {
            spriteId = GameProgress.nextRandom();
        }
        return spriteId;
    }

    public Tile positionRef() {
        return position;
    }

    public Tile prevPositionRef() {
        return prevPosition;
    }

    public int getLastX() {
        return lastX;
    }

    /**
     * Returns baseOffsetY, not the offsetY set by setOffsetY; getOffsetYValue returns the latter.
     */
    public int getOffsetY() {
        return baseOffsetY;
    }

    public int getPixelX() {
        return pixelX;
    }

    public int getPixelY() {
        return pixelY;
    }

    public NamedItemList getPoseSet(int dir) {
        return skills[dir];
    }

    public Skill currentAction() {
        return (Skill) actions.elementAt(selectedAction);
    }

    /**
     * getState, getKind, isActive and isVisible return constants; the real action state is in
     * getStateValue.
     */
    public byte getState() {
        return 0;
    }

    public int getId() {
        return unitType;
    }

    public boolean isDead() {
        return hp <= 0;
    }

    public byte getKind() {
        return 0;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isVisible() {
        return false;
    }

    /**
     * Starts an encounter only when exactly one of the two is a player. That sets the transition
     * fields, resets the player-side bonusUsed, records the player-side fighter in
     * GameProgress.otherStage, and makes the two stand facing each other (player side POSE_4, the
     * other POSE_0). With two fighters on the same side, only the damage display and otherStage
     * are cleared.
     */
    public void attach(Unit other) {
        if (other.getState() == 1) {
            return;
        }
        if (GameProgress.getState() == 9) {
            return;
        }
        showDamage = false;
        ((Fighter) other).showDamage = false;
        GameProgress.otherStage = null;
        if ((player && !((Fighter) other).isPlayer()) || (!player && ((Fighter) other).isPlayer())) {
            if (player) {
                bonusUsed = false;
            } else {
                ((Fighter) other).bonusUsed = false;
            }

            GameCanvas.transitioning = true;
            GameProgress.flag = 9;

            if (player) {
                if (unitType == Fighter.UNIT_TYPE_2) {
                    sharedCounter = (sharedCounter + 1) % 4;
                }
                GameProgress.otherStage = this;
                setPose("stand", ACTION_STAND, POSE_4);
                ((Fighter) other).setPose("stand", ACTION_STAND, POSE_0);

            } else {
                if (((Fighter) other).unitType == Fighter.UNIT_TYPE_2) {
                    sharedCounter = (sharedCounter + 1) % 4;
                }
                GameProgress.otherStage = (Fighter) other;
                setPose("stand", ACTION_STAND, POSE_0);
                ((Fighter) other).setPose("stand", ACTION_STAND, POSE_4);
            }

        }
    }

    public int selectedIndex() {
        return selectedAction;
    }

    public int getUnitType() {
        return unitType;
    }

    public byte getStateValue() {
        return state;
    }

    public byte getDirectionValue() {
        return direction;
    }

    public void update() {
    }

    /**
     * Besides the state gates, returns true only when the first cost slots of hitFlags are all
     * set. For example, with cost 2 and hitFlags [1,0,…] it returns false. A player fighter
     * re-chooses its skill through pickAttack first, so the check applies to the new choice.
     */
    public boolean canMove() {
        if (state == ACTION_MAGIC || state == ACTION_BEHIT || state == ACTION_DEAD) {
            return false;
        }

        if (GameProgress.mode > 0) {
            return false;
        }

        if (hp <= 0) {
            return false;
        }

        if (player) {
            pickAttack();
        }
        int idx = 0;

        Skill current = (Skill) actions.elementAt(selectedAction);
        int damageNum = current.getDamage(false);
        for (int i = 0; i < damageNum; i++) {
            if (hitFlags[idx] == 0) {
                return false;
            }
            idx++;
        }

        return true;
    }

    /**
     * Shares canMove's gates, also refuses during ACTION_HIT, and ignores the charge bar.
     */
    public boolean canAttackNow() {
        if (state == ACTION_HIT || state == ACTION_MAGIC || state == ACTION_DEAD || state == ACTION_BEHIT) {
            return false;
        }

        if (GameProgress.mode > 0) {
            return false;
        }

        if (hp <= 0) {
            return false;
        }

        return true;
    }

    // actionType: skill type in the upper bits, hit kind in the lowest two
    public void onEvent(Entity attacker, String motion, int amount, int actionType) {
        // A damaging hit raises pendingSwap (non-player target) or pendingBlock (player target); a
        // zero hit other than type 8 instead lowers GameProgress.mode straight away, since no hurt
        // animation will end to lower it.
        if (amount > 0) {
            if (!player) {
                GameProgress.pendingSwap = true;
            } else {
                GameProgress.pendingBlock = true;
            }
        } else {
            if ((actionType >> 2) != 8) {
                GameProgress.mode--;
            }
        }

        // Splits the encoding produced by getStatusDraw: for example, cmd 2 gives type 0 and
        // hitType 2, a doubled physical hit.
        currentAttackType = (actionType >> 2);

        hitType = actionType & 3;
        frameIndex = 0;

        switch (currentAttackType) {
            case 0:
            case 1:
            case 5:
                // A physical hit is softened when this fighter has nibble-1 points and the
                // attacker's nibble 3 is empty. It uses one point, halves a doubled hit and marks
                // it single, then takes 60%: amount 100 with hitType 2 becomes 50, then 30. The
                // defender gains amount/10 charge either way.
                if (((statusFlags & 240) != 0) && ((((Fighter) attacker).statusFlags & 61440) == 0)) {
                    statusFlags -= 16;
                    if (hitType == 2) {
                        amount = amount / 2;
                        hitType = 1;
                    }
                    amount = amount * 60 / 100;
                    setPose("recovery", (byte) 11, direction);
                } else {
                    setPose("behit", (byte) 3, direction);
                }
                addCharge(amount / 10);
                break;
            // Types 6, 11 and 12 use one nibble-2 point for the same 60% cut and start effect
            // animations 19, 18 and 17; draw later plays these to completion.
            case 6:
                if ((statusFlags & 3840) != 0) {
                    statusFlags -= 256;
                    amount = amount * 60 / 100;
                }
                addCharge(amount / 10);
                ActorManager.setActionFrame(19, 0, 0);
                break;
            case 7:
                // Type 7 deals damage equal to maxHp, which empties hp through changeHp whatever
                // the incoming amount.
                amount = maxHp;
                addCharge(amount / 10);
                ActorManager.setActionFrame(16, 0, 0);
                break;
            case 8:
                // Type 8 deals maxHp/20 and sets nibble 0 to 5, so getStatusDraw will drain
                // maxHp/33 on each of the next five calls; it adds no charge.
                amount = maxHp / 20;
                statusFlags = statusFlags & 0xfff0;
                statusFlags += 5;
                ActorManager.setActionFrame(20, 0, 0);
                break;
            case 11:
                if ((statusFlags & 3840) != 0) {
                    statusFlags -= 256;
                    amount = amount * 60 / 100;
                }
                addCharge(amount / 10);
                ActorManager.setActionFrame(18, 0, 0);
                break;
            case 12:
                if ((statusFlags & 3840) != 0) {
                    statusFlags -= 256;
                    amount = amount * 60 / 100;
                }
                addCharge(amount / 10);
                if (player) {
                    ActorManager.setActionFrame(17, 0, 0);

                } else {
                    ActorManager.setActionFrame(17, 1, 0);

                }
                break;
        }

        // Types not listed above apply the incoming amount unchanged, with no pose change and no
        // charge.
        lastDamage = amount;

        changeHp(-amount);
    }

    /**
     * Builds this fighter's outgoing attack as {cmd, amount}, where cmd is the skill type shifted
     * left by 2 plus a multiplier of 1 or 2, matching the split in onEvent. It first advances the
     * status counters, then pays the skill cost through updateHits.
     */
    public int[] getStatusDraw() {
        int cmd = 0;
        int amount = 0;
        // Damage over time: with maxHp 330 each tick removes 10 hp, shows 10, and adds 10/10 = 1
        // charge.
        if ((statusFlags & 15) > 0) {
            statusFlags -= 1;
            changeHp(-(maxHp / 33));

            showDamage = true;
            lastDamage = maxHp / 33;
            addCharge(lastDamage / 10);
        }
        // Nibble 3 is decremented before the double-hit check below, so a count of 1 is used up
        // without forcing a doubled hit on this call.
        if ((statusFlags >> 12) > 0) {
            statusFlags -= 4096;
        }

        cmd = (((Skill) actions.elementAt(selectedAction)).getSkillType()) << 2;
        updateHits();
        int multiplier = 1;
        frameIndex = 0;

        int atk = cmd >> 2;

        switch (atk) {
            case 0:
            case 1:
                // abs(nextInt() % 100) lies in 0..99, giving a 20% chance to double; an active
                // nibble 3 always doubles.
                if ((Math.abs(GameProgress.rng.nextInt() % 100) < 20) || ((statusFlags >> 12) != 0)) {
                    multiplier = 2;
                }

                // Example: UNIT_TYPE_1 doubled gives amount 120, cmd 0 + 2 = 2, and 35 charge to
                // itself.
                switch (unitType) {
                    case Fighter.UNIT_TYPE_1:
                        amount = multiplier * 60;
                        addCharge(35);
                        break;
                    case Fighter.UNIT_TYPE_2:
                        amount = multiplier * 40;
                        addCharge(20);
                        break;
                    case Fighter.UNIT_TYPE_3:
                        amount = multiplier * 80;
                        addCharge(20);
                        break;
                    case Fighter.UNIT_TYPE_4:
                        amount = multiplier * 45;
                        addCharge(20);
                        break;
                    case Fighter.UNIT_TYPE_5:
                        amount = multiplier * 70;
                        addCharge(20);
                        break;
                    case Fighter.UNIT_TYPE_6:
                        amount = multiplier * 40;
                        addCharge(20);
                        break;
                    case Fighter.UNIT_TYPE_7:
                        amount = multiplier * 50;
                        addCharge(20);
                        break;
                    case Fighter.UNIT_TYPE_8:
                        amount = multiplier * 100;
                        addCharge(20);
                        break;
                }

                setPose("hit", ACTION_HIT, direction);
                break;
            case 2:
                // Clearing nibble 1 with 0xff0f and adding 48 sets that counter to exactly 3,
                // discarding any leftover points.
                statusFlags = statusFlags & 0xff0f;
                statusFlags = (statusFlags + 48);

                setPose("magic", (byte) 9, direction);
                break;
            case 4:
                // Restores full health with no amount sent to the target.
                hp = maxHp;

                setPose("magic", (byte) 9, direction);
                break;
            case 5:
                amount = 200;
                setPose("bazookahit", ACTION_HIT, direction);
                break;
            case 6:
                amount = 150;
                setPose("magic", (byte) 9, direction);
                break;
            case 7:
                amount = 1000;
                setPose("magic", (byte) 9, direction);
                break;
            case 8:
                setPose("magic", (byte) 9, direction);
                break;
            case 9:
                // 0xfff keeps the three low nibbles and 16384 places 4 in nibble 3: four
                // guaranteed doubled hits, counted down at the start of each call.
                statusFlags = statusFlags & 0xfff;
                statusFlags = (statusFlags + 16384);
                setPose("magic", (byte) 9, direction);
                break;
            case 10:
                // Sets nibble 2 to 3, giving three softened hits of types 6, 11 or 12.
                statusFlags = statusFlags & 0xf0ff;
                statusFlags = (statusFlags + 768);
                setPose("magic", (byte) 9, direction);
                break;
            case 11:
                amount = 250;
                setPose("magic", (byte) 9, direction);
                break;
            case 12:
                amount = 250;
                setPose("magic", (byte) 9, direction);
                break;
        }

        cmd += multiplier;

        int[] res = {cmd, amount};
        return res;
    }

    public void reset() {
        returnToStand(false);
    }

    /**
     * Without forceReset, an attack, hurt or death pose is left running; the motion string is
     * cleared whenever the stand pose is requested.
     */
    public void returnToStand(boolean forceReset) {
        if (!forceReset && (state == ACTION_BEHIT || state == ACTION_DEAD || state == ACTION_MAGIC || state == ACTION_HIT)) {
            return;
        }
        motion = "";
        setPose("stand", ACTION_STAND, direction);
    }

    /**
     * Runs after every drawActor call and acts only once a non-looping animation has finished. A
     * finished death pose signals the game through busy or moveCount and stays. A finished attack
     * pose flips the turn flags and lowers mode. A finished hurt pose shows the damage, clears the
     * pending flags, lowers mode and switches to death if hp is 0; otherwise the fighter returns
     * to standing.
     */
    private void onPoseEnd(AnimState pose, boolean childTerminated) {

        if (childTerminated && !pose.isLooping()) {

            if (pose.getName().equals("dead")) {
                if (player) {
                    if (GameProgress.getState() == 13) {
                        GameProgress.busy = true;
                    } else {
                        GameProgress.moveCount = 2;
                    }
                } else {
                    GameProgress.moveCount = 3;
                }
                return;
            }

            if (pose.getName().equals("hit") || pose.getName().equals("magic") || pose.getName().equals("bazookahit")) {
                GameProgress.isEnemyMove = !GameProgress.isEnemyMove;
                GameProgress.isPlayerMove = !GameProgress.isPlayerMove;
                GameProgress.mode--;
                if (GameProgress.getState() == 13) {
                    GameProgress.busy = true;
                }
            }

            if (pose.getName().equals("behit") || pose.getName().equals("recovery")) {
                showDamage = true;
                GameProgress.pendingBlock = false;
                GameProgress.pendingSwap = false;
                GameProgress.mode--;

                if (hp <= 0) {
                    if (player) {
                        setPose("dead", (byte) 4, POSE_4);
                    } else {
                        setPose("dead", (byte) 4, POSE_0);
                    }
                    return;
                }
            }

            returnToStand(true);
        }

    }

    /**
     * Writes the place layer at the current tile for layers 0..2, passing -1 for layer 1 and 0 for
     * the others.
     */
    public void drawRange() {
        int ly = 0;
        for (int i = 0; i < 3; i++) {
            ly = 0;
            if (i == 1) {
                ly = -1;
            }
            MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, position.col, position.row, i, ly, offsetX, offsetY, ly);
        }
    }

    public void redrawTiles(Tile before, Tile after) {
        int ly = 0;
        for (int i = 0; i < 3; i++) {
            ly = 0;

            if (i == 1) {
                ly = -1;
            }

            MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, before.col, before.row, i, ly, offsetX, offsetY, ly);
        }
    }

    /**
     * In battle the actor is drawn at a fixed screen offset, followed by status icons, damage text
     * and any hit effect. On the map, the screen position comes from the tile indices (row along
     * x, col along y), the map offsets and the sub-tile pixel offset. Every path ends in
     * onPoseEnd, so pose transitions happen while drawing.
     */
    public void draw(Graphics gc, int x, int y, long delta, boolean inBattle) {
        // A missing pose is replaced with the stand pose; otherwise ActorManager is told which
        // frame to show for this pose.
        if (currentPose == null) {
            returnToStand(true);
        } else {
            ActorManager.setActionFrame(facing, currentPose.getIndex(), frameIndex);
        }

        int index = -1;

        if (inBattle) {

            boolean finished = false;
            if (unitType == Fighter.UNIT_TYPE_8) {
                finished = ActorManager.drawActor(gc, facing, -x, -(y + 15));
            } else {
                finished = ActorManager.drawActor(gc, facing, -x, -y);
            }
            frameIndex = ActorManager.getFrameIndex(facing);

            onPoseEnd(currentPose, finished);

            gc.setClip(0, 0, 240, 240);

            // one blinking icon per active status nibble
            if (player) {
                int pos_x_var = 0;
                int blinkColor = 0;
                
                 if(blinkTime == 0) {
                    blinkTime = System.currentTimeMillis();
                }

                // Within each roughly 300 ms cycle, icons use source column 16 only between 100
                // and 200 ms and column 0 the rest of the time.
                if((System.currentTimeMillis() - blinkTime) < 100) {
                    blinkColor = 0;
                }else if((System.currentTimeMillis() - blinkTime) < 200) {
                    blinkColor = 16;
                }else if((System.currentTimeMillis() - blinkTime) > 300) {
                    blinkTime = 0;
                }

                // Icon row i*16 in iconImage stands for nibble i. Active icons stack downward from
                // y 38 with no gaps: x 222 for the player side, x 2 for the other.
                for (int i = 0; i < 4; i++) {
                    if (((statusFlags >> (i * 4)) & 15) != 0) {
                        gc.drawRegion(GameCanvas.iconImage, blinkColor, i * 16, 16, 16, 0, 222, 38 + pos_x_var * 16, 0);
                        pos_x_var++;
                    }
                }
            } else {
                int pos_x_var = 0;
                int blinkColor = 0;
                
                 if(blinkTime == 0) {
                    blinkTime = System.currentTimeMillis();
                }

                if((System.currentTimeMillis() - blinkTime) < 100) {
                    blinkColor = 0;
                }else if((System.currentTimeMillis() - blinkTime) < 200) {
                    blinkColor = 16;
                }else if((System.currentTimeMillis() - blinkTime) > 300) {
                    blinkTime = 0;
                }

                for (int i = 0; i < 4; i++) {
                    if (((statusFlags >> (i * 4)) & 15) != 0) {
                        gc.drawRegion(GameCanvas.iconImage, blinkColor, i * 16, 16, 16, 0, 2, 38 + pos_x_var * 16, 0);
                        pos_x_var++;
                    }
                }
            }

            index = -1;
            switch (currentAttackType) {
                case 6:
                    index = 19;
                    break;
                case 7:
                    index = 16;
                    break;
                case 8:
                    index = 20;
                    break;
                case 11:
                    index = 18;
                    break;
                case 12:
                    index = 17;
                    break;
            }

            if (lastDamage > 0) {
                drawDamage(gc);
            }

            // The effect plays twice. The first finish restarts it and sets effectFrame to 1. The
            // second clears the attack type and pending flags, lowers mode and shows the damage,
            // then switches to death if hp is 0. The non-player variant of effect 17 restarts with
            // action 1.
            if (index != -1) {
                finished = ActorManager.drawActor(gc, index, -x, -y + 20);
                gc.setClip(0, 0, 176, 208);

                if (finished) {
                    if (effectFrame == 1) {
                        effectFrame = 0;
                        currentAttackType = -1;
                        GameProgress.pendingBlock = false;
                        GameProgress.pendingSwap = false;
                        GameProgress.mode--;
                        showDamage = true;
                        if (hp <= 0) {
                            frameIndex = 0;
                            if (player) {
                                setPose("dead", (byte) 4, POSE_4);
                            } else {
                                setPose("dead", (byte) 4, POSE_0);
                            }
                            return;
                        }
                    } else {
                        if (!player && index == 17) {
                            ActorManager.setActionFrame(index, 1, 0);
                        } else {
                            ActorManager.setActionFrame(index, 0, 0);
                        }
                        effectFrame++;
                    }
                }
            }

            return;
        }

        // Example with tile width 16, row 3, offsetY 1 and pixelX 4: px = 48 + 8 + 4 = 60, before
        // adding x.
        int px = (position.row * Tile.getTileWidth()) + (offsetY * (Tile.getTileWidth()) / 2);
        int py = (position.col * Tile.getTileHeight()) + (offsetX * (Tile.getTileHeight()));

        px += pixelX;
        py += pixelY;

        px += x;
        py += y;

        boolean finished = ActorManager.drawActor(gc, facing, -px, -py);
        frameIndex = ActorManager.getFrameIndex(facing);

        onPoseEnd(currentPose, finished);
    }

    /**
     * Runs only while lastDamage is above 0. The text rises whether or not showDamage is set, and
     * after 31 calls (180 down to 149) all damage display fields reset.
     */
    private void drawDamage(Graphics gc) {
        int col = 0x00ff0000;

        if (hitType == 2) {
            col = 0x00ffff00;
        }

        gc.setColor(col);
        damageTextY--;
        if ((player) && (showDamage)) {
            gc.drawString("-" + lastDamage, 190, damageTextY, 0);
        }
        if ((!player) && (showDamage)) {
            gc.drawString("-" + lastDamage, 50, damageTextY, 0);
        }
        if (damageTextY < 150) {
            showDamage = false;
            lastDamage = 0;
            hitType = 0;
            damageTextY = 180;
        }
    }

    /**
     * Once a pose exists, a call with the same direction and state does nothing, even for a
     * different pose name; a change looks the pose up and restarts it through
     * ActorManager.setAction. The very first pose is recorded without notifying ActorManager.
     */
    public void setPose(String pose, byte action, byte direction) {
        if (currentPose != null) {
            if (this.direction == direction && this.state == action) {
            } else {
                this.state = action;
                this.direction = direction;
                currentPose = getPoseSet(direction).find(pose);
                ActorManager.setAction(facing, currentPose.getIndex());
            }
        } else {
            this.state = action;
            this.direction = direction;
            currentPose = getPoseSet(direction).find(pose);
        }
    }

    /**
     * An even direction d becomes d-2 modulo 8 and an odd one becomes d-1: for example 0 and 7
     * become 6, and 1 and 2 become 0.
     */
    private void turnAround() {
        switch (direction) {
            case 0:
            case 7:
                direction = 6;
                break;
            case 1:
            case 2:
                direction = 0;
                break;
            case 3:
            case 4:
                direction = 2;
                break;
            case 5:
            case 6:
                direction = 4;
                break;
        }
    }

    /**
     * Clamps col against the map's row count and row against its column count, then moves the
     * place marks when the tile changed: each layer of the old tile is cleared, and its previous
     * value is written at the new tile (layer 0 with -1 as the last argument).
     */
    private void updateMapTile() {

        if (position.col > MapManager.getMapData().getRows() - 1) {
            position.col = MapManager.getMapData().getRows() - 1;
        } else if (position.col < 0) {
            position.col = 0;
        }

        if (position.row > MapManager.getMapData().getCols() - 1) {
            position.row = MapManager.getMapData().getCols() - 1;
        } else if (position.row < 0) {
            position.row = 0;
        }

        if ((lastPosition.row != position.row) || (lastPosition.col != position.col)) {
            for (int i = 0; i < 3; i++) {
                int val = MapManager.getMapData().getCellValue(MapArray.LAYER_PLACE, lastPosition.col, lastPosition.row, i);
                switch (i) {
                    case 0:
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, lastPosition.col, lastPosition.row, i, 0, offsetX, offsetY, 0);
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, position.col, position.row, i, val, offsetX, offsetY, -1);
                        break;
                    case 1:
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, lastPosition.col, lastPosition.row, i, 0, offsetX, offsetY, 0);
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, position.col, position.row, i, val, offsetX, offsetY, val);
                        break;
                    case 2:
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, lastPosition.col, lastPosition.row, i, 0, offsetX, offsetY, 0);
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, position.col, position.row, i, val, offsetX, offsetY, val);
                        break;
                }

            }

            lastPosition = position.copy();
        }
    }

    public boolean move(byte dir) {
        return tryMove(dir, true);
    }

    /**
     * Busy states refuse the move. Collision is checked only when updateDir is true; otherwise
     * moveResult stays 0 and the step always happens.
     */
    private boolean tryMove(byte dir, boolean updateDir) {
        if (state == ACTION_MAGIC || state == ACTION_HIT || state == ACTION_BEHIT || state == ACTION_DEAD) {
            return false;
        }
        setPose("walk", ACTION_WALK, dir);
        byte moveResult = 0;
        // Reassigns the walk pose directly, because setPose keeps the old pose when state and
        // direction already match.
        currentPose = getPoseSet(dir).find("walk");

        if (updateDir) {
            moveResult = MapManager.getMapData().checkMove(this, dir, position, offsetY, offsetX, 1);
        }

        // A blocked move in game state 8 turns the fighter around and starts the pendingMove
        // countdown used by updateAi; result 1 also refreshes the map marks. A blocked move in any
        // other state falls through without moving but still returns true.
        if (moveResult != 0 && GameProgress.getState() == 8) {
            if (GameProgress.getState() == 8) {
                turnAround();
            }
            pendingMove = true;
            stepCounter = 0;
            if (moveResult == 1) {
                updateMapTile();
            }
            return false;
        }

        // Each direction adds moveDistance pixels: 0 is +x, 2 is -y, 4 is -x, 6 is +y, and the odd
        // directions combine their neighbours.
        switch (dir) {
            case POSE_0:
                if (moveResult == 0) {
                    pixelX += moveDistance;
                }

                break;
            case POSE_1:
                if (moveResult == 0) {
                    pixelX += moveDistance;
                    pixelY -= moveDistance;
                }
                break;
            case POSE_2:
                if (moveResult == 0) {
                    pixelY -= moveDistance;
                }
                break;
            case POSE_3:
                if (moveResult == 0) {
                    pixelX -= moveDistance;
                    pixelY -= moveDistance;
                }
                break;
            case POSE_4:
                if (moveResult == 0) {
                    pixelX -= moveDistance;
                }
                break;
            case POSE_5:
                if (moveResult == 0) {
                    pixelX -= moveDistance;
                    pixelY += moveDistance;
                }
                break;
            case POSE_6:
                if (moveResult == 0) {
                    pixelY += moveDistance;
                }
                break;
            case POSE_7:
                if (moveResult == 0) {
                    pixelX += moveDistance;
                    pixelY += moveDistance;
                }
                break;
        }

        // Turns pixel overflow into a tile step, then clamps the tile and moves the place marks,
        // as updateMapTile does.
        updatePixelPos();

        if (position.col > MapManager.getMapData().getRows() - 1) {
            position.col = MapManager.getMapData().getRows() - 1;
        } else if (position.col < 0) {
            position.col = 0;
        }

        if (position.row > MapManager.getMapData().getCols() - 1) {
            position.row = MapManager.getMapData().getCols() - 1;
        } else if (position.row < 0) {
            position.row = 0;
        }

        if ((lastPosition.row != position.row) || (lastPosition.col != position.col)) {
            for (int i = 0; i < 3; i++) {
                int val = MapManager.getMapData().getCellValue(MapArray.LAYER_PLACE, lastPosition.col, lastPosition.row, i);
                switch (i) {
                    case 0:
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, lastPosition.col, lastPosition.row, i, 0, offsetX, offsetY, 0);
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, position.col, position.row, i, val, offsetX, offsetY, -1);
                        break;
                    case 1:
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, lastPosition.col, lastPosition.row, i, 0, offsetX, offsetY, 0);
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, position.col, position.row, i, val, offsetX, offsetY, val);
                        break;
                    case 2:
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, lastPosition.col, lastPosition.row, i, 0, offsetX, offsetY, 0);
                        MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, position.col, position.row, i, val, offsetX, offsetY, val);
                        break;
                }

            }

            lastPosition = position.copy();
        }

        return true;

    }

    /**
     * The range is inclusive (0..tile size) and leftover pixels are dropped. With tile width 16,
     * pixelX 14 plus 4 gives 18, which becomes 0 with row+1. temp preserves the pre-step tile in
     * lastPosition so tryMove sees the change.
     */
    public void updatePixelPos() {
        boolean update_pos = false;

        Tile temp = position.copy();

        if (pixelX > Tile.getTileWidth()) {
            pixelX = 0;
            position.row++;
            update_pos = true;
        } else if (pixelX < 0) {
            pixelX = Tile.getTileWidth();
            position.row--;
            update_pos = true;
        }

        if (pixelY > Tile.getTileHeight()) {
            pixelY = 0;
            position.col++;
            update_pos = true;
        } else if (pixelY < 0) {
            pixelY = Tile.getTileHeight();
            position.col--;
            update_pos = true;
        }

        if (update_pos) {
            lastPosition = temp;
        }
    }

    /**
     * Matches tryMove's axes: a greater row is +x (POSE_0) and a smaller col is -y (POSE_2). The
     * same tile keeps the current direction.
     */
    public byte directionTo(Tile pos) {
        if (pos.row > position.row && pos.col < position.col) {
            return POSE_1;
        } else if (pos.row > position.row && pos.col == position.col) {
            return POSE_0;
        } else if (pos.row > position.row && pos.col > position.col) {
            return POSE_7;
        } else if (pos.row == position.row && pos.col > position.col) {
            return POSE_6;
        } else if (pos.row < position.row && pos.col > position.col) {
            return POSE_5;
        } else if (pos.row < position.row && pos.col == position.col) {
            return POSE_4;
        } else if (pos.row < position.row && pos.col < position.col) {
            return POSE_3;
        } else if (pos.row == position.row && pos.col < position.col) {
            return POSE_2;
        }

        return direction;
    }

    /**
     * Both axis distances must be strictly below range: range 3 accepts targets up to 2 tiles away
     * on each axis, and range 1 only the same tile.
     */
    private boolean inRange(Fighter unit) {
        if ((Math.abs(position.row - unit.positionRef().row) < range) && (Math.abs(position.col - unit.positionRef().col) < range)) {
            return true;
        }
        return false;
    }

    /**
     * Applies only to player-flag fighters other than UNIT_TYPE_8. In game state 8, with
     * GameProgress.currentStage in range, the fighter faces it (unless a blocked-move countdown is
     * running) and steps; otherwise it stands.
     */
    public void updateAi() {
        if (!player || unitType == Fighter.UNIT_TYPE_8) {
            return;
        }

        byte directNo = (byte) Math.abs((GameProgress.rng.nextInt() % 100));

        if (inRange(GameProgress.currentStage) && (GameProgress.getState() == 8)) {
            byte directionToTarget = directionTo(GameProgress.currentStage.positionRef());
            if (!pendingMove) {
                direction = directionToTarget;
            }else{
                if(stepCounter >= stepLimit) {
                    stepCounter = 0;
                    pendingMove = false;
                }else{
                    stepCounter++;
                }
            }
            move(direction);

        } else {
            setPose("stand", ACTION_STAND, direction);
        }
    }

    /**
     * Picks a skill index using a random 0..99 roll and defaults to 0; UNIT_TYPE_1, 4 and 7 always
     * use 0. Cost is not checked here, since canMove checks it afterwards. With clearHitFlags'
     * lists, index 1 is skill type 2, which sets nibble 1.
     */
    public void pickAttack() {
        selectedAction = 0;
        int directNo = Math.abs((GameProgress.rng.nextInt() % 100));

        switch (unitType) {
            case UNIT_TYPE_2:
                if (directNo < 30) {
                    if (((statusFlags & 240) == 0) && (hitCount > 0)) {
                        selectedAction = 1;
                    }
                } else if ((directNo > 30) && directNo < 70 && hp < (maxHp / 5) && !bonusUsed && sharedCounter == 0) {
                    bonusUsed = true;
                    selectedAction = 2;
                }
                break;
            case UNIT_TYPE_3:
                if (directNo < 20) {
                    if ((hitCount > 0) && ((statusFlags & 240) == 0)) {
                        selectedAction = 1;
                    }
                } else if ((hitCount > 1) && ((statusFlags & 15) == 0)) {
                    selectedAction = 2;
                }
                break;
            case Fighter.UNIT_TYPE_5:
                // UNIT_TYPE_5 picks a special only with exactly one charge slot filled; mask 4080
                // requires nibbles 1 and 2 to be empty.
                if (hitCount == 1) {

                    if (directNo < 40 && (statusFlags & 240) == 0) {
                        selectedAction = 1;
                    } else if (directNo < 80 && (statusFlags & 4080) == 0) {
                        selectedAction = 2;
                    }
                }
                break;
            case Fighter.UNIT_TYPE_6:

                if (directNo < 15) {
                    if (((statusFlags & 240) == 0) && (hitCount > 0)) {
                        selectedAction = 1;
                    }
                } else if (directNo > 85) {
                    if (((statusFlags & 4080) == 0) && (hitCount > 0)) {
                        selectedAction = 2;
                    }
                } else if ((directNo > 15) && (directNo < 85) && (hitCount > 1)) {
                    selectedAction = 3;
                }
                break;
            case Fighter.UNIT_TYPE_8:
                if (directNo < 20) {
                    if (((statusFlags & 240) == 0) && (hitCount > 0)) {
                        selectedAction = 1;
                    }
                } else if (directNo > 80) {
                    if (((statusFlags & 4080) == 0) && (hitCount > 0)) {
                        selectedAction = 2;
                    }
                } else if ((directNo > 20) && (directNo < 80) && (hitCount > 1)) {
                    selectedAction = 3;
                }
                break;
        }
    }

    /**
     * Restores full health, empties the charge bar and status counters, and forces the stand pose;
     * hitFlags must already be allocated. The damage display fields are left as they are.
     */
    public void resetState() {
        hp = maxHp;
        tick = 0;
        for (int i = 0; i < hitFlags.length; i++) {
            hitFlags[i] = 0;
        }
        statusFlags = 0;
        hitCount = 0;
        hitPending = false;
        returnToStand(true);
    }

    /**
     * Copies the configuration only. The new fighter shares this one's position Tile and pose
     * array by reference, starts at full hp with no skills, and has no hitFlags until
     * initHitFlags(true) is called.
     */
    public Fighter copyFighter() {

        Fighter unit = new Fighter();
        unit.setPosition(position);
        unit.setFacing(facing);
        unit.setUnitType(unitType);
        unit.setSoundName(soundName);
        unit.setLevel(level);
        unit.setLabel(label);
        unit.setPlayer(player);
        unit.setPoseSets(skills);
        unit.setOffsetY(offsetY);
        unit.setOffsetX(offsetX);
        if (prevPosition != null) {
            unit.setPrevPosition(prevPosition);
        }
        unit.setCost(cost);
        unit.setMaxHp(maxHp);
        unit.setMoveStep(moveStep);
        unit.setMoveDistance(moveDistance);
        unit.setCanAttack(canAttack);
        unit.setMotion(motion);
        unit.setRange(range);
        return unit;
    }
    
}
