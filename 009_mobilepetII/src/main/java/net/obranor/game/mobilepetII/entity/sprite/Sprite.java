/*
 * Holds one on-screen actor's sprite-sheet animation, collision and movement state as public
 * fields that callers read and write directly. Drawing clips to one frameWidth×frameHeight cell
 * and offsets the whole sheet so the cell picked by frames[frame] and row shows, flipped when
 * mirrored is set. Animation switching goes through setSequence, advanceTransition, setFrames and
 * reset, which hand off through the private initialized, ready and paused flags. Movement uses
 * direction codes 0 up, 1 down, 2 left, 3 right, each tied to a sheet row and mirror flag;
 * computeCorners followed by hitTileMap probes the tile map ahead and pushes back on a hit.
 * Scripted timed steps share one private scriptTimer, so running two at once on one sprite mixes
 * their counts.
 */
package net.obranor.game.mobilepetII.entity.sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.map.TileMap;

public class Sprite {

    /**
     * Three tile-probe points filled by computeCorners for the current direction and read by
     * hitTileMap; they keep old values until computeCorners runs again.
     */
    public int xPoints[] = new int[3];
    public int yPoints[] = new int[3];
    public int offset;
    /**
     * Sprites with equal type never collide in collidesWith.
     */
    public byte type;
    public int offsetX;
    public int offsetY;
    /**
     * Pixels moved per call of moveUp, moveDown, moveLeft and moveRight, and the factor
     * stepInDirection applies when asked.
     */
    public int speed;
    /**
     * Facing code: 0 up, 1 down, 2 left, 3 right, matching sheet rows 2, 0, 1 and 1, with
     * mirroring for 2 (see applyDirection).
     */
    public int direction;
    public int priority;
    public int maxPriority;
    public int alpha;
    public int lives = 0;
    public int jumpCount;
    public Image image = null;
    /**
     * Number of frame columns and rows in image; frameWidth and frameHeight are the sheet size
     * divided by these.
     */
    public int columns;
    public int rows;
    /**
     * Index into frames, not a sheet column; the byte at frames[frame] picks the column.
     */
    public int frame;
    /**
     * Sheet row drawn: 0 facing down, 1 sideways, 2 facing up.
     */
    public int row;
    /**
     * Pixel offsets changed by moveBounded and moveByStep, kept apart from posX and posY.
     */
    public int shiftX;
    public int shiftY;
    /**
     * World position used for movement, collision, hitbox and facing checks.
     */
    public int posX;
    public int posY;
    public int extra;
    public int weight;
    public int rate;
    public int frameWidth;
    public int frameHeight;
    /**
     * Current frame sequence; defaultFrames is what advanceTransition falls back to once a
     * transition ends.
     */
    public byte frames[] = null;
    public byte defaultFrames[] = null;
    public byte extraData[] = null;
    /**
     * Loops left in the current transition: a positive value counts down at each pass over the
     * last frame, -1 loops forever, and 0 ends the transition on the next advanceTransition.
     */
    public int repeat = 0;
    public int angle;
    /**
     * Position stored by setPosition when asked, used by resetToSpawn and as the origin for
     * setBoundsFromSpawn and setBoundsFromArray.
     */
    public int spawnX;
    public int spawnY;
    public int flag;
    public int spare = 0;
    public int groupId;
    public int byteCount;
    /**
     * Movement box used by updateMovement; reaching or crossing any side makes the sprite pick a
     * new direction.
     */
    public int boundTop;
    public int boundBottom;
    public int boundLeft;
    public int boundRight;
    public String labels[] = null;
    public int targetIndex = -1;
    public int state = 0;
    public Sprite partner = null;
    public int visitCount = 0;
    public int delay = 0;
    public int tickCount = 0;
    public int queued = 0;
    public int hold = 0;
    public int accum = 0;
    public int angle1 = 0;
    public int index = 0;
    /**
     * 1-based index into widthTable and heightTable; 0 or anything above 20 throws in drawHitbox
     * and collidesWith.
     */
    public int sizeIndex = 0;
    public int reserved = 0;
    public int nextIndex = 0;
    public int altIndex = -1;
    public int counter = 0;
    public byte tryData[] = null;
    public int cooldown = 0;
    public boolean active = false;
    public boolean gate = false;
    public boolean interactable = false;
    public boolean jumping = false;
    /**
     * True when no transition is running; advanceTransition then does nothing.
     */
    public boolean finished;
    /**
     * Set by reset and cleared by setSequence, so repeated reset calls have no effect until a new
     * sequence is asked for.
     */
    public boolean paused = false;
    public boolean transitioning = false;
    /**
     * initialized and ready gate setSequence: a new sequence is only taken while ready is true,
     * and ready is only set from initialized, which reset and the last frame of each loop in
     * advanceTransition raise.
     */
    private boolean initialized = true;
    private boolean ready = false;
    /**
     * Shared counter for moveByStep, tickTimer, tickTimerLogged and expressEmotion; each resets it
     * to 0 when its count runs out.
     */
    private int scriptTimer = 0;

