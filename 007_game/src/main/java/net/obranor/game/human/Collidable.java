package net.obranor.game.human;

/**
 * What a human is told it touched: 0 a human, 1 an actor, and that party's kind.
 */
public interface Collidable {

    public byte getType();

    public int getKind();

}
