/*
 * Plays map 1 of the free chapter in one sequence. Number keys are sent as their MIDP key codes:
 * 48 to 57 are the keys 0 to 9, and 35 is #. GameSession's counterA, counterB and flagState show
 * each event: the two bottle pickups, magic refused without energy, the ghost fight and the kill
 * count, potions drunk in the status menu, two magic costs, and the cheat. Each step depends on
 * what the step before left, such as the bottles held and the energy refilled.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.human.Human;

/** Map 1 of the free chapter: walking, pickups, magic and "not enough magic", the status menu with
 *  its potions and tabs, fighting a ghost, and the five-times-0 invincibility. */
public class PlayTest {

    @Test
    public void walkPickFightStatusMagic() {
        Game.start();
        Game.newGameToMap1();
        Human hero = Game.hero();
        assertTrue("a new game starts without magic", hero.getEnergy() < 20);

        int col = Game.col();
        assertTrue("walks right onto the magic bottle", Game.walkUntil(Game.RIGHT, 6000, () -> GameSession.counterB == 1));
        assertTrue(Game.col() > col);
        assertEquals("\u6361\u5230\u9b54\u6cd5\u74f6 shows", 4, GameSession.flagState);
        // Going back to column 11 or less lines the hero up so that walking down meets the blood
        // bottle.
        Game.walkUntil(Game.LEFT, 6000, () -> Game.col() <= 11);
        assertTrue("walks down onto the blood bottle", Game.walkUntil(Game.DOWN, 6000, () -> GameSession.counterA == 1));
        assertEquals(1, GameSession.flagState);

        Game.emu.press(57);
        assertEquals("9 without magic: not enough magic", 6, GameSession.flagState);

        Human ghost = GameCanvas.game.getUnit(0);
        Game.emu.waitUntil("the ghost comes and strikes", 20000, () -> hero.getHp() < hero.getMaxHp());
        assertTrue("the ghost falls to the sword", Game.fight(ghost, 30000));
        Game.emu.waitUntil("the kill counts", 5000, () -> GameSession.progress == 1);
        assertEquals("kills in the chapter", 1, GameSession.paidCount);

        Game.emu.press(56);
        assertTrue("8 opens the status menu", (Boolean) Game.field("statusMenuOpen"));
        int hp = hero.getHp();
        Game.emu.press(54);
        assertEquals("6 in it drinks the blood bottle", 0, GameSession.counterA);
        assertTrue(hero.getHp() > hp);
        // This refill is what gives the casts below enough energy.
        Game.emu.press(57);
        assertEquals("9 in it drinks the magic bottle", 0, GameSession.counterB);
        assertTrue(hero.getEnergy() >= 50);
        Game.emu.press(Game.RIGHT);
        assertEquals("the quest tab", 1, ((Byte) Game.field("statusTab")).intValue());
        Game.emu.press(Game.LEFT).press(56);
        assertFalse((Boolean) Game.field("statusMenuOpen"));

        int mp = hero.getEnergy();
        Game.emu.press(57).sleep(300);
        // The delta of 1 accepts a result that is off by one.
        assertEquals("fire magic costs 20", mp - 20, hero.getEnergy(), 1);
        Game.emu.press(35).sleep(300);
        // mp - 35 covers both casts since mp was read: 20 for fire, then 15 for freeze.
        assertEquals("freeze magic costs 15", mp - 35, hero.getEnergy(), 1);

        Game.cheat();
        assertTrue("0 five times: invincible", GameSession.invincible);
        assertEquals(5, GameSession.flagState);
    }
}
