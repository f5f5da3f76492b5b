/*
 * MapArray links a blocking map occupant to a mover through attach, calling it on both sides.
 */
package net.obranor.game.actor;

public interface Unit {
    public static final byte STATE_ON = 1;
    public static final byte STATE_OFF = 0;

    public byte getState();

    public int getTypeId();

    public byte getUnitType();

    public void attach(Unit unit);
}
