/*
 * From a paid save holding three gems, walking right opens the gate with no sign, and the door
 * loads mode 1 with the hero at row 12, column 4. The test then checks that left soft and
 * hideNotify each pause, that right soft leaves a paused game for the menu, and that continue
 * restores mode 1, three gems and row 12.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** Paid, three gems open the gate; the door leads to the second map, whose load is saved; pause, menu, continue. */
public class SaveDoorTest {

    @Test
    public void gateDoorPauseContinue() throws Exception {
        Game.start();
        Game.paid();
        Game.save(0, new int[] {31009, 31027, 31028}, new int[0], false);
        Game.continueGame();

        Game.walkUntil('5', 12000, () -> GameWorld.mode == 1);
        assertFalse("the gate opened without its sign", GameWorld.dialogActive);
        Game.waitForPlay();
        Game.emu.waitUntil("the second map", 10000, () -> Game.row() == 12 && Game.col() == 4);

        Game.emu.press(Game.LEFT_SOFT);
        assertTrue("left soft pauses", (Boolean) Game.field("paused"));
        Game.emu.press(Game.LEFT_SOFT);
        Game.emu.waitUntil("play resumes", 2000, () -> !(Boolean) Game.field("paused"));
        // hideNotify is called directly, as the platform would when the app is hidden, rather than
        // through a key.
        Game.canvas().hideNotify();
        assertTrue("hiding the app pauses", (Boolean) Game.field("paused"));
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals("paused, right soft goes to the menu", 0, Game.scene());

        Game.emu.sleep(300);
        Game.continueGame();
        assertEquals("the save holds the second map", 1, GameWorld.mode);
        assertEquals(3, GameWorld.stackSize);
        assertEquals(12, Game.row());
    }
}
