/*
 * Plays three fights on the maps through the Pet helpers: a win with the pet one win short of
 * level 2, a loss with the pet at 1 HP against a 9999-HP monster, and a boss reached by writing
 * task 4 into the task list by hand. Each fight waits for STATE_RESULT, then checks money, exp,
 * the banner in TaskManager.selectedTask and what became of the monster. Between fights p.onMap()
 * waits for the map again.
 */
package net.obranor.game.mobilepetII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning (exp, level-up, money), losing (money), and a boss with its reward. */
public class BattleEndTest {
    @Test
    public void winLoseAndBoss() {
        Pet p = new Pet().newGame().exit(32, 14, Pet.UP);
        MobilePetCanvas c = p.c;
        Sprite monster = p.fighter(25);
        p.battle(monster);
        c.petSprite.lives = 399; // one win short of level 2
        int money = c.money;
        monster.health = 1;
        p.until("the win", 20000, () -> c.state == MobilePetCanvas.STATE_RESULT);
        assertEquals("the win banner", 1, TaskManager.selectedTask);
        assertEquals("money", money + c.winScore, c.money);
        assertEquals("level up", 2, c.petSprite.strength);
        // Traced: 399 + 50 = 449 exp, 400 of it buys level 2, so 49 remain.
        assertEquals("leftover exp: 399 + (4 * 1 + 1) * 10 - 400", 49, c.petSprite.lives);
        assertEquals("the monster hides", 200, monster.option);
        p.onMap();

        Sprite other = p.fighter(26);
        p.battle(other);
        money = c.money;
        c.petSprite.health = 1;
        other.health = 9999;
        p.until("the loss", 20000, () -> c.state == MobilePetCanvas.STATE_RESULT);
        assertEquals("the loss banner", 2, TaskManager.selectedTask);
        assertEquals("money lost", money - c.loseScore, c.money);
        p.onMap();

        TaskManager.taskCount = 4;
        // Task 4's bytes are set by hand, with taskCount raised to 4 so that the list holds four
        // tasks.
        c.gameData.taskList[3] = new byte[] { 4, 1, 44, 2, 2, 81, 0 }; // the quest that calls the boss
        p.exit(96, 14 * 16 - 14, Pet.DOWN);
        Sprite boss = p.fighter(50);
        p.battle(boss);
        assertEquals("its warning was shown, once", 100, GameData.zoneGridI[1][1]);
        // Option 3 is the catch; against the boss it must fail and leave ball 1 empty.
        p.battleMenu().press('3');
        assertTrue("a boss can't be caught: the failure shows", BattleRules.timer_time > 0);
        assertEquals(0, c.itemSlots[0][0]);
        // Setting health to 0 wins at once; the reward must show banner 6 and log crystal 81.
        boss.health = 0;
        p.until("the boss reward", 5000, () -> c.state == MobilePetCanvas.STATE_RESULT);
        assertEquals("its reward message", 6, TaskManager.selectedTask);
        assertEquals("a crystal logged", 81, c.eventLog[0]);
        assertEquals("one crystal", 1, c.flags[2][1]);
        assertTrue("gone for good", boss.option < 0);
    }
}
