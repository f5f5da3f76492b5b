package net.obranor.actor;

public class Tile {
    /**
     * Takes the row before the column, and copy keeps that order.
     */
    public Tile(int y, int x) {
        this.y = y;
        this.x = x;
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
        return new Tile(this.y, this.x);
    }

    public int y = 0;
    public int x = 0;
}
