/*
 * Map grid loaded from a flat int list into one int array. The array holds a header, one value per
 * tile, and three ints per tile: a blocking value, an occupant type and an occupant hash code.
 * canMove uses checkRow, checkColumn and checkCorner to test the tiles just outside a moving
 * rectangle in its direction. checkTile treats -1 or positive values as blocked and, via linkCell,
 * attaches the mover to the occupant found through GameCanvas.gameState. load must run before any
 * query, and clearCells undoes it.
 */
package net.obranor.game.actor;

import net.obranor.game.odysseus.GameCanvas;
import net.obranor.game.odysseus.GameState;

/**
 * 用于加载和查询地图数据的类
 */

public class MapArray {
    public static final int LAYER_COUNT = 3;
    public static final Byte TYPE_ONE = new Byte((byte) 1);
    public static final Byte TYPE_THREE = new Byte((byte) 3);
    public static final Byte TYPE_TWO = new Byte((byte) 2);
    public static final int ENCODE_BASE = 40000;
    private int columns;
    private int depth;
    private int headerSize;
    private int dataCount;
    private int cellCount;
    /**
     * After load, index 0 is the header value, the next rows*columns ints hold one value per tile,
     * and the rest hold three ints per tile (layers 0 to 2) in row-major order.
     */
    private int cells[] = null;
    private int rows;

