/*
 * Stores a mutable tile row and column, with copy for independent snapshots, and reports the fixed
 * 8 by 8 pixel tile size Actor uses.
 */
package net.obranor.game.human;

/**
 * 2D坐标类。
 */
public class Position {
    public int row;
    public int col;

    public Position(){
        this.row = 0;
        this.col = 0;
    }

    public Position(int row, int col){
        this.row = row;
        this.col = col;
    }

    public Position copy(){
        return new Position(this.row, this.col);
    }

    public static byte getTileWidth(){
        return (byte)8;
    }

    public static byte getTileHeight(){
        return (byte)8;
    }
}
