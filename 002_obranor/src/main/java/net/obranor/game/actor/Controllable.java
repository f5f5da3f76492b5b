/*
 * Contract for an actor that can be reset, reports whether it is active or blocked, its direction
 * and type id, and takes events.
 */
package net.obranor.game.actor;

public interface Controllable {
    public void reset();

    public boolean isActive();

    public boolean isBlocked();

    public byte getDirection();

    public int getTypeId();

    public void onEvent(Controllable controllable, String sourceId, int eventType, int eventCnt);
}
