/*
 * Fights one battle until its town falls. Three FIRE presses, each after the previous cut has
 * ended, must chain chopat1 through chopat3. The hero then fights for a first kill with its
 * rewards and a level-up, and on until the town is won. The test then checks the town's flags and
 * the save, and that continuing after quitting restores the town and the level.
 */
package net.obranor.game.chwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.obranor.game.actor2.Human;

/** The three-hit combo, kills and their rewards, level-ups, the progress bar and winning a town. */
public class WinTest {
    @Test
    public void comboKillsAndTheTownFalls() {
        Play p = new Play().toBattle();
        Human hero = p.hero();
        // The battle's town and the progress bar's starting value are kept for the checks after
        // the fight.
        int town = p.canvas().battleTown;
        int start = p.canvas().progress;

        // each press on the end of the last cut chains the next one
        p.press(Play.FIRE);
        assertEquals("chopat1", hero.getActionName());
        p.until("the first cut ends", 2000, () -> "stand".equals(hero.getActionName()));
        p.press(Play.FIRE);
        assertEquals("chopat2", hero.getActionName());
        p.until("the second cut ends", 2000, () -> "stand".equals(hero.getActionName()));
        p.press(Play.FIRE);
        assertEquals("chopat3", hero.getActionName());

        // One kill within 25 seconds; gold of at least 100 and a level above 1 are expected to
        // follow.
        p.fight(1, 25000);
        assertTrue("a kill", GameManager.killCount >= 1);
        assertTrue("gold for it", GameManager.goldCoins >= 100);
        p.until("the hero levels up", 3000, () -> hero.getFacing() > 1);
        assertTrue("the progress bar grew", p.canvas().progress > start);

        // fight stops at 20 kills, when the battle state ends, or after 40 seconds, whichever
        // comes first.
        p.fight(20, 40000);
        p.until("the town falls", 5000, () -> Play.state() == GameCanvas.ST_WON);
        // The progress bar stands at 84 once the town has fallen.
        assertEquals(84, p.canvas().progress);
        assertFalse("the town is the player's again", GameManager2.territories[town].isSelected());
        assertEquals(Territory.STATE_NEUTRAL, GameManager2.territories[town].getState());
        assertTrue("the game was saved", GameManager.hasSaveData());
        // The level is kept to compare with the restored hero after continuing.
        int level = hero.getFacing();

        // Leaving the won screen may lead straight into the computer's turn, so a taunt or a
        // battle also ends the wait.
        p.press(Play.FIRE).until("back on the map", 20000, () -> Play.state() == GameCanvas.ST_MAP
                || Play.state() == GameCanvas.ST_TAUNT || Play.state() == GameCanvas.ST_BATTLE);
        p.quitToMenu().choose("继续游戏").until("the saved map", 3000, () -> Play.state() == GameCanvas.ST_MAP);
        assertEquals("the hero stands on the won town", town, GameManager2.currentIndex);
        assertEquals("at the saved level", level, GameManager2.findArmyByType(GameManager.ID_PLAYER).getFacing());
        assertFalse(GameManager2.territories[town].isSelected());
    }
}
