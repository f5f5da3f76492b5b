package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.human.Human;

/** Chapter 1, paid from test code: the Siren queen on map 6, her fall, the voyage text, and chapter 2's
 *  opening scene leading to map 9. */
public class SirenTest {

    @Test
    public void sirenFalls() throws Exception {
        Game.start();
        Game.paid();
        Game.save(1, 6, 1, new int[] {1, 1, 0}, 2, true);
        Game.continueGame(6);
        Game.cheat();
        Human siren = GameCanvas.game.getUnit(0);
        assertEquals(21006, siren.getType());
        assertTrue("the Siren queen falls", Game.fight(siren, 40000));
        Game.emu.waitUntil("the song ends", 10000, () -> Game.scene() == 7);
        Game.skipScene();
        assertEquals(2, GameSession.stage);
        Game.storyToNextMap(8);
        Game.emu.waitUntil("chapter 2 opens", 5000, () -> Game.scene() == 8);
        Game.afterMapChangeWait();
        Game.skipScene();
        Game.waitMap(9);
    }
}
