package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** The autosave at a level load, pause and resume, back to the menu, continue, and game over. */
public class SaveTest {

    @Test
    public void autosavePauseContinueGameOver() {
        Game.start();
        Game.newGame();
        Game.jump(0, 1);
        GameController.invincible = true;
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

        // continue: the save made when stage 1 loaded
        Game.emu.press(Game.FIRE);
        Game.waitUntil("stage 1 again", 30000, () -> Game.mode() == 5 && Game.gameState() == 3 && Game.hero() != null);
        assertEquals(1, GameController.stage);
        assertEquals(0, GameController.chapter);

        // the ghost finishes a weak hero: game over, fire to the menu
        GameController.invincible = false;
        Game.hero().setHp(2);
        Game.waitUntil("game over", 30000, () -> {
            Game.hold(Game.K7, 300, () -> Game.mode() == 7);
            return Game.mode() == 7;
        });
        Game.emu.sleep(300).press(Game.FIRE);
        assertEquals(0, Game.mode());
    }
}
