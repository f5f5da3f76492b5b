/*
 * A board actor that keeps a grid cell plus a pixel offset inside it, mirrors its presence into
 * the ACTOR tile layer held by BoardManager, and draws itself through SpriteRenderer on its own
 * render layer. Each paint call picks or resumes the current ActorInfo animation, reads back the
 * renderer's frame index and lets applyResult react to the draw's outcome. paintWithOffset also
 * runs update first, so movement advances once per paint. position and lastPosition are kept apart
 * so the tile data can be moved from the old cell to the new one after a move. Notifications from
 * other objects arrive through onNotify and, for a few state ids, change global Game counters and
 * remove this actor.
 */
package net.obranor.game.actor;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import net.obranor.game.odysseus.Game;
import net.obranor.game.sprite.SpriteRenderer;

public class Actor implements Notifiable, Interactable {
    private static final byte DEFAULT_FLAG = 0;
    private String name;
    private Hashtable animations = new Hashtable();
    private byte renderLayer = 0;
    /**
     * Both paint methods return early while this is false; applyResult case 2 sets it false, and
     * nothing in this class sets it back to true.
     */
    private boolean visible;
    private int spanX;
    private Game scene;
    private ActorInfo currentAnim;
    private byte flagByte;
    private byte moveMode = 0;
    /**
     * Frame index read back from SpriteRenderer after each draw; setAnim passes it back so an
     * unchanged animation continues instead of restarting at frame 0.
     */
    private int animFrame;
    /**
     * Holds the very GridPos handed to setPosition, and clampPosition changes its row and col in
     * place.
     */
    private GridPos position;
    /**
     * Zero means not assigned yet; getSeed fills it on first use.
     */
    private int seed;
    private int stateId;
    /**
     * The cell whose ACTOR tile data currently belongs to this actor; clampTiles compares it with
     * position to decide whether that data must be moved.
     */
    private GridPos lastPosition = new GridPos();
    private String animName;
    /**
     * Pixel offset inside the current cell, added to the cell's pixel coordinates when drawing;
     * clampPosition wraps it into the neighbouring cell.
     */
    private int offsetX;
    private int offsetY;
    private int extra = 0;
    private int spanY;

    /**
     * Starts visible, one cell wide and high, at a fresh GridPos, with no animation chosen, so the
     * first paint selects "stand".
     */
    public Actor() {
        this.visible = true;
        this.position = new GridPos();
        this.spanX = 1;
        this.spanY = 1;
        this.animFrame = 0;
        this.flagByte = DEFAULT_FLAG;
        this.currentAnim = null;
    }

    /**
     * Only actors with state id 31019 or 31018 move here. BoardManager.tryMove is asked first with
     * mode 6: result 2 reports the cells below through markVisibleTiles and then clears this
     * actor, result 1 only clears it, and in both cases no step is taken.
     */
    public void update() {
        if (this.stateId == 31019 || this.stateId == 31018) {
            byte collision = BoardManager.getInstance().tryMove(this, (byte)6, this.position,
                this.spanX, this.spanY, 1);
            if (collision == 2) {
                markVisibleTiles();
                clearTiles();
                return;
            } else if (collision == 1) {
                clearTiles();
                return;
            }

            // Adds 4 pixels to the vertical offset each call; moveStep returns the adjusted pair
            // as x then y, and both replace the current offsets.
            this.offsetY += 4;
            byte[] moveResult = BoardManager.getInstance().moveStep(this, this.position,
                this.lastPosition, (byte)this.offsetX, (byte)this.offsetY, this.spanY,
                this.spanX, this.moveMode, false);
            this.offsetX = moveResult[0];
            this.offsetY = moveResult[1];

            // Keeps the cell inside the board and moves the tile data along if the cell changed.
            this.clampTiles();
        }
    }

    /**
     * Animations are keyed by tag, so a second info with the same tag replaces the first.
     */
    public void addInfo(ActorInfo info) {
        this.animations.put(info.getTag(), info);
    }

    public void onEnter() {
    }

    /**
     * Reads byte 1 of the given cell as a lookup kind and byte 2 as an id: kind 1 finds an actor
     * in the scene, kind 2 a target, and any other kind does nothing.
     */
    private void reportRoute(String command, int rowOffset, int colOffset) {
        int cmdType = BoardManager.getInstance().readTile(TileLayer.ACTOR, rowOffset, colOffset, 1);
        int targetId = BoardManager.getInstance().readTile(TileLayer.ACTOR, rowOffset, colOffset, 2);
        Interactable target;
        if (cmdType == 1) {
            target = scene.findActor(BoardManager.getInstance().readTile(TileLayer.ACTOR, rowOffset, colOffset, 2));
            notifyTarget(command, target);
        } else if (cmdType == 2) {
            target = scene.findTarget(BoardManager.getInstance().readTile(TileLayer.ACTOR, rowOffset, colOffset, 2));
            notifyTarget(command, target);
        }
    }

