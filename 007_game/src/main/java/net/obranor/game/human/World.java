package net.obranor.game.human;

/**
 * Tile info: footprint width and height in tiles, and the id it belongs to.
 */
public class World {
    private int tileWidth;
    private int tileHeight;
    private int id;

    public int getTileWidth() {
        return this.tileWidth;
    }

    public int getTileHeight() {
        return this.tileHeight;
    }

    public int getId() {
        return this.id;
    }

    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    public void setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
    }

    public void setId(int id) {
        this.id = id;
    }
}
