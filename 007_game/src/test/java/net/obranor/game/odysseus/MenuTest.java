package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.text.TypewriterText;
import net.obranor.game.transition.ScreenWipe;

/** Logo, menu, help and about, new game, the story and its skip, the first cut-scene, the wipe and the sailing map. */
public class MenuTest {

    @Test
    public void menuStoryAndVoyage() {
        Game.start();
        String[] items = (String[]) Game.field("menuItems");
        assertEquals("no save: new, help, about, exit", 4, items.length);

        // help: five pages, paged by fire, back by the right soft key
        Game.emu.press(Game.K4).press(Game.FIRE);
        assertEquals(12, Game.mode());
        Game.emu.press(Game.FIRE).press(Game.FIRE);
        assertEquals("help page 3", 3, ((Integer) Game.field("selectedIndex")).intValue());
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.mode());
        // about
        Game.emu.press(Game.K4).press(Game.FIRE);
        assertEquals(13, Game.mode());
        Game.emu.press(Game.RIGHT_SOFT).press(Game.K6).press(Game.K6);
        assertEquals(0, ((Integer) Game.field("menuCursor")).intValue());

        Game.newGame();
        assertEquals("stage 0", 0, GameController.stage);
        assertTrue("the hero's sprite is drawn", Game.shows(0x285adc));
        // fire pages the dialogue once a page is typed; the left soft key skips a page
        Game.waitUntil("a page typed", 15000, () -> TypewriterText.state == TypewriterText.STATE_WAITING);
        Game.emu.press(Game.FIRE);
        assertEquals("fire types the next page", TypewriterText.STATE_TYPING, TypewriterText.state);
        assertEquals(0, Game.phase());
        int before = Game.phase();
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals(before + 1, Game.phase());
        Game.emu.press(Game.LEFT_SOFT).press(Game.LEFT_SOFT).press(Game.LEFT_SOFT);
        // the wipe closes, then the sailing map
        Game.waitUntil("the wipe covers the screen", 10000, () -> ScreenWipe.state == ScreenWipe.STATE_FULL || Game.mode() == 15);
        Game.waitUntil("the sailing map", 10000, () -> Game.mode() == 15);
        Game.emu.press(Game.FIRE);
        assertFalse("fire stops the ship's crawl", GameController.scrolling);
        // a stage change within 5 s of the last one is ignored
        Game.waitUntil("5 s since stage 0", 10000, () -> System.currentTimeMillis() - GameController.sendTime > 5000);
        Game.waitUntil("stage 1 in play", 30000, () -> {
            if (Game.mode() == 15) Game.emu.press(Game.FIRE);
            return Game.mode() == 5 && GameController.stage == 1 && Game.gameState() == 3;
        });
        assertNotNull(Game.hero());
        assertEquals(21001, Game.hero().getKind());
    }
}
