package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.obranor.game.mobilepetII.battle.Combat;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.text.GameState;
import org.junit.Test;

/** A wild pet on plain 1: the fight menu's potion, magic, catch and flee. */
public class BattleTest {
    @Test
    public void fightMenu() {
        Pet p = new Pet().newGame();
        GameScreen c = p.c;
        p.exit(0, 3, Pet.LEFT);
        Sprite monster = c.sprites[1];
        p.battle(monster);
        assertEquals("the partner fights the pet", monster, c.battlers[1]);
        assertEquals(c.partner, c.battlers[0]);

        p.battleMenu();
        c.battlers[0].priority = 10;
        int potions = c.bagItems[1][1];
        p.press('1');
        assertEquals("a potion used", potions - 1, c.bagItems[1][1]);
        assertTrue("healed", c.battlers[0].priority > 10);

        p.battleMenu();
        int hp = c.battlers[1].priority;
        p.emu.hold('2', 0);
        p.until("the spell on the wild pet", 2000, () -> c.battlers[1].active);
        p.until("the spell strikes", 3000, () -> !c.battlers[1].active);
        assertTrue("it costs the pet's jump count + 5 at least", c.battlers[1].priority <= hp - c.partner.jumpCount - 5);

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
    }
}
