package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** A stage exit and the autosave at the next load, pause and resume, back to the menu, continue, the way back, game over. */
public class SaveTest {

    @Test
    public void autosavePauseContinueGameOver() {
        Game.start();
        Game.newGame();
        Game.jump(0, 1);
        GameController.invincible = true;
        // off the bottom edge to stage 2 (5 s after the last change); its load saves the game
        Game.waitUntil("stage 2", 30000, () -> {
            Game.hold(Game.K7, 400, () -> GameController.stage == 2);
            Game.emu.press(Game.K6); // the ghost in the way
            return GameController.stage == 2;
        });
        Game.waitUntil("stage 2 in play", 30000, () -> Game.gameState() == 3 && Game.hero() != null);
        // pause (right soft key), resume (left soft key)
        Game.emu.press(Game.RIGHT_SOFT);
        assertTrue("paused", (Boolean) Game.field("menuActive"));
        Game.emu.press(Game.LEFT_SOFT);
        assertFalse((Boolean) Game.field("menuActive"));
        // the screen hidden pauses too; the right soft key then leaves for the menu
        Game.canvas().hideNotify();
        assertTrue((Boolean) Game.field("menuActive"));
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.mode());
        assertEquals("continue, new, help, about, exit", 5, ((String[]) Game.field("menuItems")).length);

        // continue: the save made when stage 2 loaded
        Game.emu.press(Game.FIRE);
        Game.waitUntil("stage 2 again", 30000, () -> Game.mode() == 5 && Game.gameState() == 3 && Game.hero() != null);
        assertEquals(2, GameController.stage);
        assertEquals(0, GameController.chapter);
        // back up to stage 1: the hero stands where he left it, at the bottom in column 10
        Game.waitUntil("stage 1", 30000, () -> {
            Game.hold(Game.K1, 400, () -> GameController.stage == 1);
            Game.emu.press(Game.K6);
            return GameController.stage == 1;
        });
        Game.waitUntil("stage 1 in play", 30000, () -> Game.gameState() == 3 && Game.hero() != null);
        assertTrue("bottom rows", Game.row() >= 20);
        assertEquals(10, Game.col());

        // the ghost finishes a weak hero: game over, fire to the menu
        GameController.invincible = false;
        Game.hero().setHp(2);
        Game.waitUntil("game over", 30000, () -> {
            Game.hold(Game.K1, 300, () -> Game.mode() == 7);
            return Game.mode() == 7;
        });
        Game.emu.sleep(300).press(Game.FIRE);
        assertEquals(0, Game.mode());
    }
}
