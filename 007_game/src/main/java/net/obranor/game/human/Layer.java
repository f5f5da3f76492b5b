package net.obranor.game.human;

import net.obranor.game.odysseus.GameCanvas;

/**
 * Flat int grid: one header value (the background tile), then one tile id per cell, then
 * SLOT_COUNT slots per cell (0 occupant tile id or -1, 1 occupant type: 1 human, 2 actor,
 * 2 occupant id).
 */
public class Layer {

    public static final Byte LAYER_ACTORS = new Byte((byte)3);

    public static final int SLOT_COUNT = 3;

    /**
     * Load data packs a cell number and a value as cell * 40000 + value.
     */
    public static final int ENCODE_BASE = 40000;

    private int[] values = new int[1];

    private int rows, cols;

    private int headerCount, cellCount;

    /**
     * Scans the column just right of the block (reverse) or just left of it, over all h rows,
     * stopping at the first blocking tile.
     */
    private boolean checkRun(Entity n, boolean reverse, Point p, int w, int h, int baseOffset) {
        int row, col;
        for(int ky = 0; ky < h; ky++) {
            row = p.y + ky;
            if(reverse) {
                col = p.x + w + (baseOffset - 1);
            } else {
                col = p.x - baseOffset;
            }
            if(!canPlace(n, getLayerValue(LAYER_ACTORS, row, col, 0), row, col)) return false;
        }
        return true;
    }

    /**
     * Checks one diagonal corner cell: 1 top-right, 2 top-left, 3 bottom-left, 4 bottom-right.
     */
    private boolean checkSide(Entity n, int s, Point p, int w, int h, int baseOffset) {
        int row = 0, col = 0;
        switch(s) {
            case 1: row = p.y - baseOffset;
                col = p.x + w + (baseOffset - 1);
                break;
            case 2: row = p.y - baseOffset;
                col = p.x - baseOffset;
                break;
            case 3: row = p.y + h + (baseOffset - 1);
                col = p.x - baseOffset;
                break;
            case 4: row = p.y + h + (baseOffset - 1);
                col = p.x + w + (baseOffset - 1);
                break;
        }
        return canPlace(n, getLayerValue(LAYER_ACTORS, row, col, 0), row, col);
    }

    /**
     * Scans the row just above the block (reverse) or just below it, over all w columns.
     */
    private boolean checkPerpendicular(Entity n, boolean reverse, Point p, int w, int h, int baseOffset) {
        int row, col;
        for(int kx = 0; kx < w; kx++) {
            if(reverse) {
                row = p.y - baseOffset;
            } else {
                row = p.y + h + (baseOffset - 1);
            }
            col = p.x + kx;
            if(!canPlace(n, getLayerValue(LAYER_ACTORS, row, col, 0), row, col)) return false;
        }
        return true;
    }

    /**
     * A null entity always blocks. -1 and positive values block and also tell the entity and
     * the cell's occupant that they touched. Zero and the off-map -100 pass.
     */
    public boolean canPlace(Entity n, int value, int row, int col) {
        if(n == null) return false;
        if(value == -1 || value > 0) {
            connect(n, row, col);
            return false;
        }
        return true;
    }

    /**
     * Slot 1 of the cell holds the occupant type (1 human, 2 actor) and slot 2 its id. Both
     * parties hear of the touch.
     */
    private void connect(Entity n, int row, int col) {
        int type = getLayerValue(LAYER_ACTORS, row, col, 1);
        int hash = getLayerValue(LAYER_ACTORS, row, col, 2);
        if(hash == 0) return;
        Entity other = null;
        if(type == 1) {
            other = GameCanvas.controller.getActorById(hash);
        } else if(type == 2) {
            other = GameCanvas.controller.getBuilding(hash);
        }
        if(other == null) return;
        touch(n, other);
        touch(other, n);
    }

    /**
     * A human hears of a human as type 0 and of an actor as type 1 with the actor's type as kind;
     * an actor hears of the other party's type, a human's being its kind.
     */
    private static void touch(Entity target, final Entity other) {
        if(target instanceof Human) {
            Collidable c;
            if(other instanceof Human) {
                c = (Human) other;
            } else {
                c = new Collidable() {
                    public byte getType() { return 1; }
                    public int getKind() { return ((Actor) other).getType(); }
                };
            }
            ((Human) target).onEvent(c);
        } else if(target instanceof Actor) {
            GameObject o;
            if(other instanceof Human) {
                o = new GameObject() {
                    public int getType() { return ((Human) other).getKind(); }
                };
            } else {
                o = (Actor) other;
            }
            ((Actor) target).onEvent(o);
        }
    }

    public int getValue(int arrayPos) {
        return values[arrayPos];
    }

