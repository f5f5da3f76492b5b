/*
 * Holds one map as a flat int array and answers movement queries against it. load fills the array
 * from an encoded int list: one header value, then one int per cell for the tile layer, then three
 * ints per cell (an id or -1 part marker, a layer type, a registry key). checkAction tests the
 * strip of cells a footprint would enter when stepping in one of eight directions, and links the
 * first occupied cell it meets to the mover through ObjectRegistry and setTarget on both sides.
 * setArea, setPattern, setAround and placeUnitParts write footprints back into the cell block.
 */
package net.obranor.game.actor2;

import net.obranor.game.chwar.core.ObjectRegistry;

public class MapArray {
	/**
	 * LAYER_UNIT and LAYER_FIXITY are the values stored in a cell's second slot; LAYER_TILE is
	 * only ever passed as the layer argument, which getCellValue and setArea do not read.
	 */
	public static final Byte LAYER_UNIT = new Byte( (byte)1 );
	public static final Byte LAYER_FIXITY = new Byte( (byte)2 );
	public static final Byte LAYER_TILE = new Byte( (byte)3 );
	/**
	 * Splits a non-negative encoded value: value / 40000 is the packed position and value % 40000
	 * the id stored in the cell.
	 */
	public static final int CODE_OFFSET = 40000;
	public static final int VALUES_PER_CELL =
		1		//code
	  + 1		//type
	  + 1;		//hash code
	/**
	 * Layout after load: index 0 is the header, the next tileCount ints are the tile layer, then
	 * VALUES_PER_CELL ints per cell; cell (a, b) with a < columns and b < rows sits at a * rows +
	 * b within each layer.
	 */
	private int[] data = null;
	private int columns;
	private int rows;
	/**
	 * Fourth int of the load input; kept only for getExtraValue.
	 */
	private int extraValue;
	private int headerSize;
	private int tileCount;
	private int dataSize;

	public MapArray() {
	}

	/**
	 * Expects, in order: an ignored int, columns, rows, extraValue, another ignored int, the
	 * header value, the tile entry count and its entries, then the cell block length and its value
	 * pairs; a short array throws ArrayIndexOutOfBoundsException.
	 */
	public void load(int[] dataArray) {
		int index = 0;
		int firstValue = dataArray[index++];
		columns = dataArray[index++];
		rows = dataArray[index++];
		extraValue = dataArray[index++];
		headerSize = 1;
		tileCount = columns * rows;
		dataSize = columns * rows * VALUES_PER_CELL;
		// headerSize is 1 and the cell block holds three ints per cell, so a map with 10 columns
		// and 20 rows needs 1 + 200 + 600 = 801 ints.
		data = new int[headerSize + tileCount + dataSize];
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}
		int dataIndex = 0;
		int value = dataArray[index++];
		// data[0] is the value MapManager.drawTiles reads as the background image id.
		data[dataIndex++] = dataArray[index++];
		int arrayLength1 = dataArray[index++];
		// 切片层：负值的绝对值即位置，否则为 位置 * CODE_OFFSET + 编号
		for (int i = 0; i < arrayLength1; i++) {
            value = dataArray[index++];
			int x, y;
			int z;
			// A negative tile value marks a part cell: the stored id is -1 and abs(value) is the
			// packed position itself.
			if (value < 0) {
				x = Math.abs(value) / (rows + 1);
				y = Math.abs(value) % (rows + 1);
				z = -1;
			} else {
                int code = value / CODE_OFFSET;
			    z = value % CODE_OFFSET;
				x = code / (rows + 1);
				y = code % (rows + 1);
			}
			// Example with rows = 10: value 920005 gives code 23 and id 5, then x = 23 / 11 = 2
			// and y = 23 % 11 = 1, so data[1 + 2 * 10 + 1] = data[22] = 5.
			int dataPos = headerSize + x * rows + y;
			data[dataPos] = z;
		}
		// arrayLength2 counts ints, not pairs: the loop below steps i by 2 and reads two ints per
		// pass.
		int arrayLength2 = dataArray[index++];

