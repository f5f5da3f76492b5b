package net.obranor.game.human;

/**
 * Something on the map that can be struck and told of a named action with two int parameters.
 */
public interface Entity {

    public boolean canAct();

    public void onInteract(Entity from, String action, int par0, int par1);

}
