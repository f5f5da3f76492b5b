/*
 * Models a character on a tile map that walks the grid, plays timed sprite animations, attacks,
 * takes hits, dies and respawns, with much of its behavior split on the isPlayer flag. setState
 * picks the running Action from skillSequence, which is indexed by direction. paint draws that
 * action and also advances its frames; when a loop ends, finishAnimationLoop calls finishAction to
 * choose the next state. Walking adds pixel offsets in tryWalk, normalizeOffset carries them into
 * the tile position, and the footprint entries in three MapArray layers follow the unit. Attacks
 * find targets on the map or in the game state and call their onEvent, while hero health, mana and
 * story text are written to static GameState fields.
 */
package net.obranor.game.actor;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.odysseus.GameCanvas;
import net.obranor.game.odysseus.GameState;
import net.obranor.geo.FixedMath;

public class Human implements Unit, Controllable {

    /**
     * Filled in lazily from hashCode() by getId() while it is zero, then reused as the unit's key
     * in map layers.
     */
    private int id;
    private byte kind;
    /**
     * Top-left cell of the footprint: x is the row (vertical, clamped to getRows) and y is the
     * column (horizontal, clamped to getColumns).
     */
    private Point position = new Point();
    /**
     * Cell whose footprint was last written into the map layers; tryWalk compares it with position
     * to know when entries must be moved.
     */
    private Point lastPosition = new Point();
    /**
     * Footprint size in cells; width spans columns (y), height spans rows (x).
     */
    private int width = 1;
    private int height = 1;
    private String name;
    private String label;
    private boolean showLabel;

    private int health;
    private int maxHealth;
    private int mana;
    private int maxMana;

    private int attackRange;
    private int speed = 1;
    /**
     * Pixel offset inside the current cell: offsetX is horizontal and carries into position.y,
     * offsetY is vertical and carries into position.x (see normalizeOffset).
     */
    private int offsetX;
    private int offsetY;
    /**
     * Set by tryWalk when an isPlayer unit hits an obstacle; updateBehavior then keeps the turned
     * direction for up to stuckLimit ticks instead of facing the player again.
     */
    private boolean blocked = false;
    private int stuckTicks = 0;
    private int stuckLimit = 8;
    private Controllable attacker;

    /**
     * Action being animated; spriteIndex is its 1-based frame number.
     */
    private Action currentSequence;
    private int spriteIndex = 1;
    /**
     * Snapshot of the previous currentSequence, taken by setState before each change.
     */
    private Action currentScene;

    private byte state = STATE_STAND;
    private byte direction = DIRECTION_DOWN;
    private byte previousState;
    private byte previousDirection = DIRECTION_DOWN;

    private boolean isPlayer;
    private String description = "";
    /**
     * For units without isPlayer, the hit-flash duration in milliseconds that paint waits before
     * clearing isDisplayingHit.
     */
    private int cooldownTimer;
    private Point targetPosition;
    private int typeId;
    /**
     * Extra reach, in cells, added by isInDirectionRange on top of the footprint size.
     */
    private byte padding;
    /**
     * For isPlayer units: when a hit ends, isDisplayingAttack is set and lasts 100 ms (see paint),
     * and updateBehavior does not start a melee attack while it is set.
     */
    private long attackDisplayTime = 0;
    private boolean isDisplayingAttack = false;
    private boolean isDisplayingHit = false;
    private long hitDisplayStartTime = 0;
    /**
     * Remaining animation loops; finishAnimationLoop decrements it once per loop and ends a
     * non-looping action when it is no longer positive.
     */
    private int hitDisplayDuration;
    private String hitCommand;
    private Scene sceneAnimation;
    /**
     * Zero means the current frame has not been timed yet; paint stores the time of the first draw
     * here.
     */
    private long frameStartTime;
    /**
     * Time of the last one-second mana regeneration tick in paint.
     */
    private long tickStartTime;
    /**
     * Footprint size in pixels, derived in setWidth and setHeight; paint uses it to anchor the
     * sprite.
     */
    private int widthPixel;
    private int heightPixel;
    /**
     * Time of death, or of the last failed respawn check; updateBehavior respawns 10000 ms after
     * it.
     */
    private long actionStartTime;
    private int resetCount;
    private Random RNG;

    /**
     * Eight directions counter-clockwise from right in 45-degree steps; the same values index
     * skillSequence through getSkill.
     */
    public static final byte DIRECTION_RIGHT = 0;
    public static final byte DIRECTION_UP_RIGHT = 1;
    public static final byte DIRECTION_UP = 2;
    public static final byte DIRECTION_UP_LEFT = 3;
    public static final byte DIRECTION_LEFT = 4;
    public static final byte DIRECTION_DOWN_LEFT = 5;
    public static final byte DIRECTION_DOWN = 6;
    public static final byte DIRECTION_DOWN_RIGHT = 7;
    
    /**
     * States in use; tryWalk, attackAt and attach refuse to start while in BEHIT, CHOPAT, DYING or
     * DEAD.
     */
    public static final byte STATE_STAND = 1;
    public static final byte STATE_DYING = 4;
    public static final byte STATE_DEAD = 5;
    public static final byte STATE_BEHIT = 3;
    public static final byte STATE_APPEARS = 8;
    public static final byte STATE_WALK = 0;
    public static final byte STATE_CHOPAT = 2;
    public static final byte STATE_WAITING = 6;
    public static final byte STATE_REMOVED = 7;
    
    /**
     * One ActionGroup per direction; it must be set by setSkills or allocateSkills before
     * setState, paint or walk run.
     */
    private ActionGroup[] skillSequence = null;

