package net.obranor.game.actor;

import net.obranor.game.odysseus.GameWorld;

/**
 * Grid of map values.
 * 
 * The values array holds one header value, then one value per cell, then
 * three values per cell for the occupant layer (step value, object type and
 * object id).
 */
public class MapArray {
    /*
     * Valid types of MapArray object
     */

    public static final Byte TYPE_HUMAN = new Byte((byte) 1);

    /**
     * Object type values stored in slot 1 of a cell's triple and compared in applyOccupant.
     */
    public static final Byte TYPE_FIXITY = new Byte((byte) 2);

    /**
     * Passed as the layer argument; getIndex and fillRegion do not read it.
     */
    public static final Byte LAYER_ID = new Byte((byte) 3);

    /*
     * MapArray data
     */

    private int layerCount, tripleCount, cellCount;

    /**
     * Layout: values[0] is the header, cell (x, y) is at 1 + x * height + y, and its triple starts
     * at 1 + cellCount + (x * height + y) * 3. With width 4 and height 5, cell (2, 3) is at 14 and
     * its triple at 60, 61, 62.
     */
    private int[] values = null;

    private int width, height, depth;

    private GameWorld registry;

    /**
     * Values per cell in the occupant triple: slot 0 step value, slot 1 object type, slot 2 object
     * id.
     */
    public static final int DIRECTION_COUNT = 3;

    /**
     * Encoded entries in load hold position * 40000 + value, so each value must be below 40000 and
     * the position at most 53687 to fit in an int.
     */
    public static final int ENCODE_FACTOR = 40000;

    private boolean checkLine(MapUnit sprite, boolean direction, Point loc, int width, int height, int minHeight) {
        for (int i = 0; i < height; i++) {
            int x = loc.x + i;
            // Checks the row just past the footprint in y: loc.y + width + minHeight - 1 forward,
            // loc.y - minHeight backward. With minHeight 1 and width 2 from y 4, those are rows 6
            // and 3.
            int y = (direction) ? loc.y + width + minHeight - 1 : loc.y - minHeight;

            int spode = getIndex(LAYER_ID, x, y, 0);

            if (!canStep(sprite, spode, x, y)) {

                return false;
            }

        }

        return true;
    }

    private boolean checkCorner(MapUnit sprite, int index, Point parent, int width, int height, int minHeight) {
        int x = 0, y = 0;
        switch (index) {
        case 1:
            // Corners 1 to 4 lie at (-x,+y), (-x,-y), (+x,-y), (+x,+y) beyond the footprint; any
            // other index checks cell (0, 0).
            x = parent.x - minHeight;
            y = parent.y + width + minHeight - 1;
            break;
        case 2:
            x = parent.x - minHeight;
            y = parent.y - minHeight;
            break;
        case 3:
            x = parent.x + height + minHeight - 1;
            y = parent.y - minHeight;
            break;
        case 4:
            x = parent.x + height + minHeight - 1;
            y = parent.y + width + minHeight - 1;
            break;

        default:
            break;
        }
        int spode = getIndex(LAYER_ID, x, y, 0);

        if (!canStep(sprite, spode, x, y)) {

            return false;
        }

        return true;
    }

    private boolean checkEdge(MapUnit sprite, boolean firstSide, Point parent, int width, int height, int minHeight) {

        for (int i = 0; i < width; i++) {
            // Column just outside the footprint in x, spanning width cells in y.
            int x = (firstSide) ? parent.x - minHeight : parent.x + height + minHeight - 1;

            int y = parent.y + i;

            int spode = getIndex(LAYER_ID, x, y, 0);

            if (!canStep(sprite, spode, x, y)) {

                return false;
            }
        }
        return true;
    }

