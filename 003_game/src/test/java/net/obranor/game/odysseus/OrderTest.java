package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** Game over; continue from the save the level load wrote; unpaid, the first kill of chapter 1 opens
 *  the order screen, the SMS stand-in refuses, and play stays locked; a new game over a save asks first. */
public class OrderTest {

    @Test
    public void gameOverContinueOrderRefusedOverwrite() throws Exception {
        Game.start();
        Game.save(1, 5, 0, new int[] {1, 0, 0}, 1, true);
        Game.continueGame(5);
        Game.hero().setHp(3); // test code: as if badly hurt
        Game.waitState("the fishman wins: game over", 7);
        Game.emu.press(Game.SELECT);
        assertEquals(0, Game.state());

        Game.continueGame(5);
        assertEquals("the save the level load wrote", 1, GameSession.stage);
        Game.cheat();
        assertTrue(Game.fight(GameCanvas.game.getUnit(0), 30000));
        Game.waitState("the order screen", 17);
        assertEquals("the prompt", 0, ((Byte) Game.field("overlayState")).intValue());
        Game.emu.press(Game.SELECT);
        Game.emu.waitUntil("the send is refused", 20000, () -> ((Byte) Game.field("overlayState")) == 3);
        assertEquals("nothing is paid", 0, GameSession.buyFlag);
        Game.emu.press(Game.SELECT);
        assertEquals("back to the prompt", 0, ((Byte) Game.field("overlayState")).intValue());
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals("-21 leaves for the menu", 0, Game.state());

        Game.emu.press(Game.SELECT);
        Game.waitState("continuing leads back to the order screen", 17);
        Game.emu.press(Game.LEFT_SOFT);
        Game.emu.press(Game.LEFT).press(Game.SELECT);
        assertEquals("new game over a save asks first", 16, Game.state());
        Game.emu.press(Game.RIGHT_SOFT);
        Game.waitState("the intro", 14);
    }
}