    public boolean isSolid() {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    /**
     * Runs after every draw with the current animation. When the draw reports a hit and the info
     * is not alive, its health value chooses the outcome: 1 clears the tiles, 2 hides the actor, 4
     * clears the tiles and removes it from the scene, other values do nothing. Without a hit,
     * onIdle runs.
     */
    private void applyResult(ActorInfo info, boolean wasHit) {
        if (wasHit) {
            if (!info.isAlive()) {
                switch (info.getHealth()) {
                    case 1:
                        this.clearTiles();
                        break;
                    case 2:
                        this.visible = false;
                        break;
                    case 4:
                        this.clearTiles();
                        this.scene.remove(this);
                        break;
                    default:
                        break;
                }
            }
        } else {
            this.onIdle();
        }
    }

    /**
     * Writes 0 into layers 0 and 2 and -1 into layer 1 over the whole spanY by spanX block at
     * position, then removes the actor from the scene, so a scene must have been set.
     */
    public void clearTiles() {
        for(int layer = 0; layer < 3; ++layer) {
            int slot = 0;
            if (layer == 1) {
                slot = -1;
            }

            BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.position.row, this.position.col,
                layer, slot, this.spanY, this.spanX, slot);
        }

        this.scene.remove(this);
    }

    /**
     * The copy holds the same GridPos, animations table and scene as this actor, so changes made
     * to the position in place show in both; offsets, moveMode, seed, visibility and the current
     * animation start at constructor defaults.
     */
    public Actor copy() {
        Actor copy = new Actor();
        copy.setLayer(this.renderLayer);
        copy.setPosition(this.position);
        copy.setStateId(this.stateId);
        copy.setName(this.name);
        copy.setAnimName(this.animName);
        copy.setSpanX(this.spanX);
        copy.setSpanY(this.spanY);
        copy.setAnimations(this.animations);
        copy.setScene(this.scene);
        return copy;
    }

    /**
     * Runs update before drawing. The anchor is the horizontal middle and bottom edge of the span:
     * with 16-pixel tiles, col 3, spanX 2, offsetX 0 and x 0, drawX is 48 + 16 = 64. Both
     * coordinates are negated for drawLayer.
     */
    public void paintWithOffset(Graphics g, int x, int y, long ticks) {
        this.update();
        if (!this.visible) {
            return;
        }

        // Passing the current tag resumes at animFrame rather than restarting.
        if (this.currentAnim == null) {
            this.setAnim("stand");
        } else {
            this.setAnim(this.currentAnim.getTag());
        }

        int drawX = this.position.col * GridPos.tileWidth() + this.spanX * GridPos.tileWidth() / 2 + this.offsetX + x;
        int drawY = this.position.row * GridPos.tileHeight() + this.spanY * GridPos.tileHeight() + this.offsetY + y;
        boolean hit = SpriteRenderer.drawLayer(g, this.renderLayer, -drawX, -drawY);
        this.animFrame = SpriteRenderer.getFrameIndex(this.renderLayer);
        this.applyResult(this.currentAnim, hit);
    }

    /**
     * Draws at the given coordinates with no grid arithmetic and without calling update, so the
     * actor does not move here.
     */
    public void paint(Graphics g, int x, int y, long ticks) {
        if (!this.visible) {
            return;
        }

        if (this.currentAnim == null) {
            this.setAnim("stand");
        } else {
            this.setAnim(this.currentAnim.getTag());
        }

        boolean hit = SpriteRenderer.drawLayer(g, this.renderLayer, -x, -y);
        this.animFrame = SpriteRenderer.getFrameIndex(this.renderLayer);
        this.applyResult(this.currentAnim, hit);
        if (!this.visible) {
            return;
        }

        if (this.currentAnim == null) {
            this.setAnim("stand");
        }
    }

    private void onIdle() {
    }

    public ActorInfo getAnim(String tag) {
        return (ActorInfo)this.animations.get(tag);
    }

    public byte getKind() {
        return 1;
    }

    public int getSpanX() {
        return this.spanX;
    }

    public byte getMode() {
        return 0;
    }

    public GridPos getPosition() {
        return this.position;
    }

    /**
     * Taken from Game.nextSeed on the first call and kept afterwards; if nextSeed gives 0, the
     * next call asks again.
     */
    public int getSeed() {
        if (this.seed == 0) {
            this.seed = Game.nextSeed();
        }

        return this.seed;
    }

