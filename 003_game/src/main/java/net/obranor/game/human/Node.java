/*
 * Interface for map participants; MapArray.connect calls attach to link a mover with a blocker.
 */
package net.obranor.game.human;

public interface Node {

    public static final byte STATE_ON = 1;

    public static final byte STATE_OFF = 0;

    public byte getKind();

    public int getType();

    public void attach(Node n);

}
