/*
 * Runs one battle scenario on the first plain through the Pet helpers. Pet.battle walks into a
 * wild sprite until state 107. Pet.battleMenu refills both battlers' priority, read here as
 * health, before opening the menu, where keys 1 to 4 choose potion, spell, catch and flee. Wins
 * and losses are forced by zeroing one side's priority. Each state-111 notice, told apart by
 * selectedIndex, must close back to 101 before the next battle starts.
 */
package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.obranor.game.mobilepetII.battle.Combat;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.text.GameState;
import net.obranor.game.mobilepetII.text.TextTables;
import org.junit.Test;

/** Wild pets on plain 1: the fight menu's potion, magic, catch and flee; winning, losing; the boss of plain 2 and its crystal. */
public class BattleTest {
    @Test
    public void fightMenuWinLoseAndBoss() {
        Pet p = new Pet().newGame();
        GameScreen c = p.c;
        p.exit(0, 3, Pet.LEFT);
        Sprite monster = c.sprites[1];
        p.battle(monster);
        assertEquals("the partner fights the pet", monster, c.battlers[1]);
        assertEquals(c.partner, c.battlers[0]);

        p.battleMenu();
        // Set only after battleMenu, whose refill would otherwise hide the heal; 10 leaves room
        // for the potion to show.
        c.battlers[0].priority = 10;
        int potions = c.bagItems[1][1];
        p.press('1');
        assertEquals("a potion used", potions - 1, c.bagItems[1][1]);
        assertTrue("healed", c.battlers[0].priority > 10);

        p.battleMenu();
        c.battlers[0].priority = c.battlers[1].priority = 100; // neither falls before the spell ends
        int hp = c.battlers[1].priority;
        // The key is held rather than pressed, and the two waits then see the spell mark the wild
        // pet active and clear the mark when it strikes.
        p.emu.hold('2', 0);
        p.until("the spell on the wild pet", 5000, () -> c.battlers[1].active);
        p.until("the spell strikes", 10000, () -> !c.battlers[1].active);
        // For example, with jumpCount 2 the pet's 100 must fall to 93 or below.
        assertTrue("it costs the pet's jump count + 5 at least", c.battlers[1].priority <= hp - c.partner.jumpCount - 5);

        // Catching can fail, so this retries up to 30 times, each pass lowering the wild pet to 1;
        // it stops once slot 1 is filled or the battle has left state 107.
        for (int i = 0; i < 30 && c.caughtSlots[0][0] == 0 && c.state == 107; i++) {
            p.battleMenu();
            c.battlers[1].priority = 1;
            p.press('3');
        }
        assertEquals("caught into slot 1", monster.sizeIndex, c.caughtSlots[0][0]);
        assertEquals("the catch notice", 0, GameState.selectedIndex);
        p.until("the notice closes", 5000, () -> c.state == 101);

        p.battle(c.sprites[2]).battleMenu().press('4');
        assertEquals("fled", 101, c.state);
        assertTrue(Combat.roundTimer >= 1);

        monster = c.sprites[3];
        assertTrue("wild pets have a level", monster.rate >= 1);
        int money = c.money;
        p.battle(monster);
        // Zeroed only once the battle has begun, since Pet.battle itself never touches priority.
        monster.priority = 0;
        p.until("the win notice", 3000, () -> c.state == 111);
        assertEquals(1, GameState.selectedIndex);
        assertTrue("the win pays", c.money > money);
        assertTrue("the pet waits to come back", monster.lives > 0);
        p.until("the notice closes", 5000, () -> c.state == 101);

        money = c.money;
        p.battle(c.sprites[4]);
        c.partner.priority = 0;
        p.until("the loss notice", 3000, () -> c.state == 111);
        assertEquals(2, GameState.selectedIndex);
        assertTrue("the loss costs", c.money < money);
        p.until("the notice closes", 5000, () -> c.state == 101);

        // the story at task 4 (Peter asked for the plain's crystal), which brings out its guardian
        GameState.nextTaskSlot = 3;
        // With nextTaskSlot set to 3 just before, flagging row 2 and calling addTask puts task 4
        // into slot 3.
        TextTables.secondByteTable[2][3] = 1;
        c.gameState.addTask(TextTables.secondByteTable, 2);
        assertEquals(4, c.gameState.tasks[3][0]);
        p.exit(3, 24, Pet.DOWN);
        assertEquals("plain 2", 3, TileMap.levelId);
        Sprite boss = c.sprites[5];
        assertEquals("the plain's guardian", 50, boss.type);
        p.battle(boss);
        boss.priority = 0;
        p.until("the crystal notice", 3000, () -> c.state == 111);
        assertEquals("得到了[平原水晶]", 6, GameState.selectedIndex);
        assertEquals("a crystal in the bag", 1, c.bagItems[2][1]);
        assertEquals("logged for the task", 81, c.eventLog[c.eventCount - 1]);
        assertEquals("gone for good", -1, boss.lives);
    }
}
