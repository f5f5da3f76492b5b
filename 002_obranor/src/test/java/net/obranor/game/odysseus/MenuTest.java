/*
 * Starts the MIDlet and works the main menu by keys, checking each screen by GameState's phase (0
 * menu, 12 help, 13 about) and by canvas fields read through Game.field. The test relies on the
 * menu cursor staying put after a screen closes, so each press of 4 moves one entry further: help,
 * then about, then exit.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** Logo, then the menu: help (5 pages), about, exit; no "continue" without a save. */
public class MenuTest {

    @Test
    public void logoMenuHelpAboutExit() {
        Game.start();
        assertEquals("the logo slid in to the centre before the menu", 48, Game.field("logoX"));
        String[] items = (String[]) Game.field("menuItems");
        // Without a record store there are four entries; Game.continueGame counts on continue
        // being the second entry once a save exists.
        assertEquals("no save yet, so no continue entry", 4, items.length);
        assertEquals("\u65b0\u7684\u6e38\u620f", items[0]);

        Game.emu.press(GameCanvas.KEY_DIGIT_4).press(Game.SELECT);
        assertEquals("help", 12, GameState.getPhase());
        int[] pages = new int[5];
        // menuIndex is read before each RIGHT_SOFT, so the pages count from 1, and the sixth read
        // wraps back to 1.
        for (int i = 0; i < 5; i++) {
            pages[i] = (Integer) Game.field("menuIndex");
            Game.emu.press(Game.RIGHT_SOFT);
        }
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, pages);
        assertEquals("after the fifth page comes the first", 1, Game.field("menuIndex"));
        Game.emu.press(GameCanvas.KEY_DIGIT_2);
        assertEquals("2 turns back", 5, Game.field("menuIndex"));
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals(0, GameState.getPhase());

        Game.emu.press(GameCanvas.KEY_DIGIT_4).press(GameCanvas.KEY_DIGIT_5);
        assertEquals("about", 13, GameState.getPhase());
        assertEquals("www.studio.example", ((String[]) Game.field("helpLines"))[3]);
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals(0, GameState.getPhase());

        Game.emu.press(GameCanvas.KEY_DIGIT_4).press(Game.SELECT);
        // Exit shows only as the emulator's current MIDlet no longer being a GameMidlet, waited
        // for up to five seconds.
        Game.emu.waitUntil("the MIDlet has left", 5000, () -> !(Game.emu.midlet() instanceof GameMidlet));
    }
}
