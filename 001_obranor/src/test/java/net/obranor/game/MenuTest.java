/*
 * Waits out the logos, checks DOWN on the music prompt turns music off and UP with FIRE turns it
 * on, then opens the title menu. It visits each item through Play.choose. Continue without a save
 * stays on the title, music toggles, help and about return with SOFT_RIGHT, and quit first asks.
 * Answering no returns to the title, and answering yes leaves the GameCanvas.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.emulator.Emulator;

/** Logos, the music prompt and the title menu's items. */
public class MenuTest {
    @Test
    public void titleMenuLeadsToEachItem() {
        Play p = new Play();
        p.until("the logos have gone", 15000, () -> GameProgress.getState() == 3);
        // A single DOWN already sets musicOn false, before any FIRE confirms it.
        p.press(Play.DOWN);
        assertFalse("music off", GameProgress.musicOn);
        p.press(Play.UP).press(Play.FIRE).until("the title", 3000, () -> GameProgress.getState() == 0);
        assertTrue("music on", GameProgress.musicOn);
        p.press(Play.FIRE);

        p.choose(1);
        assertEquals("continue needs a save", 0, GameProgress.getState());
        p.choose(2);
        assertFalse("the music item turns it off", GameProgress.musicOn);

        p.choose(3);
        assertEquals("help", 1, GameProgress.getState());
        // helpTab is private to the canvas; DOWN is pressed until it reads 2, the third tab.
        p.pressUntil(Play.DOWN, "the third help tab", () -> (Integer) Emulator.field(p.canvas(), "helpTab") == 2);
        p.press(Play.SOFT_RIGHT);
        assertEquals(0, GameProgress.getState());
        p.choose(4);
        assertEquals("about", 2, GameProgress.getState());
        p.press(Play.SOFT_RIGHT);

        p.choose(5);
        assertEquals("quit asks", 25, GameProgress.getState());
        // DOWN moves the quit prompt's choice to no before FIRE.
        p.press(Play.DOWN).press(Play.FIRE);
        assertEquals("no goes back to the title", 0, GameProgress.getState());
        p.choose(5).press(Play.FIRE);
        // Quitting is seen as the emulator's current display no longer being a GameCanvas.
        p.until("the game has quit", 5000, () -> !(p.emu.current() instanceof GameCanvas));
    }
}