		// 单元层：每项两个值，位置编码和类型
		for (int i = 0; i < arrayLength2; i+=2) {
			value = dataArray[index++];
			int direction = dataArray[index++];
			int x, y, z;
			// Unlike the tile layer, a negative cell value is still divided by CODE_OFFSET:
			// -920000 gives code -23 and, with rows = 10, x = 2 and y = 1.
			if (value < 0) {
				int code = value / CODE_OFFSET;
				z = -1;
				x = Math.abs(code) / (rows + 1);
				y = Math.abs(code) % (rows + 1);
			} else {
                int code = value / CODE_OFFSET;
			    z = value % CODE_OFFSET;
				x = code / (rows + 1);
				y = code % (rows + 1);
			}

			// The pair fills slots 0 and 1 of the cell; slot 2, the registry key, stays 0 until
			// MapManager.processEvents writes it.
			int index4 = headerSize + tileCount
				+ (x * rows + y) * VALUES_PER_CELL;
			data[index4 ] = z;
			data[index4 + 1] = direction;
		}
	}
	
	/**
	 * Indexes are flat positions in the layout described at data; MapManager walks the layers with
	 * it in order.
	 */
	public int valueAt(int i) {
		return data[i];
	}
	public void setValue(int i, int value) {
		data[i] = value;
	}

	public int getRows() {
		return rows;
	}

	public int getExtraValue() {
		return extraValue;
	}

	public int getTileCount() {
		return tileCount;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public int getColumns() {
		return columns;
	}

	public int getDataSize() {
		return dataSize;
	}

	/**
	 * 检查移动动作
	 * @return 0 可通行，1 到达地图边缘，2 被阻挡
	 */
	public byte checkAction(
			Occupant occupant,
			byte direction,
			TileCoord coord,
			int width,
			int height,
			int step) {
		// Each direction tests the cells the footprint would enter: 0 the higher column, 2 the
		// lower row, 4 the lower column, 6 the higher row, and each odd direction combines its two
		// neighbours, where the side, the edge and the corner cell must all pass. Values outside 0
		// to 7 return NONE.
		switch( direction ) {
		case 0:
			// Edge test: with rows = 20 and width = 2, col 17 still passes because the footprint
			// covers columns 17 and 18 and leaves column 19 to enter; col 18 returns BLOCKED.
			if (coord.col > rows - width - 1)
				return Occupant.BLOCKED;
			if (checkSide(occupant, true, coord, width, height, step))
				return Occupant.NONE;
			// 2 is the blocked-by-cell result; the failed check may already have linked the mover
			// and the blocking object through placeOccupant.
			return 2;
		case 1:
			if (coord.col > rows - width - 1)
				return Occupant.BLOCKED;
			if (coord.row < 1)
				return Occupant.BLOCKED;
			// && stops at the first failing check, so only the first occupied cell found gets
			// linked by placeOccupant.
			if (checkSide(occupant, true, coord, width, height, step)
					&& checkEdges(occupant, true, coord, width, height, step)
					&& checkDirection(occupant, 1, coord, width, height, step))
				return Occupant.NONE;
			return 2;
		case 2:
			if (coord.row < 1)
				return Occupant.BLOCKED;
			if (checkEdges(occupant, true, coord, width, height, step))
				return Occupant.NONE;
			return 2;
		case 3:
			if (coord.row < 1)
				return Occupant.BLOCKED;
			if (coord.col < 1)
				return Occupant.BLOCKED;
			if (checkSide(occupant, false, coord, width, height, step)
					&& checkEdges(occupant, true, coord, width, height, step)
					&& checkDirection(occupant, 2, coord, width, height, step))
				return Occupant.NONE;
			return 2;
		case 4:
			if (coord.col < 1)
				return Occupant.BLOCKED;
			if (checkSide(occupant, false, coord, width, height, step))
				return Occupant.NONE;
			return 2;
		case 5:
			// Row limits compare against columns because the first cell index ranges over columns.
			if (coord.row > columns - height - 1)
				return Occupant.BLOCKED;
			if (coord.col < 1)
				return Occupant.BLOCKED;
			if (checkSide(occupant, false, coord, width, height, step)
					&& checkEdges(occupant, false, coord, width, height, step)
					&& checkDirection(occupant, 3, coord, width, height, step))
				return Occupant.NONE;
			return 2;
		case 6:
			if (coord.row > columns - height - 1)
				return Occupant.BLOCKED;
			if (checkEdges(occupant, false, coord, width, height, step))
				return Occupant.NONE;
			return 2;
		case 7:
			if (coord.row > columns - height - 1)
				return Occupant.BLOCKED;
			if (coord.col > rows - width - 1)
				return Occupant.BLOCKED;
			if (checkSide(occupant, true, coord, width, height, step)
					&& checkEdges(occupant, false, coord, width, height, step)
					&& checkDirection(occupant, 4, coord, width, height, step))
				return Occupant.NONE;
			return 2;
		default:
			return Occupant.NONE;
		}
	}
	
	private boolean checkSide(
			Occupant occupant,
			boolean isWest,
			TileCoord coord,
			int width,
			int height,
			int step) {
		int code = 0;

		for (int yOffset = 0; yOffset < height; yOffset++) { // check one side to match footprint
			int row = coord.row + yOffset;
			int col;
			if (isWest) {
				// isWest true looks at column coord.col + width + step - 1, past the higher-column
				// edge; false looks at coord.col - step. Example: col 4, width 2, step 1 gives
				// column 6 or column 3.
				col = (coord.col + width) + (step - 1);
			} else {
				col = coord.col - step;
			}
			code = getCellValue( LAYER_TILE, row, col, 0 );
			if (!checkCell(occupant, code, row, col)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only when the cell may be entered: code 0 or any negative other than -1, which
	 * includes getCellValue's -100 for off-map cells. Codes -1 and above 0 run placeOccupant and
	 * return false; a null occupant returns false for every code.
	 */
	public boolean checkCell(Occupant occupant, int code, int row, int col) {
		if( occupant == null ) {
			return false;
		} else if(code == -1) {
			placeOccupant(occupant, row, col);
			return false;
		} else if(code > 0) {
			placeOccupant(occupant, row, col);
			return false;
		} else
			return true;
	}
	
	/**
	 * True for exactly the codes checkCell treats as occupied: -1 and any positive value.
	 */
	public boolean isFreeCode( int code ) {
		if(code == -1) {
			return true;
		} else if(code > 0) {
			return true;
		} else
			return false;
	}

	/**
	 * Looks up the object recorded in the cell's slot 1 (layer type) and slot 2 (registry key) and
	 * makes it and occupant target each other. A key of 0, a type other than LAYER_UNIT or
	 * LAYER_FIXITY, or a missed lookup leaves both untouched.
	 */
	private void placeOccupant(Occupant occupant, int row, int col) {
		int unitLayerType = getCellValue( LAYER_TILE, row, col, 1 );
		int hashCode = getCellValue( LAYER_TILE, row, col, 2 );
		Occupant occupant2 = null;
		if( hashCode == 0) {
			return;
		} else if (unitLayerType == LAYER_UNIT.intValue()) {
			occupant2 = ObjectRegistry.findHuman( hashCode );
			if (occupant2 == null) {
				System.out.println( "Class MapArray:Human is Null(Hashcode:"+hashCode+") " );
				return;
			}
			occupant.setTarget( occupant2 );
			occupant2.setTarget( occupant );
		} else if (unitLayerType == LAYER_FIXITY.intValue()) {
			occupant2 = ObjectRegistry.findFixity( hashCode );
			if (occupant2 == null) {
				System.out.println( "Class MapArray:Fixity is Null(Hashcode:"+hashCode+") " );
				// Only logs; a human found under a fixity key is not linked.
				if( ObjectRegistry.findHuman( hashCode ) != null ) {
					System.out.println( "Class MapArray:Fixity should be Human(Hashcode:"+hashCode+") " );
				}
				return;
			}
			occupant.setTarget( occupant2 );
			occupant2.setTarget( occupant );
		}
	}

	/**
	 * The layer argument is not read; every call reads the cell block. (x * rows + y + 1) * 3 - 3
	 * equals (x * rows + y) * 3, so with rows = 10 slot 0 of cell (2, 1) is at tileCount + 1 + 63.
	 * Off-map coordinates return -100.
	 */
	public int getCellValue(Byte layer, int x, int y, int layerOffset) {
        if( (x < columns) && (y < rows) && (x >= 0) && (y >= 0) )
			return valueAt( tileCount+headerSize + (x * rows + y + 1) * VALUES_PER_CELL - VALUES_PER_CELL + layerOffset );
        else
            return -100;
	}

	private boolean checkEdges(
			Occupant occupant,
			boolean isUpper,
			TileCoord coord,
			int width,
			int height,
			int step) {
		int code = 0;

		for (int xOffset = 0; xOffset < width; xOffset++) { // check the row above or below the footprint
			int row;
			if (isUpper) {
				// isUpper true checks row coord.row - step; false checks coord.row + height + step
				// - 1, the row past the higher-row edge.
				row = coord.row - step;
			} else {
				row = coord.row + height + (step - 1);
			}
			int col = coord.col + xOffset;
			code = getCellValue( LAYER_TILE, row, col, 0 );
			if (!checkCell(occupant, code, row, col)) {
				return false;
			}
		}
		return true;
	}

	private boolean checkDirection(
			Occupant occupant,
			int corner,
			TileCoord coord,
			int width,
			int height,
			int step) {
		int row = 0;
		int col = 0;
		// check the diagonal corner cell
		switch (corner) {
		case 1:
			row = coord.row - step;
			col = coord.col + width + (step - 1);
			break;
		case 2:
			row = coord.row - step;
			col = coord.col - step;
			break;
		case 3:
			row = coord.row + height + (step - 1);
			col = coord.col - step;
			break;
		case 4:
			row = coord.row + height + (step - 1);
			col = coord.col + width + (step - 1);
			break;
		// Any other corner leaves row and col at 0, so cell (0, 0) is tested.
		default:
			break;
		}
		if (!checkCell(occupant, getCellValue( LAYER_TILE, row, col, 0 ), row, col)) {
			return false;
		}
		return true;
	}

    /**
     * Fills a width by height block of one slot (field): the anchor cell (x = 0, y = 0) gets first
     * and every other cell gets value. col is the first cell index and row the second, so width
     * spans the first index. layer is not read and the indices are not checked against the map
     * size.
     */
    public void setArea( Byte layer, int col, int row, int field, int first, int width, int height, int value ) {
    	int indx;
        int topIndex = getTileCount()+getHeaderSize();
    	for (int x = 0; x < width; x++) {
    		for (int y = 0; y < height; y++) {
    			indx = topIndex + (((col+x) * getRows() + (row+y + 1)) * VALUES_PER_CELL - VALUES_PER_CELL + field);
    			if( (x == 0) && (y == 0) ) {
    				setValue( indx, first );
    			} else {
    				setValue( indx, value );
    			}
            }
        }
    }
    
    /**
     * Writes all three slots: slot i of the anchor gets begins[i] and the rest ends[i]. Arrays of
     * any length other than VALUES_PER_CELL make it return without writing.
     */
    public void setPattern(
    	Byte layer, TileCoord coord, int width, int height, int begins[], int ends[] ) {
    	if( begins.length != VALUES_PER_CELL || ends.length != VALUES_PER_CELL ) {
    		return;
    	}
    	for (int i = 0; i < begins.length; i++) {
    		setArea(
    				layer, coord.row,coord.col, i, begins[i], width, height, ends[i]);
    	}
    }

    /**
     * Clears a footprint: slots 0 and 2 become 0 and slot 1 becomes -1 in every cell, anchor
     * included, because first and value are the same c.
     */
    public void setAround(TileCoord coord, int width, int height) {
    	int c;
        for (int i = 0; i < VALUES_PER_CELL; i++) {
			c = 0;
        	if( i == 1 )
				c = -1;
            setArea( LAYER_TILE, coord.row, coord.col, i, c, width, height, c );
        }
    }

    // 左上格写入编号，其余格写入 -1
    public void placeUnitParts(int id,int spriteId,byte direction,TileCoord position,int width,int height) {
        // The direction argument fills slot 1; MapManager.placeHuman passes LAYER_UNIT there, so
        // the cells read as unit cells, and passes the human's height as width, which setArea
        // spreads over the first (row) index.
        int[] value = {
        		id,
        		direction,
                spriteId};
        int[] value2 = {
                            -1,
                            direction,
                            spriteId};
        // Writes to MapManager's shared MapArray rather than to this instance; the two are the
        // same object only for the instance MapManager holds.
        MapManager.getMapArray().setPattern( LAYER_TILE, position, width, height, value, value2 );
    }

}
