/*
 * Keeps a tile grid in one flat int array and uses it for block-based collision. load fills the
 * array from a packed int stream, the fill methods stamp an occupant's block into per-cell slots,
 * and checkMove scans the tiles just beyond a block's edges in a given direction. Each occupied
 * tile met during a scan is linked to the moving node through connect, which looks up the occupant
 * by the id stored in that tile and calls attach on both sides. computeStep turns sub-tile offsets
 * into tile steps, asks checkMove whether a step is allowed, and undoes the step if it is not.
 * Throughout, rows are bounded by width and columns by height.
 */
package net.obranor.game.human;

import net.obranor.game.odysseus.GameCanvas;

public class MapArray {

    public static final Byte TYPE_HUMAN = new Byte((byte)1);
    
    public static final Byte TYPE_FIXITY = new Byte((byte)2);
    
    public static final Byte TYPE_TERRAIN = new Byte((byte)3);
    
    /**
     * Number of int slots per cell in the slot area. It is the stride in every slot index and the
     * required length of the layer arrays in applyLayers.
     */
    public static final int DIRECTION_COUNT = 3;
    
    /**
     * Divisor that splits a packed load entry into a cell number (the quotient) and a data value
     * (the remainder).
     */
    public static final int ENCODE_BASE = 40000;

    /**
     * Layout is one header int, then width*height cell ints, then width*height*DIRECTION_COUNT
     * slot ints. load builds it, and the other methods index into it as if load has already run.
     */
    private int[] values = null;

    /**
     * width bounds the row index and height bounds the column index in every lookup, so a cell's
     * linear number is row*height+col.
     */
    private int width,height,offsetBase;

    private int headerCount,cellSlotCount,cellCount;

    /**
     * Checks the column just right of the block (reverse) or just left of it, for each of its h
     * rows. With baseOffset 1 and a block at column 4 of width 2, that is column 6 or column 3.
     * The scan stops at the first blocked tile, so connect has run only for tiles up to that one.
     */
    private boolean checkRun(Node n,
        boolean reverse,Position p,int w,int h,int baseOffset) {
        int row,col;
        for(int ky = 0;ky < h; ky++) {
            row = p.row + ky;
            if(reverse) {
                col = p.col  + w + (baseOffset - 1);
            } else {
                col = p.col - baseOffset;
            }
            if(!checkTile(n,valueAtCell(TYPE_TERRAIN
                ,row,col,0),row,col)) return false;
        }
        return true;
    }

    /**
     * Checks one diagonal corner tile beyond the block: 1 is above-right, 2 above-left, 3
     * below-left and 4 below-right. Any other s leaves row and col at 0, so the top-left cell of
     * the grid is checked.
     */
    private boolean checkSide(Node n,int s,
        Position p,int w,int h,int baseOffset) {
        int row = 0,col = 0;
        switch(s) {
            case 1:row = p.row - baseOffset;
                col = p.col + w + (baseOffset - 1);
                break;

            case 2:row = p.row - baseOffset;
                col = p.col - baseOffset;
                break;

            case 3:row = p.row + h + (baseOffset - 1);
                col = p.col - baseOffset;
                break;

            case 4:row = p.row + h + (baseOffset - 1);
                col = p.col + w + (baseOffset - 1);
                break;
        }
        if(!checkTile(n,valueAtCell(TYPE_TERRAIN
            ,row,col,0),row,col)) return false;
        return true;

    }

    /**
     * Checks the row just above the block (reverse) or just below it, across each of its w
     * columns.
     */
    private boolean checkPerpendicular(Node n,
        boolean reverse,Position p,int w,int h,int baseOffset) {
        int row ,col;
        for(int kx = 0; kx < w; kx++) {
            row = 0;
            if(reverse) {
                row = (p.row - baseOffset);
            } else {
                row = (p.row + h + (baseOffset - 1));
            }
            col = p.col + kx;
            if(!checkTile(n,valueAtCell(TYPE_TERRAIN
                ,row,col,0),row,col)) return false;
        }
        return true;

    }
    
    /**
     * A tile counts as free only when n is non-null and its value is 0 or a negative other than
     * -1; this includes the -100 returned for out-of-grid reads. Any occupied value also links the
     * tile's occupant to n before returning false.
     */
    public boolean checkTile(Node n,int value,int row,int col) {
        if(n == null) return false;
        if(value == -1) {
            connect(n,row,col);
            return false;
        } else if(value > 0) {
            connect(n,row,col);
            return false;
        }
        return true;
    }

