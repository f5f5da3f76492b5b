/*
 * Declares the cell contract: reset, alive and visible checks, kind, id, and interaction with
 * another cell.
 */
package net.obranor.game.actor;

public interface Cell {

    public void reset();

    boolean isAlive();

    public boolean isVisible();

    public byte getKind();

    void interact(Cell s, String text, int x, int y);

    public int getId();

}
