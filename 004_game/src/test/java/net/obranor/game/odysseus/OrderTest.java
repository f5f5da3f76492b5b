package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Unpaid, the third gem opens the order screen; the SMS is refused, nothing is bought, right soft goes to the menu. */
public class OrderTest {

    @Test
    public void thirdGemOrderRefused() throws Exception {
        Game.start();
        Game.save(0, new int[] {31009, 31027}, new int[0], false);
        Game.continueGame();
        assertEquals(0, GameWorld.mode);
        assertEquals(2, GameWorld.stackSize);

        // the third gem lies at (8, 12): stand above it, face down, chop
        Game.go(7, 12);
        Game.walkUntil('7', 150, () -> false);
        Game.emu.hold('6', 60);
        Game.emu.waitUntil("the order screen", 3000, () -> Game.scene() == 15);
        assertEquals(3, GameWorld.stackSize);
        assertEquals(-1, GameCanvas.smsState);
        String text = (String) Game.field("orderText");
        assertTrue("the order text's lines of 12 end above the price at y 150",
                70 + 25 * (text.length() / 12) + Font.getFont(0, 0, 8).getHeight() <= 150);

        Game.emu.press(Game.LEFT_SOFT);
        Game.emu.waitUntil("the send fails", 5000, () -> GameCanvas.smsState == 6);
        assertEquals(0, GameWorld.purchaseTier);
        GameWorld.loadBuyFlag();
        assertEquals("nothing bought is stored", 0, GameWorld.purchaseTier);
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals("back to the order prompt", -1, GameCanvas.smsState);
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals("right soft goes to the menu", 0, Game.scene());

        // test code only: as if a send had gone out, to check what a paid order does
        GameWorld.setSceneState((byte) 15);
        GameCanvas.smsState = 5;
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals("play resumes", 5, Game.scene());
        assertEquals(1, GameWorld.purchaseTier);
        GameWorld.purchaseTier = 0;
        GameWorld.loadBuyFlag();
        assertEquals("the raised tier is stored", 1, GameWorld.purchaseTier);
    }
}
