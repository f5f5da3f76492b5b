/*
 * Keeps Actions in a list that grows by one on each add and finds them by the text each had when
 * added. The count and index values are separate numbers set from outside and are not tied to the
 * list size.
 */
package net.obranor.game.actor;

class ActionGroup {
    private Action[] actions;
    private String[] names;
    private int count = 0;
    private int index = -1;


    ActionGroup() {
        actions = null;
        names = null;
    }

    /**
     * Rebuilds both arrays one slot larger on every add. The key is taken from getText() at this
     * moment, so a later setText on the action does not change how it is found.
     */
    public void add(Action action) {
        if (actions != null) {
            Action[] packed = new Action[actions.length + 1];
            String[] strPacked = new String[names.length + 1];
            for (int i = 0; i < actions.length; i++) {
                packed[i] = actions[i];
                strPacked[i] = names[i];
            }
            packed[packed.length - 1] = action;
            strPacked[strPacked.length - 1] = action.getText();
            actions = new Action[packed.length];
            names = new String[strPacked.length];
            for (int i = 0; i < packed.length; i++) {
                actions[i] = packed[i];
                names[i] = strPacked[i];
            }
        } else {
            actions = new Action[1];
            actions[0] = action;
            names = new String[1];
            names[0] = action.getText();
        }
    }

    /**
     * Linear search that returns the first match, so with duplicate names the earliest added wins.
     * It throws NullPointerException if nothing was ever added, since names is still null.
     */
    public Action getAction(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return actions[i];
            }
        }
        return null;
    }

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    public void setCount(int skillCount) {
        count = skillCount;
    }

    public void setIndex(int skillActive) {
        index = skillActive;
    }
}
