/*
 * Mutable x and y pair. copy returns a new Point, so changing the copy leaves the original alone;
 * both default sizes are a fixed 8.
 */
package net.obranor.game.actor;

public class Point {
    public int y;
    public int x = 0;

    public Point() {
        y = 0;
    }

    public Point(int x, int y) {
        this.y = 0;
        this.x = x;
        this.y = y;
    }

    public Point copy() {
        return new Point(x, y);
    }

    public static int getDefaultWidth() {
        return 8;
    }

    public static int getDefaultHeight() {
        return 8;
    }
}
