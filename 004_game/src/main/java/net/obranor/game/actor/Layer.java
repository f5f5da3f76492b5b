package net.obranor.game.actor;

import java.util.Hashtable;

/**
 * The animations of one facing (slot 0 to 7) of a Human, found by their label.
 */
class Layer {
    private Hashtable animations = new Hashtable();
    private int id;

    Layer() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return id;
    }

    public void addAnimation(Animation animation) {
        animations.put(animation.getLabelText(), animation);
    }

    public Animation findAnimation(String label) {
        return (Animation) animations.get(label);
    }
}
