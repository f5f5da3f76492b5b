package net.obranor.game.human;

/**
 * Grid cell: x is the column, y the row. The constructor takes the row first.
 */
public class Point {
    public int x;
    public int y;

    public Point(){
        this.x = 0;
        this.y = 0;
    }

    public Point(int row, int col){
        this.y = row;
        this.x = col;
    }

    public Point copy(){
        return new Point(this.y, this.x);
    }

    /**
     * Tiles are 8 by 8 pixels.
     */
    public static byte getTileWidth(){
        return (byte)8;
    }

    public static byte getTileHeight(){
        return (byte)8;
    }

    public void normalize(){
    }
}