    public void setValue(int pos, int val) {
        values[pos] = val;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public int getStart() {
        return headerCount;
    }

    public int getCount() {
        return cellCount;
    }

    /**
     * The values are read from index 0 on every pass; nothing to rewind.
     */
    public void rewind() {
    }

    /**
     * Off-map cells read as -100.
     */
    public int getLayerValue(Byte type, int row, int col, int level) {
        if(row >= rows || col >= cols || row < 0 || col < 0)
            return -100;
        return getValue(headerCount + cellCount + (row * cols + col) * SLOT_COUNT + level);
    }

    /**
     * Writes the human's footprint: its kind at the top-left cell and -1 over the rest on slot 0,
     * the type and its id on slots 1 and 2.
     */
    public void placeUnit(int kind, int hashId, byte type, Point p, int h, int w) {
        setLayerValue(LAYER_ACTORS, p.y, p.x, 0, kind, h, w, -1);
        setLayerValue(LAYER_ACTORS, p.y, p.x, 1, type, h, w, type);
        setLayerValue(LAYER_ACTORS, p.y, p.x, 2, hashId, h, w, hashId);
    }

    /**
     * Returns 0 if free, 1 at the map edge, 2 if blocked. Directions run 0 right, 1 up-right, 2
     * up, 3 up-left, 4 left, 5 down-left, 6 down, 7 down-right. w counts columns, h rows.
     */
    public byte checkMove(Entity n, byte moveDir, Point p, int w, int h, int baseOffset) {
        switch(moveDir) {
            case 0: if(p.x > (cols - w - 1)) return 1;
                if(checkRun(n, true, p, w, h, baseOffset)) return 0;
                return 2;

            case 1: if(p.x > (cols - w - 1) || p.y < 1) return 1;
                if(checkRun(n, true, p, w, h, baseOffset)
                        && checkPerpendicular(n, true, p, w, h, baseOffset)
                        && checkSide(n, 1, p, w, h, baseOffset)) return 0;
                return 2;

            case 2: if(p.y < 1) return 1;
                if(checkPerpendicular(n, true, p, w, h, baseOffset)) return 0;
                return 2;

            case 3: if(p.y < 1 || p.x < 1) return 1;
                if(checkRun(n, false, p, w, h, baseOffset)
                        && checkPerpendicular(n, true, p, w, h, baseOffset)
                        && checkSide(n, 2, p, w, h, baseOffset)) return 0;
                return 2;

            case 4: if(p.x < 1) return 1;
                if(checkRun(n, false, p, w, h, baseOffset)) return 0;
                return 2;

            case 5: if(p.y > (rows - h - 1) || p.x < 1) return 1;
                if(checkRun(n, false, p, w, h, baseOffset)
                        && checkPerpendicular(n, false, p, w, h, baseOffset)
                        && checkSide(n, 3, p, w, h, baseOffset)) return 0;
                return 2;

            case 6: if(p.y > (rows - h - 1)) return 1;
                if(checkPerpendicular(n, false, p, w, h, baseOffset)) return 0;
                return 2;

            case 7: if(p.y > (rows - h - 1) || p.x > (cols - w - 1)) return 1;
                if(checkRun(n, true, p, w, h, baseOffset)
                        && checkPerpendicular(n, false, p, w, h, baseOffset)
                        && checkSide(n, 4, p, w, h, baseOffset)) return 0;
                return 2;
        }
        // An unknown direction is reported as free.
        return 0;
    }

    /**
     * Input order: version, rows, cols, offsetBase, an unread int, the background tile id, a
     * count with that many cell entries, then a count of ints read as head/type pairs.
     */
    public void setValues(int r[]) {
        int pos = 0;
        pos++; // version
        rows = r[pos++];
        cols = r[pos++];
        pos++; // offsetBase
        headerCount = 1;
        cellCount = rows * cols;
        values = new int[headerCount + cellCount + cellCount * SLOT_COUNT];
        pos++;
        values[0] = r[pos++];
        int eCount = r[pos++];
        for(int i = 0; i < eCount; i++) {
            int head = r[pos++];
            int cell, value;
            if(head < 0) {
                // A negative head carries only the cell number and marks the cell with -1.
                cell = -head;
                value = -1;
            } else {
                cell = head / ENCODE_BASE;
                value = head % ENCODE_BASE;
            }
            // Cells are numbered row * (cols + 1) + col.
            values[headerCount + (cell / (cols + 1)) * cols + cell % (cols + 1)] = value;
        }
        eCount = r[pos++];
        // eCount counts ints, not entries; each pass reads two.
        for(int i = 0; i < eCount; i += 2) {
            int head = r[pos++];
            int type = r[pos++];
            int cell = Math.abs(head / ENCODE_BASE);
            int code = head < 0 ? -1 : head % ENCODE_BASE;
            int index = headerCount + cellCount + ((cell / (cols + 1)) * cols + cell % (cols + 1)) * SLOT_COUNT;
            values[index] = code;
            values[index + 1] = type;
        }
    }

    /**
     * Returns the adjusted pixel offsets. Crossing a tile edge wraps the offset and moves p one
     * tile on that axis.
     */
    public byte[] moveActor(Entity node, Point p, Point target, byte absX, byte absY,
            int parentWidth, int parentHeight, byte moveDir, boolean gridMove) {
        byte[] r = new byte[2];
        r[0] = absX;
        r[1] = absY;
        if(absX > Point.getTileWidth()) {
            r[0] = 0;
            p.x++;
        } else if(absX < 0) {
            r[0] = Point.getTileWidth();
            p.x--;
        }
        if(absY > Point.getTileHeight()) {
            r[1] = 0;
            p.y++;
        } else if(absY < 0) {
            r[1] = Point.getTileHeight();
            p.y--;
        }
        return r;
    }

    /**
     * Here h counts rows and w columns. Only the first cell gets newValue, the rest of the block
     * gets oldValue.
     */
    public void setLayerValue(Byte type, int row, int col, int level, int newValue,
            int h, int w, int oldValue) {
        int base = cellCount + headerCount;
        for(int ky = 0; ky < h; ky++) {
            for(int kx = 0; kx < w; kx++) {
                int index = base + ((row + ky) * cols + col + kx) * SLOT_COUNT + level;
                setValue(index, (ky == 0 && kx == 0) ? newValue : oldValue);
            }
        }
    }
}