    /**
     * Checks a step value; a blocked or occupied cell attaches its occupant
     * to the sprite.
     * 
     * @param sprite MapUnit
     * @param value  int
     * @param x      int
     * @param y      int
     * @return boolean
     */
    public boolean canStep(MapUnit sprite, int value, int x, int y) {
        // Only -1 (blocked) and positive values stop a step, and both attach the cell's occupant
        // first. 0 passes, and so does the -100 that getIndex returns off the map.
        if (sprite == null) {
            return false;
        }
        if (value == -1) {
            applyOccupant(sprite, x, y);
            return false;
        }
        if (value > 0) {
            applyOccupant(sprite, x, y);
            return false;
        }
        return true;
    }

    /**
     * Resets the occupant layer of a region.
     * 
     * @param parent Point
     * @param width  int
     * @param height int
     */
    public void clearRegion(Point parent, int width, int height) {
        for (int i = 0; i < DIRECTION_COUNT; i++) {
            int value = 0;
            // Leaves each cell with step 0, object type -1 and object id 0.
            if (i == 1) {
                value = -1;
            }
            fillRegion(LAYER_ID, parent.x, parent.y, i, value, width, height, value);
        }
    }

    private void applyOccupant(MapUnit sprite, int x, int y) {

        int objectType = getIndex(LAYER_ID, x, y, MapArray.DIRECTION_COUNT - 2);
        int lookup = getIndex(LAYER_ID, x, y, MapArray.DIRECTION_COUNT - 1);
        // Id 0 means the cell has no occupant. load never writes this slot, so ids stay 0 until
        // setMultiple or fillRegion set them.
        if (lookup == 0) {
            return;
        }
        if (objectType == MapArray.TYPE_HUMAN.intValue()) {
            // registry must be set with setRegistry before an occupied cell is checked. The link
            // is made both ways.
            Human sprites = registry.getEntityById(lookup);
            if (sprites == null) {
                System.out.println("Class MapArray:Human is Null(Hashcode:" + lookup + ") ");
                return;
            }
            sprite.attach(sprites);
            sprites.attach(sprite);
            return;
        }
        // Object types other than human and fixity attach nothing.
        if (objectType == MapArray.TYPE_FIXITY.intValue()) {
            Actor fixity = this.registry.getTask(lookup);
            if (fixity == null) {
                System.out.println("Class MapArray:Fixity is Null(Hashcode:" + lookup + ") ");
                if (this.registry.getEntityById(lookup) != null) {
                    System.out.println("Class MapArray:Fixity should be Human(Hashcode:" + lookup + ") ");
                }
                return;
            }
            sprite.attach(fixity);
            fixity.attach(sprite);
            return;
        }
    }

    /**
     * 
     * @param index int
     * @return int
     */
    public int getValue(int index) {
        return values[index];
    }

    /**
     * 
     * @return int
     */
    public int getHeight() {
        return height;
    }

    /**
     * 
     * @return int
     */
    public int getDepth() {
        return depth;
    }

    /**
     * 
     * @return int
     */
    public int getLayerCount() {
        return layerCount;
    }

    /**
     * 
     * @return int
     */
    public int getTripleCount() {
        return tripleCount;
    }

    /**
     * 
     * @return int
     */
    public int getCellCount() {
        return cellCount;
    }

    /**
     * Method getIndex.
     * 
     * @param layer Byte
     * @param x     int
     * @param y     int
     * @param size  int
     * @return int, or -100 outside the map
     */
    public int getIndex(Byte layer, int x, int y, int size) {
        if (x < width && y < height && x >= 0 && y >= 0) {
            // (x * height + y + 1) * 3 - 3 equals (x * height + y) * 3, the start of the cell's
            // triple; size picks the slot.
            return getValue(cellCount + layerCount + ((x * height + (y + 1)) * DIRECTION_COUNT - DIRECTION_COUNT)
                    + size);
        }

        return -100;

    }

    /**
     * 
     * @return int
     */
    public int getWidth() {
        return width;
    }

