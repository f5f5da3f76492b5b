/*
 * Models one grid actor, the hero returned by the controller's getHero and the other actors alike,
 * with hit points, stamina, a facing and a state taken from the STATE_* values. paint is the
 * per-frame driver: it ticks the stun, hit-recovery and stamina timers, draws the current
 * animation, and when that animation ends calls finishState to leave the attack, hit, dying and
 * leaving states. think picks per-kind behaviour. That behaviour either calls move, which stamps
 * the footprint into the map's actor layer through syncTiles, or attacks through doAction and
 * hitTarget, which land in the target's onInteract. Tiles and the game controller must be set
 * before any state change or think.
 */
package net.obranor.game.human;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import net.obranor.game.odysseus.GameController;
import net.obranor.game.actor.ActorInfo;
import net.obranor.game.sprite.SpriteRenderer;
import net.obranor.geo.FixedMath;

/**
 * Map actor whose footprint is width columns by height rows from its top-left cell. It acts through
 * a state machine of STATE_* values, with one Tile per facing.
 */
public class Human implements Collidable, Entity {
    public static final byte STATE_RECOVER = 8;
    public static final byte STATE_HIT = 3;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_DEAD = 5;
    public static final byte STATE_GONE = 7;
    public static final byte STATE_LEAVING = 6;
    public static final byte STATE_DYING = 4;
    public static final byte STATE_STAND = 1;
    public static final byte STATE_WALK = 0;
    public static final byte DIR_EAST = 0;
    public static final byte DIR_NORTH = 2;
    public static final byte DIR_NORTH_EAST = 1;
    public static final byte DIR_NORTH_WEST = 3;
    public static final byte DIR_SOUTH = 6;
    public static final byte DIR_SOUTH_EAST = 7;
    public static final byte DIR_SOUTH_WEST = 5;
    public static final byte DIR_WEST = 4;
    private String name;
    private byte viewId;
    /**
     * Fallback destination that chase heads for when the hero is outside attackRange; copy()
     * passes it on only when it is set.
     */
    private Point target;
    private int width;
    private GameController game;
    private ActorInfo sprite;
    /**
     * Holds one of the STATE_* values. It changes through changeState, except in finishState,
     * which writes STATE_DEAD and STATE_GONE directly.
     */
    private byte state;
    private String lastAction;
    private long deathTime;
    /**
     * Holds one of the DIR_* values and is also the index into tiles for the current animation.
     */
    private byte facing;
    private int pauseCounter;
    private byte flag;
    /**
     * Overlay drawn over a hit actor; onInteract replaces it and finishState clears it.
     */
    private Actor effect;
    /**
     * Frame index last drawn, handed back to the renderer so that a re-set animation resumes at
     * the same frame.
     */
    private int lastDrawId;
    private Point position;
    private int hp;
    /**
     * Time of the last battle 'stop' hit. While it is nonzero, finishState is deferred and canAct
     * still accepts hits.
     */
    private long flashTime;
    /**
     * Start of the ranged-attack cooldown in playMelody and breatheFire; 0 means the attack is
     * ready.
     */
    private long attackTime;
    private int spriteId;
    private int pauseLimit;
    /**
     * Set when a blocked battle move turned the actor. While it is set, the chasing behaviours
     * keep the turned facing until pauseCounter reaches pauseLimit.
     */
    private boolean blocking;
    private Tile[] tiles;
    private int hashCache;
    private int pixelHeight;
    private int kind;
    /**
     * Milliseconds that an actor outside battle stays stunned after a hit.
     */
    private int stunDuration;
    private long stunTime;
    private boolean stunned;
    /**
     * Selects the battle rules (damage modifiers, wasHit recovery) or the field rules
     * (invincibility, stun, stamina regeneration, published hp and stamina).
     */
    private boolean inBattle;
    private int counter;
    private String label;
    private ActorInfo previousSprite;
    private byte previousState;
    private byte previousFacing;
    /**
     * Top-left cell where the footprint was last stamped; syncTiles moves the stamp from here to
     * position.
     */
    private Point lastPosition;
    private long tickTime;
    private int extraCount;
    private int maxHp;
    private int maxStamina;
    private int stamina;
    private int moveStep;
    private int height;
    /**
     * Extra cells added to every reach in isWithinReach.
     */
    private int offset;
    /**
     * Pixel offset from the position cell, changed by moveStep on each move and replaced by the
     * values the map's moveActor returns.
     */
    private byte offsetX;
    private byte offsetY;
    private int pixelWidth;
    private long hitTime;
    private Random random;
    private String description = "";
    /**
     * Set for a short time after a battle hit; while it is set, chase and marchToBuilding do not
     * strike.
     */
    private boolean wasHit;
    private Actor idleEffect;
    private boolean showLabel;
    private int attackRange;
    /**
     * Stays 0 until a kind-21002 actor touches a kind-31003 object in onEvent, then becomes 1,
     * which switches think from marchToBuilding to chase.
     */
    private byte phase;
    /**
     * Last entity that hit this actor, recorded by onInteract.
     */
    private Entity owner;

    /**
     * Starts standing, facing south, with a one-cell footprint and no tiles. setTiles, or
     * initTiles plus placeTile, must fill the slot for every facing used before the first state
     * change.
     */
    public Human() {
        viewId = 0;
        tiles = null;
        this.offset = 0;
        this.showLabel = false;
        this.width = 1;
        this.height = 1;
        this.position = new Point();
        this.lastPosition = new Point();
        this.moveStep = 1;
        this.extraCount = 0;
        this.state = 1;
        this.facing = 6;
        this.previousFacing = this.facing;
        this.lastDrawId = 0;
        this.previousState = 0;
        this.blocking = false;
        this.pauseLimit = 8;
        this.pauseCounter = 0;
        this.owner = null;
        this.stunned = false;
        this.stunTime = 0L;
        this.stunDuration = 0;
        this.hitTime = 0L;
        this.wasHit = false;
        this.maxHp = 0;
        this.hp = 0;
        this.maxStamina = 0;
        this.stamina = 0;
        this.counter = 0;
        this.lastAction = null;
        this.pixelWidth = 0;
        this.pixelHeight = 0;
        this.effect = null;
        this.tickTime = 0L;
        this.flashTime = 0L;
        this.deathTime = 0L;
        this.phase = 0;
        this.idleEffect = null;
        this.attackTime = 0L;
        this.flag = 0;
    }