    /**
     * Sets levels 0 and 2 of every tile in the nw-by-nh block to 0 and level 1 to -1, for the
     * first tile and the rest alike.
     */
    public void updateArea(Position p,int nw,int nh) {
        int value = 0;
        for(int ky = 0;ky < 3; ky++) {
            value = 0;
            if(ky == 1) value = -1;
            fillRegion(TYPE_TERRAIN,p.row,p.col,ky,value,nw,nh,value);
        }
    }

    /**
     * Reads the occupant kind from level 1 and its id from level 2; id 0 means there is nothing to
     * link. Kind 1 is looked up as a unit and kind 2 as an actor through GameCanvas.game. On
     * success both sides attach to each other; a failed lookup only prints a message.
     */
    private void connect(Node n,int row,int col) {
        int type = valueAtCell(TYPE_TERRAIN,row,col,1);
        int hash = valueAtCell(TYPE_TERRAIN,row,col,2);
        if(hash == 0) return;
        if(type == 1) {
            Human h = GameCanvas.game.getUnitById(hash);
            if(h == null) {
                System.out.println("Class MapArray:Human is Null(Hashcode:"+hash+") ");
                return;
            }
            else {
                n.attach(h);
                h.attach(n);
            }
        } else if(type == 2) {
            Actor f = GameCanvas.game.getActor(hash);
            if(f == null) {
                System.out.println("Class MapArray:Fixity is Null(Hashcode:"+hash+") ");
                if(GameCanvas.game.getUnitById(hash) != null) {
                    System.out.println("Class MapArray:Fixity should be Human(Hashcode:"+hash+") ");
                }
                return;
            } else {
                n.attach(f);
                f.attach(n);
            }
        }
    }

    public int valueAt(int arrayPos) {
        return values[arrayPos];
    }

    public int getHeight() {
        return height;
    }

