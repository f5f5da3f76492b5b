/*
 * Continues from a saved stage 1 holding two gems, walks to (8, 9) and attacks to take a third,
 * which opens the order screen (phase 15). The orderPhase byte tracks its sub-screen, 0 for the
 * confirmation and 3 for the failure.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** The third gem opens the order screen; the SMS is refused, the failure shows, play stays locked. */
public class OrderTest {

    @Test
    public void thirdGemOrderRefused() throws Exception {
        Game.start();
        Game.save(1, new int[] {31009, 31027}, new int[0], false);
        Game.continueGame();
        assertEquals(1, GameState.stage);
        assertEquals(2, GameState.codeStackSize);

        Game.go(8, 9);
        Game.emu.hold(GameCanvas.KEY_DIGIT_6, 200);
        Game.emu.waitUntil("the order screen", 3000, () -> GameState.getPhase() == 15);
        assertEquals(3, GameState.codeStackSize);
        // The cast to a primitive byte makes this a numeric comparison; a boxed Byte against the
        // Integer 0 would never be equal.
        assertEquals("the confirmation", 0, (byte) (Byte) Game.field("orderPhase"));

        Game.emu.press(Game.SELECT);
        Game.emu.waitUntil("the send fails", 5000, () -> (Byte) Game.field("orderPhase") == 3);
        assertEquals(2, GameCanvas.smsStatus);
        Game.emu.sleep(200);
        assertEquals("the failure is shown", 15, GameState.getPhase());
        assertEquals(0, GameState.purchased);
        // Rereading the BuyFlag record checks storage, not just the static field.
        GameState.loadBuyFlag();
        assertEquals("nothing bought is stored", 0, GameState.purchased);

        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals("back to the confirmation", 0, (byte) (Byte) Game.field("orderPhase"));
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals("back to the menu", 0, GameState.getPhase());
    }
}