    public byte getState() {
        return state;
    }

    public byte getDirection() {
        return state;
    }

    public void swapSkills(int index1, int index2) {
        // If slot index2 is empty it receives slot index1's group; otherwise slot index1 is
        // overwritten with slot index2's group. Neither branch clears a slot, so both end up
        // holding the same group.
        ActionGroup temp = this.skillSequence[index2];
        if (temp == null) {
            this.skillSequence[index2] = this.skillSequence[index1];
        } else {
            this.skillSequence[index1] = temp;
        }
    }

    public void addSkill(ActionGroup skill) {
        // The slot is taken from the group's own getCount(); a count outside the array throws
        // ArrayIndexOutOfBoundsException.
        this.skillSequence[skill.getCount()] = skill;
    }

    public void reset() {
        // Only counts calls; no other field is touched.
        resetCount++;
    }

    private void addTargetAt(String skillName, int x, int y) {
        // Layer 1 of the cell gives the kind of occupant and layer 2 its lookup id: kind 1 looks
        // up a character, kind 2 an effect, and any other kind is ignored.
        int objectType = GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, x, y, 1);
        GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, x, y, 2);
        
        if (objectType == 1) {
            attackWith(skillName, GameCanvas.gameState.getCharacter(GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, x, y, 2)));
        } else if (objectType == 2) {
            attackWith(skillName, GameCanvas.gameState.getEffect(GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, x, y, 2)));
        }
    }

    private void collectTargetsInRange(String skillName) {
        // The reach is the sum of the current action's flags and posY, and it is measured as a
        // square: both axis distances must be at most range. With range 3, a unit 3 rows and 3
        // columns away is hit and one 4 columns away is not.
        int range = currentSequence.getFlags() + currentSequence.getPosY();
        
        if (!isPlayer()) {
            // Units without isPlayer test every character, skipping those that are dead, dying,
            // being hit or attacking; isPlayer units test only the game state's player.
            for (int iPlayer = 0; iPlayer < GameCanvas.gameState.getCharacterCount(); iPlayer++) {
                Human player = GameCanvas.gameState.getCharacterAt(iPlayer);
                if (player.getState() == STATE_DEAD || player.getState() == STATE_DYING
                        || player.getState() == STATE_BEHIT || player.getState() == STATE_CHOPAT) {
                    continue;
                }
                if (Math.abs(player.getPosition().x - getPosition().x) <= range && Math.abs(player.getPosition().y - getPosition().y) <= range) {
                    attackWith(skillName, player);
                }
            }
        } else {
            if (Math.abs(GameCanvas.gameState.getPlayer().getPosition().x - getPosition().x) <= range && Math.abs(GameCanvas.gameState.getPlayer().getPosition().y - getPosition().y) <= range) {
                attackWith(skillName, GameCanvas.gameState.getPlayer());
            }
        }
    }

    private void collectTargetsInFacing(String skillName) {
        // Scans a band of cells in front of the unit, one cell wider than the footprint on each
        // side. Facing right at (5,5) with width 2, height 2 and range 3, rows 4 to 7 and columns
        // 7 to 9 are checked. Diagonal facings collect nothing.
        int range = currentSequence.getFlags() + currentSequence.getPosY();
        
        switch (direction) {
            case DIRECTION_RIGHT:
                for (int row = -1; row < height + 1; row++) {
                    for (int dist = 0; dist < range; dist++) {
                        int x = position.x + row;
                        int y = position.y + getWidth() + dist;
                        int tileValue = GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, x, y, 0);
                        // A tile value of -100 ends the whole scan, not just the current row or
                        // column.
                        if (tileValue == -100) return;
                        // Cells for which checkTile returns false count as occupied and are passed
                        // on as targets. A target that covers several cells is hit once, because
                        // after its first onEvent it is in STATE_BEHIT with hitDisplayDuration 0,
                        // and isActive rejects that.
                        if (!GameData.getMapArray().checkTile(this, tileValue, x, y)) {
                            addTargetAt(skillName, x, y);
                        }
                    }
                }
                break;
            case DIRECTION_DOWN:
                for (int row = -1; row < width + 1; row++) {
                    for (int dist = 0; dist < range; dist++) {
                        // Facing down, the band starts just below the footprint, so the row offset
                        // uses height and not width.
                        int x = position.x + getHeight() + dist;
                        int y = position.y + row;
                        int tileValue = GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, x, y, 0);
                        if (tileValue == -100) return;
                        if (!GameData.getMapArray().checkTile(this, tileValue, x, y)) {
                            addTargetAt(skillName, x, y);
                        }
                    }
                }
                break;
            case DIRECTION_LEFT:
                for (int row = -1; row < height + 1; row++) {
                    for (int dist = 0; dist < range; dist++) {
                        int x = position.x + row;
                        // Facing left or up, the band starts one cell before position, the
                        // footprint's top-left corner, so no size term is needed.
                        int y = position.y - (dist + 1);
                        int tileValue = GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, x, y, 0);
                        if (tileValue == -100) return;
                        if (!GameData.getMapArray().checkTile(this, tileValue, x, y)) {
                            addTargetAt(skillName, x, y);
                        }
                    }
                }
                break;
            case DIRECTION_UP:
                for (int row = -1; row < width + 1; row++) {
                    for (int dist = 0; dist < range; dist++) {
                        int x = position.x - (dist + 1);
                        int y = position.y + row;
                        int tileValue = GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, x, y, 0);
                        if (tileValue == -100) return;
                        if (!GameData.getMapArray().checkTile(this, tileValue, x, y)) {
                            addTargetAt(skillName, x, y);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public boolean isActive() {
        // BEHIT counts as active only while hitDisplayDuration is nonzero, and onEvent sets it to
        // zero, so a unit that has just been hit cannot be hit again until its hit animation ends.
        // STAND, WALK, APPEARS and REMOVED all count as active.
        if (state != STATE_CHOPAT && (state != STATE_BEHIT || hitDisplayDuration != 0) && 
            state != STATE_DEAD && state != STATE_DYING && state != STATE_WAITING && !isDisplayingHit) {
            return true;
        }
        return false;
    }

    public boolean isBlocked() {
        // True in every state except BEHIT, DYING and DEAD; attackWith requires it of the
        // attacker.
        return (state != STATE_BEHIT && state != STATE_DYING && state != STATE_DEAD) ? true : false;
    }

    private void finishAnimationLoop(Action sequence) {
        // Runs after paint moves spriteIndex forward; only stepping past the last frame counts as
        // the end of a loop.
        if (spriteIndex > sequence.getItemCount()) {
            spriteIndex = 1;
            frameStartTime = 0;
            hitDisplayDuration--;
            // Enabled sequences loop forever; others end once hitDisplayDuration drops to zero or
            // below. After onEvent sets it to 0, one loop takes it to -1, so the hit animation
            // plays exactly once.
            if (sequence.isEnabled() || hitDisplayDuration > 0) {
                return;
            }
            finishAction();
        }
    }

    public void refreshTileLayers() {
        // Rewrites the unit's height-by-width footprint in all three layers: layers 0 and 2 get 0
        // and layer 1 gets -1.
        for (int i = 0; i < 3; i++) {
            int tileData = 0;
            if (i == 1) {
                tileData = -1;
            }
            GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x, position.y, i, tileData, height, width, tileData);
        }
    }

    public Human copy() {
        // Builds a new unit from this one's configuration. The skills array is shared and not
        // copied. The runtime state (state, offsets, animation, timers) starts at its defaults.
        // setMaxHealth and setMaxMana leave the copy at full health and mana, and setWidth and
        // setHeight derive its pixel sizes.
        Human human = new Human();
        human.setPosition(this.position.copy());
        human.setTypeId(this.typeId);
        human.setName(this.name);
        human.setKind(this.kind);
        human.setTitle(this.description);
        human.setPlayer(this.isPlayer);
        human.setSkills(this.skillSequence);
        human.setWidth(this.width);
        human.setHeight(this.height);
        if (this.targetPosition != null) {
            human.setTargetPosition(this.targetPosition);
        }
        human.setCooldownMs(this.cooldownTimer);
        human.setMaxHealth(this.maxHealth);
        human.setMaxMana(this.maxMana);
        human.setSpeed(this.speed);
        human.setShowLabel(this.showLabel);
        human.setLabel(this.label);
        human.setAttackRange(this.attackRange);
        human.setPadding(this.padding);
        return human;
    }

    public void paint(Graphics graphics, int offsetX, int offsetY, long currentTime) {
        // Besides drawing, this advances the animation and runs the timed effects, so a unit that
        // is not painted neither animates nor regenerates mana.
        int drawY;
        int drawX;
        Part spriteInfo;
        
        if (currentSequence == null) {
            // First paint: forcing stand gives the unit an action, which requires skillSequence to
            // be set.
            stand(true);
        }
        
        if (isPlayer) {
            // For isPlayer units the post-hit attack window lasts 100 ms.
            if (currentTime - attackDisplayTime > 100) {
                attackDisplayTime = 0;
                isDisplayingAttack = false;
            }
        } else {
            // Other units keep isDisplayingHit, which makes isActive false, for cooldownTimer
            // milliseconds.
            if (currentTime - hitDisplayStartTime > cooldownTimer) {
                hitDisplayStartTime = 0;
                isDisplayingHit = false;
            }
            // Non-player characters regain one point of mana per second
            if (currentTime - tickStartTime > 1000) {
                tickStartTime = currentTime;
                if (mana < maxMana) {
                    mana++;
                }
            }
        }
        
        // Frames are 1-based; a null frame skips this draw entirely.
        spriteInfo = currentSequence.getItem(spriteIndex);
        if (spriteInfo == null) {
            return;
        }
        
        if (frameStartTime == 0) {
            frameStartTime = currentTime;
        }
        // getValue() is the frame's duration in ms. With a value of 120 and a first draw at 1000,
        // the frame advances on the first paint at 1120 or later. The frame fetched above is still
        // the one drawn this time.
        if (currentTime - frameStartTime >= spriteInfo.getValue()) {
            spriteIndex++;
            frameStartTime = 0;
            finishAnimationLoop(currentSequence);
        }
        
        Image spriteImage = GameData.getImage(spriteInfo.getId());
        if (spriteImage == null) {
            return;
        }
        
        // Centers the sprite horizontally over the footprint and aligns its bottom edge with the
        // footprint's bottom. A 48-pixel-wide image over a 32-pixel footprint gives anchorX = 24 -
        // 16 = 8.
        int anchorX = (spriteImage.getWidth() / 2) - (widthPixel / 2);
        int anchorY = spriteImage.getHeight() - heightPixel;
        // drawY is the horizontal screen coordinate: column times the cell's pixel width
        // (getDefaultHeight), plus the unit's own and the camera's offsets and the frame's attrA.
        // drawX is the vertical one, built from the row.
        drawY = ((position.y * Point.getDefaultHeight()) - anchorX) + this.offsetX + offsetX + spriteInfo.getAttrA();
        drawX = ((position.x * Point.getDefaultWidth()) - anchorY) + this.offsetY + offsetY + spriteInfo.getAttrB();
        
        // Type 0 draws the image directly. Types 1 and 2 pass 2 and 4 to
        // GameCanvas.drawImageRegion. Any other type draws nothing.
        switch (spriteInfo.getType()) {
            case 0:
                graphics.drawImage(spriteImage, drawY, drawX, 0);
                break;
            case 1:
                GameCanvas.drawImageRegion(graphics, spriteImage, drawY, drawX, 2);
                break;
            case 2:
                GameCanvas.drawImageRegion(graphics, spriteImage, drawY, drawX, 4);
                break;
            default:
                break;
        }
        
        if (state == STATE_BEHIT || showLabel) {
            int labelY = (position.y * Point.getDefaultHeight()) + this.offsetX + offsetX;
            // The label area starts 18 pixels above the footprint's top edge.
            int labelX = ((position.x * Point.getDefaultWidth()) + this.offsetY) - 18 + offsetY;
            
            if (isPlayer()) {
                graphics.setColor(0x930B01);
                graphics.drawRect(labelY, labelX - 6, 20, 3);
                
                // The bar is 20 pixels wide at full health and is scaled in fixed point: health 30
                // of 120 gives 30/120*20 = 5 pixels.
                int healthPercent = (int) FixedMath.fromFixed(
                    FixedMath.multiply(
                        FixedMath.divide(FixedMath.toFixed(health), FixedMath.toFixed(maxHealth)),
                        FixedMath.toFixed(20L)
                    )
                );
                graphics.setColor(0xFD0202);
                graphics.fillRect(labelY, labelX - 6, healthPercent, 3);
            }
            
            if (showLabel) {
                graphics.drawString(label, labelY, labelX - 20, 0);
            }
            
            // The hit effect set up by onEvent is drawn only while the unit is still in
            // STATE_BEHIT.
            if (state == STATE_BEHIT && sceneAnimation != null) {
                sceneAnimation.drawAnimated(graphics, offsetX, offsetY, currentTime);
            }
        }
    }

    public byte getUnitType() {
        // attach relies on type 0 meaning the unit can be cast to Human.
        return 0;
    }

    public int getWidth() {
        return width;
    }

    public Point getPosition() {
        // Returns a copy, so callers cannot move the unit through it.
        return position.copy();
    }

    public int getHealth() {
        return health;
    }

    public int getMana() {
        return mana;
    }

    public int getSpeed() {
        return speed;
    }

    public ActionGroup getSkill(int skillIndex) {
        return skillSequence[skillIndex];
    }

    public int getId() {
        // Zero means unassigned; if hashCode() is itself 0 the value is recomputed on each call
        // but stays the same.
        if (id == 0) {
            id = hashCode();
        }
        return id;
    }

    public Controllable getAttacker() {
        return attacker;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getCooldownMs() {
        return cooldownTimer;
    }

    public String getName() {
        return name;
    }

    public int getKind() {
        return kind;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxHealth() {
        return maxHealth;
    }

    public int getMaxMana() {
        return maxMana;
    }

    public String getTitle() {
        return description;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getHeight() {
        return height;
    }

    public int getAttackRange() {
        return attackRange;
    }

    public int getMovementStep() {
        return speed;
    }

    private boolean isNear(Point point) {
        // True when the point is within 10 cells on both axes.
        return (Math.abs(position.y - point.y) <= 10 && Math.abs(position.x - point.x) <= 10) ? true : false;
    }

    private boolean isInRangeOf(Human target) {
        // Strict comparison on both axes: with attackRange 5, a player 4 cells away is in range
        // and one 5 cells away is not.
        return (Math.abs(position.y - target.getPosition().y) < attackRange
                && Math.abs(position.x - target.getPosition().x) < attackRange) ? true : false;
    }

    private boolean isInDirectionRange(Human target, byte targetDirection) {
        // rangeX limits the column (y) distance and rangeY the row (x) distance. Because position
        // is a top-left corner, reach toward right or down uses this unit's size and reach toward
        // left or up uses the target's size. Facing right with width 2 and padding 1, the target
        // must be in the same row and at most 2 columns away. An unknown direction leaves both at
        // 0, so only the same cell matches.
        int rangeX = 0;
        int rangeY = 0;
        
        switch (targetDirection) {
            case DIRECTION_RIGHT:
                rangeY = 0;
                rangeX = width + padding - 1;
                break;
            case DIRECTION_UP_RIGHT:
                rangeY = target.getHeight() + padding - 1;
                rangeX = width + padding - 1;
                break;
            case DIRECTION_UP:
                rangeY = target.getHeight() + padding - 1;
                rangeX = 0;
                break;
            case DIRECTION_UP_LEFT:
                rangeY = target.getHeight() + padding - 1;
                rangeX = target.getWidth() + padding - 1;
                break;
            case DIRECTION_LEFT:
                rangeY = 0;
                rangeX = target.getWidth() + padding - 1;
                break;
            case DIRECTION_DOWN_LEFT:
                rangeY = height + padding - 1;
                rangeX = target.getWidth() + padding - 1;
                break;
            case DIRECTION_DOWN:
                rangeY = height + padding - 1;
                rangeX = 0;
                break;
            case DIRECTION_DOWN_RIGHT:
                rangeY = height + padding - 1;
                rangeX = width + padding - 1;
                break;
            default:
                break;
        }
        
        return (Math.abs(position.y - target.getPosition().y) <= rangeX
                && Math.abs(position.x - target.getPosition().x) <= rangeY) ? true : false;
    }

    public boolean isHitFlash() {
        return isDisplayingHit;
    }

    public void setPlayer(boolean player) {
        this.isPlayer = player;
    }

    public boolean isPlayer() {
        return isPlayer;
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean show) {
        this.showLabel = show;
    }

    public void showAppearEffect() {
        // Starts the appear animation and writes the footprint into the map layers so that the
        // unit can be found and collided with there.
        setState("appears", STATE_APPEARS, direction);
        int[] collisionArray = {typeId, 1, getId()};
        int[] actionArray = {-1, 1, getId()};
        GameData.getMapArray().fillLayers(MapArray.TYPE_THREE, position, height, width, collisionArray, actionArray);
    }

    public void onEvent(Controllable attacker, String cmd, int damage, int hurtTime) {
        // Zeroing hitDisplayDuration makes the hit animation play once (see finishAnimationLoop)
        // and makes isActive false until it ends.
        hitDisplayDuration = 0;
        // If the unit is already in STATE_BEHIT facing the same way, setState keeps the current
        // frame; resetting frameStartTime below only restarts that frame's timer.
        setState("behit", STATE_BEHIT, direction);
        this.attacker = attacker;
        hitCommand = cmd;
        // Both values are subtracted: damage 12 with hurtTime 3 lowers health by 15, with no lower
        // bound. finishAction checks for health at or below zero when the hit animation ends.
        health -= damage + hurtTime;
        frameStartTime = 0;
        
        if (!isPlayer) {
            // Units without isPlayer mirror their health into the shared GameState.heroHealth.
            GameState.heroHealth = health;
        }
        
        // A "chopat" hit attaches a fresh copy of scene 31001, drawn 10 pixels lower. A "flash"
        // hit on an isPlayer unit attaches scene 31045, drawn 5 pixels lower. Any other command
        // leaves sceneAnimation as it was.
        if (hitCommand.equals("chopat")) {
            Point effectPos = new Point(position.x, position.y);
            if (isPlayer) {
                sceneAnimation = GameData.getSequence(31001).copyScene();
            } else {
                sceneAnimation = GameData.getSequence(31001).copyScene();
            }
            sceneAnimation.setOffsetX(offsetX);
            sceneAnimation.setOffsetY(offsetY + 10);
            sceneAnimation.setPosition(effectPos);
        } else if (hitCommand.equals("flash")) {
            if (isPlayer) {
                sceneAnimation = GameData.getSequence(31045).copyScene();
                Point effectPos = new Point(position.x, position.y);
                sceneAnimation.setOffsetX(offsetX);
                sceneAnimation.setOffsetY(offsetY + 5);
                sceneAnimation.setPosition(effectPos);
            }
        }
    }

    private void attackWith(String cmd, Controllable target) {
        // setState must run first so that currentSequence is the attack's action. Its text,
        // priority and posX are then sent to the target as command, damage and hurtTime.
        if (target != null && target.isActive() && isBlocked()) {
            setState(cmd, STATE_CHOPAT, direction);
            target.onEvent(this, currentSequence.getText(), currentSequence.getPriority(), currentSequence.getPosX());
        }
    }

    public void attackAt(String skillName, int x, int y) {
        // A busy unit ignores the request without changing state.
        if (state == STATE_BEHIT || state == STATE_CHOPAT || state == STATE_DYING || state == STATE_DEAD) {
            return;
        }
        
        // The attack animation starts even if mana then turns out to be too low; in that case no
        // mana is spent and no target is hit.
        setState(skillName, STATE_CHOPAT, direction);
        
        if (mana < currentSequence.getLevel()) {
            return;
        }
        
        // The action's level is its mana cost: with 20 mana and level 8, 12 remain and are
        // mirrored into GameState.heroMana.
        mana -= currentSequence.getLevel();
        GameState.heroMana = mana;
        currentSequence.setPosition(x, y);
        
        // Rank 0 hits in a band in front of the unit, rank 1 hits anything in a square around it,
        // and other ranks hit nothing.
        switch (currentSequence.getRank()) {
            case 0:
                collectTargetsInFacing(skillName);
                break;
            case 1:
                collectTargetsInRange(skillName);
                break;
            default:
                break;
        }
    }

    public void attackHere(String skillName) {
        attackAt(skillName, 0, 0);
    }

    public void attach(Unit unit) {
        // Collision handler: a null unit is logged and ignored.
        if (unit == null) {
            System.out.println("class:Human: collision is null");
            return;
        }
        
        if (state == STATE_BEHIT || state == STATE_CHOPAT || state == STATE_DYING || state == STATE_DEAD) {
            return;
        }
        
        switch (unit.getUnitType()) {
            case 0:
                {
                    Human human = (Human) unit;
                    // Only an isPlayer unit touching a unit without isPlayer turns toward it and
                    // strikes with "chopat".
                    if (isPlayer && !human.isPlayer()) {
                        direction = directionTo(human.getPosition());
                        attackWith("chopat", human);
                    }
                }
                break;
            case 1:
                // Dispatches on the other unit's getTypeId value. Every branch acts only when this
                // unit is not the player.
                switch (unit.getTypeId()) {
                    case 31017:
                        // Each trigger queues a story text only while the relevant GameState stack
                        // size is below its limit, so a text stops appearing once that stack has
                        // grown.
                        if (!isPlayer && GameState.codeStackSize < 3) {
                            GameState.setPendingText(GameState.getStoryText((byte) 7), 0, 0, 1, 2);
                        }
                        break;
                    case 31036:
                        // This trigger also needs stage 8 with no battle active, while 31037 needs
                        // stage 8 during a battle.
                        if (!isPlayer && GameState.stage == 8 && !GameState.battleActive) {
                            if (GameState.usedStackSize < 7) {
                                GameState.setPendingText(GameState.getStoryText((byte) 9), 0, 0, 1, 2);
                            }
                        }
                        break;
                    case 31016:
                        if (!isPlayer) {
                            heal();
                        }
                        break;
                    case 31037:
                        if (!isPlayer && GameState.stage == 8 && GameState.battleActive) {
                            if (GameState.codeStackSize < 7) {
                                System.out.println("onclick");
                                GameState.setPendingText(GameState.getStoryText((byte) 16), 0, 0, 1, 2);
                            }
                        }
                        break;
                    case 31048:
                        if (!isPlayer && GameState.codeStackSize < 7) {
                            GameState.setPendingText(GameState.getStoryText((byte) 8), 0, 0, 1, 2);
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

    public void handleDying() {
        // Every typeId goes through the same dying path.
        switch (typeId) {
            default:
                setState("dying", STATE_DYING, direction);
                break;
        }
    }

    public void heal() {
        // Adds 50 up to maxHealth: health 80 with a maximum of 100 becomes 100. The result is
        // written to GameState.heroHealth whatever the isPlayer flag.
        health += 50;
        if (health > maxHealth) {
            health = maxHealth;
        }
        GameState.heroHealth = health;
    }

    public void restoreMana() {
        // Adds 50 up to maxMana; unlike heal, nothing is mirrored into GameState.
        mana += 50;
        if (mana > maxMana) {
            mana = maxMana;
        }
    }

    public void stand(boolean force) {
        // Without force, standing cannot interrupt a hit, an attack or death; finishAction forces
        // it to end those actions.
        if (!force && (state == STATE_DYING || state == STATE_DEAD || state == STATE_BEHIT || state == STATE_CHOPAT)) {
            return;
        }
        setState("stand", STATE_STAND, direction);
    }

    public void idle() {
        stand(false);
    }

    public boolean walk(byte targetDirection) {
        return tryWalk(targetDirection, true);
    }

    private boolean tryWalk(byte targetDirection, boolean checkCollision) {
        // Returns false when the unit is busy or blocked, and true when it moved, even if it
        // stayed inside the same cell.
        int previousTileData;
        
        if (state == STATE_BEHIT || state == STATE_CHOPAT || state == STATE_DYING || state == STATE_DEAD) {
            return false;
        }
        
        // The walk state and facing are set before the collision test, so a blocked unit still
        // turns to face targetDirection.
        setState("walk", STATE_WALK, targetDirection);
        boolean canMove = true;
        currentSequence = getSkill(direction).getAction("walk");
        
        if (checkCollision) {
            canMove = GameData.getMapArray().canMove(this, targetDirection, position, width, height, 1);
        }
        
        if (!canMove) {
            // Only isPlayer units react to a block: they turn a quarter and start the stuck
            // counter that updateBehavior uses.
            if (isPlayer) {
                turnBack();
                blocked = true;
                stuckTicks = 0;
            }
            return false;
        }
        
        switch (targetDirection) {
            case DIRECTION_RIGHT:
                if (canMove) {
                    // offsetX moves horizontally and offsetY vertically; each diagonal changes
                    // both by speed.
                    offsetX += speed;
                }
                break;
            case DIRECTION_UP_RIGHT:
                if (canMove) {
                    offsetX += speed;
                    offsetY -= speed;
                }
                break;
            case DIRECTION_UP:
                if (canMove) {
                    offsetY -= speed;
                }
                break;
            case DIRECTION_UP_LEFT:
                if (canMove) {
                    offsetX -= speed;
                    offsetY -= speed;
                }
                break;
            case DIRECTION_LEFT:
                if (canMove) {
                    offsetX -= speed;
                }
                break;
            case DIRECTION_DOWN_LEFT:
                if (canMove) {
                    offsetX -= speed;
                    offsetY += speed;
                }
                break;
            case DIRECTION_DOWN:
                if (canMove) {
                    offsetY += speed;
                }
                break;
            case DIRECTION_DOWN_RIGHT:
                if (canMove) {
                    offsetX += speed;
                    offsetY += speed;
                }
                break;
            default:
                break;
        }
        
        // Turns offset overflow into a cell change and records the old cell in lastPosition.
        normalizeOffset();
        
        // Clamps to the grid; the offsets are not reset here.
        if (position.x > GameData.getMapArray().getRows() - 1) {
            position.x = GameData.getMapArray().getRows() - 1;
        } else if (position.x < 0) {
            position.x = 0;
        }
        
        if (position.y > GameData.getMapArray().getColumns() - 1) {
            position.y = GameData.getMapArray().getColumns() - 1;
        } else if (position.y < 0) {
            position.y = 0;
        }
        
        // Move the tile layer entries from the old cell to the new one
        if (lastPosition.y != position.y || lastPosition.x != position.x) {
            // Moves each layer's entry from the old footprint to the new one, taking the value
            // from the old top-left cell. The old area is cleared before the new one is written,
            // so cells shared by both end up holding the unit's value.
            for (int layer = 0; layer < 3; layer++) {
                previousTileData = GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, lastPosition.x, lastPosition.y, layer);
                
                switch (layer) {
                    case 0:
                        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, lastPosition.x, lastPosition.y, layer, 0, height, width, 0);
                        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x, position.y, layer, previousTileData, height, width, -1);
                        break;
                    case 1:
                        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, lastPosition.x, lastPosition.y, layer, 0, height, width, 0);
                        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x, position.y, layer, previousTileData, height, width, previousTileData);
                        break;
                    case 2:
                        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, lastPosition.x, lastPosition.y, layer, 0, height, width, 0);
                        GameData.getMapArray().fillRect(MapArray.TYPE_THREE, position.x, position.y, layer, previousTileData, height, width, previousTileData);
                        break;
                    default:
                        break;
                }
            }
            // Later moves compare against this cell.
            lastPosition = position.copy();
            return true;
        }
        
        return true;
    }

    public void playAnimation(String soundName) {
        // Resets the named action's position to (0,0) in every direction group, stopping at the
        // first empty slot.
        for (int i = 0; i < skillSequence.length; i++) {
            ActionGroup skill = skillSequence[i];
            if (skill == null) {
                return;
            }
            Action action = skill.getAction(soundName);
            if (action != null) {
                action.setPosition(0, 0);
            }
        }
    }

    private byte directionTo(Point targetPos) {
        // A larger y is to the right and a smaller x is up. From row 5, column 5, a target at row
        // 3, column 9 gives UP_RIGHT. The same cell keeps the current direction.
        if (targetPos.y > position.y && targetPos.x < position.x) {
            return DIRECTION_UP_RIGHT;
        }
        if (targetPos.y > position.y && targetPos.x == position.x) {
            return DIRECTION_RIGHT;
        }
        if (targetPos.y > position.y && targetPos.x > position.x) {
            return DIRECTION_DOWN_RIGHT;
        }
        if (targetPos.y == position.y && targetPos.x > position.x) {
            return DIRECTION_DOWN;
        }
        if (targetPos.y < position.y && targetPos.x > position.x) {
            return DIRECTION_DOWN_LEFT;
        }
        if (targetPos.y < position.y && targetPos.x == position.x) {
            return DIRECTION_LEFT;
        }
        if (targetPos.y < position.y && targetPos.x < position.x) {
            return DIRECTION_UP_LEFT;
        }
        if (targetPos.y == position.y && targetPos.x < position.x) {
            return DIRECTION_UP;
        }
        return direction;
    }

    public void setTargetPosition(Point pos) {
        // updateBehavior steers toward this point while the player is out of attackRange.
        targetPosition = pos.copy();
    }

    public void setWidth(int width) {
        this.width = width;
        // Columns are getDefaultHeight pixels wide, the same factor paint uses for position.y.
        widthPixel = this.width * Point.getDefaultHeight();
    }

    public void setPosition(Point pos) {
        // Keeps the passed object itself. Resetting lastPosition stops the next move from clearing
        // layer entries at a stale cell.
        position = pos;
        lastPosition = position.copy();
    }

    public void setHealth(int health) {
        // Capped only from above; set maxHealth first, because setMaxHealth refills health.
        this.health = health;
        if (this.health > maxHealth) {
            this.health = maxHealth;
        }
    }

    public void setMana(int mana) {
        this.mana = mana;
        if (this.mana > maxMana) {
            this.mana = maxMana;
        }
    }

    public void setSkills(ActionGroup[] skills) {
        skillSequence = skills;
    }

    public void allocateSkills(int count) {
        // Creates eight empty slots, one for each direction constant used as an index by getSkill.
        skillSequence = new ActionGroup[8];
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setCooldownMs(int cooldownMs) {
        cooldownTimer = cooldownMs;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMaxHealth(int maxHealth) {
        this.maxHealth = maxHealth;
        // Also refills health, so any later setHealth call must come after this.
        health = this.maxHealth;
    }

    public void setMaxMana(int maxMana) {
        this.maxMana = maxMana;
        // Also refills mana, in the same way as setMaxHealth.
        mana = this.maxMana;
    }

    public void setTitle(String title) {
        description = title;
    }

    public void setPadding(byte padding) {
        this.padding = padding;
    }

    public void setHeight(int height) {
        this.height = height;
        // Rows are getDefaultWidth pixels tall, the same factor paint uses for position.x.
        heightPixel = this.height * Point.getDefaultWidth();
    }

    public void setAttackRange(int range) {
        attackRange = range;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void update() {
        // A dying unit only waits for its animation; finishAction moves it on to DEAD.
        if (state == STATE_DYING) {
            return;
        }
        updateBehavior();
    }

    private void updateBehavior() {
        int tileValue;

        if (state == STATE_DEAD) {
            // Respawn after ten seconds, but only once the occupied tiles are free again
            if (System.currentTimeMillis() - actionStartTime <= 10000) {
                return;
            }
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    tileValue = GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, position.x + row, position.y + col, 0);
                    if (!GameData.getMapArray().checkTile(this, tileValue, position.x + row, position.y + col)) {
                        actionStartTime = System.currentTimeMillis();
                        return;
                    }
                }
            }
            actionStartTime = 0;
            health = maxHealth;
            
            int[] collisionArray = {getTypeId(), 1, getId()};
            int[] actionArray = {-1, 1, getId()};
            GameData.getMapArray().fillLayers(MapArray.TYPE_THREE, position, height, width, collisionArray, actionArray);
            // The state is set directly because stand(false) and tryWalk both refuse DEAD. The
            // walk below then animates the unit, and the same tick continues with the normal
            // logic.
            state = STATE_STAND;
            walk(direction);
        }
        
        Human playerCharacter = GameCanvas.gameState.getPlayer();
        
        // The unit stays idle while the player is dead or dying.
        if (playerCharacter.getState() == STATE_DEAD || playerCharacter.getState() == STATE_DYING) {
            return;
        }
        
        byte playerDirection = directionTo(playerCharacter.getPosition());
        // Melee happens only when the player sits within the directional reach and no post-hit
        // attack window is open.
        if (isInDirectionRange(playerCharacter, playerDirection) && !isDisplayingAttack) {
            direction = playerDirection;
            attackWith("chopat", playerCharacter);
        } else if (isInRangeOf(playerCharacter)) {
            if (!blocked) {
                direction = playerDirection;
            } else if (stuckTicks >= stuckLimit) {
                stuckTicks = 0;
                blocked = false;
            } else {
                stuckTicks++;
            }
            walk(direction);
        } else {
            // Outside attackRange, the unit heads for targetPosition.
            direction = directionTo(targetPosition);
            walk(direction);
        }
    }

    // Picks a new direction when the way ahead is blocked
    private void turnBack() {
        // Turns a quarter clockwise on screen, so right becomes down and up becomes right; a
        // diagonal moves to the next cardinal direction clockwise.
        switch (direction) {
            case DIRECTION_RIGHT:
            case DIRECTION_DOWN_RIGHT:
                direction = DIRECTION_DOWN;
                break;
            case DIRECTION_UP_RIGHT:
            case DIRECTION_UP:
                direction = DIRECTION_RIGHT;
                break;
            case DIRECTION_UP_LEFT:
            case DIRECTION_LEFT:
                direction = DIRECTION_UP;
                break;
            case DIRECTION_DOWN_LEFT:
            case DIRECTION_DOWN:
                direction = DIRECTION_LEFT;
                break;
            default:
                break;
        }
    }

    private void finishAction() {
        // Runs when a non-looping animation ends and chooses what follows.
        switch (state) {
            default:
                stand(true);
                break;
            case STATE_BEHIT:
                // A hit that left health at zero or below starts dying; otherwise the unit stands
                // and opens its post-hit window: the attack window for isPlayer units, the hit
                // flash for the others.
                if (health <= 0) {
                    sceneAnimation = null;
                    handleDying();
                } else {
                    if (isPlayer) {
                        stand(true);
                        isDisplayingAttack = true;
                        attackDisplayTime = System.currentTimeMillis();
                    } else {
                        stand(true);
                        isDisplayingHit = true;
                        hitDisplayStartTime = System.currentTimeMillis();
                    }
                    sceneAnimation = null;
                }
                break;
            case STATE_APPEARS:
                stand(true);
                break;
            case STATE_DYING:
                // Clears the footprint, marks the unit dead and records the time that the respawn
                // check in updateBehavior waits on.
                GameData.getMapArray().fillPoint(position, height, width);
                state = STATE_DEAD;
                actionStartTime = System.currentTimeMillis();
                
                if (RNG == null) {
                    RNG = new Random();
                }
                // Picks one of the first five GameState.initialCodes to spawn as an effect where
                // the unit died.
                int codeIndex = Math.abs(RNG.nextInt()) % 5;
                
                GameCanvas.gameState.startEffect(GameState.initialCodes[codeIndex], position, offsetX, offsetY);
                break;
            case STATE_WAITING:
                // A waiting unit leaves the map for good.
                GameData.getMapArray().fillPoint(position, height, width);
                state = STATE_REMOVED;
                break;
        }
    }

    private void setState(String cmd, byte stateValue, byte directionValue) {
        // currentScene always receives a copy of the outgoing action, even when nothing changes.
        if (currentSequence != null) {
            currentScene = new Action(currentSequence);
            // The same state and direction keep the running action and frame, even if cmd differs,
            // so a new attack command in the same direction keeps the old action.
            if (direction == directionValue && state == stateValue) {
                return;
            }
            spriteIndex = 1;
            previousState = state;
            previousDirection = direction;
            state = stateValue;
            direction = directionValue;
            // The action comes from the group for the new direction.
            currentSequence = getSkill(direction).getAction(cmd);
        } else {
            spriteIndex = 1;
            state = stateValue;
            direction = directionValue;
            currentSequence = getSkill(direction).getAction(cmd);
        }
    }

    // Carries pixel offsets that overflow a tile over into the tile position
    public void normalizeOffset() {
        boolean isAdjusted = false;
        Point oldPosition = position.copy();
        
        // Up to one full cell of offset is allowed. Past it, the offset wraps to 0 and the unit
        // moves one cell, and the excess is dropped: with 16-pixel cells, offsetX 17 becomes 0,
        // not 1. A negative offset sets it to a full cell and moves back one. At most one cell per
        // axis is carried per call.
        if (offsetX > Point.getDefaultHeight()) {
            offsetX = 0;
            position.y++;
            isAdjusted = true;
        } else if (offsetX < 0) {
            offsetX = Point.getDefaultHeight();
            position.y--;
            isAdjusted = true;
        }
        
        if (offsetY > Point.getDefaultWidth()) {
            offsetY = 0;
            position.x++;
            isAdjusted = true;
        } else if (offsetY < 0) {
            offsetY = Point.getDefaultWidth();
            position.x--;
            isAdjusted = true;
        }
        
        if (isAdjusted) {
            // Only a real carry updates lastPosition, which tryWalk then sees as a cell change.
            lastPosition = oldPosition;
        }
    }
}
