/*
 * Starts a new game with music on and follows the loading state until the canvas's loadStep
 * reaches 20. If the loading screen is still up, it checks the bar's end pixel, then reads the
 * story and the sliding level title. Next it presses through the phone call while recording the
 * highest progress value seen. Finally it checks the level and that two actor sprites were loaded.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.obranor.game.actor.ActorManager;
import stubs.emulator.Emulator;

/** A new game: loading with its bar, the story, the sliding level title and the phone call. */
public class LoadingTest {
    @Test
    public void newGameLoadsAndTellsTheStory() {
        Play p = new Play().toMenu(true);
        p.choose(0).until("loading", 3000, () -> GameProgress.getState() == 5);
        p.until("every step loaded", 10000, () -> (Integer) Emulator.field(p.canvas(), "loadStep") == 20);
        p.sleep(200);
        // Loading may already have moved on after the pause, so the bar's colour at (182, 212) is
        // checked only while state 5 lasts.
        if (GameProgress.getState() == 5) {
            assertEquals("a full bar", 0xE2CE9B, p.pixel(182, 212));
        }
        p.until("the story", 30000, () -> GameProgress.getState() == 6);
        p.press(Play.FIRE);
        assertEquals(8, GameProgress.getState());
        assertTrue("the level title", GameProgress.restoring);
        p.until("the title slid past", 10000, () -> !GameProgress.restoring);
        assertEquals("the phone call", 2, GameProgress.penalty);
        // A one-element array so the lambda can keep the largest progress value seen across
        // presses.
        int[] lines = new int[1];
        p.pressUntil(Play.FIRE, "the end of the call", () -> {
            lines[0] = Math.max(lines[0], GameProgress.progress);
            return GameProgress.penalty == 0;
        });
        assertEquals("all six lines", 5, lines[0]);
        assertEquals(1, GameProgress.currentLevel);
        assertNotNull("the fourth enemy's sprite", ActorManager.images[3]);
        assertNotNull("the curse's sprite", ActorManager.images[19]);
    }
}
