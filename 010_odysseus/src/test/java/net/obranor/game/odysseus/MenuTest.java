package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import net.obranor.game.actor.SoundManager;

import org.junit.Test;

/** The logo, then the menu: its entries, the music switch, the help pages and the about page. */
public class MenuTest {

    @Test
    public void logoMenuHelpAbout() throws Exception {
        Game.start();
        assertEquals("no record store yet, so no \"continue\"", 5, ((String[]) Game.field("menuItems")).length);
        assertEquals(0, (int) (Integer) Game.field("selectedIndex"));

        // 4 steps to the music entry; 5 switches the music off and on again.
        Game.emu.press('4');
        assertEquals(1, (int) (Integer) Game.field("selectedIndex"));
        assertTrue(SoundManager.enabled);
        Game.emu.press('5');
        assertFalse(SoundManager.enabled);
        Game.emu.press(Game.FIRE);
        assertTrue(SoundManager.enabled);

        // Help: five pages, 5 turns on, 2 turns back (and wraps), right soft leaves.
        Game.emu.press('4').press('5');
        assertEquals(12, Game.scene());
        assertEquals(1, (int) (Integer) Game.field("menuIndex"));
        Game.emu.press('5').press('5');
        assertEquals(3, (int) (Integer) Game.field("menuIndex"));
        Game.emu.press('2').press('2').press('2');
        assertEquals("wraps to the last page", 5, (int) (Integer) Game.field("menuIndex"));
        assertEquals("             -- 操作说明 -- ", ((String[]) Game.field("menuLines"))[0]);
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.scene());

        // About, and back.
        Game.emu.press('4').press('5');
        assertEquals(13, Game.scene());
        assertEquals("版权所有：", ((String[]) Game.field("menuLines"))[0]);
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.scene());

        // 6 steps back, wrapping from the first entry to the last ("exit").
        Game.emu.press('6').press('6').press('6').press('6');
        assertEquals(4, (int) (Integer) Game.field("selectedIndex"));
        Game.emu.press('6').press('6').press('6').press('6');
        assertEquals(0, (int) (Integer) Game.field("selectedIndex"));
    }
}