    /**
     * Check to see if a sprite can move one cell in the given direction (0 to
     * 7; the odd ones are diagonals and also check the corner cell).
     * 
     * @param sprite1   MapUnit
     * @param direction byte
     * @param parent    Point
     * @param width     int
     * @param height    int
     * @param minHeight int
     * @return boolean
     */
    public boolean checkMove(MapUnit sprite1, byte direction, Point parent, int width, int height, int minHeight) {
        // Directions: 0 +y, 1 -x+y, 2 -x, 3 -x-y, 4 -y, 5 +x-y, 6 +x, 7 +x+y. The footprint covers
        // height cells in x and width cells in y.
        switch (direction) {
        case 0:
            // Rejects a move whose far row parent.y + width would leave the map: with map height
            // 10 and width 2, parent.y may be at most 7.
            if (parent.y > this.height - width - 1) {
                return false;
            }
            return checkLine(sprite1, true, parent, width, height, minHeight);
        case 1:
            if (parent.y > this.height - width - 1) {
                return false;
            }
            if (parent.x < 1) {
                return false;
            }
            // The checks short-circuit, so once one fails the later ones call no canStep and
            // attach no occupant.
            return (checkLine(sprite1, true, parent, width, height, minHeight)
                    && checkEdge(sprite1, true, parent, width, height, minHeight)
                    && checkCorner(sprite1, 1, parent, width, height, minHeight));
        case 2:
            if (parent.x < 1) {
                return false;
            }
            return checkEdge(sprite1, true, parent, width, height, minHeight);
        case 3:
            if (parent.x < 1) {
                return false;
            }
            if (parent.y < 1) {
                return false;
            }
            return (checkLine(sprite1, false, parent, width, height, minHeight)
                    && checkEdge(sprite1, true, parent, width, height, minHeight)
                    && checkCorner(sprite1, 2, parent, width, height, minHeight));
        case 4:
            if (parent.y < 1) {
                return false;
            }
            return checkLine(sprite1, false, parent, width, height, minHeight);
        case 5:
            if (parent.x > this.width - height - 1) {
                return false;
            }
            if (parent.y < 1) {
                return false;
            }
            return (checkLine(sprite1, false, parent, width, height, minHeight)
                    && checkEdge(sprite1, false, parent, width, height, minHeight)
                    && checkCorner(sprite1, 3, parent, width, height, minHeight));
        case 6:
            if (parent.x > this.width - height - 1) {
                return false;
            }
            return checkEdge(sprite1, false, parent, width, height, minHeight);
        case 7:
            if (parent.x > this.width - height - 1) {
                return false;
            }
            if (parent.y > this.height - width - 1) {
                return false;
            }
            return (checkLine(sprite1, true, parent, width, height, minHeight)
                    && checkEdge(sprite1, false, parent, width, height, minHeight)
                    && checkCorner(sprite1, 4, parent, width, height, minHeight));

        }

        // Any other direction value passes without a check.
        return true;
    }