    public boolean visible = false;
    /**
     * Distance from posX or posY to the leading probe points in computeCorners.
     */
    public int reach;
    public int spacing;
    public int boundFlag;
    public int forward = 0;
    public boolean hidden = false;
    /**
     * When true, draw takes the flipped path and the sheet column is counted from the right.
     */
    public boolean mirrored;
    /**
     * Half-widths in pixels indexed by sizeIndex-1; the box spans from posX minus to posX plus the
     * entry.
     */
    public static final byte widthTable[] = {
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 
        10, 10, 12, 12, 12, 12, 12, 12, 14, 10
    };
    /**
     * Half-heights in pixels, indexed the same way as widthTable.
     */
    public static final byte heightTable[] = {
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 
        6, 8, 8, 8, 8, 8, 8, 8, 8, 7
    };

    public Sprite() {
    }

public Sprite(byte type) {
        this.type = type;
    }

 /**
  * Frame size is the image size divided by the grid: a 64×72 sheet with 4 columns and 3 rows gives
  * 16×24 frames. Zero columns or rows throws ArithmeticException. frames stays null, so setFrames
  * must be called before drawing.
  */
 public Sprite(Image image1, byte type, int width, int height) {
        this.image = image1;
        this.type = type;
        this.columns = width;
        this.rows = height;
        this.frame = 0;
        this.row = 0;
        this.shiftX = 0;
        this.shiftY = 0;
        this.frameWidth = image1.getWidth() / columns;
        this.frameHeight = image1.getHeight() / rows;
        this.mirrored = false;
    }

/**
 * Shares the other sprite's image and grid but starts at frame 0, row 0, unmirrored; position,
 * frames and movement state are not copied.
 */
public Sprite(Sprite other, byte type) {
        this.type = type;
        this.columns = other.columns;
        this.rows = other.rows;
        this.frame = 0;
        this.row = 0;
        this.shiftX = 0;
        this.shiftY = 0;
        this.mirrored = false;
        this.image = other.image;
        this.sizeIndex = other.sizeIndex;
        this.frameWidth = other.frameWidth;
        this.frameHeight = other.frameHeight;
    }

        public void setImage(Image image1) {
        this.image = image1;
    }

public void clearImage() {
        this.image = null;
    }

   public void setOffsetAndSpeed(int offsetX, int offsetY, int level, int speed) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.speed = speed;
        // The third value is the level, which battles, the catch and the HUD read as rate.
        this.rate = level;
    }


   /**
    * Installs both the default and current sequence and marks the animation finished, so
    * advanceTransition stays idle until setSequence starts a transition.
    */
   public void setFrames(byte frames[]) {
        this.defaultFrames = frames;
        this.frames = frames;
        this.finished = true;
    }


/**
 * Rewinds the animation and raises initialized so the next setSequence can switch sequences at
 * once; setting paused makes this run once until setSequence clears it.
 */
