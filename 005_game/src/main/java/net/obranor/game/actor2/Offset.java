/*
 * Plain mutable holder for an x, y, z triple, each starting at zero.
 */
package net.obranor.game.actor2;

public class Offset {
	private int x;
	private int y;
	private int z;
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	public int getZ() {
		return z;
	}
	public void setZ(int z) {
		this.z = z;
	}
	public void setY(int y) {
		this.y = y;
	}
	public void setX(int x) {
		this.x = x;
	}

}
