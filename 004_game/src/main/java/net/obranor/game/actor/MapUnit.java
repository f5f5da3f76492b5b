package net.obranor.game.actor;

/**
 * A MapUnit represents a object that can appear on the tiled map.
 */
public interface MapUnit {

    /*
     * State bytes
     */

    public static final byte STATE_IDLE = 0;

    public static final byte STATE_ACTIVE = 1;

    public byte getState();

    public int getId();

    /**
     * MapArray links both units this way when a step meets an occupant.
     */
    public void attach(MapUnit sprite);
}
