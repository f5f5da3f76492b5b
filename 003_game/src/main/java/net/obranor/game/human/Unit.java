/*
 * Contract for units that step, report their state and facing, and accept named two-int events.
 */
package net.obranor.game.human;

public interface Unit {

    public void step();

    public boolean isActive();

    public boolean isBlocked();

    public byte getFacing();

    public int getType();

    public void receiveEvent(Unit from,String eventName, int par0,int par1);

}
