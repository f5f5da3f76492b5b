/*
 * Continues level 4 and reads the stone's message, which must equal the first entry of the
 * canvas's roomHints. It then walks into a wrong door, which reloads room 0 at the lower door (12,
 * 19) with message 16 and a save. After that it takes the right door into room 1 at (23, 13).
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.emulator.Emulator;

/** The room maze: the stone's hint, a wrong door back to room 0, the right one onward, each saved. */
public class Level4Test {
    @Test
    public void wrongDoorLeadsBackAndTheRightOneOn() throws Exception {
        Play p = new Play().continueAt(4, 1, 2, 1);
        p.walk(Play.UP, "the stone", () -> GameProgress.penalty == 15);
        // Both roomHints and the message box's text are private, so they are read by reflection.
        String[] hints = (String[]) Emulator.field(p.canvas(), "roomHints");
        assertEquals(hints[0], Emulator.field(Emulator.field(p.canvas(), "messageBox"), "text"));
        p.readOn();

        p.walk(Play.RIGHT, "a wrong door", () -> GameCanvas.transitioning);
        // Room checks wait for the transition to end, since cursor and position change during it.
        p.until("the room reloaded", 10000, () -> !GameCanvas.transitioning);
        assertEquals("back to the first room", 0, GameProgress.cursor);
        assertEquals(16, GameProgress.penalty);
        assertEquals("at the lower door", 12, Play.x());
        assertEquals(19, Play.y());
        assertTrue("saved", GameProgress.hasSave);
        p.readOn();

        // From the lower door, going left reaches the right door; room 1 has no message, so
        // penalty is 0.
        p.walk(Play.LEFT, "the right door", () -> GameCanvas.transitioning);
        p.until("the next room", 10000, () -> !GameCanvas.transitioning);
        assertEquals("room 1", 1, GameProgress.cursor);
        assertEquals(0, GameProgress.penalty);
        assertEquals("at its right door", 23, Play.x());
        assertEquals(13, Play.y());
    }
}
