package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Map 6: only the gem on top of the held ones fits its altar. After the boss has come, picking up
 * the last gem leads to map 7, the second story, and the ending.
 */
public class EndingTest {

    /** Strikes upward at the altar or gem at (12, col) from the tile below it. */
    private static void strikeUp(int col) {
        Game.go(13, col);
        Game.walkUntil('1', 300, () -> false);
        Game.emu.hold('6', 100).sleep(400);
    }

    @Test
    public void altarThenLastGemSecondStoryEnding() throws Exception {
        Game.start();
        Game.paid(3);
        Game.save(5, new int[] {31010, 31030, 31029, 31008, 31009, 31027, 31028}, new int[0], false);
        Game.continueGame();
        assertEquals(5, GameWorld.mode);

        // 31027 is not on top, so its altar at column 8 stays empty; 31028 fits the altar at column 11.
        strikeUp(8);
        assertEquals(7, GameWorld.stackSize);
        assertEquals(0, GameWorld.collectedCount);
        strikeUp(11);
        assertEquals(6, GameWorld.stackSize);
        assertEquals(1, GameWorld.collectedCount);
        assertEquals(31028, GameWorld.collected[0]);

        // Back to the menu through the pause, then on with all gems placed and the boss come.
        Game.emu.press(Game.LEFT_SOFT).press(Game.RIGHT_SOFT);
        assertEquals(0, Game.scene());
        Game.save(5, new int[] {31010, 31030, 31029, 31008, 31009, 31027}, new int[0], true);
        Game.continueGame();
        assertTrue(GameWorld.goalReached);

        // The seventh gem, at column 11, ends map 6: map 7 loads with the second story.
        strikeUp(11);
        assertEquals(7, GameWorld.stackSize);
        Game.emu.waitUntil("the second story", 15000, () -> GameWorld.mode == 6 && Game.scene() == 5
                && Game.loadStage() == 5);
        Game.emu.waitUntil("the vampire speaks", 5000, () -> Game.phase() == 1);
        long end = System.currentTimeMillis() + 30000;
        while (Game.scene() == 5 && System.currentTimeMillis() < end) {
            Game.emu.press('5').sleep(100);
        }
        assertEquals("the ending", 9, Game.scene());
        assertFalse(GameWorld.goalReached);
        Game.emu.press('5');
        assertEquals(0, Game.scene());
    }
}
