/*
 * Fights one monster and tries the four battle-menu options in turn: 1 heals, 2 casts a stunning
 * magic, 3 catches, 4 flees. Before each choice p.battleMenu() refills both fighters' HP until the
 * pet's tick reaches 21 and only then opens the menu, so any HP the test means to check is set
 * after the menu is open.
 */
package net.obranor.game.mobilepetII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Touching a monster, the battle menu: heal, magic that stuns, catch into a ball, flee. */
public class BattleTest {
    @Test
    public void battleMenu() {
        Pet p = new Pet().newGame().exit(32, 14, Pet.UP);
        MobilePetCanvas c = p.c;
        Sprite monster = p.fighter(25);
        p.battle(monster);
        assertEquals("the pet fights the monster", monster, c.battleFighters[1]);
        assertEquals(c.petSprite, c.battleFighters[0]);
        p.emu.sleep(1000);
        assertTrue("they move", c.battleFighters[0].x != c.battleFighters[0].homeX || monster.x != monster.homeX
                || c.battleFighters[0].y != c.battleFighters[0].homeY || monster.y != monster.homeY);

        p.battleMenu();
        assertTrue("the menu freezes the fight", BattleRules.battleInit);
        c.petSprite.health = 10;
        c.petSprite.enabled = false; // no hit pending on the pet
        p.press('1');
        assertEquals("heal: +20 % of max HP", 10 + c.petSprite.maxHp / 5, c.petSprite.health);
        assertTrue("the menu closed", !BattleRules.battleInit);

        p.battleMenu().press('2');
        assertTrue("magic stuns the monster", monster.inactive);
        int hp = monster.health;
        p.until("the lightning strikes", 3000, () -> !monster.inactive);
        // Traced: with health h before and the pet's elseSlot a, the monster must end at h - a - 5
        // or lower.
        assertTrue("damage: at least the pet's attack + 5", monster.health <= hp - c.petSprite.elseSlot - 5);

        p.battleMenu();
        monster.health = 1;
        monster.inactive = true; // held still, as magic does, so a failed try doesn't end the fight
        // A catch may fail, so it is tried up to 20 times; after each failure the test waits for
        // the failure timer, reopens the menu, and sets health back to 1 because battleMenu
        // refilled it.
        for (int i = 0; i < 20 && c.itemSlots[0][0] == 0; i++) {
            p.press('3');
            if (c.itemSlots[0][0] == 0) {
                p.until("the failure", 3000, () -> BattleRules.timer_time > 0).battleMenu();
                monster.health = 1;
            }
        }
        // The stun is lifted again so the monster is not left held still after the catch.
        monster.inactive = false;
        assertEquals("caught into ball 1", 1, c.itemSlots[0][0]);
        assertEquals("with its level", monster.strength, c.itemSlots[0][1]);
        assertEquals("the catch banner", 0, TaskManager.selectedTask);
        p.onMap();

        Sprite other = p.fighter(27);
        // Fleeing from kind 27 must return straight to STATE_MAP, with no result screen in
        // between.
        p.battle(other).battleMenu().press('4');
        assertEquals("fled", MobilePetCanvas.STATE_MAP, c.state);
    }
}
