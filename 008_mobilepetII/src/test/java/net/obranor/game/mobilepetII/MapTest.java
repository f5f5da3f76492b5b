/*
 * Starts a new game in the village and checks drawing, walking and menus through screen pixels and
 * canvas fields. The hero's pixel at (32, 50) is compared with grass sampled at (32, 100) over 40
 * frames; holding keys must move him, the camera and then stop him at the elder. The status
 * screen's tabs and a ball swap are read back by reflection. Last, System.out is captured while he
 * leaves for plain 1, to see that no "paintTile wrong" line was printed during the load.
 */
package net.obranor.game.mobilepetII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.emulator.Emulator;

/** The village after story 1: the hero in every frame, walking with the camera, talking, the status screen, a level change. */
public class MapTest {
    @Test
    public void walkTalkAndStatusScreen() {
        Pet p = new Pet().newGame();
        MobilePetCanvas c = p.c;
        assertEquals("the village", 1, MapLoader.currentMapId);
        p.emu.sleep(300);
        // Sampled before the hero is drawn, this pixel serves as the background for every later
        // check.
        int grass = p.emu.screen().getRGB(32, 100);
        p.until("the hero drawn with his feet at his position", 3000, () -> p.emu.screen().getRGB(32, 50) != grass);
        assertEquals("nothing of him below his feet", grass, p.emu.screen().getRGB(32, 80));
        // Forty checks 25 ms apart cover about a second of a still map, so a single frame without
        // the hero fails.
        for (int i = 0; i < 40; i++) {
            assertTrue("the hero in frame " + i + " of a still map", p.emu.screen().getRGB(32, 50) != grass);
            p.emu.sleep(25);
        }

        p.emu.hold(Pet.RIGHT, 800);
        assertTrue("walked right", c.player.x > 70);
        assertTrue("the camera follows", c.map.levelState > 0);
        p.emu.hold(Pet.DOWN, 1000);
        assertTrue("stopped by the elder", c.player.talking);

        // textCounter is read by reflection; above 3 means the dialog's text has begun typing.
        p.press(Pet.KEY_5).until("the typewriter", 3000, () -> (Integer) Emulator.field(c, "textCounter") > 3);
        assertEquals("the elder's first line while task 1 runs", 0, c.gameData.taskStep);
        p.readDialog().onMap();

        p.press(Pet.KEY_9);
        assertTrue("the status screen", c.paused);
        int[] tabs = new int[4];
        for (int i = 0; i < 4; i++) {
            tabs[i] = (Integer) Emulator.field(c, "tabIndex");
            p.press(Pet.RIGHT);
        }
        assertEquals("map, diary, bag, stats", "[0, 1, 2, 3]", java.util.Arrays.toString(tabs));
        // Ball 2 is filled by hand with kind 3, level 5, exp 40; two RIGHT presses reach the bag
        // tab and '2' takes that pet out, putting the old one in its place.
        c.itemSlots[1] = new byte[] { 3, 5, 0, 40 };
        p.press(Pet.RIGHT).press(Pet.RIGHT).press('2');
        assertEquals("ball 2's pet is out", 3, c.petSprite.size);
        assertEquals("with its level", 5, c.petSprite.strength);
        assertEquals("and its exp", 40, c.petSprite.lives);
        assertEquals("the old pet went into ball 2", 1, c.itemSlots[1][0]);
        p.press(Pet.KEY_9).onMap();

        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        // Output is restored in finally, so a failing exit cannot leave System.out redirected.
        System.setOut(new java.io.PrintStream(log, true));
        try {
            p.exit(32, 14, Pet.UP);
        } finally {
            System.setOut(out);
        }
        assertEquals("plain 1", 2, MapLoader.currentMapId);
        p.emu.hold(Pet.UP, 1000);
        assertEquals("still holding Up: no gate above the arrival point", 2, MapLoader.currentMapId);
        assertTrue("the map was not painted while it loaded", !log.toString().contains("paintTile wrong"));
    }
}
