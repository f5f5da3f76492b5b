/*
 * Plays the opening of the free chapter in one sequence, checking the shared GameSession statics
 * after each step. A new game reaches map 1, and the cheat keeps the hero alive. Walking down
 * leaves map 1 and then map 2. On map 3 the test waits for ghosts and for one to foul the pool,
 * then sets the kill count so that one more kill brings the level-up. Each step relies on the
 * state the step before it left.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.human.Human;

/** The free chapter: map 1 drawn to the view's bottom, map changes at the map edge (1, 2, 3), the
 *  blood-pool defence with its ghost waves and pollution, and a level-up. */
public class HadesTest {

    @Test
    public void edgesPoolLevelUp() {
        Game.start();
        Game.newGameToMap1();
        Game.cheat();
        assertTrue("the map's ghost is cleared first", Game.fight(GameCanvas.game.getUnit(0), 30000));
        assertTrue("the view reaches its lowest stop, 256 - 204", Game.walkUntil(Game.DOWN, 15000, () -> GameCanvas.mapOffsetY == -52));
        assertNotEquals("the map fills the view's bottom rows, no blank buffer", 0xFFFFFF, Game.emu.screen().getRGB(2, 192) & 0xFFFFFF);
        assertTrue("walks down off map 1", Game.walkUntil(Game.DOWN, 15000, () -> GameSession.mapState == 2));
        Game.waitMap(2);
        // savedPositions[1] holds where the hero left map 1, and adding the hero's height gives
        // 32.
        assertEquals("the hero steps onto map 1's last row (of 32) before the map changes", 32,
                GameSession.savedPositions[1].row + Game.hero().getHeight());
        assertTrue("walks down off map 2", Game.walkUntil(Game.DOWN, 15000, () -> GameSession.mapState == 3));
        Game.waitMap(3);
        assertEquals(3, Game.scene());

        Game.emu.waitUntil("the first ghost rises", 5000, () -> GameSession.tries > 0);
        // Saved so that the next assertion can check that fouling moves the timer by exactly 10000
        // ms.
        long timerStart = GameSession.startTime;
        Game.walkUntil(Game.RIGHT, 4000, () -> Game.col() >= 18);
        Game.emu.waitUntil("a ghost fouls the blood pool", 30000, () -> GameSession.flagState == 3);
        assertEquals("fouling puts the pool's timer 10 s back", timerStart + 10000, GameSession.startTime);

        // With progress at 19, the next kill makes 20, and the test expects that kill to bring
        // chapter 2.
        GameSession.progress = 19; // test code: as if 19 foes had fallen before
        Human ghost = GameCanvas.game.getUnit(0);
        assertTrue(Game.fight(ghost, 30000));
        Game.emu.waitUntil("the level-up", 5000, () -> GameSession.chapter == 2);
        assertEquals("max hp grows by 20", 120, Game.hero().getMaxHp());
    }
}