public void reset() {
        if (this.paused) {
            return;
        } else {
            this.frame = 0;
            this.repeat = 0;
            this.transitioning = false;
            this.initialized = true;
            this.ready = false;
            this.paused = true;
            return;
        }
    }


   /**
    * Moves the transition on by one tick; frame itself isn't changed here. With repeat 2, two
    * calls made on the last frame bring it to 0, the next call ends the transition, and the call
    * after that restores defaultFrames.
    */
   public void advanceTransition() {
        if (this.finished) {
            return;
        }
        if (this.transitioning) {
            if (this.repeat > 0) {
                // A loop is counted only on the last frame, and initialized is raised so
                // setSequence may take a new sequence.
                if (this.frame + 1 == frames.length) {
                    this.initialized = true;
                    this.repeat--;
                }
            } else if (this.repeat == -1) {
                if (this.frame + 1 == frames.length) {
                    this.initialized = true;
                }
                this.repeat = -1;
            } else {
                this.repeat = 0;
                this.transitioning = false;
            }
            return;
        }
        // Not finished and not transitioning: fall back to the default sequence, which also sets
        // finished.
        setFrames(defaultFrames);
    }

/**
 * Clips to one cell and draws the whole sheet shifted so that cell lands at the target: with
 * frameWidth 16, frameHeight 24, frames[frame] 2 and row 1, the sheet's top-left goes to
 * (screenX-32, screenY-24). 16|4 is TOP|LEFT.
 */
public void drawFrame(Graphics g, int screenX, int screenY) {
        g.setClip(screenX, screenY, this.frameWidth, this.frameHeight);
        g.clipRect(screenX, screenY, this.frameWidth, this.frameHeight);
        g.drawImage(this.image, -(this.frameWidth * frames[this.frame]) + screenX, -(this.frameHeight * this.row) + screenY, 16 | 4);
    }

    public void drawFlipped(Graphics g, DirectGraphics dg, int screenX, int screenY, int manipulation) {
        g.setClip(screenX, screenY, this.frameWidth, this.frameHeight);
        g.clipRect(screenX, screenY, this.frameWidth, this.frameHeight);
        // The column is counted from the right: with 4 columns and frames[frame] 1, column 2 is
        // used, an offset of -2×frameWidth.
        DirectUtils.getDirectGraphics(g).drawImage(this.image, -(this.frameWidth * ((this.columns - 1) - frames[this.frame])) + screenX, -(this.frameHeight * this.row) + screenY, 16 | 4, manipulation);
    }

/**
 * Picks the flipped or normal drawing path from mirrored; manipulation only reaches the flipped
 * path.
 */
public void draw(Graphics g, DirectGraphics dg, int screenX, int screenY, int manipulation) {
        if (this.mirrored) {
            drawFlipped(g, dg, screenX, screenY, manipulation);
        } else {
            drawFrame(g, screenX, screenY);
        }
    }

 /**
  * Every call clears paused and, if initialized is set, turns it into ready. A different sequence
  * is switched to only while ready holds; switching uses ready up, restarts at frame 0 and starts
  * a transition with repeat set to loopCount. Passing the current sequence again changes nothing
  * else, so callers can call this every tick.
  */
 public void setSequence(int loopCount, byte sequence[]) {
        this.paused = false;
        if (this.initialized) {
            this.initialized = false;
            this.ready = true;
        }
        if (this.frames != sequence && this.ready) {
            this.ready = false;
            this.frame = 0;
            this.frames = sequence;
            this.transitioning = true;
            this.finished = false;
            this.repeat = loopCount;
        }
    }

// Set the facing direction: north=row2/up, south=row0/down, east=row1, west=row1+mirror
public boolean faceDirection(String direction) {
        // result is never changed, so this returns false.
        boolean result = false;
        // Any other string leaves row as it was but still clears mirrored.
        mirrored = false;
        if (direction.equals("north")) {
            row = 2;
        } else if (direction.equals("south")) {
            row = 0;
        } else if (direction.equals("west") || direction.equals("east")) {
            row = 1;
            if (direction.equals("west")) {
                mirrored = true;
            }
        }
        return result;
    }

/**
 * Steps shiftX or shiftY one pixel toward bound, which is a lower limit for north and west and an
 * upper limit for south and east; returns false once the offset has reached it. An unknown
 * direction clears mirrored, moves nothing and returns true.
 */
