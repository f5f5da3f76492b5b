/*
 * From a paid save on mode 5, holding six gems with 31028 placed and the goal flag set, the test
 * checks that the boss's cast leaves GameWorld.savedMana as it was. It then checks that a chop
 * below the altar starts mode 6, and that pressing 5 through the closing event reaches scene 9
 * with goalReached cleared, then the menu, scene 0.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.Human;

/** After the story: the boss casts at the hero, the last gem taken back seals the vampire, the ending, the menu. */
public class EndingTest {

    @Test
    public void bossAndEnding() throws Exception {
        Game.start();
        Game.paid();
        Game.save(5, new int[] {31010, 31030, 31029, 31008, 31009, 31027}, new int[] {31028}, true);
        Game.continueGame();

        final Human boss = Game.world().getEntityAt(0);
        assertEquals(21004, boss.getId());
        int saved = GameWorld.savedMana;
        Game.emu.waitUntil("the boss casts its fire", 5000, () -> boss.getKind() == Human.ACT_CHOP);
        assertEquals("the boss's cast keeps the hero's saved mana", saved, GameWorld.savedMana);

        Game.go(13, 11);
        // Pressing '1' for 150 ms with a condition that never holds only turns the hero up, toward
        // the altar, so the '6' chop that follows lands on it.
        Game.walkUntil('1', 150, () -> false);
        Game.emu.hold('6', 60);
        Game.emu.waitUntil("the closing event", 5000, () -> GameWorld.mode == 6);
        Game.emu.waitUntil("its first words", 15000, () -> (Integer) Game.field("sceneState") == 5
                && (Byte) Game.field("subState") == 1);
        // The closing text is pressed through with 5 every 150 ms, for at most 30 s, until the
        // scene leaves 5.
        long end = System.currentTimeMillis() + 30000;
        while (Game.scene() == 5 && System.currentTimeMillis() < end) {
            Game.emu.press('5').sleep(150);
        }
        assertEquals("the ending", 9, Game.scene());
        assertFalse(GameWorld.goalReached);
        Game.emu.press('5');
        assertEquals(0, Game.scene());
    }
}
