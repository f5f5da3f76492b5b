/*
 * Walks the menu with no save present: five entries, the music toggle, four help pages and the
 * about screen. It then starts a new game through the loading bar (scene 11), the crawl (14) and
 * the intro dialogue (1) until play. Last, it checks that the level load wrote a record store.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.SoundManager;

/** Menu (music on/off, help pages, about), then new game: loading bar, crawl with its bats, intro dialogue. */
public class MenuTest {

    @Test
    public void menuCrawlAndIntro() throws Exception {
        Game.start();
        assertFalse("no save yet, so no continue entry", GameWorld.hasRecordStores());
        assertEquals(5, ((String[]) Game.field("menuItems")).length);

        // '6' steps back and '4' steps forward, with wrap-around over the five entries. From 0,
        // '6' gives 4; then two '4' presses give (4 + 1) mod 5 = 0 and 1, the music entry.
        Game.emu.press('6');
        assertEquals("6 steps back to the last entry", 4, Game.field("menuIndex"));
        Game.emu.press('4').press('4');
        assertEquals("the music entry", 1, Game.field("menuIndex"));
        // Both 5 and FIRE act on the selected entry: the first turns the music off, the second
        // turns it back on.
        Game.emu.press('5');
        assertFalse(SoundManager.enabled);
        Game.emu.press(Game.FIRE);
        assertTrue(SoundManager.enabled);

        // One step forward from index 1 reaches help. Left soft turns to pages 2, 3 and 4, and 5
        // on the last page wraps to page 1.
        Game.emu.press('4').press(Game.FIRE);
        assertEquals("help", 12, Game.scene());
        for (int page = 2; page <= 4; page++) {
            Game.emu.press(Game.LEFT_SOFT);
            assertEquals(page, Game.field("selectedPage"));
        }
        Game.emu.press('5');
        assertEquals("four pages, then the first again", 1, Game.field("selectedPage"));
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.scene());
        Game.emu.press('4').press('5');
        assertEquals("about", 13, Game.scene());
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.scene());

        // The index survives help and about: it stays 3 after about, and two steps forward wrap to
        // 0, the new game entry.
        Game.emu.press('4').press('4');
        assertEquals("new game", 0, Game.field("menuIndex"));
        Game.emu.press('5');
        Game.emu.waitUntil("the loading bar", 5000, () -> Game.scene() == 11 || Game.scene() == 14);
        Game.emu.waitUntil("the story crawl", 30000, () -> Game.scene() == 14);
        Game.emu.sleep(1000);
        assertTrue("the text scrolls up", TextRenderer.scrollY < 145);
        // A far negative scrollY ends the crawl at once, so the bats appear without waiting for
        // the scroll.
        TextRenderer.scrollY = -2000; // test code: the text has scrolled past
        Game.emu.waitUntil("the bats", 3000, () -> Game.field("monsters") != null);
        Game.emu.waitUntil("the bats have flown", 15000, () -> Game.scene() == 1);

        // intro dialogue, texts 2 to 6: 5 finishes a page or moves to the next text; right soft skips
        for (int step = 0; step < 2; step++) {
            // Each pass presses 5 every 150 ms until sceneState reaches step + 1, for up to 15 s,
            // so two passes leave the dialogue on sceneState 2.
            final int next = step + 1;
            long end = System.currentTimeMillis() + 15000;
            while ((Integer) Game.field("sceneState") < next && Game.scene() == 1 && System.currentTimeMillis() < end) {
                Game.emu.press('5').sleep(150);
            }
        }
        assertEquals("the third text", 2, Game.field("sceneState"));
        Game.emu.waitUntil("the text typed", 15000, () -> TextRenderer.state != 2);
        byte typed = TextRenderer.state;
        // Left soft pauses the dialogue, so the 5 that follows leaves TextRenderer.state as it
        // was. The next left soft resumes, and right soft skips into play.
        Game.emu.press(Game.LEFT_SOFT).press('5');
        assertEquals("paused, 5 turns no page", typed, TextRenderer.state);
        Game.emu.press(Game.LEFT_SOFT);
        Game.emu.press(Game.RIGHT_SOFT);
        Game.waitForPlay();
        assertEquals("a new game starts on the first map", 0, GameWorld.mode);
        assertEquals(0, GameWorld.stackSize);
        assertTrue("the level load saved the game", GameWorld.hasRecordStores());
    }
}