public boolean moveBounded(String direction, int bound) {
        boolean changed = true;
        mirrored = false;
        if (direction.equals("north")) {
            row = 2;
            if (shiftY > bound) {
                shiftY--;
            } else {
                changed = false;
            }
            return changed;
        }
        if (direction.equals("south")) {
            row = 0;
            if (shiftY < bound) {
                shiftY++;
            } else {
                changed = false;
            }
            return changed;
        }
        if (direction.equals("west")) {
            row = 1;
            mirrored = true;
            if (shiftX > bound) {
                shiftX--;
            } else {
                changed = false;
            }
            return changed;
        }
        if (direction.equals("east")) {
            row = 1;
            if (shiftX < bound) {
                shiftX++;
            } else {
                changed = false;
            }
        }
        return changed;
    }

/**
 * Moves 2 pixels per call for step calls, then returns false once and resets scriptTimer; step 3
 * gives true, true, true, false and 6 pixels in all. An unknown direction returns true without
 * touching scriptTimer.
 */
public boolean moveByStep(String direction, int step) {
        boolean changed = true;
        mirrored = false;
        if (direction.equals("north")) {
            row = 2;
            if (scriptTimer < step) {
                shiftY -= 2;
                scriptTimer++;
            } else {
                changed = false;
                scriptTimer = 0;
            }
            return changed;
        }
        if (direction.equals("south")) {
            row = 0;
            if (scriptTimer < step) {
                shiftY += 2;
                scriptTimer++;
            } else {
                changed = false;
                scriptTimer = 0;
            }
            return changed;
        }
        if (direction.equals("west")) {
            row = 1;
            mirrored = true;
            if (scriptTimer < step) {
                shiftX -= 2;
                scriptTimer++;
            } else {
                changed = false;
                scriptTimer = 0;
            }
            return changed;
        }
        if (direction.equals("east")) {
            row = 1;
            if (scriptTimer < step) {
                shiftX += 2;
                scriptTimer++;
            } else {
                changed = false;
                scriptTimer = 0;
            }
        }
        return changed;
    }

/**
 * Keeps the looping sequence GameData.stateBytes requested for maxTicks calls, returning true,
 * then returns false once and rewinds scriptTimer; maxTicks 0 returns false on the first call.
 */
public boolean tickTimer(int maxTicks) {
        boolean active = true;
        if (scriptTimer < maxTicks) {
            setSequence(-1, GameData.stateBytes);
            scriptTimer++;
        } else {
            active = false;
            scriptTimer = 0;
        }
        return active;
    }

/**
 * Same counting as tickTimer, and prints the count to standard output each tick.
 */
public boolean tickTimerLogged(int step, int maxTicks) {
        boolean active = true;
        if (scriptTimer < maxTicks) {
            setSequence(-1, GameData.stateBytes);
            scriptTimer++;
            System.out.println("scriptTimer is " + scriptTimer);
        } else {
            active = false;
            scriptTimer = 0;
        }
        return active;
    }

/**
 * The result reflects repeat after setSequence: true while a counted transition still has loops
 * left. A loop count of -1 or 0 gives false, as does a call whose switch was refused while repeat
 * was already 0.
 */
public boolean faceAndAnimate(String direction, int duration) {
        boolean active = true;
        faceDirection(direction);
        setSequence(duration, GameData.flagBytes);
        if (repeat > 0) {
            active = true;
            return active;
        } else {
            active = false;
            return active;
        }
    }

    /**
     * Always faces first; for surprise, counts duration calls returning true, then returns false
     * once and rewinds scriptTimer. Any other emotion returns false straight away.
     */
    public boolean expressEmotion(String direction, String emotion, int duration) {
        faceDirection(direction);

        if (emotion.equals("surprise")) {

            // Stay in the "surprised" state until the duration has elapsed
            if (scriptTimer < duration) {
                scriptTimer++;
                return true;
            }
            scriptTimer = 0;
        }

        if (emotion.equals("sweat")) {

        }
        return false;
    }

/**
 * -1 is the only value treated as no index, matching the default of targetIndex and altIndex.
 */