    public int getOffsetBase() {
        return offsetBase;
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public int getCellSlotCount() {
        return cellSlotCount;
    }

    public int getCellCount() {
        return cellCount;
    }

    /**
     * Out-of-grid reads return -100 instead of throwing. The index reduces to base + (row*height +
     * col)*DIRECTION_COUNT + level; with height 10, row 2, col 3 and level 1 that is base + 70.
     */
    public int valueAtCell(Byte type,int row,int col,int level) {
        if(row >= width || col >= height || row < 0 || col < 0)
            return -100;
        return valueAt(getHeaderCount() + getCellCount() + (((row * getHeight() + (col + 1)) * DIRECTION_COUNT) - DIRECTION_COUNT + level));
    }

    public int getWidth() {
        return width;
    }

    /**
     * Writes a block through Board's map. Its first tile gets hashId at level 0 and every other
     * tile gets -1 there, while levels 1 and 2 hold moveDir and type across the whole block.
     */
    public void sendUpdate(int hashId,int type,byte moveDir,Position p,int w,int h) {
        int[] vs = new int[DIRECTION_COUNT];
        vs[0] = hashId;
        vs[1] = moveDir;
        vs[2] = type;
        int[] so = new int[DIRECTION_COUNT];
        so[0] = -1;
        so[1] = moveDir;
        so[2] = type;
        Board.getMap().applyLayers(TYPE_TERRAIN,p,w,h,vs,so);
    }

    /**
     * Returns 0 when the move is clear, 1 when the block already sits at the grid edge in that
     * direction, and 2 when a tile it would enter is occupied. Directions run 0 right, 1 up-right,
     * 2 up, 3 up-left, 4 left, 5 down-left, 6 down and 7 down-right, where up means a smaller row.
     * A diagonal needs its side strip, its top or bottom strip and its corner all clear. Any other
     * moveDir returns 0.
     */
    public byte checkMove(Node n,byte moveDir, Position p,int w,int h,int baseOffset) {
        switch(moveDir) {
            // With height 10 and w 2, any column above 7 counts as the edge, because a block at
            // column 8 already covers column 9.
            case 0:if(p.col > (height - w - 1)) return 1;
                if(checkRun(n,true,p,w,h,baseOffset))
                    return 0; else return 2;

            case 1:if(p.col > (height - w - 1)) {
                return 1;
                    } else if(p.row < 1) {
                return 1;
                    } else if(checkRun(n,true,p,w,h,baseOffset)) {
                        if(checkPerpendicular(n,true,p,w,h,baseOffset)) {
                            if(checkSide(n,1,p,w,h,baseOffset)) {
                                return 0;
                            }
                        }
                    }
                return 2;

            case 2:if(p.row < 1) {
                return 1;
                } else if(checkPerpendicular(n,true,p,w,h,baseOffset)) {
                    return 0;
                }
                return 2;

            case 3:if(p.row < 1) {
                return 1;
                    } else if(p.col < 1) {
                return 1;
                    } else if(checkRun(n,false,p,w,h,baseOffset)) {
                        if(checkPerpendicular(n,true,p,w,h,baseOffset)) {
                            if(checkSide(n,2,p,w,h,baseOffset)) {
                                return 0;
                            }
                        }
                    }
                return 2;

            case 4:if(p.col < 1) {
                return 1;
                    } else if(checkRun(n,false,p,w,h,baseOffset)) {
                return 0;
                    }
                return 2;

            // With width 10 and h 2, any row above 7 counts as the edge.
            case 5:if(p.row > (width - h - 1)) {
                return 1;
                    } else if(p.col < 1) {
                return 1;
                    } else if(checkRun(n,false,p,w,h,baseOffset)) {
                        if(checkPerpendicular(n,false,p,w,h,baseOffset)) {
                            if(checkSide(n,3,p,w,h,baseOffset)) {
                                return 0;
                            }
                        }
                    }
                return 2;

            case 6:if(p.row > (width - h - 1)) {
                return 1;
                    } else if(checkPerpendicular(n,false,p,w,h,baseOffset)) {
                return 0;
                    }
                    return 2;

            case 7:if(p.row > (width - h - 1)) {
                return 1;
                    } else if(p.col > (height - w - 1)) {
                return 1;
                    } else if(checkRun(n,true,p,w,h,baseOffset)) {
                        if(checkPerpendicular(n,false,p,w,h,baseOffset)) {
                            if(checkSide(n,4,p,w,h,baseOffset)) {
                                return 0;
                            }
                        }
                    }
                return 2;

        }

        return 0;
    }

    /**
     * Stream layout is version, width, height, offsetBase, an int read into hideValue, and the
     * header value. Then comes a count with that many cell entries, and finally an int count with
     * head/type pairs for the slot area. Any earlier array contents are replaced.
     */
    public void load(int r[]) {
        int pos = 0;
        int version = r[pos++]; // 版本
        width = r[pos++];
        height = r[pos++];
        offsetBase = r[pos++];
        // Sizes the array from the new dimensions, with three slots per cell.
        headerCount = 1;
        cellCount = width * height;
        cellSlotCount = width * height * DIRECTION_COUNT;
        values = new int[headerCount + cellCount + cellSlotCount];
        for(int kr = 0;kr < values.length; kr++)
            values[kr] = 0;
        int type;
        int count = 0;
        // 读入块连接关系
        int value = 0;
        int hideValue = r[pos++];
        values[count++] = r[pos++];
        int eCount = r[pos++];
        int head = 0;
        for(int i = 0; i < eCount; i++) {
	    // In a cell entry, a negative head marks the cell -1 and its absolute value is the cell
	    // number; otherwise head is cellNumber*ENCODE_BASE + data. The cell number is split with
	    // height+1 as divisor and recombined with height. For example, with height 10, head
	    // 25*40000+7 gives lb 2 and hb 3, so cell int 1+23 = 24 is set to 7.
	    head = r[pos++];
            int node,data,lb,hb;
            if(head < 0) {
                lb = Math.abs(head) / (height + 1);
                hb = Math.abs(head) % (height + 1);
                value = -1;
            } else {
                node = head / ENCODE_BASE;
                data = head % ENCODE_BASE;
                lb = node / (height + 1);
                hb = node % (height + 1);
                value = data;
            }
            int cellIdex = (getHeaderCount() +
                        ((lb * height) + hb ));
            values[cellIdex] = value;
        }
        // 读入块信息
        int low;
        int high;
        eCount = r[pos++];
        // The count here is of ints, not pairs: each pass reads two ints and adds 2 to i, so a
        // count of 4 reads two pairs.
        for(int i = 0; i < eCount; i+=2) {
            head = r[pos++];
            type = r[pos++];
            int f;
            int code = 0;
            // For a negative head the cell number is the absolute value of the quotient and level
            // 0 gets -1; otherwise level 0 gets the remainder. Level 1 gets the type read
            // alongside the head, and level 2 is left at 0.
            if(head < 0) {
                f = head / ENCODE_BASE;
                code = -1;
                high = Math.abs(f) / (height + 1);
                low = Math.abs(f) % (height + 1);
            } else {
                f = head / ENCODE_BASE;
                code = head % ENCODE_BASE;
                high = f / (height + 1);
                low = f % (height + 1);
            }
            int cellIndex = getHeaderCount() + getCellCount() + ((high * height) + low) * DIRECTION_COUNT;
            values[cellIndex] = code;
            values[cellIndex + 1] = type;
        }
    }
    
    public void setValue(int pos,int val) {
        values[pos] = val;
    }

    /**
     * Moves p by at most one tile per axis when an offset leaves the range 0..tile size, wrapping
     * the returned offset to the opposite edge. For a tile width of 16, absX 17 gives r[0] 0 and
     * one column more. The returned pair holds the new offsets, and p holds the new tile.
     */
    public byte[] computeStep(Node node,
        Position p,Position target,
        byte absX,byte absY,
        int parentWidth,int parentHeight,
        byte moveDir,boolean gridMove) {
        boolean modified = false;
        byte[] r = new byte[2];
        r[0] = absX;
        r[1] = absY;

        // Copy of the starting tile. It is the origin passed to checkMove and the value p is
        // restored to if the step is refused.
        Position p2 = p.copy();
        if(absX > Position.getTileWidth()) {
            r[0] = 0;
            p.col++;
            modified = true;
        } else if(absX < 0) {
            r[0] = Position.getTileWidth();
            p.col--;
            modified = true;
        }
        if(absY > Position.getTileHeight()) {
            r[1] = 0;
            p.row++;
            modified = true;
        } else if(absY < 0) {
            r[1] = Position.getTileHeight();
            p.row--;
            modified = true;
        }
        if(gridMove) {
            if(modified) {
                // The parent's height is passed as block width and its width as block height, with
                // baseOffset 1 so the scan covers the tiles right next to the block. On an edge or
                // blocked result, p goes back to p2 and the offsets are clamped into 0..tile size
                // instead of wrapping.
                if(checkMove(node,moveDir,p2,parentHeight,parentWidth,1) != 0) {
                    p.row = p2.row;
                    p.col = p2.col;
                    r[0] = (byte)Math.max(0, Math.min(absX, Position.getTileWidth()));
                    r[1] = (byte)Math.max(0, Math.min(absY, Position.getTileHeight()));
                }
            }
        } else if(modified) {
                p = p2;
            }
        return r;
    }

    public void applyLayers(Byte type, Position p, int w, int h,
            int[] newValues, int[] oldValues) {
        // Both arrays must hold one value per level; otherwise nothing is written.
        if((newValues.length!=DIRECTION_COUNT)||(oldValues.length!=DIRECTION_COUNT)) {
            return;
        }
        for(int ky = 0; ky < newValues.length; ky++) {
            fillRegion(type,p.row,p.col,ky,newValues[ky],w,h,oldValues[ky]);
        }
    }
    
    /**
     * w counts rows starting at row, and h counts columns starting at col. The index is not
     * range-checked, so callers must keep the block inside the grid.
     */
    public void fillRegion(Byte type,int row, int col, int level, int newValue,
            int w, int h, int oldValue) {
        int base = getCellCount() + getHeaderCount();
        for(int ky = 0; ky < w; ky++) {
            int ypos = row + ky;
            for(int kx = 0; kx < h; kx++) {
                int xpos = col + kx;
                int index = base + (((ypos * getHeight() + (xpos + 1)) *
                        DIRECTION_COUNT) - DIRECTION_COUNT + level);
                // only the first cell gets the new value, the rest of the block gets oldValue
                if(ky == 0 && kx == 0) {
                    setValue(index, newValue);
                } else {
                    setValue(index, oldValue);
                }
            }
        }
    }

    public void updatePosition(Position p, Position p2,int height,int width) {
        // Only the anchor tile is clamped into the grid: rows to 0..width-1 and columns to
        // 0..height-1.
        if(p.row > getWidth() - 1) {
            p.row = getWidth() - 1;
        } else if(p.row < 0) {
            p.row = 0;
        }
        if(p.col > getHeight() - 1) {
            p.col = getHeight() - 1;
        } else if(p.col < 0) {
            p.col = 0;
        }
        if((p2.col == p.col) && (p2.row == p.row)) {
            return;
        }
        // For each level, the old anchor value is read before the old block is zeroed, and the old
        // block is zeroed before the new one is written, so an overlapping move keeps the new
        // values. Level 0 puts the old value on the new anchor and -1 on the rest of the block;
        // levels 1 and 2 copy the value across the whole new block. height gives the row count and
        // width the column count.
        for(int ky = 0; ky < 3; ky++) {
            int value = valueAtCell(TYPE_TERRAIN,p2.row,p2.col,ky);
            switch(ky) {
                case 0:fillRegion(TYPE_TERRAIN,p2.row,p2.col,ky,0,height,width,0);
                    fillRegion(TYPE_TERRAIN,p.row,p.col,ky,value,height,width,-1);
                    break;

                case 1:
                    fillRegion(TYPE_TERRAIN,p2.row,p2.col,ky,0,height,width,0);
                    fillRegion(TYPE_TERRAIN,p.row,p.col,ky,value,height,width,value);
                    break;

                case 2:fillRegion(TYPE_TERRAIN,p2.row,p2.col,ky,0,height,width,0);
                    fillRegion(TYPE_TERRAIN,p.row,p.col,ky,value,height,width,value);
                break;
            }
        }
        p.copy();
    }
}
