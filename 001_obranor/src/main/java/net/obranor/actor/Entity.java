/*
 * Defines an identified object that can reset, report activity and visibility, and receive events.
 */
package net.obranor.actor;

public interface Entity {
    int getId();
    
    byte getKind();
    
    void reset();
    
    boolean isActive();
    
    boolean isVisible();
    
    void onEvent(Entity src, String evt, int x, int y);
}