public boolean isValidIndex(int index) {
        if (index != -1) {
            return true;
        } else {
            return false;
        }
    }

/**
 * Moves only while still short of the limit, so the last step can overshoot: posX 98, maxX 100 and
 * speed 4 end at 102.
 */
public void moveRight(int maxX) {
        this.mirrored = false;
        this.direction = 3;
        this.row = 1;
        if (this.posX < maxX) {
            posX += speed;
        }
    }

/**
 * Same as moveRight toward a lower limit, facing left on the mirrored row.
 */
public void moveLeft(int minX) {
        this.mirrored = true;
        this.direction = 2;
        this.row = 1;
        if (this.posX > minX) {
            posX -= speed;
        }
    }

public void moveUp(int minY) {
        this.mirrored = false;
        this.direction = 0;
        this.row = 2;
        if (this.posY > minY) {
            posY -= speed;
        }
    }

    public void moveDown(int maxY) {
        this.mirrored = false;
        this.direction = 1;
        this.row = 0;
        if (this.posY < maxY) {
            posY += speed;
        }
    }

/**
 * Moves against the facing code: direction 0, which moveUp uses for upward, adds to posY here, and
 * hitTileMap relies on this to push the sprite back. The distance is multiplier, or
 * multiplier×speed when useSpeedMultiplier is set; a direction outside 0 to 3 moves nothing.
 */
public void stepInDirection(int multiplier, boolean useSpeedMultiplier) {
        if (useSpeedMultiplier) {
            switch (direction) {
                case 0:
                    posY += multiplier * speed;
                    break;
                case 1:
                    posY -= multiplier * speed;
                    break;
                case 2:
                    posX += multiplier * speed;
                    break;
                case 3:
                    posX -= multiplier * speed;
                    break;
            }
        } else {
            switch (direction) {
                case 0:
                    posY += multiplier;
                    break;
                case 1:
                    posY -= multiplier;
                    break;
                case 2:
                    posX += multiplier;
                    break;
                case 3:
                    posX -= multiplier;
                    break;
            }
        }
    }

/**
 * Fills the collision box in red in screen space, centered on the position minus the camera: for
 * sizeIndex 19 it is 28×16 pixels. The clip is left set to that box.
 */
public void drawHitbox(Graphics g, int cameraX, int cameraY) {
        int boxX = posX - widthTable[sizeIndex - 1];
        int boxY = posY - heightTable[sizeIndex - 1];
        g.setColor(0xff0000);
        g.setClip(boxX - cameraX, boxY - cameraY, widthTable[sizeIndex - 1] * 2, heightTable[sizeIndex - 1] * 2);
        g.fillRect(boxX - cameraX, boxY - cameraY, widthTable[sizeIndex - 1] * 2, heightTable[sizeIndex - 1] * 2);
    }

/**
 * Boxes are posX±half-width and posY±half-height from the tables, and this sprite's box grows 2
 * pixels on its facing side. The result is true unless one box lies wholly to one side of the
 * other on either axis; edges that touch count as overlap. Sprites of the same type return false.
 */
public boolean collidesWith(Sprite other) {
        int left = posX;
        int right = posX;
        int top = posY;
        int bottom = posY;
        int otherLeft = other.posX;
        int otherRight = other.posX;
        int otherTop = other.posY;
        int otherBottom = other.posY;
        boolean intersects = true;
        if (type == other.type) {
            return false;
        }

        right += widthTable[sizeIndex - 1];
        left -= widthTable[sizeIndex - 1];
        top -= heightTable[sizeIndex - 1];
        bottom += heightTable[sizeIndex - 1];
        otherLeft -= widthTable[other.sizeIndex - 1];
        otherRight += widthTable[other.sizeIndex - 1];
        otherTop -= heightTable[other.sizeIndex - 1];
        otherBottom += heightTable[other.sizeIndex - 1];

        // Extend the box by 2 pixels in the facing direction
        switch (direction) {
            case 0:
                top -= 2;
                break;
            case 1:
                bottom += 2;
                break;
            case 2:
                left -= 2;
                break;
            case 3:
                right += 2;
                break;
        }

        // Since left never exceeds right, this tests that this box lies wholly right of the other;
        // the next test checks wholly left, and the two after do the same vertically.
        if (left > otherRight && right > otherLeft) {
            intersects = false;
        }
        if (left < otherRight && right < otherLeft) {
            intersects = false;
        }
        if (top > otherBottom && bottom > otherTop) {
            intersects = false;
        }
        if (top < otherBottom && bottom < otherTop) {
            intersects = false;
        }
        return intersects;
    }