    /**
     * Leaves both slots pointing at one tile: an empty 'to' slot takes the tile at 'from',
     * otherwise 'from' takes the tile at 'to'. Example: with slot 3 empty, swapTiles(1, 3) leaves
     * slots 1 and 3 holding the same tile.
     */
    public void swapTiles(int from, int to) {
        Tile tile = this.tiles[to];
        if (tile == null) {
            Tile source = this.tiles[from];
            this.tiles[to] = source;
        } else {
            this.tiles[from] = tile;
        }

    }

    /**
     * Stores the tile in the slot named by its own id, so that id must be a facing value from 0 to
     * 7 to fit the array made by initTiles.
     */
    public void placeTile(Tile tile) {
        this.tiles[tile.getTileId()] = tile;
    }

    public void incrementCounter() {
        ++this.counter;
    }

    // Layer 1 holds the type of the cell's occupant, layer 2 its id.
    private void attackCell(String action, int row, int col) {
        int cellType = Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, row, col, 1);
        Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, row, col, 2);
        // Only types 1 and 2 are looked up, through getActorById and getBuilding. Any other
        // occupant type is ignored, and hitTarget does nothing if the lookup gives null.
        if (cellType == 1) {
            this.hitTarget(action, this.game.getActorById(Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, row, col, 2)));
        } else if (cellType == 2) {
            this.hitTarget(action, this.game.getBuilding(Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, row, col, 2)));
        }

    }

    private void attackNearby(String action) {
        // Hits by the distance between top-left cells, whatever the facing. Example: range 2
        // reaches an actor at (x+2, y-1) but not one at (x+3, y).
        int range = this.sprite.getDefense() + this.sprite.getPriority();

        if (!this.isInBattle()) {
            for (int index = 0; index < this.game.getActorCount(); ++index) {
                Human other = this.game.getActorAt(index);
                // Busy or dying actors are skipped. doAction has already put this actor into
                // STATE_ATTACK, so the same filter also keeps it from hitting itself.
                if (other.getState() != 5 && other.getState() != 4 && other.getState() != 3 && other.getState() != 2) {
                    int rowDistance = Math.abs(other.getPosition().y - this.getPosition().y);
                    int colDistance = Math.abs(other.getPosition().x - this.getPosition().x);
                    if (rowDistance <= range && colDistance <= range) {
                        this.hitTarget(action, other);
                    }
                }
            }

        } else {
            // In battle, only the hero is a candidate.
            Human hero = this.game.getHero();
            int rowDistance = Math.abs(hero.getPosition().y - this.getPosition().y);
            int colDistance = Math.abs(hero.getPosition().x - this.getPosition().x);
            if (rowDistance <= range && colDistance <= range) {
                this.hitTarget(action, this.game.getHero());
            }
        }
    }

    /**
     * Scans a band one cell wider than the body on each side, reaching range cells out from the
     * leading edge. height is the body's height in rows (see setHeight). Example: position (5,5),
     * width 2, height 1, range 2, facing east covers rows 4 to 6 and columns 7 to 8. Diagonal
     * facings scan nothing.
     */
    private void attackAhead(String action) {
        int range = this.sprite.getDefense() + this.sprite.getPriority();
        int row;
        int col;
        int cell;
        switch (this.facing) {
            case 0:
                for (int side = -1; side < this.height + 1; ++side) {
                    for (int step = 0; step < range; ++step) {
                        row = this.position.y + side;
                        col = this.position.x + this.getWidth() + step;
                        cell = Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, row, col, 0);
                        // A slot-0 value of -100 ends the whole scan, not just this line, so the
                        // remaining side lines are never checked.
                        if (cell == -100) {
                            return;
                        }

                        // Each cell the map refuses for this actor goes to attackCell. A target
                        // that covers several scanned cells is offered more than once. After the
                        // first onInteract puts it into STATE_HIT, canAct turns it away, unless a
                        // 'stop' hit left flashTime set.
                        if (!Stage.getMap().canPlace(this, cell, row, col)) {
                            this.attackCell(action, row, col);
                        }
                    }
                }
                break;
            case 2:
                for (int side = -1; side < this.getWidth() + 1; ++side) {
                    for (int step = 0; step < range; ++step) {
                        // North and west steps start one cell outside the top-left cell, while
                        // east and south steps start just past the far edge given by width or
                        // height.
                        row = this.position.y - (step + 1);
                        col = this.position.x + side;
                        cell = Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, row, col, 0);
                        if (cell == -100) {
                            return;
                        }

                        if (!Stage.getMap().canPlace(this, cell, row, col)) {
                            this.attackCell(action, row, col);
                        }
                    }
                }
                break;
            case 4:
                for (int side = -1; side < this.getHeight() + 1; ++side) {
                    for (int step = 0; step < range; ++step) {
                        row = this.position.y + side;
                        col = this.position.x - (step + 1);
                        cell = Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, row, col, 0);
                        if (cell == -100) {
                            return;
                        }

                        if (!Stage.getMap().canPlace(this, cell, row, col)) {
                            this.attackCell(action, row, col);
                        }
                    }
                }
                break;
            case 6:
                for (int side = -1; side < this.getWidth() + 1; ++side) {
                    for (int step = 0; step < range; ++step) {
                        row = this.position.y + this.getHeight() + step;
                        col = this.position.x + side;
                        cell = Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, row, col, 0);
                        if (cell == -100) {
                            return;
                        }

                        if (!Stage.getMap().canPlace(this, cell, row, col)) {
                            this.attackCell(action, row, col);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Decides whether hitTarget may strike this actor. A STATE_HIT actor still counts as able when
     * flashTime is set, so a target held by 'stop' can be hit again. Attacking, dying, dead,
     * leaving and stunned actors cannot be struck.
     */
    public boolean canAct() {
        return this.state != 2 && (this.state != 3 || this.flashTime != 0L) && this.state != 5 && this.state != 4 && this.state != 6 && !this.isStunned();
    }

    /**
     * Required of the attacker in hitTarget. Unlike canAct it allows STATE_ATTACK, so one action
     * can hit several targets.
     */
    public boolean isActive() {
        return this.state != 3 && this.state != 4 && this.state != 5;
    }

    // A "stop" hit holds the current state for up to five seconds.
    private void checkAnimationEnd(ActorInfo animation, boolean finished) {
        // finished comes from the renderer's drawLayer call in paint, so state transitions happen
        // only while the actor is being painted.
        if (finished) {
            if (this.flashTime != 0L && System.currentTimeMillis() - this.flashTime > 5000L) {
                this.flashTime = 0L;
            }

            // finishState runs only when the animation is no longer alive and flashTime has been
            // cleared.
            if (!animation.isAlive() && this.flashTime <= 0L) {
                this.finishState();
            }
        }

    }

    /**
     * Clears this actor's footprint from the actor layer over height rows by width columns,
     * writing -1 to slot 1 and 0 to every other slot; finishState calls it when leaving ends.
     */
    public void updateTiles() {
        for (int layer = 0; layer < Layer.SLOT_COUNT; ++layer) {
            int value = 0;
            if (layer == 1) {
                value = -1;
            }

            Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, layer, value, this.height, this.width, value);
        }

    }

    /**
     * Builds a fresh actor from the configuration fields only. State, animation and timers start
     * as the constructor sets them, hp and stamina start full through setMaxHp and setMaxStamina,
     * and no game controller is set. The copy shares this actor's position Point and tiles array,
     * because setPosition and setTiles store what they are given.
     */
    public Human copy() {
        Human copy = new Human();
        copy.setPosition(this.position);
        copy.setViewId(this.viewId);
        copy.setMap(Stage.getMap());
        copy.setKind(this.kind);
        copy.setName(this.name);
        copy.setSpriteId(this.spriteId);
        copy.setDescription(this.description);
        copy.setInBattle(this.inBattle);
        copy.setTiles(this.tiles);
        copy.setWidth(this.width);
        copy.setHeight(this.height);
        if (this.target != null) {
            copy.setTarget(this.target);
        }

        copy.setStunDuration(this.stunDuration);
        copy.setMaxHp(this.maxHp);
        copy.setMaxStamina(this.maxStamina);
        copy.setMoveStep(this.moveStep);
        copy.setShowLabel(this.showLabel);
        copy.setLabel(this.label);
        copy.setAttackRange(this.attackRange);
        copy.setOffset(this.offset);
        return copy;
    }

    /**
     * Per-frame entry point. time must count the same milliseconds as System.currentTimeMillis,
     * because it is compared with hitTime and stunTime, which finishState sets from that clock.
     */
    public void paint(Graphics graphics, int dx, int dy, long time) {
        // An actor that has never had an animation is put into STATE_STAND here. Otherwise the
        // renderer is pointed back at the current animation, resuming at lastDrawId.
        if (this.sprite == null) {
            this.stand(true);
        } else {
            SpriteRenderer.setAnimation(this.viewId, this.sprite.getId(), this.lastDrawId);
        }

        if (this.inBattle) {
            // In battle, wasHit clears 100 ms after the hit, or after 1 ms for kind 21008.
            int recoverDelay = 100;
            if (this.kind == 21008) {
                recoverDelay = 1;
            }

            if (time - this.hitTime > recoverDelay) {
                this.hitTime = 0L;
                this.wasHit = false;
            }
        } else {
            // Outside battle, the stun set in finishState lifts after stunDuration ms, and stamina
            // regains one point per second up to maxStamina. Example: stamina 40 of 100 reaches 43
            // after three seconds of painting, and each new value is also written to
            // GameController.unitId.
            if (time - this.stunTime > this.stunDuration) {
                this.stunTime = 0L;
                this.stunned = false;
            }

            if (time - this.tickTime > 1000L) {
                this.tickTime = time;
                if (this.stamina < this.maxStamina) {
                    ++this.stamina;
                }

                GameController.unitId = this.stamina;
            }
        }

        this.paintEffect(graphics, dx, dy, time);
        // The anchor is the bottom centre of the footprint, in pixels. Example with 16-pixel
        // tiles: column 3, width 2, offsetX 4 and dx 0 give 48 + 16 + 4 = 68. Both coordinates are
        // passed negated to drawLayer.
        int drawX = this.position.x * Point.getTileWidth() + this.width * Point.getTileWidth() / 2 + this.offsetX + dx;
        int drawY = this.position.y * Point.getTileHeight() + this.height * Point.getTileHeight() + this.offsetY + dy;
        boolean finished = SpriteRenderer.drawLayer(graphics, this.viewId, -drawX, -drawY);
        this.lastDrawId = SpriteRenderer.getFrameIndex(this.viewId);
        this.checkAnimationEnd(this.sprite, finished);
        if (this.state == 3 || this.showLabel) {
            int barX = this.position.x * Point.getTileWidth() + this.offsetX + dx;
            int barY = this.position.y * Point.getTileHeight() + this.offsetY - 18 + dy;
            if (this.isInBattle()) {
                graphics.setColor(9636609);
                graphics.drawRect(barX, barY - 6, 20, 3);
                // The bar is 20 pixels wide at full health and scales by hp / maxHp in fixed
                // point: hp 30 of 120 fills 0.25 × 20 = 5 pixels.
                int barWidth = (int) FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(this.hp), FixedMath.toFixed(this.maxHp)), FixedMath.toFixed(20L)));
                graphics.setColor(16581122);
                graphics.fillRect(barX, barY - 6, barWidth, 3);
            }

            if (this.showLabel) {
                graphics.drawString(this.label, barX, barY - 20, 0);
            }

            // The hit overlay set by onInteract is drawn only while the actor is in STATE_HIT.
            if (this.state == 3 && this.effect != null) {
                this.effect.render(graphics, dx, dy, time);
            }
        }

    }

    /**
     * Only kind 21006 has an idle overlay. The unit 31017 template is copied once, then moved to
     * this actor and drawn 5 pixels right and 15 down every frame.
     */
    private void paintEffect(Graphics graphics, int dx, int dy, long time) {
        if (this.kind == 21006) {
            if (this.idleEffect == null) {
                this.idleEffect = Stage.getUnit(31017).copy();
            }

            this.idleEffect.setPosition(this.position);
            this.idleEffect.render(graphics, dx + 5, dy + 15, time);
        }

    }

    /**
     * onEvent treats a colliding object of type 0 as a Human and casts it.
     */
    public byte getType() {
        return 0;
    }

    public int getWidth() {
        return this.width;
    }

    public byte getState() {
        return this.state;
    }

    public Point getPosition() {
        return this.position.copy();
    }

    public int getHp() {
        return this.hp;
    }

    public int getStamina() {
        return this.stamina;
    }

    public int getMoveStep() {
        return this.moveStep;
    }

    public Tile getTile(int index) {
        return this.tiles[index];
    }

    /**
     * Caches hashCode lazily. A hashCode of 0 is recomputed on every call, because 0 also marks
     * the cache as empty.
     */
    public int getHashCode() {
        if (this.hashCache == 0) {
            this.hashCache = this.hashCode();
        }

        return this.hashCache;
    }

    public Entity getOwner() {
        return this.owner;
    }

    public int getKind() {
        return this.kind;
    }

    public int getStunDuration() {
        return this.stunDuration;
    }

    public String getName() {
        return this.name;
    }

    public int getSpriteId() {
        return this.spriteId;
    }

    public String getLabel() {
        return this.label;
    }

    public int getMaxHp() {
        return this.maxHp;
    }

    public int getMaxStamina() {
        return this.maxStamina;
    }

    public String getDescription() {
        return this.description;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public int getHeight() {
        return this.height;
    }

    public int getAttackRange() {
        return this.attackRange;
    }

    public int getMoveStepValue() {
        return this.moveStep;
    }

    private boolean isNear(Point point) {
        return Math.abs(this.position.x - point.x) <= 10 && Math.abs(this.position.y - point.y) <= 10;
    }

    /**
     * Compares top-left cells with a strict bound on both axes: attackRange 5 accepts a hero 4
     * columns and 4 rows away, but not one 5 columns away.
     */
    private boolean isInRange(Human other) {
        return Math.abs(this.position.x - other.getPosition().x) < this.attackRange && Math.abs(this.position.y - other.getPosition().y) < this.attackRange;
    }

    /**
     * Tests a melee box sized for the side the other actor is on. Toward east and south, the gap
     * between top-left cells spans this actor's width or height; toward west and north it spans
     * the other's. Each reach is that size minus one, plus offset. Example: facing east with width
     * 2 and offset 0 reaches an actor in the same row up to 1 column away; offset 1 extends the
     * reach to 2 columns.
     */
    private boolean isWithinReach(Human other, byte direction) {
        int rowReach = 0;
        int colReach = 0;
        switch (direction) {
            case 0:
                rowReach = 0;
                colReach = this.width + this.offset - 1;
                break;
            case 1:
                rowReach = other.getHeight() + this.offset - 1;
                colReach = this.width + this.offset - 1;
                break;
            case 2:
                rowReach = other.getHeight() + this.offset - 1;
                colReach = 0;
                break;
            case 3:
                rowReach = other.getHeight() + this.offset - 1;
                colReach = other.getWidth() + this.offset - 1;
                break;
            case 4:
                rowReach = 0;
                colReach = other.getWidth() + this.offset - 1;
                break;
            case 5:
                rowReach = this.height + this.offset - 1;
                colReach = other.getWidth() + this.offset - 1;
                break;
            case 6:
                rowReach = this.height + this.offset - 1;
                colReach = 0;
                break;
            case 7:
                rowReach = this.height + this.offset - 1;
                colReach = this.width + this.offset - 1;
                break;
            default:
                break;
        }

        if (Math.abs(this.position.x - other.getPosition().x) <= colReach && Math.abs(this.position.y - other.getPosition().y) <= rowReach) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isStunned() {
        return this.stunned;
    }

    public void setInBattle(boolean inBattle) {
        this.inBattle = inBattle;
    }

    public boolean isInBattle() {
        return this.inBattle;
    }

    public boolean isShowLabel() {
        return this.showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    /**
     * damage and bonusDamage arrive as the attacker's animation power and score, which is how
     * hitTarget passes them. Kind 21007 ignores every hit.
     */
    public void onInteract(Entity attacker, String action, int damage, int bonusDamage) {

        if (this.kind == 21007) {
            return;
        }

        // Every hit resets flashTime, and only a battle 'stop' sets it again, so a new hit ends an
        // earlier hold.
        this.flashTime = 0L;
        this.owner = attacker;
        this.lastAction = action;

        if (this.inBattle) {
            // Battle damage depends on kind, action and GameController.rank. Kind 21008 takes only
            // 'chopat' damage, reduced by 25 at rank 0 and by 15 at rank 1. Example: damage 40
            // with bonus 10 at rank 0 removes 25 hp. Any other action returns before the hit state
            // is entered.
            if (this.kind == 21008) {
                if (!this.lastAction.equals("chopat")) {
                    return;
                }

                if (GameController.rank == 0) {
                    this.hp -= damage + bonusDamage - 25;
                } else if (GameController.rank == 1) {
                    this.hp -= damage + bonusDamage - 15;
                } else if (GameController.rank == 2) {
                    this.hp -= damage + bonusDamage;
                }
            } else if (this.kind == 21005) {
                if (this.lastAction.equals("chopat")) {
                    this.hp -= damage + bonusDamage;
                } else if (this.lastAction.equals("flash")) {
                    this.hp -= damage - 30;
                }
            } else if (this.kind == 21006) {
                if (this.lastAction.equals("chopat")) {
                    if (GameController.rank == 0) {
                        this.hp -= damage + bonusDamage - 15;
                    } else if (GameController.rank == 1) {
                        this.hp -= damage + bonusDamage;
                    }
                } else if (this.lastAction.equals("flash")) {
                    this.hp -= damage - 30;
                }
            } else {
                if (this.kind == 21007) {
                    return;
                }

                this.hp -= damage + bonusDamage;
            }
        } else if (!GameController.invincible) {
            this.hp -= damage + bonusDamage;
        }

        // Every hit that reaches this point enters STATE_HIT, even one that took no hp. The actor
        // then plays 'behit', and canAct refuses further hits until finishState, unless flashTime
        // is set below. Outside battle, the new hp is published to GameController.supply.
        this.changeState("behit", (byte) 3, this.facing);

        if (!this.inBattle) {
            GameController.supply = this.hp;
        }

        // The 'chopat' overlay is copied from the GameController.extraIds entry for the current
        // rank, and only when none is held. finishState drops it, so the next hit sequence makes a
        // fresh copy.
        if (this.lastAction.equals("chopat")) {
            Point effectPosition = new Point(this.position.y, this.position.x);
            if (this.effect == null) {
                this.effect = Stage.getUnit(GameController.extraIds[GameController.rank]).copy();
            } else if (this.effect == null) {
                this.effect = Stage.getUnit(GameController.extraIds[0]).copy();
            }

            if (this.effect != null) {
                this.effect.setOffsetX(this.offsetX);
                this.effect.setOffsetY(this.offsetY + 10);
                this.effect.setPosition(effectPosition);
            }
        } else if (this.lastAction.equals("flash") && this.inBattle && this.effect == null) {
            this.effect = Stage.getUnit(31015).copy();
            Point effectPosition = new Point(this.position.y, this.position.x);
            this.effect.setOffsetX(this.offsetX);
            this.effect.setOffsetY(this.offsetY + 5);
            this.effect.setPosition(effectPosition);
        } else if (this.lastAction.equals("stop") && this.inBattle) {
            this.flashTime = System.currentTimeMillis();
            this.effect = Stage.getUnit(31016).copy();
            Point effectPosition = new Point(this.position.y, this.position.x);
            this.effect.setOffsetX(this.offsetX);
            this.effect.setOffsetY(this.offsetY + 5);
            this.effect.setPosition(effectPosition);
        }

    }

    /**
     * Puts this actor into STATE_ATTACK with the action's animation, then hands the target that
     * animation's tag, power and score as action, damage and bonus. If this actor is already
     * attacking with the same facing, changeState keeps the running animation, so that animation's
     * values are sent.
     */
    private void hitTarget(String action, Entity target) {
        if (target != null && target.canAct() && this.isActive()) {
            this.changeState(action, (byte) 2, this.facing);
            target.onInteract(this, this.sprite.getTag(), this.sprite.getPower(), this.sprite.getScore());
        }
    }

    /**
     * Starts an attack and pays its stamina cost, which is the score of the new animation.
     * STATE_ATTACK is entered before the stamina check, so with too little stamina the animation
     * still plays but nothing is hit. Example: stamina 12 against a cost of 15 in battle leaves
     * stamina at 12 and hits nothing. Outside battle, that case also sets GameController.state to
     * 6.
     */
    public void doAction(String action, int primary, int secondary) {

        if (this.state == 3 || this.state == 2 || this.state == 4 || this.state == 5) {
            return;
        }

        if (this.kind == 21007) {
            return;
        }

        changeState(action, (byte) 2, this.facing);
        if (inBattle) {
            if (stamina < sprite.getScore()) {
                return;
            }

            stamina -= sprite.getScore();
        } else if (!GameController.invincible) {
            if (stamina < sprite.getScore()) {
                GameController.state = 6;
                return;
            }

            stamina -= sprite.getScore();
            GameController.unitId = stamina;
        }

        // primary and secondary are stored on the animation before attackAhead and attackNearby
        // read their range from it.
        sprite.setCostAndPriority(primary, secondary);
        // The animation's rank picks how the attack is delivered. Rank 0 scans ahead and rank 1
        // hits all around. Rank 3 places map objects at first coordinate 12: three for 'melody',
        // at the actor's column -2, 0 and +2, and one for 'dragonfire', at the actor's column.
        // Other ranks deal nothing.
        switch (sprite.getRank()) {
            case 0:
                this.attackAhead(action);
                break;
            case 1:
                this.attackNearby(action);
                break;
            case 3:
                if (action.equals("melody")) {
                    this.game.placeBuilding(Stage.getMap(), 31019, new Point(12, this.position.x - 2), 0, 0);
                    this.game.placeBuilding(Stage.getMap(), 31019, new Point(12, this.position.x), 0, 0);
                    this.game.placeBuilding(Stage.getMap(), 31019, new Point(12, this.position.x + 2), 0, 0);
                } else if (action.equals("dragonfire")) {
                    this.game.placeBuilding(Stage.getMap(), 31018, new Point(12, this.position.x), 0, 0);
                }
                break;
            default:
                break;
        }

    }

    public void doAction(String action) {
        this.doAction(action, 0, 0);
    }

    /**
     * Ignores the collision when other is null (it only logs), for kind 21007, and while this
     * actor is hit, attacking, dying or dead.
     */
    public void onEvent(Collidable other) {
        if (other == null) {
            System.out.println("class:Human: collision is null");
            return;
        } else if (this.kind == 21007) {
            return;
        } else if (this.state != 3 && this.state != 2 && this.state != 4 && this.state != 5) {
            switch (other.getType()) {
                case 0:
                    Human human = (Human) other;
                    // Only a battle actor touching a non-battle actor reacts. Kind 21003 just
                    // turns to face it, kind 21008 does nothing, and the rest face it and attack
                    // with 'chopat'.
                    if (this.inBattle && !human.isInBattle()) {
                        switch (this.kind) {
                            case 21003:
                                this.facing = this.directionTo(human.getPosition());
                                break;
                            case 21007:
                                this.hitTarget("chopat", human);
                                break;
                            case 21008:
                                break;
                            default:
                                this.facing = this.directionTo(human.getPosition());
                                this.hitTarget("chopat", human);
                        }
                    }
                    break;
                case 1:
                    switch (other.getKind()) {
                        case 31003:
                            // A kind-21002 actor in phase 0 touching a kind-31003 object moves to
                            // phase 1 once. If GameController.startTime is more than ten seconds
                            // old, it is pushed forward by 10 s and GameController.state becomes
                            // 3.
                            if (this.kind == 21002 && this.phase == 0) {
                                if (GameController.startTime < System.currentTimeMillis() - 10000L) {
                                    GameController.startTime += 10000L;
                                    GameController.state = 3;
                                }

                                this.phase = 1;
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
    }

    /**
     * Enters STATE_DYING; when the dying animation ends, finishState completes the death as
     * STATE_DEAD.
     */
    public void die() {
        if (this.state != 5) {
            this.changeState("dying", (byte) 4, this.facing);
        }

    }

    /**
     * Adds 50 hp, capped at maxHp, and publishes the result: hp 80 of 100 becomes 100.
     */
    public void heal() {
        this.hp += 50;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

        GameController.supply = this.hp;
    }

    /**
     * Applies the same capped +50 to stamina, without publishing it.
     */
    public void restoreStamina() {
        this.stamina += 50;
        if (this.stamina > this.maxStamina) {
            this.stamina = this.maxStamina;
        }
    }

    /**
     * force switches to standing even out of the hit, attack or dying states, as finishState
     * needs; without it, a busy actor keeps its state.
     */
    public void stand(boolean force) {
        if (force || this.state != 4 && this.state != 5 && this.state != 3 && this.state != 2) {
            this.changeState("stand", (byte) 1, this.facing);
        }
    }

    public void idle() {
        this.stand(false);
    }

    /**
     * The dragon hand's downswing; its damage comes with the "chopat" that follows.
     */
    public void strike() {
    }

    /**
     * Returns true only when the step was actually taken.
     */
    public boolean move(byte direction) {
        return this.move(direction, true);
    }

    /**
     * Switches to the walk animation facing direction even when the step then turns out to be
     * blocked.
     */
    private boolean move(byte direction, boolean checkMap) {

        if (this.state == 3 || this.state == 2 || this.state == 4 || this.state == 5) {
            return false;
        }

        this.changeState("walk", (byte) 0, direction);
        byte blocked = 0;
        this.sprite = this.getTile(this.facing).getState("walk");
        if (checkMap) {
            blocked = Stage.getMap().checkMove(this, direction, this.position, this.width, this.height, 1);
        }

        if (blocked != 0) {
            // A blocked battle actor turns. Kind 21008 cycles west, north, east, south and leaves
            // a diagonal facing unchanged; other kinds use turnAround and start the blocking
            // pause. Outside battle, a result of 1 calls GameController.advanceStory with the
            // attempted direction.
            if (this.inBattle) {
                if (this.kind == 21008) {
                    if (this.facing == 4) {
                        this.facing = 2;
                    } else if (this.facing == 2) {
                        this.facing = 0;
                    } else if (this.facing == 0) {
                        this.facing = 6;
                    } else if (this.facing == 6) {
                        this.facing = 4;
                    }
                } else {
                    this.turnAround();
                    this.blocking = true;
                    this.pauseCounter = 0;
                }
            } else if (blocked == 1) {
                GameController.advanceStory(direction, this.position);
            }

            return false;
        } else {
            // An open step shifts the pixel offset by moveStep in the chosen direction, with y
            // growing downward.
            switch (direction) {
                case 0:
                    if (blocked == 0) {
                        this.offsetX = (byte) (this.offsetX + this.moveStep);
                    }
                    break;
                case 1:
                    if (blocked == 0) {
                        this.offsetX = (byte) (this.offsetX + this.moveStep);
                        this.offsetY = (byte) (this.offsetY - this.moveStep);
                    }
                    break;
                case 2:
                    if (blocked == 0) {
                        this.offsetY = (byte) (this.offsetY - this.moveStep);
                    }
                    break;
                case 3:
                    if (blocked == 0) {
                        this.offsetX = (byte) (this.offsetX - this.moveStep);
                        this.offsetY = (byte) (this.offsetY - this.moveStep);
                    }
                    break;
                case 4:
                    if (blocked == 0) {
                        this.offsetX = (byte) (this.offsetX - this.moveStep);
                    }
                    break;
                case 5:
                    if (blocked == 0) {
                        this.offsetX = (byte) (this.offsetX - this.moveStep);
                        this.offsetY = (byte) (this.offsetY + this.moveStep);
                    }
                    break;
                case 6:
                    if (blocked == 0) {
                        this.offsetY = (byte) (this.offsetY + this.moveStep);
                    }
                    break;
                case 7:
                    if (blocked == 0) {
                        this.offsetX = (byte) (this.offsetX + this.moveStep);
                        this.offsetY = (byte) (this.offsetY + this.moveStep);
                    }
                    break;
                default:
                    break;
            }

            // moveActor receives position and lastPosition along with the offsets and returns the
            // offsets to keep, x first; syncTiles then clamps position and moves the footprint.
            byte[] adjusted = Stage.getMap().moveActor(this, this.position, this.lastPosition, this.offsetX, this.offsetY, this.height, this.width, this.facing, false);
            this.offsetX = adjusted[0];
            this.offsetY = adjusted[1];
            this.syncTiles();
            return true;
        }

    }

    /**
     * Rolls for an item at this actor's cell when it dies as a kind other than 21006 or 21008. No
     * item drops within two cells of row 23, column 10 on stage 3.
     */
    private void dropLoot() {
        if (this.random == null) {
            this.random = new Random();
        }

        if (GameController.stage == 3 && Math.abs(this.position.y - 23) < 3 && Math.abs(this.position.x - 10) < 3) {
            return;
        }

        if (Math.abs(this.random.nextInt()) % 5 < 2) {
            int itemId = 0;
            // Roughly 2 deaths in 5 drop something. Within those, a roll of 0 to 99 picks 31010
            // below 10 and 31011 below 20. Below 35 it picks a kind-based item, only while that
            // item's GameController.counters entry is 0. So about 4 percent of deaths give 31010.
            int roll = Math.abs(this.random.nextInt()) % 100;
            if (roll < 10) {
                itemId = 31010;
            } else if (roll < 20) {
                itemId = 31011;
            } else if (roll < 35) {
                if (this.kind == 21005) {
                    if (GameController.counters[1] == 0) {
                        itemId = GameController.baseIds[1];
                    }
                } else if (this.kind == 21010 && GameController.counters[2] == 0) {
                    itemId = GameController.baseIds[2];
                }
            }

            // Any other roll leaves itemId at 0, and that value is still passed to placeBuilding.
            this.game.placeBuilding(Stage.getMap(), itemId, this.position, this.offsetX, this.offsetY);
        }

    }

    /**
     * Sets the parameters of the action's animation to 0 in each facing slot, stopping at the
     * first empty slot. copy() shares the tiles array, so every copy sees the change.
     */
    public void notifyTiles(String action) {
        for (int index = 0; index < this.tiles.length; ++index) {
            Tile tile = this.tiles[index];
            if (tile == null) {
                return;
            }

            ActorInfo animation = tile.getState(action);
            if (animation != null) {
                animation.setCostAndPriority(0, 0);
            }
        }

    }

    /**
     * Maps the point's position relative to this top-left cell to a DIR_* value, with rows growing
     * downward: from (5,5), the point (7,3) gives DIR_NORTH_EAST. The same cell keeps the current
     * facing.
     */
    public byte directionTo(Point point) {
        if (point.x > this.position.x && point.y < this.position.y) {
            return 1;
        } else if (point.x > this.position.x && point.y == this.position.y) {
            return 0;
        } else if (point.x > this.position.x && point.y > this.position.y) {
            return 7;
        } else if (point.x == this.position.x && point.y > this.position.y) {
            return 6;
        } else if (point.x < this.position.x && point.y > this.position.y) {
            return 5;
        } else if (point.x < this.position.x && point.y == this.position.y) {
            return 4;
        } else if (point.x < this.position.x && point.y < this.position.y) {
            return 3;
        } else if (point.x == this.position.x && point.y < this.position.y) {
            return 2;
        } else {
            return this.facing;
        }
    }

    public void setGame(GameController game) {
        this.game = game;
    }

    public void setViewId(byte viewId) {
        this.viewId = viewId;
    }

    public void setTarget(Point point) {
        this.target = point.copy();
    }

    /**
     * Keeps pixelWidth equal to width times the tile width; setHeight does the same for
     * pixelHeight.
     */
    public void setWidth(int width) {
        this.width = width;
        this.pixelWidth = this.width * Point.getTileWidth();
    }

    /**
     * Stores the given Point itself and resets lastPosition to it. The next syncTiles therefore
     * sees no movement and leaves any footprint stamped at an earlier cell in place.
     */
    public void setPosition(Point point) {
        this.position = point;
        this.lastPosition = this.position.copy();
    }

    /**
     * Caps hp at maxHp but not from below. Since setMaxHp refills hp, call setMaxHp before setHp.
     */
    public void setHp(int hp) {
        this.hp = hp;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

    }

    public void setStamina(int stamina) {
        this.stamina = stamina;
        if (this.stamina > this.maxStamina) {
            this.stamina = this.maxStamina;
        }

    }

    public void setTiles(Tile[] tiles) {
        this.tiles = tiles;
    }

    /**
     * Always allocates eight slots, one per DIR_* value, whatever count is given.
     */
    public void initTiles(int count) {
        this.tiles = new Tile[8];
    }

    // Intentionally does nothing.
    public void setMap(Layer map) {
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setStunDuration(int stunDuration) {
        this.stunDuration = stunDuration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSpriteId(int spriteId) {
        this.spriteId = spriteId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMaxHp(int maxHp) {
        this.maxHp = maxHp;
        this.hp = this.maxHp;
    }

    public void setMaxStamina(int maxStamina) {
        this.maxStamina = maxStamina;
        this.stamina = this.maxStamina;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setHeight(int height) {
        this.height = height;
        this.pixelHeight = this.height * Point.getTileHeight();
    }

    public void setAttackRange(int attackRange) {
        this.attackRange = attackRange;
    }

    public void setMoveStep(int moveStep) {
        this.moveStep = moveStep;
    }

    /**
     * Per-tick AI entry; a dying actor does nothing. Kind 21002 chases on stages 1 and 2.
     * Elsewhere it marches until onEvent moves it to phase 1, then chases.
     */
    public void think() {
        if (this.state == 4) {
            return;
        }

        switch (this.kind) {
            case 21002:
                if (GameController.stage == 1 || GameController.stage == 2) {
                    this.chase();
                } else if (this.phase == 0) {
                    this.marchToBuilding();
                } else {
                    this.chase();
                }
                break;
            case 21003:
                this.followHero();
                break;
            case 21006:
                this.playMelody();
                break;
            case 21007:
                this.checkHeroNearby();
                break;
            case 21008:
                this.breatheFire();
                break;
            default:
                this.chase();
        }

    }

    /**
     * Heads for the hero without attacking. While blocking, it keeps the facing set by the blocked
     * move: with pauseLimit 8, nine ticks step along that facing and the tenth re-aims, unless a
     * new block restarts the count.
     */
    private void followHero() {
        byte direction = this.directionTo(this.game.getHero().getPosition());
        if (!this.blocking) {
            this.facing = direction;
        } else if (this.pauseCounter >= this.pauseLimit) {
            this.pauseCounter = 0;
            this.blocking = false;
        } else {
            ++this.pauseCounter;
        }

        this.move(this.facing);
    }

    /**
     * colDelta is the actor's column minus the hero's, and rowDelta is how many rows the hero is
     * below. With the hero within two columns and more than three rows below, 'melody' fires;
     * attackTime then blocks it until 3 s pass and one more tick clears it. A hero three or fewer
     * rows below, or above, gets 'chopat'. Otherwise the actor steps toward the hero's column.
     * Example: actor column 10, hero column 14, six rows below gives colDelta -4, so it moves
     * east.
     */
    private void playMelody() {
        if (random == null) {
            random = new Random();
        }

        Point heroPosition = game.getHero().getPosition();
        int colDelta = position.x - heroPosition.x;
        int rowDelta = heroPosition.y - position.y;
        if (Math.abs(colDelta) <= 2 && rowDelta > 3) {
            if (attackTime == 0L) {
                doAction("melody", 0, 0);
                attackTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - attackTime > 3000L) {
                attackTime = 0L;
            }
        } else if (rowDelta <= 3) {
            doAction("chopat", 0, 0);
        } else if (colDelta > 0) {
            move(DIR_WEST);
        } else if (colDelta < 0) {
            move(DIR_EAST);
        }
    }

    /**
     * Aims like playMelody but with a 1.5 s cooldown for 'dragonfire', and keeps walking along its
     * facing while firing. It uses 'chopat' only when the hero is within its south reach and
     * otherwise walks on; a blocked walk rotates its facing in move.
     */
    private void breatheFire() {
        if (random == null) {
            random = new Random();
        }

        Human hero = game.getHero();
        Point heroPosition = hero.getPosition();
        int colDelta = position.x - heroPosition.x;
        int rowDelta = heroPosition.y - position.y;
        if (Math.abs(colDelta) <= 2 && rowDelta > 3) {
            if (attackTime == 0L) {
                doAction("dragonfire", 0, 0);
                attackTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - attackTime > 1500L) {
                attackTime = 0L;
            }

            move(facing);
        } else if (isWithinReach(hero, DIR_SOUTH)) {
            doAction("chopat");
        } else {
            move(facing);
        }
    }

    /**
     * Nothing happens once the hero is dying or dead. Within reach in the direction of the hero,
     * and with wasHit cleared, it strikes. Within attackRange it closes in, honouring the blocking
     * pause. Beyond that it heads for target, which must then be set.
     */
    private void chase() {
        Human hero = this.game.getHero();
        if (hero.getState() == 5 || hero.getState() == 4) {
            return;
        }

        byte direction = this.directionTo(hero.getPosition());
        if (this.isWithinReach(hero, direction) && !this.wasHit) {
            this.facing = direction;
            this.hitTarget("chopat", hero);
        } else if (this.isInRange(hero)) {
            if (!this.blocking) {
                this.facing = direction;
            } else if (this.pauseCounter >= this.pauseLimit) {
                this.pauseCounter = 0;
                this.blocking = false;
            } else {
                ++this.pauseCounter;
            }

            this.move(this.facing);
        } else {
            this.facing = this.directionTo(this.target);
            this.move(this.facing);
        }

    }

    /**
     * Steers toward the building found for type 31003. The melee test uses that building's
     * direction, so the hero is struck only when it is within reach on that side.
     */
    private void marchToBuilding() {
        Human hero = this.game.getHero();
        byte direction = this.directionTo(this.game.findBuildingByType(31003).getPosition());
        if (this.isWithinReach(hero, direction) && !this.wasHit) {
            this.facing = direction;
            this.hitTarget("chopat", hero);
        } else {
            if (!this.blocking) {
                this.facing = direction;
            } else if (this.pauseCounter >= this.pauseLimit) {
                this.pauseCounter = 0;
                this.blocking = false;
            } else {
                ++this.pauseCounter;
            }

            this.move(this.facing);
        }

    }

    /**
     * Sets GameController.subPhase to 1 when the hero is within two cells on both axes; it never
     * sets it back.
     */
    private void checkHeroNearby() {
        Point heroPosition = this.game.getHero().getPosition();
        int colDistance = Math.abs(this.position.x - heroPosition.x);
        int rowDistance = Math.abs(this.position.y - heroPosition.y);
        if (colDistance < 3 && rowDistance < 3 && GameController.subPhase != 1) {
            GameController.subPhase = 1;
        }

    }

    /**
     * Turns clockwise to the next cardinal facing: a cardinal facing turns 90 degrees (east to
     * south) and a diagonal 45 degrees (north-east to east).
     */
    private void turnAround() {
        switch (this.facing) {
            case 0:
                this.facing = 6;
                break;
            case 1:
                this.facing = 0;
                break;
            case 2:
                this.facing = 0;
                break;
            case 3:
                this.facing = 2;
                break;
            case 4:
                this.facing = 2;
                break;
            case 5:
                this.facing = 4;
                break;
            case 6:
                this.facing = 4;
                break;
            case 7:
                this.facing = 6;
        }

    }

    /**
     * Runs when the current animation ends and always drops the hit overlay. A finished hit
     * becomes death at hp 0 or below. Otherwise it is a forced stand, followed by the short battle
     * recovery or the field stun, both of which paint later clears.
     */
    private void finishState() {
        this.effect = null;
        switch (this.state) {
            case 3:
                if (this.hp <= 0) {
                    this.die();
                } else if (this.inBattle) {
                    this.stand(true);
                    this.wasHit = true;
                    this.hitTime = System.currentTimeMillis();
                } else {
                    this.stand(true);
                    this.stunned = true;
                    this.stunTime = System.currentTimeMillis();
                }
                break;
            // Completes dying: STATE_DEAD is set directly, the actor is removed from the
            // controller, counters are updated, and loot is rolled for kinds other than 21006 and
            // 21008. Kind 21008 sets subPhase to 1 on the third such death.
            case 4:
                this.state = 5;
                if (this.kind == 21002 && GameController.chapter == 0) {
                    --GameController.retries;
                }

                this.game.removeActor(this);
                if (this.inBattle) {
                    ++GameController.progress;
                    ++GameController.killCount;
                }

                this.deathTime = System.currentTimeMillis();
                if (this.kind == 21006) {
                    GameController.subPhase = 1;
                } else if (this.kind == 21008) {
                    ++GameController.bossKills;
                    if (GameController.bossKills >= 3) {
                        GameController.subPhase = 1;
                    }
                } else {
                    this.dropLoot();
                }
                break;
            // Leaving clears the footprint and ends in STATE_GONE; attack, recover and any other
            // state return to standing.
            case 6:
                this.updateTiles();
                this.state = 7;
                break;
            case 8:
                this.stand(true);
                break;
            default:
                this.stand(true);
        }

    }

    /**
     * Builds previousSprite from the current animation on every call. Nothing else changes when
     * state and facing already match, so a new action with the same state and facing keeps the
     * running animation. Otherwise the animation for action comes from the tile at the new facing
     * and the renderer restarts it. The first call, with no animation yet, sets everything without
     * touching the renderer, and paint points the renderer at the animation on the next frame.
     */
    private void changeState(String action, byte newState, byte direction) {
        if (this.sprite != null) {
            this.previousSprite = new ActorInfo(this.sprite);
            if (this.facing != direction || this.state != newState) {
                this.previousState = this.state;
                this.previousFacing = this.facing;
                this.state = newState;
                this.facing = direction;
                this.sprite = this.getTile(this.facing).getState(action);
                SpriteRenderer.setAnimation(this.viewId, this.sprite.getId());
            }
        } else {
            this.state = newState;
            this.facing = direction;
            this.sprite = this.getTile(this.facing).getState(action);
        }

    }

    /**
     * Clamps position into the map. Then, if the top-left cell has moved, it carries each slot's
     * value from the old top-left cell to the new footprint.
     */
    private void syncTiles() {

        if (this.position.y > Stage.getMap().getRows() - 1) {
            this.position.y = Stage.getMap().getRows() - 1;
        } else if (this.position.y < 0) {
            this.position.y = 0;
        }

        if (this.position.x > Stage.getMap().getCols() - 1) {
            this.position.x = Stage.getMap().getCols() - 1;
        } else if (this.position.x < 0) {
            this.position.x = 0;
        }

        if (this.lastPosition.x != this.position.x || this.lastPosition.y != this.position.y) {
            for (int layer = 0; layer < Layer.SLOT_COUNT; ++layer) {
                // Each slot's old value is read before that slot's old footprint is cleared, and
                // the clear comes before the write. Cells shared by both footprints therefore keep
                // the actor's values: a one-column move of a 2-wide actor keeps the overlapping
                // column.
                int value = Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, layer);
                switch (layer) {
                    case 0:
                        Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, layer, 0, this.height, this.width, 0);
                        // Slot 0 passes -1 as the last argument, where slots 1 and 2 pass the
                        // carried value.
                        Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, layer, value, this.height, this.width, -1);
                        break;
                    case 1:
                        Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, layer, 0, this.height, this.width, 0);
                        Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, layer, value, this.height, this.width, value);
                        break;
                    case 2:
                        Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, layer, 0, this.height, this.width, 0);
                        Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, layer, value, this.height, this.width, value);
                        break;
                    default:
                        break;
                }
            }

            // lastPosition follows only after the values are moved, so the next call compares
            // against the new stamp.
            this.lastPosition = this.position.copy();
        }

    }
}
