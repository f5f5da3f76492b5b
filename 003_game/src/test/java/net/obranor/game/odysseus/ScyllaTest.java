package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.human.Human;

/** Chapter 2, paid from test code: the ice sword on map 10 and the weapon change in the status menu,
 *  map 10 to 11 at the map edge, the dragon hands on map 11,
 *  Scylla's third head falling, the voyage text and map 12. */
public class ScyllaTest {

    @Test
    public void swordHandsScylla() throws Exception {
        Game.start();
        Game.paid();
        Game.save(2, 10, 0, new int[] {1, 1, 0}, 3, true);
        Game.continueGame(10);
        Game.cheat();
        assertTrue("walks onto the ice sword", Game.walkUntil(Game.RIGHT, 6000, () -> GameSession.items[2] == 1));
        assertEquals("\u5f97\u5230\u7384\u51b0\u4e4b\u5251 shows", 8, GameSession.flagState);
        Game.emu.press(56).press(51);
        assertEquals("3 in the status menu takes the next sword", 1, GameSession.level);
        Game.emu.press(51);
        assertEquals("and the next", 2, GameSession.level);
        Game.emu.press(56);
        assertTrue("walks up off map 10", Game.walkUntil(Game.UP, 15000, () -> GameSession.mapState == 11));
        Game.waitMap(11);
        assertEquals("two dragon hands", 2, GameCanvas.game.getExtras().size());
        Human head = GameCanvas.game.getUnit(0);
        assertEquals(21008, head.getType());
        GameSession.bossKills = 2; // test code: two heads have fallen before
        assertTrue("the third head falls", Game.fight(head, 40000));
        Game.emu.waitUntil("the cave is won", 10000, () -> Game.scene() == 9);
        Game.skipScene();
        assertEquals(3, GameSession.stage);
        Game.storyToNextMap(12);
    }
}