/**
 * Reads the probe points last set by computeCorners, so call that after any position or direction
 * change. >>4 turns pixels into 16-pixel tile coordinates, e.g. (37, 50) into (2, 3). The first
 * blocked point pushes the sprite back by pixelLevel×speed and ends the check.
 */
public boolean hitTileMap(TileMap tileMap, int pixelLevel) {
        boolean collided = false;
        for (int i = 0; i < 3; i++) {
            if (tileMap.isBlocked(xPoints[i] >> 4, yPoints[i] >> 4)) {

                stepInDirection(pixelLevel, true);  // Push the sprite back against its direction
                collided = true;

                break;
            }
        }
        return collided;
    }

/**
 * Places three probes across the leading edge: for up or down a row at posX and posX±reach, 4
 * pixels above or below posY; for left or right a column at posX±reach through posY and posY±4. A
 * direction outside 0 to 3 keeps the old points.
 */
public void computeCorners() {
        switch (direction) {
            case 0:
                xPoints[0] = posX;
                xPoints[1] = posX - reach;
                xPoints[2] = posX + reach;

                yPoints[0] = yPoints[1] = yPoints[2] = posY - 4;
                break;
            case 1:
                xPoints[0] = posX;
                xPoints[1] = posX - reach;
                xPoints[2] = posX + reach;

                yPoints[0] = yPoints[1] = yPoints[2] = posY + 4;
                break;
            case 2:
                xPoints[0] = xPoints[1] = xPoints[2] = posX - reach;
                yPoints[0] = posY;
                yPoints[1] = posY - 4;
                yPoints[2] = posY + 4;
                break;
            case 3:
                xPoints[0] = xPoints[1] = xPoints[2] = posX + reach;
                yPoints[0] = posY;
                yPoints[1] = posY - 4;
                yPoints[2] = posY + 4;
                break;
        }
    }

/**
 * Faces vertically when the target is more than threshold pixels above or below, else sideways by
 * x, where targetX equal to posX faces left. With threshold 8, a target 20 pixels up faces up, and
 * one 5 pixels up and to the right faces right.
 */