    /**
     * Method load.
     * 
     * @param ints int[]
     */
    public void load(int[] ints) {
        int num = 0;
        // Input order: mode, width, height, depth, a skipped layer count, the header value, the
        // cell entry count and entries, then the triple int count and its pairs.
        int mode = ints[num++];

        width = ints[num++];
        height = ints[num++];
        depth = ints[num++];
        // One header slot before the cells.
        layerCount = 1; // use first layer

        cellCount = width * height;

        tripleCount = width * height * DIRECTION_COUNT;

        values = new int[layerCount + cellCount + tripleCount];
        int layer;

        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        int count = 0;
        int layers = ints[num++]; // skip unused layers
        values[count++] = ints[num++]; // header value
        int length = ints[num++];// length of layer cell
        for (int i = 0; i < length; i++) {
            int acx = ints[num++];// read in terrain index
            int terindex1 = 0;
            int x1 = 0;
            int y1 = 0;
            if (acx < 0) { // negative: position only
                // Positions use height + 1 as the row stride, while values uses height. A negative
                // entry is a bare position and stores -1; otherwise acx = position * 40000 +
                // value. With height 9, 920007 gives position 23, so x 2, y 3, value 7, stored at
                // 1 + 2 * 9 + 3 = 22.
                x1 = Math.abs(acx) / (height + 1);
                y1 = Math.abs(acx) % (height + 1);
                terindex1 = -1;
            } else {
                terindex1 = acx / ENCODE_FACTOR;
                x1 = terindex1 / (height + 1);
                y1 = terindex1 % (height + 1);
                terindex1 = acx % ENCODE_FACTOR;
            }

            layer = layerCount + ((x1 * height) + y1);
            values[layer] = terindex1;
        }
        length = ints[num++];// length of layer triples
        // length counts ints, two per entry: the encoded position and step value, then the object
        // type.
        for (int i = 0; i < length; i += 2) {
            int acx = ints[num++];// read in terrain index
            int terindex1 = 0;
            int terindex2 = 0;
            int x1 = 0;
            int y1 = 0;
            if (acx < 0) { // negative: blocked cell
                terindex2 = -1;
                // Integer division truncates toward zero, so -920005 / 40000 is -23 and the
                // position is 23; the remainder is dropped and the step value is -1.
                terindex1 = acx / ENCODE_FACTOR;
                x1 = Math.abs(terindex1) / (height + 1);
                y1 = Math.abs(terindex1) % (height + 1);
            } else {
                terindex1 = acx / ENCODE_FACTOR;
                terindex2 = acx % ENCODE_FACTOR;
                x1 = terindex1 / (height + 1);
                y1 = terindex1 % (height + 1);
            }
            acx = ints[num++];// read in the object type
            // Only slots 0 and 1 are written; slot 2, the object id, stays 0.
            layer = layerCount + cellCount + ((((x1 * height) + y1)) * DIRECTION_COUNT);
            values[layer] = terindex2;
            values[++layer] = acx;

        }

    }

    /**
     * The map keeps no read cursor, so there is nothing to rewind.
     */
    public void rewind() {
    }

    /**
     * Method setValue.
     * 
     * @param index int
     * @param value int
     */
    public void setValue(int index, int value) {
        values[index] = value;
    }

    /**
     * 
     * @param registry GameWorld
     */
    public void setRegistry(GameWorld registry) {
        this.registry = registry;
    }

    /**
     * Method setMultiple: fills all three occupant values of a region.
     * 
     * @param layer       Byte
     * @param parent      Point
     * @param width       int
     * @param height      int
     * @param firstValues int[]
     * @param otherValues int[]
     */
    public void setMultiple(Byte layer, Point parent, int width, int height, int[] firstValues, int[] otherValues) {
        // Anything but three values in each array leaves the map unchanged.
        if (firstValues.length != 3 || otherValues.length != 3) {
            return;
        }
        for (int i = 0; i < firstValues.length; i++) {
            fillRegion(layer, parent.x, parent.y, i, firstValues[i], width, height, otherValues[i]);
        }
    }

    /**
     * Fills one occupant value over a region; the first cell gets firstValue,
     * the others otherValue.
     * 
     * @param layer      Byte
     * @param x          int
     * @param y          int
     * @param slot       int
     * @param firstValue int
     * @param width      int
     * @param height     int
     * @param otherValue int
     */
    public void fillRegion(Byte layer, int x, int y, int slot, int firstValue, int width, int height, int otherValue) {
        int start = getCellCount() + getLayerCount();

        // Here width runs along x and height along y, the reverse of the checkMove footprint.
        // firstValue goes to cell (x, y) only.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int location = start + (((x + i) * getHeight() + (y + j + 1)) * DIRECTION_COUNT - DIRECTION_COUNT)
                        + slot;
                if (i == 0 && j == 0) {
                    setValue(location, firstValue);
                } else {
                    setValue(location, otherValue);
                }
            }
        }
    }

}
