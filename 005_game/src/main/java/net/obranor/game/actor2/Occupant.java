/*
 * Map occupant with kind, id and target link; NONE and BLOCKED are checkAction results.
 */
package net.obranor.game.actor2;

public interface Occupant {
	public static final byte NONE = 0;
	public static final byte BLOCKED = 1;
    public abstract byte getKind2();
	public void setTarget(Occupant occupant);
	public abstract int getId();
}