    /**
     * Walks width tiles along x from boundary.x on a single row. When greatest is set, that row
     * lies past the far y edge (y = boundary.y + beginX + interval - 1); otherwise y = boundary.y
     * - interval. Example: boundary (5,3), beginX 2, width 3, interval 1 with greatest checks
     * (5,5), (6,5), (7,5). It stops at the first blocked tile, so only that occupant is linked.
     */
    private boolean checkRow(Unit unit, boolean greatest, Point boundary, int beginX, int width, int interval) {
        for (int i = 0; i < width; i++) {
            int assertX = boundary.x + i;
            int assertY = 0;
            if (greatest) {
                assertY = (boundary.y + beginX) + (interval - 1);
            } else {
                assertY = boundary.y - interval;
            }
            if (!checkTile(unit, getTileValueAt(TYPE_THREE, assertX, assertY, 0), assertX, assertY)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks one diagonal tile: corner 1 is low x, high y; 2 is low x, low y; 3 is high x, low y;
     * 4 is high x, high y. Any other corner value tests tile (0,0).
     */
    private boolean checkCorner(Unit unit, int corner, Point boundary, int beginX, int width, int interval) {
        int assertX = 0;
        int assertY = 0;
        switch (corner) {
            case 1: // '\001'
                assertX = boundary.x - interval;
                assertY = (boundary.y + beginX) + (interval - 1);
                break;

            case 2: // '\002'
                assertX = boundary.x - interval;
                assertY = boundary.y - interval;
                break;

            case 3: // '\003'
                assertX = (boundary.x + width) + (interval - 1);
                assertY = boundary.y - interval;
                break;

            case 4: // '\004'
                assertX = (boundary.x + width) + (interval - 1);
                assertY = (boundary.y + beginX) + (interval - 1);
                break;
        }
        if (!checkTile(unit, getTileValueAt(TYPE_THREE, assertX, assertY, 0), assertX, assertY)) {
            return false;
        }
        return true;
    }

    /**
     * Walks beginX tiles along y from boundary.y on one column. x is boundary.x - interval when
     * greatest is set, else boundary.x + width + interval - 1, so here greatest selects the low
     * side.
     */
    private boolean checkColumn(Unit unit, boolean greatest, Point boundary, int beginX, int width, int interval) {
        for (int i = 0; i < beginX; i++) {
            int assertX = 0;
            if (greatest) {
                assertX = boundary.x - interval;
            } else {
                assertX = (boundary.x + width) + (interval - 1);
            }
            int assertY = boundary.y + i;
            if (!checkTile(unit, getTileValueAt(TYPE_THREE, assertX, assertY, 0), assertX, assertY)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Layer 0 value 0 is passable. -1 or any positive value blocks, after linking the occupant.
     * Other negatives, including the -100 that getTileValueAt returns off the map, count as
     * passable, so the caller must check range as canMove does. A null unit is treated as blocked.
     */
    public boolean checkTile(Unit unit, int assertType, int assertX, int assertY) {
        if (unit == null) {
            return false;
        }
        if (assertType == -1) {
            linkCell(unit, assertX, assertY);
            return false;
        }
        if (assertType > 0) {
            linkCell(unit, assertX, assertY);
            return false;
        }
        return true;
    }

    /**
     * Resets a width by height area starting at point: layers 0 and 2 become 0 and layer 1 becomes
     * -1, so checkTile passes and linkCell finds no occupant.
     */
    public void fillPoint(Point point, int width, int height) {
        for (int layer = 0; layer < 3; layer++) {
            int value = 0;
            if (layer == 1) {
                value = -1;
            }
            fillRect(TYPE_THREE, point.x, point.y, layer, value, width, height, value);
        }

    }

    public void clearCells() {
        cells = null;
    }

    /**
     * Layer 1 chooses the lookup: 1 for a character, 2 for an effect. A hash code of 0, or any
     * other type, links nothing. Both sides get attach calls. GameCanvas.gameState must be set,
     * for example by setGameState, before a non-zero hash code is reached.
     */
    private void linkCell(Unit unit, int assertX, int assertY) {
        int type = getTileValueAt(TYPE_THREE, assertX, assertY, 1);
        int hashcode = getTileValueAt(TYPE_THREE, assertX, assertY, 2);
        if (hashcode == 0) {
            return;
        }
        if (type == 1) {
            Human human = GameCanvas.gameState.getCharacter(hashcode);
            if (human == null) {
                System.out.println("Class MapArray:Human is Null" + "(Hashcode:" + hashcode + ") ");
                return;
            }
            unit.attach(human);
            human.attach(unit);
        } else {
            if (type == 2) {
                Scene fixity = GameCanvas.gameState.getEffect(hashcode);
                if (fixity == null) {
                    System.out.println("Class MapArray:Fixity is Null" + "(Hashcode:" + hashcode + ") ");
                    // Diagnostic only: reports when the hash code belongs to a character although
                    // the tile is marked as an effect.
                    Human human_ = GameCanvas.gameState.getCharacter(hashcode);
                    if(human_ != null){
                         System.out.println("Class MapArray:Fixity should be Human" + "(Hashcode:" + hashcode + ") ");
                    }
                    return;
                }
                unit.attach(fixity);
                fixity.attach(unit);
            }
        }
    }


    public int getCell(int p0) {
        return cells[p0];
    }

    public int getColumns() {
        return columns;
    }

    public int getDepth() {
        return depth;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public int getDataCount() {
        return dataCount;
    }

    public int getCellCount() {
        return cellCount;
    }

    /**
     * Here assertX is the row (checked against rows) and assertY the column; anything out of range
     * gives -100. The offset reduces to (assertX * columns + assertY) * 3 + layer past the
     * per-tile section. Example: rows 4, columns 5, tile (2,3) layer 1 gives 21 + 39 + 1 = 61.
     */
    public int getTileValueAt(Byte type, int assertX, int assertY, int layer) {
        if (assertX >= rows || assertY >= columns || assertX < 0 || assertY < 0) {
            return -100;
        }
        return getCell(getCellCount() + getHeaderSize() + ((assertX * getColumns() + (assertY + 1)) * 3 - 3) + layer);
    }

    public int getRows() {
        return rows;
    }

    /**
     * Directions: 0 is +y, 1 is +y and -x, 2 is -x, 3 is -x and -y, 4 is -y, 5 is +x and -y, 6 is
     * +x, 7 is +x and +y. Any other value returns true unchecked. beginX is the rectangle's extent
     * in y and width its extent in x. Checks are joined by &&, so a failing row skips the column
     * and corner checks and their linking.
     */
    public boolean canMove(Unit unit, byte currentDirection, Point boundary, int beginX, int width, int interval) {
        switch (currentDirection) {
            // Unit.STATE_OFF is 0 and serves here only as that direction number.
            case Unit.STATE_OFF: // '\0'
                if (boundary.y > columns - beginX - 1) {
                    return false;
                }
                return checkRow(unit, true, boundary, beginX, width, interval);

            case 1: // '\001'
                if (boundary.y > columns - beginX - 1) {
                    return false;
                }
                if (boundary.x < 1) {
                    return false;
                }
                if (checkRow(unit, true, boundary, beginX, width, interval) && checkColumn(unit, true, boundary, beginX, width, interval) && checkCorner(unit, 1, boundary, beginX, width, interval)) {
                    return true;
                }
                return false;

            case 2: // '\002'
                if (boundary.x < 1) {
                    return false;
                }
                return checkColumn(unit, true, boundary, beginX, width, interval);

            case 3: // '\003'
                if (boundary.x < 1) {
                    return false;
                }
                if (boundary.y < 1) {
                    return false;
                }
                if (checkRow(unit, false, boundary, beginX, width, interval) && checkColumn(unit, true, boundary, beginX, width, interval) && checkCorner(unit, 2, boundary, beginX, width, interval)) {
                    return true;
                }
                return false;

            case 4: // '\004'
                if (boundary.y < 1) {
                    return false;
                }
                return checkRow(unit, false, boundary, beginX, width, interval);

            case 5: // '\005'
                if (boundary.x > rows - width - 1) {
                    return false;
                }
                if (boundary.y < 1) {
                    return false;
                }
                if (checkRow(unit, false, boundary, beginX, width, interval) && checkColumn(unit, false, boundary, beginX, width, interval) && checkCorner(unit, 3, boundary, beginX, width, interval)) {
                    return true;
                }
                return false;

            case 6: // '\006'
                if (boundary.x > rows - width - 1) {
                    return false;
                }
                return checkColumn(unit, false, boundary, beginX, width, interval);

            case 7: // '\007'
                if (boundary.x > rows - width - 1) {
                    return false;
                }
                if (boundary.y > columns - beginX - 1) {
                    return false;
                }
                if (checkRow(unit, true, boundary, beginX, width, interval) && checkColumn(unit, false, boundary, beginX, width, interval) && checkCorner(unit, 4, boundary, beginX, width, interval)) {
                    return true;
                }
                return false;
        }
        return true;
    }

    /**
     * After the skipped first value, twList holds: rows, columns, depth, a layer count, the header
     * value, a count of tile entries, those entries, a count of ints for the three-layer section,
     * then those ints read in pairs. Positions are packed with base columns + 1: row = position /
     * (columns + 1), column = position % (columns + 1).
     */
    public void load(int[] twList) {
        int i = 0;
        // the first value is not used
        i++;
        rows = twList[i++];
        columns = twList[i++];
        depth = twList[i++];
        headerSize = 1;
        cellCount = rows * columns;
        dataCount = rows * columns * 3;
        cells = new int[headerSize + cellCount + dataCount];

        for(int m=0;m<cells.length;m++) {
            cells[m] = 0;
        }

        int index = 0;

        int layerCount = twList[i++];
        cells[index++] = twList[i++];

        int priorCount = twList[i++];
        for (int j = 0; j < priorCount; j++) {
            int priorData = twList[i++];
            int dataType = 0;
            int assertX = 0;
            int assertY = 0;
            int dataValue = 0;
            if (priorData < 0) {
                // A negative entry is a bare packed position, and its tile gets -1.
                assertY = Math.abs(priorData) / (columns + 1);
                assertX = Math.abs(priorData) % (columns + 1);
                dataValue = -1;
            } else {
                // A positive entry packs position * ENCODE_BASE + value. Example with columns 10:
                // 920007 gives position 23 and value 7, so row 2, column 1, at index 1 + 21 = 22.
                dataType = priorData / ENCODE_BASE;
                dataValue = priorData % ENCODE_BASE;
                assertY = dataType / (columns + 1);
                assertX = dataType % (columns + 1);
            }
            int index_ = headerSize + (assertY * columns + assertX);
            cells[index_] = dataValue;
        }

        int spaceCount = twList[i++];
        // j steps by 2 because each pair uses two ints, so spaceCount counts ints, not pairs.
        for (int j = 0; j < spaceCount; j += 2) {
            int priorData = twList[i++];
            int extraData = twList[i++];
            int dataType = 0;
            int assertX = 0;
            int assertY = 0;
            int dataValue = 0;
            if (priorData < 0) {
                // Unlike the section above, a negative entry is divided by ENCODE_BASE before its
                // position is decoded.
                assertY = Math.abs(priorData / ENCODE_BASE) / (columns + 1);
                assertX = Math.abs(priorData / ENCODE_BASE) % (columns + 1);
                dataValue = -1;
            } else {
                dataType = priorData / ENCODE_BASE;
                dataValue = priorData % ENCODE_BASE;
                assertY = dataType / (columns + 1);
                assertX = dataType % (columns + 1);
            }
            // Layer 0 gets the value and layer 1 the extra int; layer 2 stays 0.
            int index_ = ((headerSize + cellCount) + (assertY * columns + assertX) * 3);
            cells[index_] = dataValue;
            cells[index_ + 1] = extraData;
        }

    }

    public void setCell(int i, int p1) {
        cells[i] = p1;
    }

    /**
     * Sets the static state that linkCell uses to find occupants by hash code.
     */
    public void setGameState(GameState state) {
        GameCanvas.gameState = state;
    }

    /**
     * Does nothing unless both arrays have exactly three entries, one per layer. For each layer,
     * the valueBounds entry goes only to the start tile and the valueInner entry to every other
     * tile.
     */
    public void fillLayers(Byte type, Point boundary, int width, int height, int valueBounds[], int valueInner[]) {
        if (valueBounds.length != 3 || valueInner.length != 3) {
            return;
        }
        for (int i = 0; i < valueBounds.length; i++) {
            fillRect(type, boundary.x, boundary.y, i, valueBounds[i], width, height, valueInner[i]);
        }

    }

    /**
     * beginX and endX are the row and column of the start tile, in the same order as
     * getTileValueAt; iWidth spans rows and iHeight columns. There is no range check, so the area
     * must lie on the map. A column past the edge writes into the next row's cells, and a row past
     * the end throws ArrayIndexOutOfBoundsException.
     */
    public void fillRect(Byte type, int beginX, int endX, int layer, int iFirst, int iWidth, int iHeight, int iOther) {
        int index = getCellCount() + getHeaderSize();
        for (int i = 0; i < iWidth; i++) {
            for (int j = 0; j < iHeight; j++) {
                int assertX = beginX + i;
                int assertY = endX + j;
                int assertIndex = index + ((assertX * getColumns() + (assertY + 1)) * 3 - 3) + layer;
                if (i == 0 && j == 0) {
                    setCell(assertIndex, iFirst);
                } else {
                    setCell(assertIndex, iOther);
                }
            }
        }
    }
}
