/*
 * Models a character on a tile grid that is both drawn and driven each tick. act() picks a
 * behaviour by type that walks toward, guards or attacks the player, and walk() moves by sub-tile
 * pixel offsets that Board's map turns into tile steps. paint() draws the current animation frame
 * and, once a non-looping action ends, hands over to updateState, which advances the hit, dying
 * and wait sequences. Attacks reach other Units as receiveEvent calls, found either by scanning
 * map cells in front of the unit or by tile distance; damage, energy and deaths are mirrored into
 * GameSession static fields. Every state switch goes through changeState, which looks the
 * animation up in slots[facing], so slots must be filled before the first state change.
 */
package net.obranor.game.human;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import net.obranor.game.odysseus.GameSession;
import net.obranor.game.actor.ActorManager;
import net.obranor.geo.FixedMath;

public class Human implements Node, Unit {

    // Animation states
    public static final byte STATE_IDLE = 8;
    public static final byte STATE_HIT = 3;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_DEAD = 5;
    public static final byte STATE_DONE = 7;
    public static final byte STATE_WAIT = 6;
    public static final byte STATE_DYING = 4;
    public static final byte STATE_STAND = 1;
    public static final byte STATE_WALK = 0;
    // Facing directions, counter-clockwise starting east
    public static final byte DIR_EAST = 0;
    public static final byte DIR_NORTH = 2;
    public static final byte DIR_NORTH_EAST = 1;
    public static final byte DIR_NORTH_WEST = 3;
    public static final byte DIR_SOUTH = 6;
    public static final byte DIR_SOUTH_EAST = 7;
    public static final byte DIR_SOUTH_WEST = 5;
    public static final byte DIR_WEST = 4;
    /**
     * Overlay actor shown while in STATE_HIT; receiveEvent creates it and updateState drops it
     * when the action settles.
     */
    private Actor effect;
    private Position position;
    /**
     * Built lazily by renderEffect for type 21006 only, then reused on every paint.
     */
    private Actor fxSprite;
    /**
     * Tile that actDefault heads for when the player is out of range; it must be set before that
     * branch runs, since facingTo reads its fields.
     */
    private Position fallbackTarget;
    private int hp;
    private int energy;
    /**
     * One of the STATE_ values; only changeState and updateState assign it.
     */
    private byte state;
    /**
     * One of the DIR_ values; it is also the index into slots used to find each animation.
     */
    private byte facing;
    /**
     * Handle that identifies this unit's animation set to ActorManager.
     */
    private byte animSet;
    private int speed;
    private int type;
    /**
     * Milliseconds after a hit recovery that a non-player keeps the dead flag set; paint clears it
     * once this has passed.
     */
    private int hitDuration;
    private int hashId;
    private int range;

    /**
     * Last unit whose event hit this one.
     */
    private Unit target;

    private Random random;

    private boolean isPlayer;
    /**
     * While set, the act methods keep the current facing for idleLimit calls instead of turning
     * toward their goal; walk sets it when a player-flagged unit is blocked.
     */
    private boolean turning;

    private int idleTicks;
    private int idleLimit;

    /**
     * Time a non-player recovered from a hit; paint compares it with hitDuration.
     */
    private long hitTime;
    /**
     * Set when a non-player recovers from a hit and cleared by paint after hitDuration ms; while
     * set, isActive returns false.
     */
    private boolean dead;
    private String hitType;
    /**
     * Set when a player-flagged unit recovers from a hit; while set, actDefault and actGuard skip
     * their attack branch, and paint clears it after blockTime plus the block length.
     */
    private boolean blocking;
    private long blockTime;
    private int pixelWidth;
    private int pixelHeight;

    /**
     * Last time paint regenerated one energy point for a non-player.
     */
    private long lastMoveTime;
    /**
     * Start time of the last special attack in actMelody and actDragonfire; zero means the special
     * is ready.
     */
    private long meleeCooldown;
    /**
     * Holds the time a "stop" hit landed, or zero; while it is non-zero, settleAction keeps the
     * action from settling, and settleAction zeroes it 5000 ms later.
     */
    private long stunUntil;
    private long deathTime;


    /**
     * Footprint in tiles: width counts columns, and stepSize counts rows (getHeight returns it).
     */
    private int width;
    private int stepSize;
    /**
     * Extra tiles added to the reach box in isInArea.
     */
    private int offset;
    private String name;
    private String label;
    private int level;
    private int maxHp;
    private int maxEnergy;
    private String tag = "";
    private boolean showLabel;

    private byte prevState;
    private byte prevFacing;
    /**
     * Frame index read back from ActorManager after each draw and restored before the next one, so
     * the animation resumes where it stopped.
     */
    private int renderState;

    /**
     * One animation list per facing direction, indexed by the DIR_ values.
     */
    private NamedList slots[];
    private int counter ;
    private ActorState currentAction;
    private ActorState previousAction;
    /**
     * Top-left tile last written into the map; clampPosition clears the footprint there when the
     * unit moves.
     */
    private Position lastPosition;

    private GameSession world;

    /**
     * Pixel offsets inside the current tile, kept as bytes; computeStep folds them into tile
     * moves.
     */
    private byte offsetX;
    private byte offsetY;
    private byte probeStep;

    /**
     * Starts standing and facing south with a 1x1 footprint and zero hp and energy; slots stay
     * null until setSlots or createSlots is called.
     */
    public Human() {
        animSet = 0;
        slots = null;
        offset = 0;
        showLabel = false;
        width = 1;
        stepSize = 1;
        position = new Position();
        lastPosition = new Position();
        speed = 1;
        state = STATE_STAND;
        facing = DIR_SOUTH;
        prevFacing = facing;
        renderState = 0;
        prevState = 0;
        turning = false;
        idleLimit = 8;
        idleTicks = 0;
        target = null;
        dead = false;
        hitTime = 0L;
        hitDuration = 0;
        blockTime = 0L;
        blocking = false;
        maxHp = 0;
        hp = 0;
        maxEnergy = 0;
        energy = 0;
        counter = 0;
        hitType = null;
        pixelWidth = 0;
        pixelHeight = 0;
        effect = null;
        lastMoveTime = 0L;
        stunUntil = 0L;
        deathTime = 0L;
        // Phase 0 makes type 21002 guard the actor 31003 until attach moves it to phase 1.
        phase = 0;
        fxSprite = null;
        meleeCooldown = 0L;
        probeStep = 0;
    }

