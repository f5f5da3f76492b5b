package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.text.GameState;
import net.obranor.game.mobilepetII.text.TextTables;
import org.junit.Test;

/** Winning and losing against wild pets, and the boss of plain 2 with its crystal. */
public class BattleEndTest {
    @Test
    public void winLoseAndBoss() {
        Pet p = new Pet().newGame();
        GameScreen c = p.c;
        p.exit(0, 3, Pet.LEFT);
        Sprite monster = c.sprites[1];
        assertTrue("wild pets have a level", monster.rate >= 1);
        int money = c.money;
        p.battle(monster);
        monster.priority = 0;
        p.until("the win notice", 3000, () -> c.state == 111);
        assertEquals(1, GameState.selectedIndex);
        assertTrue("the win pays", c.money > money);
        assertTrue("the pet waits to come back", monster.lives > 0);
        p.until("the notice closes", 5000, () -> c.state == 101);

        money = c.money;
        p.battle(c.sprites[2]);
        c.partner.priority = 0;
        p.until("the loss notice", 3000, () -> c.state == 111);
        assertEquals(2, GameState.selectedIndex);
        assertTrue("the loss costs", c.money < money);
        p.until("the notice closes", 5000, () -> c.state == 101);

        // the story at task 4 (Peter asked for the plain's crystal), which brings out its guardian
        GameState.nextTaskSlot = 3;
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
