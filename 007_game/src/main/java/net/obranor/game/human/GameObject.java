package net.obranor.game.human;

/**
 * What an actor is told it touched: the type of the other party.
 */
public interface GameObject {

    public int getType();

}
