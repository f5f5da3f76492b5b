package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** Chapter 1 unpaid: the Sirens' scene, the first kill opens the order screen, the SMS is refused, the menu. */
public class OrderTest {

    @Test
    public void firstKillAsksForPayment() {
        Game.start();
        Game.newGame();
        Game.jump(1, 4);
        assertEquals("the bird's song scene", 6, Game.gameState());
        Game.waitUntil("play", 30000, () -> {
            Game.emu.press(Game.LEFT_SOFT);
            return Game.gameState() == 3;
        });
        assertTrue("seen once", GameController.paused);
        assertEquals(0, GameController.buyFlag);
        GameController.invincible = true;
        // the fishman closes in; flash magic (9) kills it
        Game.waitUntil("the order screen", 30000, () -> {
            Game.hero().setStamina(60);
            Game.emu.press(Game.K9);
            return Game.mode() == 17;
        });
        assertEquals(1, GameController.killCount);
        // send: the SMS stand-in refuses, so nothing is paid and the screen stays
        Game.emu.press(Game.LEFT_SOFT);
        Game.waitUntil("the send fails", 10000, () -> GameCanvas.smsStatus == 6);
        assertEquals(0, GameController.buyFlag);
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals(-1, GameCanvas.smsStatus);
        assertEquals(17, Game.mode());
        GameController.loadBuyFlag();
        assertEquals("no purchase stored", 0, GameController.buyFlag);
        // the right soft key leaves for the menu
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.mode());
    }
}
