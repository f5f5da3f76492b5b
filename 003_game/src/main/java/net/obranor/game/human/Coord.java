/*
 * Holds three integer coordinates with plain getters and setters. Every field starts at zero, and
 * no value is checked.
 */
package net.obranor.game.human;

/**
 * 3D坐标。
 */
public class Coord {
    private int x;
    private int y;
    private int z;

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setZ(int z) {
        this.z = z;
    }
}