    public int getStateId() {
        return this.stateId;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Reads one of the five bytes stored per cell. With 10 columns, row 2, col 3 and layer 1, the
     * index is header + tile-data offset + 5 * (2 * 10 + 3 + 1) - 5 = base + 115, plus 1 for the
     * layer. Cells outside the board give -100 without reading.
     */
    private int tileAt(Byte type, int rowOffset, int colOffset, int layer) {
        if (rowOffset < BoardManager.getInstance().getRows() && colOffset < BoardManager.getInstance().getCols()
            && rowOffset >= 0 && colOffset >= 0) {
            int index = BoardManager.getInstance().getHeaderOffset() + BoardManager.getInstance().getTileDataOffset()
                + 5 * (rowOffset * BoardManager.getInstance().getCols() + colOffset + 1) - 5;
            return BoardManager.getInstance().readByte(index + layer);
        } else {
            return -100;
        }
    }

    public String getAnimName() {
        return this.animName;
    }

    public int getSpanY() {
        return this.spanY;
    }

    public void onMessage(Interactable sender, String message, int a, int b) {
    }

    /**
     * Sends the fixed message "chopat" with arguments 10 and 0, and only to a non-null target that
     * reports itself solid.
     */
    private void notifyTarget(String command, Interactable target) {
        if (target != null && target.isSolid() && this.isActive()) {
            target.onMessage(this, "chopat", 10, 0);
        }
    }

    /**
     * Scans the single row just below the span (height is 1), from one column left of it to one
     * column right: col 5 with spanX 2 checks cols 4 to 7. A cell value of -100 ends the whole
     * scan through the labelled break; each cell that BoardManager.checkCell rejects is reported
     * with "melody".
     */
    public void markVisibleTiles() {
        int height = 1;
        scan:
        for(int offsetX = -1; offsetX < this.getSpanX() + 1; ++offsetX) {
            for(int offsetY = 0; offsetY < height; ++offsetY) {
                int row = this.position.row + this.getSpanY() + offsetY;
                int col = this.position.col + offsetX;
                int cell = BoardManager.getInstance().readTile(TileLayer.ACTOR, row, col, 0);
                if (cell == -100) {
                    break scan;
                }

                if (!BoardManager.getInstance().checkCell(this, cell, row, col)) {
                    this.reportRoute("melody", row, col);
                }
            }
        }
    }

    /**
     * Acts only when the event's state id is 21001, and only for the four listed state ids; each
     * sets Game.phase, raises an unlock flag or a counter, and then clears this actor from the
     * board and the scene.
     */
    public void onNotify(Notifiable event) {
        switch (this.stateId) {
            case 31007:
                if (event.getStateId() == 21001) {
                    Game.phase = 7;
                    Game.unlocked[1] = 1;
                    this.clearTiles();
                }
                break;
            case 31008:
                if (event.getStateId() == 21001) {
                    Game.phase = 8;
                    Game.unlocked[2] = 1;
                    this.clearTiles();
                }
                break;
            case 31010:
                if (event.getStateId() == 21001) {
                    Game.phase = 1;
                    Game.coins++;
                    this.clearTiles();
                }
                break;
            case 31011:
                if (event.getStateId() == 21001) {
                    Game.phase = 4;
                    Game.items++;
                    this.clearTiles();
                }
        }
    }

    public void setAnimations(Hashtable animations) {
        this.animations = animations;
    }

    public void setScene(Game scene) {
        this.scene = scene;
    }

    public void setLayer(byte layer) {
        this.renderLayer = layer;
    }

    public void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    /**
     * A new tag restarts the animation at frame 0; the same tag continues at animFrame. The tag
     * must have been added with addInfo, otherwise currentAnim becomes null and getId throws a
     * NullPointerException.
     */
    public void setAnim(String anim) {
        if (this.currentAnim == null || !this.currentAnim.getTag().equals(anim)) {
            this.currentAnim = this.getAnim(anim);
            SpriteRenderer.setAnimation(this.renderLayer, this.currentAnim.getId(), 0);
        } else {
            SpriteRenderer.setAnimation(this.renderLayer, this.currentAnim.getId(), this.animFrame);
        }

    }

    public void setMoveMode(byte moveMode) {
        this.moveMode = moveMode;
    }

    /**
     * lastPosition gets a separate copy, so later in-place changes to position can be told apart
     * from the cell that still holds the tile data.
     */
    public void setPosition(GridPos position) {
        this.position = position;
        this.lastPosition = this.position.copy();
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAnimName(String animName) {
        this.animName = animName;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    /**
     * Each axis wraps at most one cell per call. If tryMove returns anything but 0, the cell
     * reverts and the old offset, clamped to the cell, comes back.
     */
    public void clampPosition(boolean doCollision) {
        boolean moved = false;
        GridPos prev = this.position.copy();
        int prevOffsetX = this.offsetX;
        int prevOffsetY = this.offsetY;
        // Comparisons are strict, so an offset equal to the tile width stays in the cell. With
        // 16-pixel tiles, offsetX 18 becomes 0 and col rises by 1; offsetX -2 becomes 16 and col
        // drops by 1.
        if (this.offsetX > GridPos.tileWidth()) {
            this.offsetX = 0;
            this.position.col++;
            moved = true;
        } else if (this.offsetX < 0) {
            this.offsetX = GridPos.tileWidth();
            this.position.col--;
            moved = true;
        }

        if (this.offsetY > GridPos.tileHeight()) {
            this.offsetY = 0;
            this.position.row++;
            moved = true;
        } else if (this.offsetY < 0) {
            this.offsetY = GridPos.tileHeight();
            this.position.row--;
            moved = true;
        }

        // tryMove is checked from the pre-move copy; result 0 records that copy as lastPosition.
        // Any other result makes the copy the position again and clamps the old offsets to the
        // cell, so 18 becomes 16 with 16-pixel tiles.
        if (doCollision) {
            if (moved) {
                byte collision = BoardManager.getInstance().tryMove(this, this.moveMode, prev,
                    this.spanX, this.spanY, 1);
                if (collision == 0) {
                    this.lastPosition = prev;
                } else {
                    this.offsetX = Math.max(0, Math.min(prevOffsetX, GridPos.tileWidth()));
                    this.offsetY = Math.max(0, Math.min(prevOffsetY, GridPos.tileHeight()));
                    this.position = prev;
                }
            }
        } else if (moved) {
            this.lastPosition = prev;
        }

    }

    private void updateTiles() {
        if (this.lastPosition.col == this.position.col && this.lastPosition.row == this.position.row) {
            return;
        }

        for(int layer = 0; layer < 3; ++layer) {
            int value = this.tileAt(TileLayer.ACTOR, this.lastPosition.row, this.lastPosition.col, layer);
            switch (layer) {
                case 0:
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.lastPosition.row,
                        this.lastPosition.col, layer, 0, this.spanY, this.spanX, 0);
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.position.row,
                        this.position.col, layer, value, this.spanY, this.spanX, -1);
                    break;
                case 1:
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.lastPosition.row,
                        this.lastPosition.col, layer, 0, this.spanY, this.spanX, 0);
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.position.row,
                        this.position.col, layer, value, this.spanY, this.spanX, value);
                    break;
                case 2:
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.lastPosition.row,
                        this.lastPosition.col, layer, 0, this.spanY, this.spanX, 0);
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.position.row,
                        this.position.col, layer, value, this.spanY, this.spanX, value);
            }
        }

        this.lastPosition = this.position.copy();
    }

    /**
     * Clamps row to 0..rows-1 and col to 0..cols-1, then moves each of the three tile bytes from
     * lastPosition to position. Each value is read before the old cell is zeroed; reading
     * afterwards would copy 0. Layer 0 passes -1 as the last writeTile argument, layers 1 and 2
     * pass the value itself.
     */
    private void clampTiles() {
        if (this.position.row > BoardManager.getInstance().getRows() - 1) {
            this.position.row = BoardManager.getInstance().getRows() - 1;
        } else if (this.position.row < 0) {
            this.position.row = 0;
        }

        if (this.position.col > BoardManager.getInstance().getCols() - 1) {
            this.position.col = BoardManager.getInstance().getCols() - 1;
        } else if (this.position.col < 0) {
            this.position.col = 0;
        }

        if (this.lastPosition.col == this.position.col && this.lastPosition.row == this.position.row) {
            return;
        }

        for(int layer = 0; layer < 3; ++layer) {
            int value = BoardManager.getInstance().readTile(TileLayer.ACTOR, this.lastPosition.row,
                this.lastPosition.col, layer);
            switch (layer) {
                case 0:
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.lastPosition.row,
                        this.lastPosition.col, layer, 0, this.spanY, this.spanX, 0);
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.position.row,
                        this.position.col, layer, value, this.spanY, this.spanX, -1);
                    break;
                case 1:
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.lastPosition.row,
                        this.lastPosition.col, layer, 0, this.spanY, this.spanX, 0);
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.position.row,
                        this.position.col, layer, value, this.spanY, this.spanX, value);
                    break;
                case 2:
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.lastPosition.row,
                        this.lastPosition.col, layer, 0, this.spanY, this.spanX, 0);
                    BoardManager.getInstance().writeTile(TileLayer.ACTOR, this.position.row,
                        this.position.col, layer, value, this.spanY, this.spanX, value);
            }
        }

        // Without this, the next call would compare against the old cell and move the data a
        // second time.
        this.lastPosition = this.position.copy();
    }
}
