/*
 * Grid cell with public col and row fields; Actor.draw turns it into pixels using the fixed 8-by-8
 * tile size.
 */
package net.obranor.actor;

public class Tile {
    public Tile(int y, int x) {
        this.col = y;
        this.row = x;
    }

    public Tile() {
    }

    public static int getTileWidth() {
        return 8;
    }

    public static int getTileHeight() {
        return 8;
    }

    public Tile copy() {
        return new Tile(this.col, this.row);
    }

    public int col = 0;
    public int row = 0;
}
