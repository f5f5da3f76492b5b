/*
 * Drives the menu with key presses and reads the canvas's private fields through the emulator to
 * check each screen. The route covers the help pages, the about screen, and a new game through the
 * intro, the dialog and the voyage text to map 1. It then pauses, resumes, returns to the menu and
 * exits. Because the test starts with no save, the menu begins with four entries and must have
 * five after the level load has saved.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.emulator.Emulator;

/** Logo, menu (help 5 pages, about), new game: loading, intro skip, the Circe dialog, the voyage text,
 *  then pause, back to the menu, and exit. */
public class MenuTest {

    @Test
    public void menuNewGamePauseExit() throws Exception {
        Game.start();
        String[] items = (String[]) Game.field("menuItems");
        assertEquals("no save yet, so no continue entry", 4, items.length);

        Game.emu.press(Game.LEFT).press(Game.SELECT);
        assertEquals("help", 12, Game.state());
        // menuCursor is read before each -22 press, so the array records the page shown on each of
        // the five visits.
        int[] pages = new int[5];
        for (int i = 0; i < 5; i++) {
            pages[i] = (Integer) Game.field("menuCursor");
            Game.emu.press(Game.RIGHT_SOFT);
        }
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, pages);
        assertEquals("after the fifth page comes the first", 1, Game.field("menuCursor"));
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals(0, Game.state());
        Game.emu.press(Game.LEFT).press(Game.SELECT);
        assertEquals("about", 13, Game.state());
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.state());

        // Help and about were reached with one and two LEFT presses from new game, and the cursor
        // is expected to stay on about, so two RIGHT presses return it to index 0.
        Game.emu.press(Game.RIGHT).press(Game.RIGHT);
        assertEquals("back on new game", 0, Game.field("selectedIndex"));
        Game.emu.press(Game.SELECT);
        Game.waitState("the intro", 14);
        Game.emu.press(Game.SELECT);
        Game.waitMap(0);
        assertEquals("1\u5e74\u540e\uff0c\u57c3\u57c3\u5384\u6d77\u5c9b", GameSession.mapName);
        Game.emu.waitUntil("the Circe dialog", 5000, () -> Game.scene() == 4);
        // fire shows the rest of the page, then moves to the next speaker
        Game.emu.waitUntil("the first page typed", 10000, () -> {
            // Fire is pressed until sceneStep reaches 1, so the loop ends once the first page is
            // done, however fast the typing runs.
            Game.emu.press(Game.SELECT);
            return (Byte) Emulator.field(Game.canvas(), "sceneStep") >= 1;
        });
        Game.skipScene();
        Game.storyToNextMap(1);
        assertEquals("\u5730\u72f1\u5165\u53e3", GameSession.mapName);
        assertEquals(3, Game.scene());
        assertEquals("still the free chapter", 0, GameSession.stage);

        Game.emu.press(Game.LEFT_SOFT);
        assertTrue("-21 pauses", (Boolean) Game.field("paused"));
        Game.emu.press(Game.RIGHT_SOFT);
        assertFalse("-22 resumes", (Boolean) Game.field("paused"));
        Game.emu.press(Game.LEFT_SOFT).press(Game.LEFT_SOFT);
        assertEquals("-21 in the pause menu goes to the menu", 0, Game.state());
        assertEquals("the level load saved, so continue is offered", 5, ((String[]) Game.field("menuItems")).length);

        // With five entries, RIGHT then SELECT is expected to choose exit, which the wait confirms
        // by the MIDlet leaving.
        Game.emu.press(Game.RIGHT).press(Game.SELECT);
        Game.emu.waitUntil("the MIDlet has left", 5000, () -> !(Game.emu.midlet() instanceof GameMidlet));
    }
}
