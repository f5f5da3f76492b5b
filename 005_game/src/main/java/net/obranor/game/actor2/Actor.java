/*
 * Game actor contract: kind, id, messaging with coordinates, reset, and alive and moved state.
 */
package net.obranor.game.actor2;

public interface Actor {
	public byte getKind();
	
	public int getId();

	public void sendMessage(Actor sender,String command,int x,int y);
	
	public void reset();
	
	public boolean isAlive();
	
	public boolean isMoved();
}
