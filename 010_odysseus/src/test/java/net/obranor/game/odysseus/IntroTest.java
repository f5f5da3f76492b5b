package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** New game: the loading bar, the story crawl with its bats, the first page of the intro dialogue, skipped, then play. */
public class IntroTest {

    @Test
    public void crawlBatsDialogueThenPlay() throws Exception {
        Game.start();
        Game.emu.press('5');
        Game.emu.waitUntil("the story crawl", 30000, () -> Game.scene() == 14);
        assertTrue("the loader has read the images", (Boolean) Game.field("assetsLoaded"));

        // The ten bats take off once the crawl text has run out; the dialogue opens when they are gone.
        Game.emu.waitUntil("the crawl is drawn", 3000, () -> Game.field("particles") != null
                && ((Monster[]) Game.field("particles"))[9] != null);
        Monster[] bats = (Monster[]) Game.field("particles");
        assertEquals(10, bats.length);
        Game.emu.waitUntil("the bats fly", 45000, () -> (Long) stubs.emulator.Emulator.field(bats[0], "stateTimerStart") != 0L);
        assertEquals(14, Game.scene());
        Game.emu.waitUntil("the bats are gone and the dialogue opens", 15000, () -> Game.scene() == 1);

        // 5 shows the rest of the typed page, then turns to the next one; right soft skips the rest.
        assertEquals(0, Game.loadStage());
        long end = System.currentTimeMillis() + 10000;
        while (Game.loadStage() == 0 && System.currentTimeMillis() < end) {
            Game.emu.press('5').sleep(150);
        }
        assertEquals("the second page", 1, Game.loadStage());
        assertEquals(1, Game.scene());
        Game.emu.press(Game.RIGHT_SOFT);
        Game.waitForPlay();
        assertEquals(0, GameWorld.mode);
        assertEquals("the hero stands at his start tile on map 1", 4, Game.row());
        assertEquals(4, Game.col());
    }
}
