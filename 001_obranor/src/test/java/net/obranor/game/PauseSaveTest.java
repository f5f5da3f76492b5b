/*
 * Continues level 1, opens the bag with '#' (state 18), steps to its next card and closes it. It
 * then holds the 0 key seven times, after which the hand holds ten book cards. The test toggles
 * music in the pause menu, resumes, and leaves to the title. A new game there asks before
 * overwriting; it declines, then continues from the title, and level 1 comes back with the ten
 * cards kept.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.emulator.Emulator;

/** The card bag, the zero-key cheat, the pause menu, and a save continued from the title. */
public class PauseSaveTest {
    @Test
    public void bagPauseAndContinue() throws Exception {
        Play p = new Play().continueAt(1, 1, 2, 1, 2, 1, 1, 4, 3, 3);
        p.press(Play.POUND);
        assertEquals("the bag", 18, GameProgress.getState());
        p.press(Play.RIGHT).until("the next card", 3000, () -> Play.hero().cardIndex == 1);
        // The second's wait lets the bag's card slide finish before SOFT_RIGHT closes it.
        p.sleep(1000).press(Play.SOFT_RIGHT);
        assertEquals(8, GameProgress.getState());

        for (int i = 0; i < 7; i++) {
            // Each 0 is held for 20 ms with a 30 ms gap, so every hold is taken as a separate
            // press.
            p.emu.hold(Play.KEY_0, 20).sleep(30);
        }
        assertEquals("ten cards of the book", 10, Level5Test.count(7));

        p.press(Play.SOFT_LEFT);
        assertTrue("paused", (Boolean) Emulator.field(p.canvas(), "paused"));
        // In the pause menu, the second item toggles music; the first, chosen after UP, resumes.
        p.press(Play.DOWN).press(Play.FIRE);
        assertTrue("music turned on", GameProgress.musicOn);
        p.press(Play.UP).press(Play.FIRE);
        assertFalse("resumed", (Boolean) Emulator.field(p.canvas(), "paused"));

        // Two DOWN presses reach the third pause item, which leads to the main menu.
        p.press(Play.SOFT_LEFT).press(Play.DOWN).press(Play.DOWN).press(Play.FIRE);
        assertEquals("main menu", 0, GameProgress.getState());

        p.choose(0);
        assertEquals("a new game asks before overwriting", 4, GameProgress.getState());
        // SOFT_RIGHT turns down the overwrite, leaving the save that continue then loads.
        p.press(Play.SOFT_RIGHT).choose(1);
        p.until("the saved level", 20000, Play::free);
        assertEquals(1, GameProgress.currentLevel);
        assertEquals("the cards kept", 10, Level5Test.count(7));
    }
}
