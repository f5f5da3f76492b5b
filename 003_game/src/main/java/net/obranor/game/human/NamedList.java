/*
 * Holds ActorState entries with a parallel array of their names, grows both by one slot per add,
 * and finds an entry by name. count and selected are plain fields set from outside; add and find
 * neither read nor change them.
 */
package net.obranor.game.human;

class NamedList {

    private int count = 0;

    private ActorState[] entries = null;

    private String[] keys = null;

    private int selected = -1;

    NamedList() {
        entries = null;
        keys = null;
    }


    /**
     * Each add copies both arrays twice, so keys[i] stays the name of entries[i], and adding n
     * entries costs quadratic copying in total.
     */
    public void add(ActorState a) {
        if(entries == null) {
            entries = new ActorState[1];
            entries[0] = a;
            keys = new String[1];
            keys[0] = a.getName();
            return;
        } else {
            ActorState[] buffer = new ActorState[entries.length + 1];
            String[] key = new String[keys.length + 1];
            for(int ky = 0; ky < entries.length; ky++) {
                buffer[ky] = entries[ky];
                key[ky] = keys[ky];
            }
            buffer[buffer.length - 1] = a;
            key[key.length - 1] = a.getName();
            entries = new ActorState[buffer.length];
            keys = new String[key.length];
            for(int ky = 0; ky < buffer.length; ky++) {
                entries[ky] = buffer[ky];
                keys[ky] = key[ky];
            }
        }
    }

    /**
     * Linear scan that returns the first entry whose stored name matches, or null. Before any add,
     * keys is null and the loop throws NullPointerException.
     */
    public ActorState find(String key) {
        for(int ky = 0; ky < keys.length; ky++)
            if(keys[ky].equals(key)) {
                return entries[ky];
            }
        return null;
    }

    public int getCount() {
        return count;
    }

    public int getSelected() {
        return selected;
    }

    public void setCount(int value) {
        count = value;
    }

    public void setSelected(int value) {
        selected = value;
    }

}
