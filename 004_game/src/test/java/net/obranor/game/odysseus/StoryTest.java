/*
 * From a paid save on mode 5 holding only 31028, with six gems placed, a chop at the altar places
 * it as the seventh collected gem. Walking up to the princess starts mode 6, and pressing 5
 * through the story sets goalReached and returns to mode 5, with the boss (id 21004) as entity 0.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.Human;

/** The last gem on its altar, the princess wakes: the vampire story, then the boss on the altar map. */
public class StoryTest {

    @Test
    public void lastAltarThenStory() throws Exception {
        Game.start();
        Game.paid();
        Game.save(5, new int[] {31028}, new int[] {31010, 31030, 31029, 31008, 31009, 31027}, false);
        Game.continueGame();

        // the altar of the last gem stands at (12, 11)
        Game.go(13, 11);
        Game.walkUntil('1', 150, () -> false);
        Game.emu.hold('6', 60).sleep(300);
        assertEquals(0, GameWorld.stackSize);
        assertEquals(7, GameWorld.collectedCount);
        assertEquals(31028, GameWorld.collected[6]);

        // the princess at (6, 11)
        Game.go(13, 12);
        Game.go(7, 12);
        Game.go(7, 11);
        Game.walkUntil('1', 1000, () -> GameWorld.mode == 6);
        Game.emu.waitUntil("the story", 10000, () -> (Integer) Game.field("sceneState") == 4);
        Game.emu.waitUntil("the vampire speaks", 15000, () -> (Byte) Game.field("subState") == 3);
        assertEquals(21004, Game.world().getEntityAt(0).getId());
        long end = System.currentTimeMillis() + 40000;
        // The story is pressed through with 5 every 150 ms, for at most 40 s, until the mode
        // leaves 6.
        while (GameWorld.mode == 6 && System.currentTimeMillis() < end) {
            Game.emu.press('5').sleep(150);
        }
        assertTrue(GameWorld.goalReached);
        assertEquals("back to the altar map", 5, GameWorld.mode);
        Game.waitForPlay();
        Human boss = Game.world().getEntityAt(0);
        assertEquals(21004, boss.getId());
    }
}