public void faceTowardPoint(int targetX, int targetY, int threshold) {
        this.mirrored = false;
        if (targetY <= posY) {
            if (Math.abs(targetY - posY) > threshold) {
                this.direction = 0;
                this.row = 2;
            } else {
                this.row = 1;
                if (targetX > posX) {
                    this.direction = 3;
                } else {
                    this.direction = 2;
                    this.mirrored = true;
                }
            }
        } else if (targetY > posY) {
            if (Math.abs(targetY - posY) > threshold) {
                this.direction = 1;
                this.row = 0;
            } else {
                this.row = 1;
                if (targetX > posX) {
                    this.direction = 3;
                } else {
                    this.direction = 2;
                    this.mirrored = true;
                }
            }
        }
    }

    /**
     * Unlike faceTowardPoint, the threshold here is on the horizontal gap: a gap under threshold
     * faces up or down by y, otherwise sideways. Equal y counts as above, so with gap 3 and
     * threshold 8 the sprite faces up.
     */
    public void faceTowardSprite(Sprite other, int threshold) {
        this.mirrored = false;
        if (other.posY <= posY) {
            if (Math.abs(other.posX - posX) < threshold) {
                this.direction = 0;
                this.row = 2;
            } else {
                this.row = 1;
                if (other.posX > posX) {
                    this.direction = 3;
                } else {
                    this.direction = 2;
                    this.mirrored = true;
                }
            }
        } else if (other.posY > posY) {
            if (Math.abs(other.posX - posX) < threshold) {
                this.direction = 1;
                this.row = 0;
            } else {
                this.row = 1;
                if (other.posX > posX) {
                    this.direction = 3;
                } else {
                    this.direction = 2;
                    this.mirrored = true;
                }
            }
        }
    }

    /**
     * Types 0 and 1 turn sideways: on or left of centerX, clockwise gives right and
     * counter-clockwise left, and the right side swaps them. Types 2 and 3 turn vertically: on or
     * above localY, clockwise gives down and counter-clockwise up, swapped below. Only direction
     * and, for left, mirrored are set; other types change nothing.
     */
    public void bounceOffEdge(int bounceType, int centerX, int localY, boolean clockwise) {
        switch (bounceType) {
            case 0:
            case 1:

                if (posX <= centerX) {
                    if (clockwise) {
                        this.direction = 3;  // Move right

                    } else {
                        this.direction = 2;  // Move left
                        this.mirrored = true;  // Mirror sprite

                    }
                } else if (clockwise) {
                    this.direction = 2;  // Move left
                    this.mirrored = true;  // Mirror sprite

                } else {
                    this.direction = 3;  // Move right
                }

                break;
            case 2:
            case 3:

                if (posY <= localY) {
                    if (clockwise) {
                        this.direction = 1;  // Move down

                    } else {
                        this.direction = 0;  // Move up

                    }
                } else if (clockwise) {
                    this.direction = 0;  // Move up

                } else {
                    this.direction = 1;  // Move down

                }

                break;
        }
    }

    /**
     * Same choice as bounceOffEdge, with the target sprite's position standing in for centerX and
     * localY.
     */
    public void bounceFromSprite(int bounceType, Sprite target, boolean clockwise) {
        switch (bounceType) {
            case 0:
            case 1:

                if (posX <= target.posX) {

                    if (clockwise) {
                        this.direction = 3;  // Move right

                    } else {
                        this.direction = 2;  // Move left
                        this.mirrored = true;  // Mirror sprite

                    }
                } else if (clockwise) {
                    this.direction = 2;  // Move left
                    this.mirrored = true;  // Mirror sprite

                } else {
                    this.direction = 3;  // Move right
                }

                break;
            case 2:
            case 3:

                if (posY <= target.posY) {
                    if (clockwise) {
                        this.direction = 1;  // Move down

                    } else {
                        this.direction = 0;  // Move up

                    }
                } else if (clockwise) {
                    this.direction = 0;  // Move up

                } else {
                    this.direction = 1;  // Move down

                }
                break;
        }
    }

/**
 * ray is 1 to 10, since rng.nextInt() % 10 lies in -9 to 9; 6 to 10 picks left or up, 1 to 5 right
 * or down, an even split. Edge types 0 and 1 choose horizontally, 2 and 3 vertically.
 */
public void randomTurnAtEdge(int edgeType, Random rng) {
        int ray = Math.abs(rng.nextInt() % 10) + 1;
        switch (edgeType) {
            case 0:
            case 1:
                if (ray > 5) {
                    this.direction = 2;
                    this.mirrored = true;
                } else {
                    this.direction = 3;
                }
                break;
            case 2:
            case 3:
                if (ray > 5) {
                    this.direction = 0;
                } else {
                    this.direction = 1;
                }
                break;
        }
    }

    /**
     * Math.abs of the remainder is 0 to 9; 6 to 9, four chances in ten, reverse the direction,
     * otherwise it turns a quarter: up to right, down to left, left to down, right to up. A
     * direction outside 0 to 3 becomes -1.
     */
    public void turnRandomly(Random rng) {
        int cur = this.direction;
        int next = -1;
        if (Math.abs(rng.nextInt() % 10) > 5) {
            if (cur == 0) {
                next = 1;
            } else if (cur == 1) {
                next = 0;
            } else if (cur == 2) {
                next = 3;
            } else if (cur == 3) {
                next = 2;
            }
        } else if (cur == 0) {
            next = 3;
        } else if (cur == 1) {
            next = 2;
        } else if (cur == 2) {
            next = 1;
        } else if (cur == 3) {
            next = 0;
        }
        this.direction = next;
        applyDirection(next);
    }

    /**
     * Ties each direction code to its sheet row and mirror flag; any other code leaves both as
     * they were.
     */
    private void applyDirection(int dir) {
        switch (dir) {
            case 0:
                this.row = 2;
                this.mirrored = false;
                break;
            case 1:
                this.row = 0;
                this.mirrored = false;
                break;
            case 2:
                this.row = 1;
                this.mirrored = true;
                break;
            case 3:
                this.row = 1;
                this.mirrored = false;
                break;
        }
    }

