package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import net.obranor.game.actor.Human;

import org.junit.Test;

/**
 * Map 7 with all seven gems on their altars: the hero walks up, the altars flash, the vampire and
 * the boss appear, four pages of talk; then on map 6 the boss waits and acts.
 */
public class StoryTest {

    private static Human boss() {
        for (int i = 0; i < GameView.gameState.getEntityCount(); i++) {
            if (GameView.gameState.getEntityAt(i).getId() == 21004) {
                return GameView.gameState.getEntityAt(i);
            }
        }
        return null;
    }

    @Test
    public void firstStoryThenBoss() throws Exception {
        Game.start();
        Game.paid(3);
        Game.save(6, new int[0], new int[] {31028, 31027, 31009, 31008, 31029, 31030, 31010}, false);
        Game.chooseContinue();
        Game.emu.waitUntil("the first story", 30000, () -> Game.scene() == 5 && Game.loadStage() == 4);
        assertEquals(6, GameWorld.mode);
        assertFalse(GameWorld.goalReached);

        // The hero walks up until he is stopped, stands, the altars flash for two seconds, then the
        // altar 31036 turns into 31037 and the boss stands at row 12, column 11.
        Game.emu.waitUntil("the hero has walked up", 10000, () -> Game.phase() >= 1);
        assertTrue(Game.row() < 20);
        Game.emu.waitUntil("the altars flash", 5000, () -> Game.phase() == 2);
        assertNull(boss());
        Game.emu.waitUntil("the vampire speaks", 5000, () -> Game.phase() == 3);
        assertNotNull("the boss has appeared", boss());
        assertEquals(12, boss().getPosition().y);
        assertEquals(11, boss().getPosition().x);

        // Only 5 pages on (fire does not); the last page sets the goal and leads to map 6.
        Game.emu.press(Game.FIRE);
        long end = System.currentTimeMillis() + 40000;
        while (GameWorld.mode == 6 && System.currentTimeMillis() < end) {
            Game.emu.press('5').sleep(100);
        }
        assertEquals(5, GameWorld.mode);
        assertTrue(GameWorld.goalReached);
        Game.waitForPlay();

        // On map 6 the boss waits at (4, 17); once the hero comes up, it moves away or strikes.
        Human boss = boss();
        assertNotNull("the boss waits on map 6", boss);
        assertEquals(4, boss.getPosition().y);
        assertEquals(17, boss.getPosition().x);
        Game.go(13, 16);
        Game.go(6, 16);
        Game.emu.waitUntil("the boss acts", 8000, () -> boss.getPosition().y != 4 || boss.getPosition().x != 17
                || boss.getKind() != 1);
    }
}