    public int getHp() {
        return hp;
    }

    public int getEnergy() {
        return energy;
    }

    public int getHeight() {
        return stepSize;
    }

    /**
     * pixelHeight is recomputed here, so the tile height must already be known when this is
     * called.
     */
    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;

        this.pixelHeight = this.stepSize * Position.getTileHeight();

    }

    public void setRange(int range) {
        this.range = range;
    }

    /**
     * Returns the animation state, not the facing; callers compare the result with the STATE_
     * constants.
     */
    public byte getFacing() {
        return state;
    }

    /**
     * Returns a copy, so a caller that edits the result does not move this unit.
     */
    public Position getPosition() {
        return position.copy();
    }

    public int getRange() {
        return range;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public NamedList getSlot(int slot) {
        return slots[slot];
    }

    public int getHashId() {
        // The hash is computed once and cached; zero counts as not yet computed.
        if (hashId == 0) {
            hashId = this.hashCode();
        }
        return hashId;
    }

    public Unit getTarget() {
        return target;
    }

    public void swapSlots(int firstSlot, int secondSlot) {

        NamedList tmp = slots[secondSlot];
        if (tmp == null) {
            tmp = slots[firstSlot];
            slots[secondSlot] = tmp;
        } else {
            slots[firstSlot] = tmp;
        }
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * The list's own getCount() picks the index it is stored at, so that count must be a valid
     * index into slots.
     */
    public void setSlot(NamedList anims) {
        slots[anims.getCount()] = anims;
    }

    public int getHitDuration() {
        return hitDuration;
    }

    // Layer 1 of a tile tells what occupies it, layer 2 holds the occupant's id.
    private void processSequence(String aniName, int row, int col) {

        // Layer 1 decides the lookup: 1 finds a unit by the id in layer 2, 2 finds an actor, and
        // any other value notifies nothing.
        int flag = Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 1);
        Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 2);

        if (flag == 1) {
            notifyListener(aniName, world.getUnitById(Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 2)));
        } else if (flag == 2) {
            notifyListener(aniName, world.getActor(Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 2)));
        }
    }

    /**
     * Scans a band of cells just beyond the footprint in the facing direction, range cells deep
     * (the action's delay plus pivotY) and one cell wider than the footprint on each side. For
     * example, facing east at row 5, col 3, with width 2, stepSize 1 and range 2, rows 4 to 6 and
     * cols 5 to 6 are checked. Diagonal facings scan nothing.
     */
    private void trigger(String aniName) {

        int range = currentAction.getDelay() + currentAction.getPivotY();

        switch (facing) {
            case DIR_EAST:
                for (int j = -1; j < stepSize + 1; j++) {
                    for (int i = 0; i < range; i++) {
                        int row = position.row + j;
                        int col = position.col + getWidth() + i;
                        int grid = Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 0);
                        // A -100 in layer 0 ends the whole scan at once, so rows in the band not
                        // yet visited are skipped too.
                        if (grid == -100) {
                            return;
                        }
                        // Tiles for which checkTile is true are skipped, but the scan goes on past
                        // them.
                        if (!Board.getMap().checkTile(this, grid, row, col)) {
                            processSequence(aniName, row, col);
                        }
                    }
                }
                break;
            case DIR_NORTH:
                // North and south size the band by the footprint's width; east and west size it by
                // stepSize.
                for (int j = -1; j < getWidth() + 1; j++) {
                    for (int i = 0; i < range; i++) {
                        int row = position.row - (i + 1);
                        int col = position.col + j;
                        int grid = Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 0);
                        if (grid == -100) {
                            return;
                        }
                        if (!Board.getMap().checkTile(this, grid, row, col)) {
                            processSequence(aniName, row, col);
                        }
                    }
                }
                break;
            case DIR_WEST:
                for (int j = -1; j < getHeight() + 1; j++) {

                    for (int i = 0; i < range; i++) {
                        int row = position.row + j;
                        int col = position.col - (i + 1);
                        int grid = Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 0);
                        if (grid == -100) {
                            return;
                        }
                        if (!Board.getMap().checkTile(this, grid, row, col)) {
                            processSequence(aniName, row, col);
                        }
                    }
                }
                break;
            case DIR_SOUTH:
                for (int j = -1; j < getWidth() + 1; j++) {

                    for (int i = 0; i < range; i++) {
                        int row = position.row + getHeight() + i;
                        int col = position.col + j;
                        int grid = Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 0);
                        if (grid == -100) {
                            return;
                        }
                        if (!Board.getMap().checkTile(this, grid, row, col)) {
                            processSequence(aniName, row, col);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }


    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxHp() {
        return maxHp;
    }

    public int getMaxEnergy() {
        return maxEnergy;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public byte getKind() {
        return 0;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getWidth() {
        return width;
    }

    public int getSpeed2() {
        return speed;
    }

    private boolean isNear(Position npos) {
        return (Math.abs(position.col - npos.col) <= 10) && (Math.abs(position.row - npos.row) <= 10);
    }

    /**
     * Strict test on both axes between top-left tiles; with range 5, offsets of 4 and 4 pass and
     * an offset of 5 fails.
     */
    private boolean isWithinRange(Human h) {
        return (Math.abs(position.col - h.getPosition().col) < range) && (Math.abs(position.row - h.getPosition().row) < range);
    }

    /**
     * Builds a reach box for direction f and tests the absolute tile distance between top-left
     * corners against it, so the side the enemy is on is not checked. For example, with f 0, width
     * 2 and offset 1, _col is 2 and _row is 0: the enemy must be on the same row within 2 columns.
     * An f outside 0 to 7 leaves both limits at 0, so only the same tile matches.
     */
    private boolean isInArea(Human h, byte f) {
        boolean result = false;
        int _row = 0;
        int _col = 0;
        switch (f) {
            case 0:
                _row = 0;
                _col = width + offset - 1;
                break;
            case 1:
                _row = h.getHeight() + offset - 1;
                _col = width + offset - 1;
                break;
            case 2:
                _row = h.getHeight() + offset - 1;
                _col = 0;
                break;
            case 3:
                _row = h.getHeight() + offset - 1;
                _col = h.getWidth() + offset - 1;
                break;
            case 4:
                _row = 0;
                _col = h.getWidth() + offset - 1;
                break;
            case 5:
                _row = stepSize + offset - 1;
                _col = h.getWidth() + offset - 1;
                break;
            case 6:
                _row = stepSize + offset - 1;
                _col = 0;
                break;
            case 7:
                _row = stepSize + offset - 1;
                _col = width + offset - 1;
        }

        if ((Math.abs(position.col - h.getPosition().col) <= _col) && (Math.abs(position.row - h.getPosition().row) <= _row)) {
            result = true;
        }
        return result;
    }

    public boolean isDead() {
        return this.dead;
    }

    public void setPlayer(boolean p) {
        this.isPlayer = p;
    }

    public boolean isPlayer() {
        return this.isPlayer;
    }

    public boolean isShowLabel() {
        return this.showLabel;
    }

    public void setShowLabel(boolean y) {
        this.showLabel = y;
    }

    /**
     * Per-frame order: restore or start the animation, run the timers, draw the effect and the
     * body, read back the frame, settle a finished action (this can change state), then draw the
     * overlays.
     */
    public void paint(Graphics g, int offsetX, int offsetY, long time) {

        if (currentAction == null) {
            // With no action yet, stand(true) takes changeState's first-call branch, which picks
            // the action without telling ActorManager.
            stand(true);
        } else {

            ActorManager.setActionFrame(animSet, currentAction.getDuration(), renderState);
        }
        if (isPlayer()) {
            // A player-flagged unit's block lasts 100 ms, or 1 ms for type 21008.
            int blockTimeMax = 100;
            if (type == 21008) {
                blockTimeMax = 1;
            }
            if ((time - blockTime) > blockTimeMax) {
                blockTime = 0;
                blocking = false;
            }
        } else {
            if ((time - hitTime) > hitDuration) {
                hitTime = 0;
                dead = false;
            }
            // Non-players regain one energy point per second of paint time, copied into
            // GameSession.savedExtra.
            if ((time - lastMoveTime) > 1000) {
                lastMoveTime = time;
                if (energy < maxEnergy) {
                    setEnergy(getEnergy() + 1);
                    GameSession.savedExtra = getEnergy();
                }

            }
        }
        renderEffect(g, offsetX, offsetY, time);
        // x is the footprint's horizontal centre and y its bottom edge in screen pixels; with
        // 16-pixel tiles, col 3 and width 2, x is 48 + 16 plus the offsets. Both are passed
        // negated.
        int x = position.col * Position.getTileWidth() + (width * Position.getTileWidth()) / 2 + (int) this.offsetX + offsetX;
        int y = position.row * Position.getTileHeight() + stepSize * Position.getTileHeight() + (int) this.offsetY + offsetY;
        // The flag drawActor returns is what lets settleAction advance the state; when it is
        // false, nothing settles this frame.
        boolean b = ActorManager.drawActor(g, animSet, -x, -y);
        renderState = ActorManager.getFrameIndex(animSet);
        settleAction(currentAction, b);
        if (state == STATE_HIT || showLabel) {
            x = position.col * Position.getTileWidth() + (int) this.offsetX + offsetX;
            y = position.row * Position.getTileHeight() + (int) this.offsetY - 18 + offsetY;
            if (isPlayer()) {
                g.setColor(0x930B01);
                g.drawRect(x, y - 6, 20, 3);
                // The bar scales hp/maxHp to 20 pixels in fixed point; 30 of 60 hp gives 10
                // pixels.
                int barWidth = (int) FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(getHp()),
                        FixedMath.toFixed(getMaxHp())), FixedMath.toFixed(20L)));

                g.setColor(0xFD0202);
                g.fillRect(x, y - 6, barWidth, 3);
            }
            if (showLabel) {
                g.drawString(label, x, y - 20, 0);
            }
            if ((state == STATE_HIT) && (effect != null)) {
                effect.render(g, offsetX, offsetY, time);
            }
        }
    }

    /**
     * Only type 21006 gets this extra sprite, a copy of actor 31017 drawn at the unit's tile and
     * shifted by 5 and 15 pixels.
     */
    private void renderEffect(Graphics g, int offsetX, int offsetY, long time) {
        if (type == 21006) {
            if (fxSprite == null) {
                fxSprite = Board.createActor(31017).copy();
            }
            fxSprite.setPosition(position);
            fxSprite.render(g, 5 + offsetX, 15 + offsetY, time);
        }
    }


    public void setType(int c) {
        this.type = c;
    }

    @Override
    public void receiveEvent(Unit src, String aniName, int speed, int strength) {

        if (type == 21007) {
            return;
        }
        // The stun is cleared first; only a new "stop" hit sets it again further down.
        stunUntil = 0;

        target = src;
        hitType = aniName;


        if (isPlayer) {
            if (type == 21008) {
                if (!hitType.equals("chopat")) {
                    return;
                }
                if (GameSession.level == 0) {
                    hp -= speed + strength - 25;
                } else if (GameSession.level == 1) {
                    hp -= speed + strength - 15;
                } else if (GameSession.level == 2) {
                    hp -= speed + strength;
                }
            } else if (type == 21005) {
                if (hitType.equals("chopat")) {
                    hp -= speed + strength;
                } else if (hitType.equals("flash")) {
                    hp -= speed - 30;
                }
            } else if (type == 21006) {
                if (hitType.equals("chopat")) {
                    if (GameSession.level == 0) {
                        hp -= speed + strength - 15;
                    } else if (GameSession.level == 1) {
                        hp -= speed + strength;
                    }
                } else if (hitType.equals("flash")) {
                    hp -= speed - 30;
                }
            } else if (type == 21007) {
                return;

            } else {
                hp -= speed + strength;
            }

        } else {
            // Non-players take plain speed + strength damage unless GameSession.invincible is set.
            if (!GameSession.invincible) {
                hp -= speed + strength;
            }
        }


        // If the unit is already in STATE_HIT with the same facing, changeState keeps the running
        // animation instead of restarting it.
        changeState("behit", STATE_HIT, facing);

        if (!isPlayer) {
            // When isPlayer is false, the hit is mirrored into GameSession.savedOffset.
            GameSession.savedOffset = getHp();
        }
        // The chopat overlay is built only when none exists, and it is picked by GameSession.costs
        // at the current level.
        if (hitType.equals("chopat")) {
            Position npos = new Position(position.row, position.col);
            if (effect == null) {
                effect = Board.createActor(GameSession.costs[GameSession.level]).copy();
            } else if (effect == null) {
                effect = Board.createActor(GameSession.costs[0]).copy();
            }
            if (effect != null) {
                effect.setOffsetX(offsetX);
                effect.setOffsetY(offsetY + 10);
                effect.setPosition(npos);
            }
        } else if (hitType.equals("flash") && isPlayer && effect == null) {
            effect = Board.createActor(31015).copy();
            Position npos = new Position(position.row, position.col);
            effect.setOffsetX(offsetX);
            effect.setOffsetY(offsetY + 5);
            effect.setPosition(npos);
        } else if (hitType.equals("stop") && isPlayer) {
            // The stun timer starts now; settleAction ends it 5000 ms later, and until then
            // isActive reports the unit as active.
            stunUntil = System.currentTimeMillis();
            effect = Board.createActor(31016).copy();
            Position npos = new Position(position.row, position.col);
            effect.setOffsetX(offsetX);
            effect.setOffsetY(offsetY + 5);
            effect.setPosition(npos);
        }
    }

    /**
     * Attacks only when the target is active and this unit is not hit, dying or dead. The target
     * receives the action's name, its speed and its pivotX, which receiveEvent uses as speed and
     * strength.
     */
    private void notifyListener(String aniName, Unit target) {
        if (target != null && target.isActive() && isBlocked()) {
            changeState(aniName, STATE_ATTACK, facing);
            target.receiveEvent(this, currentAction.getName(), currentAction.getSpeed(), currentAction.getPivotX());
        }
    }

    /**
     * Refused while hit, attacking, dying or dead, and for type 21007. The state changes to
     * STATE_ATTACK before energy is checked, so a unit short of energy still enters the attack
     * animation but deals nothing.
     */
    public void performAt(String aniName, int pivX, int pivY) {
        if (state == STATE_HIT || state == STATE_ATTACK || state == STATE_DYING || state == STATE_DEAD) {
            return;
        }
        if (type == 21007) {
            return;
        }
        changeState(aniName, STATE_ATTACK, facing);

        if (isPlayer) {
            // The action's end frame is used as its energy cost.
            if (getEnergy() < currentAction.getEndFrame()) {
                return;
            } else {
                int num = getEnergy() - currentAction.getEndFrame();
                setEnergy(num);
            }
        } else {
            // invincible skips both the energy check and the cost.
            if (!GameSession.invincible) {
                if (getEnergy() < currentAction.getEndFrame()) {
                    // Signals GameSession (flagState 6) when a non-player cannot pay for the
                    // action.
                    GameSession.flagState = 6;
                    return;
                } else {
                    int num = getEnergy() - currentAction.getEndFrame();
                    setEnergy(num);
                    GameSession.savedExtra = getEnergy();
                }
            }
        }

        currentAction.setPivot(pivY, pivX);

        // The action's repeat count chooses the delivery: 0 scans the cells in front, 1 hits by
        // tile distance, and 3 places projectile actors on row 12 for "melody" (three, at col - 2,
        // col and col + 2) or "dragonfire" (one).
        switch (currentAction.getRepeatCount()) {
            case 0:
                trigger(aniName);
                break;
            case 1:
                notifyNearby(aniName);
                break;
            case 3:
                if (aniName.equals("melody")) {
                    world.placeActor(Board.getMap(), 31019, new Position(12, position.col - 2), 0, 0);
                    world.placeActor(Board.getMap(), 31019, new Position(12, position.col), 0, 0);
                    world.placeActor(Board.getMap(), 31019, new Position(12, position.col + 2), 0, 0);
                } else if (aniName.equals("dragonfire")) {
                    world.placeActor(Board.getMap(), 31018, new Position(12, position.col), 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The test is inclusive, unlike isWithinRange: with range 3, a unit 3 rows and 3 cols away is
     * hit. Non-player callers hit every world unit that is not dead, dying, hit or attacking;
     * player-flagged callers test only world.getPlayer().
     */
    private void notifyNearby(String aniName) {
        int range = currentAction.getDelay() + currentAction.getPivotY();


        if (!isPlayer()) {
            for (int i = 0; i < world.getUnitCount(); i++) {
                Human node = world.getUnit(i);
                if (node.getFacing() == STATE_DEAD || node.getFacing() == STATE_DYING || node.getFacing() == STATE_HIT || node.getFacing() == STATE_ATTACK) {
                    continue;
                }
                if (Math.abs(node.getPosition().row - getPosition().row) <= range && Math.abs(node.getPosition().col - getPosition().col) <= range) {
                    notifyListener(aniName, node);
                }
            }
        } else {
            if (Math.abs(world.getPlayer().getPosition().row - getPosition().row) <= range && Math.abs(world.getPlayer().getPosition().col - getPosition().col) <= range) {
                notifyListener(aniName, world.getPlayer());
            }
        }
    }

    public void perform(String aniName) {
        performAt(aniName, 0, 0);
    }


    /**
     * True in every state except hit, dying and dead; notifyListener uses it to decide whether
     * this unit may strike.
     */
    public boolean isBlocked() {
        if (state != STATE_HIT && state != STATE_DYING && state != STATE_DEAD) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isActive() {
        if (state == STATE_ATTACK || (state == STATE_HIT && stunUntil == 0) || state == STATE_DEAD || state == STATE_DYING || state == STATE_WAIT || isDead()) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Once dead, a unit never goes back to dying.
     */
    public void onDying() {
        if (state != STATE_DEAD) {
            changeState("dying", STATE_DYING, facing);
        }
    }

    public void heal() {
        // Adds 50 hp, capped at maxHp, and copies the result into GameSession.savedOffset.
        setHp(getHp() + 50);
        if (getHp() > maxHp) {
            setHp(maxHp);
        }
        GameSession.savedOffset = getHp();
    }

    public void restoreEnergy() {
        setEnergy(getEnergy() + 50);
        if (getEnergy() > maxEnergy) {
            setEnergy(maxEnergy);
        }
    }

    /**
     * Runs only on frames where drawActor returned true. A non-looping action then settles through
     * updateState unless a stun is still running; looping actions never settle here.
     */
    private void settleAction(ActorState action, boolean b) {
        if (b) {
            if (stunUntil != 0) {
                if (System.currentTimeMillis() - stunUntil > 5000) {
                    stunUntil = 0;
                }
            }

            if (!action.isLooping() && stunUntil <= 0) {

                updateState();
            }
        }
    }

    public void stand(boolean force) {
        // Without force, this does not interrupt dying, dead, hit or attack, so those sequences
        // finish through updateState.
        if (!force && ((state == STATE_DYING) || (state == STATE_DEAD) || (state == STATE_HIT) || (state == STATE_ATTACK))) {
            return;
        }
        changeState("stand", STATE_STAND, facing);
    }

    /**
     * Writes this unit's stepSize x width footprint on layers 0 to 2, passing -1 for layer 1 and 0
     * for the others in both value arguments.
     */
    public void refreshTiles() {
        int v = 0;
        for (int i = 0; i < 3; i++) {
            v = 0;
            if (i == 1) {
                v = -1;
            }
            Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, i, v, stepSize, width, v);
        }
    }


    public void stand() {
        stand(false);
    }

    /**
     * The public form always passes true, so the map's checkMove is consulted on every call.
     */
    public boolean walk(byte direction) {
        return walk(direction, true);
    }

    /**
     * When ignoreMap is false, checkMove is not called and flag stays 0, so the move always goes
     * ahead.
     */
    private boolean walk(byte direction, boolean ignoreMap) {
        if (state == STATE_HIT || state == STATE_ATTACK || state == STATE_DYING || state == STATE_DEAD) {
            return false;
        } else {

            changeState("walk", STATE_WALK, direction);
            int flag = 0;
            // The walk action is looked up again even when changeState left state and facing
            // unchanged.
            currentAction = getSlot(facing).find("walk");


            if (ignoreMap) {
                flag = Board.getMap().checkMove(this, direction, position, width, stepSize, 1);
            }

            // A non-zero flag from checkMove blocks the move and walk returns false.
            // Player-flagged units then turn: type 21008 goes west to north to east to south, and
            // the others use turnFacing and start the turning delay. Non-players hand a flag of 1
            // to GameSession.handleKey.
            if (flag != 0) {


                if (isPlayer) {
                    if (type == 21008) {
                        if (facing == DIR_WEST) {
                            facing = DIR_NORTH;
                        } else if (facing == DIR_NORTH) {
                            facing = DIR_EAST;
                        } else if (facing == DIR_EAST) {
                            facing = DIR_SOUTH;
                        } else if (facing == DIR_SOUTH) {
                            facing = DIR_WEST;
                        }
                    } else {
                        turnFacing();
                        turning = true;
                        idleTicks = 0;
                    }
                } else {

                    if (flag == 1) {

                        GameSession.handleKey(direction, position);
                    }
                }
                return false;
            }

            // Offsets are bytes, so the casts wrap outside -128..127. computeStep must
            // normalize them before they build up.
            switch (direction) {
                case DIR_EAST:
                    if (flag == 0) {
                        offsetX = (byte) (offsetX + speed);
                    }
                    break;
                case DIR_NORTH_EAST:
                    if (flag == 0) {
                        offsetX = (byte) (offsetX + speed);
                        offsetY = (byte) (offsetY - speed);
                    }
                    break;
                case DIR_NORTH:
                    if (flag == 0) {
                        offsetY = (byte) (offsetY - speed);
                    }
                    break;
                case DIR_NORTH_WEST:
                    if (flag == 0) {
                        offsetX = (byte) (offsetX - speed);
                        offsetY = (byte) (offsetY - speed);
                    }
                    break;
                case DIR_WEST:
                    if (flag == 0) {
                        offsetX = (byte) (offsetX - speed);
                    }
                    break;
                case DIR_SOUTH_WEST:
                    if (flag == 0) {
                        offsetX = (byte) (offsetX - speed);
                        offsetY = (byte) (offsetY + speed);
                    }
                    break;
                case DIR_SOUTH:
                    if (flag == 0) {
                        offsetY = (byte) (offsetY + speed);
                    }
                    break;
                case DIR_SOUTH_EAST:
                    if (flag == 0) {
                        offsetX = (byte) (offsetX + speed);
                        offsetY = (byte) (offsetY + speed);
                    }
                    break;
                default:
                    break;
            }

            // computeStep turns the pixel offsets into tile steps and returns the leftover
            // offsets; clampPosition then checks whether the tile position has changed.
            byte[] poses = Board.getMap().computeStep(this, position, lastPosition, offsetX, offsetY, stepSize, width, facing, false);
            offsetX = poses[0];
            offsetY = poses[1];

            clampPosition();
            return true;
        }
    }

    public void bindMap(MapArray array) {
    }

    /**
     * Drops an item with a 2 in 5 chance (nextInt modulo 5 must be 0 or 1). A second roll from 0
     * to 99 picks actor 31010 below 10, 31011 below 20, and below 35 a reward item for type 21005
     * or 21010 if that item is not yet held. On any other roll bfid stays 0 and is still passed to
     * placeActor.
     */
    private void chooseSpawn() {
        if (random == null) {
            random = new Random();
        }
        if (GameSession.mapState == 3) {
            // On map 3 nothing drops within 2 tiles of row 23, col 10.
            if ((Math.abs(getPosition().row - 23) < 3) && (Math.abs(getPosition().col - 10) < 3)) {
                return;
            }
        }

        if (Math.abs(random.nextInt()) % 5 < 2) {
            int bfid = 0;
            int percent = Math.abs(random.nextInt()) % 100;
            if (percent < 10) {
                bfid = 31010;
            } else if (percent < 20) {
                bfid = 31011;
            } else if (percent < 35) {
                if (type == 21005) {
                    if (GameSession.items[1] == 0) {
                        bfid = GameSession.rewards[1];
                    }
                } else if (type == 21010) {
                    if (GameSession.items[2] == 0) {
                        bfid = GameSession.rewards[2];
                    }
                }
            }
            world.placeActor(Board.getMap(), bfid, position, offsetX, offsetY);
        }
    }

    public void setFallbackTarget(Position pos) {
        // Stores a copy, so later changes to pos do not move the target.
        this.fallbackTarget = pos.copy();
    }

    public int getSpeed3() {
        return speed;
    }

    public void setAnimSet(byte animId) {
        this.animSet = animId;
    }

    /**
     * Stops at the first empty slot, so slots after a gap keep their pivots.
     */
    public void resetPivots(String aniName) {
        for (int j = 0; j < slots.length; j++) {
            NamedList an = slots[j];
            if (an == null) {
                break;
            }
            ActorState action = an.find(aniName);
            if (action != null) {

                action.setPivot(0, 0);
            }
        }
    }

    /**
     * Rows grow downward, so a target with a larger row is south. A target 3 cols right and 1 row
     * up gives 1 (north-east); a target on the same tile keeps the current facing.
     */
    public byte facingTo(Position position) {

        if ((position.col > this.position.col) && (position.row < this.position.row)) {

            return 1;
        } else if ((position.col > this.position.col) && (position.row == this.position.row)) {

            return 0;
        } else if ((position.col > this.position.col) && (position.row > this.position.row)) {

            return 7;
        } else if ((position.col == this.position.col) && (position.row > this.position.row)) {

            return 6;
        } else if ((position.col < this.position.col) && (position.row > this.position.row)) {

            return 5;
        } else if ((position.col < this.position.col) && (position.row == this.position.row)) {

            return 4;
        } else if ((position.col < this.position.col) && (position.row < this.position.row)) {

            return 3;
        } else if ((position.col == this.position.col) && (position.row < this.position.row)) {

            return 2;
        }

        return facing;
    }

    public void setWorld(GameSession w) {
        this.world = w;
    }

    public void setWidth(int c) {
        this.width = c;
        pixelWidth = this.width * Position.getTileWidth();
    }

    /**
     * Keeps the given object itself, so the caller's later changes to it move this unit.
     * lastPosition is reset so that clampPosition does not clear tiles at an earlier spot.
     */
    public void setPosition(Position pos) {
        this.position = pos;
        this.lastPosition = position.copy();
    }

    /**
     * Only the upper bound is enforced; a negative hp is kept as given.
     */
    public void setHp(int hp) {
        this.hp = hp;
        if (getHp() > getMaxHp()) {
            this.hp = getMaxHp();
        }
    }

    public void setEnergy(int qi) {
        this.energy = qi;
        if (getEnergy() > getMaxEnergy()) {
            this.energy = getMaxEnergy();
        }
    }



    public void step() {
        counter++;
    }

    /**
     * Stores the array without copying it; copy() relies on this to share animations between
     * units.
     */
    public void setSlots(NamedList[] anims) {
        this.slots = anims;
    }

    /**
     * Always allocates eight slots, one per facing direction.
     */
    public void createSlots(int count) {
        slots = new NamedList[8];
    }

    /**
     * Copies the template's settings. hp and energy start at their maximums through setMaxHp and
     * setMaxEnergy, and the animation slots are shared. State, timers, target and world are not
     * copied, so setWorld must be called before act() or an attack runs.
     */
    public Human copy() {
        Human node = new Human();
        node.setPosition(position);
        node.setAnimSet(animSet);
        node.bindMap(Board.getMap());
        node.setType(type);
        node.setName(name);
        node.setLevel(level);
        node.setTag(tag);
        node.setPlayer(isPlayer);
        node.setSlots(slots);
        node.setWidth(width);
        node.setStepSize(stepSize);
        if (fallbackTarget != null) {
            node.setFallbackTarget(fallbackTarget);
        }
        node.setHitDuration(hitDuration);
        node.setMaxHp(maxHp);
        node.setMaxEnergy(maxEnergy);
        node.setSpeed(speed);
        node.setShowLabel(showLabel);
        node.setLabel(label);
        node.setRange(range);
        node.setOffset(offset);
        return node;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMaxHp(int hp) {
        // hp is refilled to the new maximum, so a setHp made before this call is overwritten.
        this.maxHp = hp;
        setHp(getMaxHp());
    }

    public void setMaxEnergy(int qi) {
        this.maxEnergy = qi;
        setEnergy(getMaxEnergy());
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setHitDuration(int hd) {
        this.hitDuration = hd;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A dying unit does nothing. Type 21002 guards actor 31003 while phase is 0, except on map
     * states 1 and 2; the other types map to their own behaviour or to actDefault.
     */
    public void act() {
        if (state == STATE_DYING) {
            return;
        }

        switch (getType()) {
            case 21002:
                if (GameSession.mapState == 1 || GameSession.mapState == 2) {
                    actDefault();
                } else if (phase == 0) {
                    actGuard();
                } else {
                    actDefault();
                }
                break;
            case 21003:
                followTarget();
                break;
            case 21007:
                actSignal();
                break;
            case 21008:
                actDragonfire();
                break;
            case 21006:
                actMelody();
                break;

            default:
                actDefault();
                break;
        }
    }

    /**
     * Only walks toward the player and never attacks; the turning delay holds the last facing for
     * up to idleLimit calls.
     */
    private void followTarget() {
        byte tmp = facingTo(world.getPlayer().getPosition());
        if (!turning) {
            facing = tmp;
        } else {
            if (idleTicks < idleLimit) {
                idleTicks++;
            } else {
                idleTicks = 0;
                turning = false;
            }
        }
        walk(facing);
    }

    /**
     * cold is own col minus the player's (positive means the player is to the west) and rowd is
     * the player's row minus own row (positive means below). With the player within 2 cols and
     * more than 3 rows below, "melody" fires, then waits 3000 ms; a value of 0 marks it ready.
     * With rowd 3 or less it uses "chopat", and otherwise it steps sideways toward the player; for
     * example, own col 10 against player col 7 with rowd 5 walks west.
     */
    private void actMelody() {

        if (random == null) {
            random = new Random();
        }
        Position pos = world.getPlayer().getPosition();
        int cold = position.col - pos.col;
        int rowd = pos.row - position.row;
        if (Math.abs(cold) <= 2 && rowd > 3) {
            if (meleeCooldown == 0) {
                performAt("melody", 0, 0);
                meleeCooldown = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - meleeCooldown > 3000) {
                    meleeCooldown = 0;
                }
            }
        } else if (rowd <= 3) {
            performAt("chopat", 0, 0);
        } else {
            if (cold > 0) {
                walk(DIR_WEST);
            } else if (cold < 0) {
                walk(DIR_EAST);
            }
        }
    }

    private void actDragonfire() {
        if (random == null) {
            random = new Random();
        }
        Human enemy = world.getPlayer();
        Position pos = enemy.getPosition();
        int cold = position.col - pos.col;
        int rowd = pos.row - position.row;
        // Same trigger as actMelody with a 1500 ms wait, but the unit keeps walking in its current
        // facing on every such call.
        if (Math.abs(cold) <= 2 && rowd > 3) {
            if (meleeCooldown == 0) {
                performAt("dragonfire", 0, 0);
                meleeCooldown = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - meleeCooldown > 1500) {
                    meleeCooldown = 0;
                }
            }
            walk(facing);
            return;
        }
        // DIR_SOUTH gives a box with col distance 0, so "chopat" lands only when the player is in
        // the same column and within stepSize + offset - 1 rows.
        if (isInArea(enemy, DIR_SOUTH)) {
            perform("chopat");
        } else {
            walk(facing);
        }
    }

    /**
     * Does nothing while the player is dying or dead. It attacks when the player is inside the
     * reach box for the direction toward them and the unit is not blocking, chases while the
     * player is within range, and otherwise walks toward fallbackTarget.
     */
    private void actDefault() {
        Human enemy = world.getPlayer();
        if (enemy.getFacing() == STATE_DYING || enemy.getFacing() == STATE_DEAD) {
            return;
        }
        byte tmp = facingTo(enemy.getPosition());
        if (isInArea(enemy, tmp) && !blocking) {
            facing = tmp;
            notifyListener("chopat", enemy);
        } else if (isWithinRange(enemy)) {
            if (!turning) {
                facing = tmp;
            } else {
                if (idleTicks < idleLimit) {
                    idleTicks++;
                } else {
                    idleTicks = 0;
                    turning = false;
                }
            }
            walk(facing);
        } else {
            facing = facingTo(fallbackTarget);
            walk(facing);
        }
    }

    private void actGuard() {
        Human enemy = world.getPlayer();
        // Faces the actor 31003 rather than the player, but the player still has to be inside the
        // reach box in that direction to be struck.
        byte tmp = facingTo(world.findActor(31003).getPosition());
        if (isInArea(enemy, tmp) && !blocking) {
            facing = tmp;
            notifyListener("chopat", enemy);
        } else {
            if (!turning) {
                facing = tmp;
            } else {
                if (idleTicks < idleLimit) {
                    idleTicks++;
                } else {
                    idleTicks = 0;
                    turning = false;
                }
            }
            walk(facing);
        }
    }

    /**
     * Sets GameSession.substage to 1 when the player comes within 2 tiles on both axes.
     */
    private void actSignal() {
        Position pos = world.getPlayer().getPosition();
        if ((Math.abs(position.col - pos.col) < 3) && (Math.abs(position.row - pos.row) < 3)) {
            if (GameSession.substage != 1) {
                GameSession.substage = 1;
            }
        }
    }


    /**
     * Handles contact with another node. Kind 0 is cast to Human and acted on only when this unit
     * is player-flagged and the other is not; kind 1 with type 31003 ends type 21002's guard
     * phase.
     */
    public void attach(Node collision) {
        if (collision == null) {
            System.out.println("class:Human: collision is null");
            return;
        }
        if (type == 21007) {
            return;
        }
        if (state == STATE_HIT || state == STATE_ATTACK || state == STATE_DYING || state == STATE_DEAD) {
            return;
        }
        switch (collision.getKind()) {
            case 0:
                Human man = (Human) collision;
                if (!isPlayer || man.isPlayer()) {
                    return;
                }
                switch (type) {
                    case 21007:
                        notifyListener("chopat", man);
                        break;
                    case 21003:
                        facing = facingTo(man.getPosition());
                        break;
                    case 21008:
                        break;
                    default:
                        facing = facingTo(man.getPosition());
                        notifyListener("chopat", man);
                }
                break;

            case 1:
                switch (collision.getType()) {
                    case 31003:
                        if (type == 21002 && phase == 0) {
                            // Fouling the pool puts its timer 10 s back, once 10 s have run.
                            if (GameSession.startTime < System.currentTimeMillis() - 10000) {
                                GameSession.startTime += 10000;
                                GameSession.flagState = 3;
                            }
                            // Phase 1 is set on the first touch even when the timer was not moved.
                            phase = 1;
                        }
                }
        }
    }

    /**
     * Guard phase of type 21002: 0 until it touches actor 31003, then 1.
     */
    private byte phase;

    /**
     * Called when a non-player-looping action finishes. A hit with hp at 0 or below starts dying;
     * otherwise the unit stands and starts a block (player-flagged) or a hit recovery. Finishing
     * dying marks the unit dead, removes it from the world, updates GameSession counters and,
     * except for types 21006 and 21008, may drop an item.
     */
    private void updateState() {
        effect = null;
        switch (state) {
            case STATE_HIT:
                if (hp <= 0) {
                    onDying();
                } else {
                    if (isPlayer) {
                        stand(true);
                        blocking = true;
                        blockTime = System.currentTimeMillis();
                    } else {
                        stand(true);
                        dead = true;
                        hitTime = System.currentTimeMillis();

                    }
                }
                break;
            case STATE_DYING:
                // The state is set directly, without changeState, so the dying animation is not
                // swapped out.
                state = STATE_DEAD;
                if (type == 21002 && GameSession.stage == 0) {
                    GameSession.tries--;
                }
                world.removeUnit(this);
                if (isPlayer) {
                    GameSession.progress++;
                    GameSession.paidCount++;
                }
                deathTime = System.currentTimeMillis();
                if (type == 21006) {
                    GameSession.substage = 1;
                } else if (type == 21008) {
                    GameSession.bossKills++;
                    // The third kill of a type 21008 unit sets substage 1.
                    if (GameSession.bossKills >= 3) {
                        GameSession.substage = 1;
                    }
                } else {
                    chooseSpawn();
                }
                break;
            case STATE_WAIT:
                // Rewrites the footprint tiles before the unit moves to STATE_DONE.
                refreshTiles();
                state = STATE_DONE;
                break;
            case STATE_IDLE:
                stand(true);
                break;
            default:
                stand(true);
        }
    }

    /**
     * Clamps row against the map's getWidth() and col against its getHeight(). When the top-left
     * tile has changed, each layer's value is read at the old corner before the old footprint is
     * zeroed, so the value is not lost, and it is then written over the new footprint.
     */
    private void clampPosition() {

        if (position.row > Board.getMap().getWidth() - 1) {
            position.row = Board.getMap().getWidth() - 1;
        } else if (position.row < 0) {
            position.row = 0;
        }
        if (position.col > Board.getMap().getHeight() - 1) {
            position.col = Board.getMap().getHeight() - 1;
        } else if (position.col < 0) {
            position.col = 0;
        }
        if (lastPosition.col != position.col || lastPosition.row != position.row) {
            for (int l = 0; l < 3; l++) {
                int orientation = Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, lastPosition.row, lastPosition.col, l);

                switch (l) {
                    case 0:
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, lastPosition.row, lastPosition.col, l, 0, stepSize, width, 0);
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, l, orientation, stepSize, width, -1);
                        break;
                    case 1:
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, lastPosition.row, lastPosition.col, l, 0, stepSize, width, 0);
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, l, orientation, stepSize, width, orientation);
                        break;
                    case 2:
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, lastPosition.row, lastPosition.col, l, 0, stepSize, width, 0);
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, position.row, position.col, l, orientation, stepSize, width, orientation);
                        break;

                }
            }
            // The new corner is recorded so that the next move clears the tiles just written.
            lastPosition = position.copy();
        }
    }


    /**
     * Once an action exists, the new animation is looked up in slots[facing] and restarted through
     * ActorManager only if state or facing actually changes; repeating the same state and facing
     * keeps the running frame. previousAction is snapshotted on every call, changed or not.
     */
    private void changeState(String aniName, byte state, byte facing) {

        if (currentAction != null) {
            previousAction = new ActorState(currentAction);

            if ((this.facing != facing) || (this.state != state)) {

                prevState = this.state;
                prevFacing = this.facing;
                this.state = state;
                this.facing = facing;

                currentAction = getSlot(facing).find(aniName);
                ActorManager.setAction(animSet, currentAction.getDuration());
            }
        } else {
            this.state = state;
            this.facing = facing;
            currentAction = getSlot(facing).find(aniName);
        }
    }


    /**
     * Turns a quarter clockwise on screen, with diagonals snapping: east and south-east go south,
     * north-east and north go east, north-west and west go north, south-west and south go west.
     */
    private void turnFacing() {

        switch (facing) {
            case DIR_EAST:
            case DIR_SOUTH_EAST:
                facing = DIR_SOUTH;
                break;
            case DIR_NORTH_EAST:
            case DIR_NORTH:
                facing = DIR_EAST;
                break;
            case DIR_NORTH_WEST:
            case DIR_WEST:
                facing = DIR_NORTH;
                break;
            case DIR_SOUTH_WEST:
            case DIR_SOUTH:
                facing = DIR_WEST;
                break;
            default:
                break;
        }
    }

}
