/*
 * Three int values behind accessor pairs: setX and getX share field y, setY and getY share z, setZ
 * and getZ share x.
 */
package net.obranor.actor;

public class Vec3 {
    public int getY() {
        return this.z;
    }

    public int getZ() {
        return this.x;
    }

    public int getX() {
        return this.y;
    }

    public void setX(int value) {
        this.y = value;
    }

    public void setZ(int value) {
        this.x = value;
    }

    public void setY(int value) {
        this.z = value;
    }

    private int y;
    private int z;
    private int x;
}
