/*
 * Continues level 6, walks up to the exit until state 16, and after half a second a FIRE returns
 * the game to the title, state 0.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last level's way out ends the game. */
public class Level6Test {
    @Test
    public void lastExitShowsTheEnding() throws Exception {
        Play p = new Play().continueAt(6, 1, 2, 1);
        p.walk(Play.UP, "the exit", () -> GameProgress.getState() == 16);
        p.sleep(500).press(Play.FIRE);
        assertEquals("back to the title", 0, GameProgress.getState());
    }
}