/**
 * Without reverse, draws 0 to 3 until it differs from the current direction, so the direction
 * always changes when the current one is 0 to 3. With reverse, takes the opposite; a direction
 * outside 0 to 3 then becomes -1.
 */
public void chooseNewDirection(boolean reverse, Random rng) {
        int cur = direction;
        int next = -1;
        if (reverse == false) {
            while (next == -1 || next == cur) {
                next = Math.abs(rng.nextInt() % 4);
            }
        } else {
            if (cur == 0) next = 1;
            else if (cur == 1) next = 0;
            else if (cur == 2) next = 3;
            else if (cur == 3) next = 2;
        }
        this.direction = next;
        applyDirection(next);
    }

 /**
  * One step within the bounds box, then a new direction if the sprite stands on or past any side.
  * A sprite at a side draws a new direction on each call it stays there; reverse sends it straight
  * back.
  */
 public void updateMovement(boolean reverse, Random rng) {
        
        switch (direction) {
            case 0:
                moveUp(boundTop);
                break;
            case 1:
                moveDown(boundBottom);
                break;
            case 2:
                moveLeft(boundLeft);
                break;
            case 3:
                moveRight(boundRight);
                break;
        }
        if (posY <= boundTop || posY >= boundBottom
                || posX <= boundLeft || posX >= boundRight) {
            chooseNewDirection(reverse, rng);
        }
    }

    public void setBounds(int flag, int boundTop, int boundBottom, int boundLeft, int boundRight) {

        this.boundFlag = flag;
        this.boundTop = boundTop;
        this.boundBottom = boundBottom;
        this.boundLeft = boundLeft;
        this.boundRight = boundRight;
    }

/**
 * Bounds relative to the spawn point, so setPosition with saveAsSpawn must come first; spawn (100,
 * 80) with deltas 16, 16, 32, 32 gives top 64, bottom 96, left 68, right 132.
 */
public void setBoundsFromSpawn(int flag, int deltaTop, int deltaBottom, int deltaLeft, int deltaRight) {

        this.boundFlag = flag;
        boundTop = spawnY - deltaTop;
        boundBottom = spawnY + deltaBottom;
        boundLeft = spawnX - deltaLeft;
        boundRight = spawnX + deltaRight;
    }

/**
 * Reads five bytes in the order flag, top, bottom, left, right, the last four as signed offsets
 * from spawn, as in setBoundsFromSpawn.
 */
public void setBoundsFromArray(byte bounds[]) {
        boundFlag = bounds[0];
        boundTop = spawnY - bounds[1];
        boundBottom = spawnY + bounds[2];
        boundLeft = spawnX - bounds[3];
        boundRight = spawnX + bounds[4];
    }

public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

/**
 * saveAsSpawn also records the point for resetToSpawn and the spawn-relative bounds.
 */
public void setPosition(int x, int y, boolean saveAsSpawn) {
        posX = x;
        posY = y;
        if (saveAsSpawn) {
            spawnX = x;
            spawnY = y;
        }
    }

 /**
  * Returns to spawn facing up: direction 0, row 2.
  */
 public void resetToSpawn() {
        setPosition(spawnX, spawnY, false);
        direction = 0;
        row = 2;
    }

public void setReach(int reach, int spacing) {

        this.reach = reach;
        this.spacing = spacing;
    }

public void setPartner(Sprite other) {
        partner = other;
    }

public void clearPartner() {
        if (this.partner != null) {
            partner = null;
        }
    }

}
