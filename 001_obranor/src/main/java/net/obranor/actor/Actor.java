/*
 * Represents a map object on a tile grid that draws itself through ActorManager's shared animation
 * state and reacts when another unit interacts with it. Named AnimState entries in a per-actor
 * table select the animation. Each draw call re-applies the current state with playAnimation, lets
 * ActorManager draw and advance it, then reads back the frame and handles a finished non-looping
 * state by its type. attach decodes an action code from layer minus 31000 and updates
 * GameProgress: it clears bits in per-cell masks, adds or consumes items, sets penalty and game
 * state, or steps the actor one cell toward a target. Removal from GameProgress goes through
 * scheduleEffects, which first calls fillArea on the map's place layer over the actor's footprint.
 */
package net.obranor.actor;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import net.obranor.game.GameProgress;
import net.obranor.game.actor.ActorManager;

public class Actor implements Unit, Entity {
    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public int getSpriteId() {
        // A zero id means none has been taken yet, so the first call takes one from
        // GameProgress.nextRandom and later calls return the same value; if nextRandom returns
        // zero, the next call draws again.
        if (this.spriteId == 0) {
            this.spriteId = GameProgress.nextRandom();
        }

        return this.spriteId;
    }

    /**
     * Returns layer, which doubles as the action code decoded in attach.
     */
    public int getId() {
        return this.layer;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Keys the state by its own name, so a second state with the same name replaces the first;
     * playAnimation looks states up by this key.
     */
    public void addState(AnimState state) {
        this.states.put(state.getName(), state);
    }

    public void setStates(Hashtable states) {
        this.states = states;
    }

    public AnimState getState(String name) {
        return (AnimState)this.states.get(name);
    }

    public Tile copyPosition() {
        return this.position.copy();
    }

    public byte getKind() {
        return 0;
    }

    public void reset() {
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVisible() {
        return false;
    }

    public void setPosition(Tile position) {
        this.position = position;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * The copy shares this actor's Tile and states table instead of duplicating them, so a step
     * made in attach moves both; offsets, sprite id, animation progress, visibility, action fields
     * and canAct are not carried over and start at their defaults.
     */
    public Actor copy() {
        Actor copy = new Actor();
        copy.setDirection(this.direction);
        copy.setPosition(this.position);
        copy.setLayer(this.layer);
        copy.setLabel(this.label);
        copy.setName(this.name);
        copy.setWidth(this.width);
        copy.setHeight(this.height);
        copy.setStates(this.states);
        return copy;
    }

    public void onEvent(Entity source, String event, int arg1, int arg2) {
    }

    public int getFrame() {
        return this.frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void playAnimation(String name) {
        // Re-selecting the running state keeps its current frame, while any other name restarts at
        // frame 0. The name must exist in the states table, because a missing entry leaves
        // currentAnim null and getIndex then throws.
        if (this.currentAnim != null && this.currentAnim.getName().equals(name)) {
            ActorManager.setActionFrame(this.direction, this.currentAnim.getIndex(), this.frame);
        } else {
            this.currentAnim = this.getState(name);
            ActorManager.setActionFrame(this.direction, this.currentAnim.getIndex(), 0);
        }

    }

    // Draws at the given screen offset without applying the tile position.
    public void drawAt(Graphics graphics, int x, int y, long time) {
        if (!this.visible) {
            return;
        }

        if (this.currentAnim == null) {
            this.playAnimation("stand");
        } else {
            this.playAnimation(this.currentAnim.getName());
        }

        // Unlike draw, this skips the time-out reset and does not save lastFrame, so a finished
        // type-0 state restores whatever frame draw last saved.
        boolean finished = ActorManager.drawActor(graphics, this.direction, -x, -y);
        this.frame = ActorManager.getFrameIndex(this.direction);
        this.onAnimationResult(this.currentAnim, finished);
        // A finished type-2 state has just cleared visible, so nothing more is done on this call.
        if (!this.visible) {
            return;
        }

        if (this.currentAnim == null) {
            this.playAnimation("stand");
        }
    }

    public boolean isActive() {
        return false;
    }

    public void draw(Graphics graphics, int x, int y, long time) {
        // Zero marks the reference time as unset. Only the time-out below resets it, so the window
        // counts from the first draw after start or after a reset, not from the previous draw.
        if (this.lastTime == 0) {
            this.lastTime = time;
        }

        // Example: lastTime 1000 and time 51001 differ by 50001, so the actor switches to the
        // clean state at frame 0, and the next call stores its own time as the new reference. This
        // runs even while the actor is hidden.
        if (time - this.lastTime > 50000) {
            this.lastTime = 0L;
            this.frame = 0;
            this.playAnimation("clean");
        }

        if (this.visible) {
            if (this.currentAnim == null) {
                this.playAnimation("stand");
            } else {
                this.playAnimation(this.currentAnim.getName());
            }

            // Anchors the sprite at the horizontal centre and bottom edge of the footprint. Row 3,
            // width 2 and offsetX 0 give x += 3*8 + 2*8/2 = 32; col 5 and height 1 give y += 5*8 +
            // 1*8 = 48. Row feeds x and col feeds y.
            x += this.position.row * Tile.getTileWidth() + this.width * Tile.getTileWidth() / 2 + this.offsetX;
            y += this.position.col * Tile.getTileHeight() + this.height * Tile.getTileHeight() + this.offsetY;
            boolean finished = ActorManager.drawActor(graphics, this.direction, -x, -y);
            // Saved before the new frame is read, so a finished type-0 state can step back to it.
            this.lastFrame = this.frame;
            this.frame = ActorManager.getFrameIndex(this.direction);
            this.onAnimationResult(this.currentAnim, finished);
        }
    }

    private void onAnimationResult(AnimState state, boolean finished) {
        // Only a finished non-looping state is handled by type: 0 restores lastFrame, 1 removes
        // the actor via scheduleEffects, 2 hides it, 3 and unknown types do nothing, and 4 removes
        // it and sets gameState to 2 when the state is 14. A false result from drawActor goes to
        // the empty onAnimationBlocked hook instead.
        if (finished) {
            if (!state.isLooping()) {
                switch (state.getType()) {
                    case 0:
                        this.frame = this.lastFrame;
                        return;
                    case 1:
                        this.scheduleEffects(true);
                        return;
                    case 2:
                        this.visible = false;
                        return;
                    case 3:
                    default:
                        return;
                    case 4:
                        this.scheduleEffects(true);
                        if (GameProgress.getState() == 14) {
                            GameProgress.gameState = 2;
                        }

                        GameProgress.removeActor(this);
                }
            }
        } else {
            this.onAnimationBlocked();
        }

    }

    private void onAnimationBlocked() {
    }

    public void scheduleEffects(boolean remove) {
        // Calls fillArea on the place layer over the actor's footprint three times, passing the
        // pass number and an offset that is -1 only on the middle pass; with remove set, the actor
        // is then taken out of GameProgress.
        for(int i = 0; i < 3; ++i) {
            int offset = 0;
            if (i == 1) {
                offset = -1;
            }

            MapManager.getMapData().fillArea(MapArray.LAYER_PLACE, this.position.col, this.position.row, i, offset, this.height, this.width, offset);
        }

        if (remove) {
            GameProgress.removeActor(this);
        }

    }

    public void attach(Unit other) {
        // currentActor is set before the guard, so it changes even when nothing else happens.
        GameProgress.currentActor = this;
        // other must be a Fighter or the cast throws; a dead Fighter, or an actor whose canAct was
        // cleared, is ignored. cellIndex is the high nibble of cursor times 3 plus the low nibble:
        // cursor 0x21 gives 2*3 + 1 = 7.
        if (this.canAct && !((Fighter)other).isDead()) {
            // Index of the current map cell in the per-cell bit masks.
            int cellIndex = (GameProgress.cursor >> 4) * 3 + (GameProgress.cursor & 15);
            // Action ids start above 31000.
            switch(this.layer - 31000) {
                // Cases 1 to 3 clear this actor's bit in the cell's drop mask, set penalty 4, add
                // item number case minus one and remove the actor.
                case 1:
                    GameProgress.dropMask[cellIndex] &= ~(1 << this.bitIndex);
                    GameProgress.penalty = 4;
                    GameProgress.addItem(0);
                    this.scheduleEffects(true);
                    break;
                case 2:
                    GameProgress.dropMask[cellIndex] &= ~(1 << this.bitIndex);
                    GameProgress.penalty = 4;
                    GameProgress.addItem(1);
                    this.scheduleEffects(true);
                    break;
                case 3:
                    GameProgress.dropMask[cellIndex] &= ~(1 << this.bitIndex);
                    GameProgress.penalty = 4;
                    GameProgress.addItem(2);
                    this.scheduleEffects(true);
                    break;
                case 4:
                    // Cases 4 to 6 consume item number case minus four only when the low byte of
                    // actionState is 2, for example 0x102; consumeItem is not called otherwise. On
                    // success canAct is cleared, which turns later attach calls into no-ops
                    // because nothing in this class sets it back. Otherwise a non-negative
                    // actionState gives penalty 6 and a negative one leaves penalty unchanged.
                    if ((this.actionState & 255) == 2 && GameProgress.consumeItem(0)) {
                        this.canAct = false;
                        this.playAnimation("walk");
                        GameProgress.penalty = 13;
                    } else if (this.actionState >= 0) {
                        GameProgress.penalty = 6;
                    }
                    break;
                case 5:
                    if ((this.actionState & 255) == 2 && GameProgress.consumeItem(1)) {
                        this.canAct = false;
                        this.playAnimation("walk");
                        GameProgress.penalty = 13;
                    } else if (this.actionState >= 0) {
                        GameProgress.penalty = 6;
                    }
                    break;
                case 6:
                    if ((this.actionState & 255) == 2 && GameProgress.consumeItem(2)) {
                        this.canAct = false;
                        this.playAnimation("walk");
                        GameProgress.penalty = 13;
                    } else if (this.actionState >= 0) {
                        GameProgress.penalty = 6;
                    }
                    break;
                case 7:
                    // doorTable entries pack row above bit 16, col in bits 8 to 15 and two skill
                    // arguments in the low byte: 0x030501 matches row 3, col 5 and calls
                    // addSkill(0, 1, 1). Only the first match acts, and with no match nothing
                    // changes.
                    for(int i = 0; i < GameProgress.doorTable.length; ++i) {
                        if (this.position.row == GameProgress.doorTable[i] >> 16 && this.position.col == (GameProgress.doorTable[i] >> 8 & 255)) {
                            GameProgress.doneMask[cellIndex] &= ~(1 << this.bitIndex);
                            GameProgress.currentStage.addSkill((GameProgress.doorTable[i] & 255) >> 2, GameProgress.doorTable[i] & 3, 1);
                            this.scheduleEffects(true);
                            GameProgress.penalty = 3;
                            return;
                        }
                    }
                    return;
                case 8:
                    // Moves at most one cell per call, only while actionState is 1 and the target
                    // is not yet reached; target must be set in that case. The step happens only
                    // when checkMove returns 0, with fillBorder seeing the old cell and placeCell
                    // the new one.
                    if (this.actionState == 1 && (this.position.col != this.target.col || this.position.row != this.target.row)) {
                        byte moveDirection = GameProgress.currentStage.getDirectionValue();
                        if (MapManager.getMapData().checkMove(this, moveDirection, this.position, this.width, this.height, 1) == 0) {
                            MapManager.getMapData().fillBorder(this.position, this.height, this.width);
                            // Directions pair up: 0 and 1 raise row, 2 and 3 lower col, 4 and 5
                            // lower row, 6 and 7 raise col; any other value leaves the position
                            // unchanged, though placeCell still runs.
                            switch(moveDirection) {
                                case 0:
                                case 1:
                                    ++this.position.row;
                                    break;
                                case 2:
                                case 3:
                                    --this.position.col;
                                    break;
                                case 4:
                                case 5:
                                    --this.position.row;
                                    break;
                                case 6:
                                case 7:
                                    ++this.position.col;
                                    break;
                                default:
                                    break;
                            }

                            MapManager.getMapData().placeCell(this.layer, this.spriteId, (byte)2, this.position, this.height, this.width);
                            // Reaching the target plays walk, clears the drop bit and hands slot
                            // to GameProgress before checkPenalty; later calls fail the
                            // not-yet-reached test above, so this runs once.
                            if (this.position.col == this.target.col && this.position.row == this.target.row) {
                                this.playAnimation("walk");
                                GameProgress.dropMask[cellIndex] &= ~(1 << this.bitIndex);
                                GameProgress.pendingActor = this.slot;
                                GameProgress.checkPenalty();
                            }
                        }
                    }
                    break;
                case 9:
                case 10:
                case 11:
                default:
                    break;
                case 12:
                    // Case 12: a negative actionState gives penalty 17. With actionState 0 and the
                    // drop bit still set, it moves to state 15 and clears the bit, so it fires
                    // once per bit.
                    if (this.actionState < 0) {
                        GameProgress.penalty = 17;
                        return;
                    }

                    if (this.actionState == 0 && (GameProgress.dropMask[cellIndex] & 1 << this.bitIndex) != 0) {
                        GameProgress.setState((byte)15);
                        GameProgress.gameState = 1;
                        GameProgress.penalty = 8;
                        GameProgress.dropMask[cellIndex] &= ~(1 << this.bitIndex);
                        GameProgress.pendingActor = this.slot;
                        return;
                    }
                    break;
                case 13:
                    // Case 13 only sets penalty 6, and only for a non-negative actionState.
                    if (this.actionState >= 0) {
                        GameProgress.penalty = 6;
                        return;
                    }
                    break;
                case 14:
                    // Case 14: actionState 100 advances to 101, so its walk and checkPenalty run
                    // once. States 3 and 4 act only while the drop bit is set and then clear it; 3
                    // reports slot and calls checkPenalty, 4 sets shouldContinue instead.
                    if (this.actionState != 3 && this.actionState != 4) {
                        if (this.actionState == 100) {
                            this.actionState = 101;
                            this.playAnimation("walk");
                            GameProgress.pendingActor = this.slot;
                            GameProgress.checkPenalty();
                            return;
                        }
                        break;
                    }

                    if ((GameProgress.dropMask[cellIndex] & 1 << this.bitIndex) != 0) {
                        this.playAnimation("walk");
                        GameProgress.dropMask[cellIndex] &= ~(1 << this.bitIndex);
                        if (this.actionState == 3) {
                            GameProgress.pendingActor = this.slot;
                            GameProgress.checkPenalty();
                            return;
                        }

                        GameProgress.shouldContinue = true;
                        return;
                    }
                    break;
                case 15:
                    GameProgress.penalty = 10;
                    break;
                case 16:
                    // Case 16 clears the bit in keyMask rather than dropMask and switches to state
                    // 13.
                    GameProgress.keyMask[cellIndex] &= ~(1 << this.bitIndex);
                    GameProgress.gameState = 0;
                    GameProgress.setState((byte)13);
            }

        }
    }

    /**
     * Returns a constant, unlike getState(String), which reads the animation table.
     */
    public byte getState() {
        return 1;
    }

    /**
     * Cell the actor stands on; copy shares this object and case 8 of attach changes it in place.
     */
    private Tile position = new Tile();
    /**
     * Footprint size in cells; draw converts it to pixels with the 8-pixel tile size.
     */
    private int width = 1;
    private int height = 1;
    private int offsetX;
    private int offsetY;
    private int spriteId;
    private int frame = 0;
    private int lastFrame = 0;
    private AnimState currentAnim = null;
    private long lastTime = 0L;
    private boolean canAct = true;
    /**
     * Values of layer minus 31000 that attach handles; 9 to 11 have no constant and fall to the
     * default case.
     */
    public static final int ACTION_1 = 1;
    public static final int ACTION_2 = 2;
    public static final int ACTION_3 = 3;
    public static final int ACTION_4 = 4;
    public static final int ACTION_5 = 5;
    public static final int ACTION_6 = 6;
    public static final int ACTION_7 = 7;
    public static final int ACTION_8 = 8;
    public static final int ACTION_12 = 12;
    public static final int ACTION_13 = 13;
    public static final int ACTION_14 = 14;
    public static final int ACTION_15 = 15;
    public static final int ACTION_16 = 16;
    private byte direction = 0;
    /**
     * Handed to GameProgress.pendingActor when an action completes.
     */
    public int slot;
    private int layer;
    private Hashtable states = new Hashtable();
    private String label;
    private boolean visible = true;
    /**
     * Defaults to -1, which cases 4 to 6, 8, 13 and 14 of attach treat as doing nothing and case
     * 12 as penalty 17.
     */
    public int actionState = -1;
    /**
     * Selects this actor's bit in dropMask, doneMask and keyMask for the current cell.
     */
    public byte bitIndex;
    public Tile target;
    private String name;
}
