package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** The enemy wears the hero down: game over, then 5 goes to the menu. */
public class GameOverTest {

    @Test
    public void heroDies() throws Exception {
        Game.start();
        Game.newGame();
        Game.walkUntil('7', 3000, () -> Game.row() >= 6);
        Game.walkUntil('5', 5000, () -> Game.col() >= 14);
        Game.hero().setHp(5);
        Game.walkUntil('7', 3000, () -> Game.row() >= 10);
        Game.emu.waitUntil("game over", 15000, () -> Game.scene() == 7);
        assertTrue(Game.hero().getHp() <= 0);
        Game.emu.press('5');
        assertEquals(0, Game.scene());
    }
}
