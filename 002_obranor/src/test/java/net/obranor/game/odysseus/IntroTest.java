/*
 * Drives a new game from the menu through the phases GameState reports: 11 while loading, 14 for
 * the title crawl, 1 for the prologue, then play. Canvas fields are read by name through
 * Game.field, and the waits and sleeps set the order in which each screen is checked.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** New game: loading, the title crawl and its skip, the prologue dialogue, then the first level. */
public class IntroTest {

    @Test
    public void loadingCrawlPrologue() {
        Game.start();
        Game.emu.press(Game.SELECT);
        assertEquals("loading", 11, GameState.getPhase());
        Game.emu.waitUntil("the assets are loaded", 10000, () -> (Boolean) Game.field("assetsLoaded"));
        // Two seconds after the assets report loaded, the phase must still be 11, so the loading
        // screen is held rather than left at once.
        Game.emu.sleep(2000);
        assertEquals("the loading screen is held", 11, GameState.getPhase());

        Game.emu.waitUntil("the title crawl", 15000, () -> GameState.getPhase() == 14);
        int startY = (Integer) Game.field("bannerY");
        Game.emu.sleep(1200);
        assertTrue("the cover slides down", (Integer) Game.field("bannerY") > startY);
        assertTrue("the story scrolls up", TextRenderer.scrollY < 145);
        Game.emu.press(GameCanvas.KEY_DIGIT_5);
        assertEquals("5 skips the crawl", 1, GameState.getPhase());

        // The prologue: five pages of dialogue, each typed out and paged on with 5.
        boolean[] seen = new boolean[5];
        // The 200-press cap ends the loop if the prologue never leaves phase 1; screenState values
        // of 5 or more are not recorded, and each step from 0 to 4 must be seen at least once.
        for (int i = 0; i < 200 && GameState.getPhase() == 1; i++) {
            int step = (Integer) Game.field("screenState");
            if (step < 5) {
                seen[step] = true;
            }
            Game.emu.press(GameCanvas.KEY_DIGIT_5);
        }
        for (int step = 0; step < 5; step++) {
            assertTrue("dialogue step " + step, seen[step]);
        }
        Game.waitForPlay();
        assertEquals("a new game starts on the first map", 0, GameState.stage);
        assertEquals(0, GameState.codeStackSize);
    }
}
