package net.obranor.game.human;

import net.obranor.game.actor.ActorInfo;

/**
 * The action states of one facing, found by name; the tile id is the facing's index.
 */
public class Tile {

    private int tileId = 0;

    private ActorInfo[] entries = null;

    private String[] keys = null;

    /**
     * Grows both arrays by one per call.
     */
    public void addState(ActorInfo a) {
        int n = entries == null ? 0 : entries.length;
        ActorInfo[] buffer = new ActorInfo[n + 1];
        String[] key = new String[n + 1];
        for(int ky = 0; ky < n; ky++) {
            buffer[ky] = entries[ky];
            key[ky] = keys[ky];
        }
        buffer[n] = a;
        key[n] = a.getTag();
        entries = buffer;
        keys = key;
    }

    /**
     * With duplicate names, the first match wins; an unknown name gives null.
     */
    public ActorInfo getState(String key) {
        for(int ky = 0; ky < keys.length; ky++)
            if(keys[ky].equals(key)) {
                return entries[ky];
            }
        return null;
    }

    public int getTileId() {
        return tileId;
    }

    public void setTileId(int value) {
        tileId = value;
    }
}
