package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The third gem opens the order screen; the SMS is refused and play stays locked. A paid send
 * (set by the test, as the stand-in refuses all) raises and stores the tier; the gate opens, the
 * door leads to map 2, and a guard there ends the game.
 */
public class OrderTest {

    /** Chops the gem below (row 8, col) from the tile above it. */
    private static void chopGem(int col) {
        Game.go(6, col);
        Game.walkUntil('7', 400, () -> false);
        Game.emu.hold('6', 100).sleep(400);
    }

    @Test
    public void orderRefusedThenPaidDoorAndGameOver() throws Exception {
        Game.start();
        Game.newGame();
        chopGem(12);
        assertEquals(1, GameWorld.stackSize);
        assertEquals(31028, GameWorld.stack[0]);
        chopGem(8);
        assertEquals(2, GameWorld.stackSize);
        assertEquals(5, Game.scene());
        chopGem(4);
        Game.emu.waitUntil("the order screen", 3000, () -> Game.scene() == 15);
        assertEquals(3, GameWorld.stackSize);
        assertEquals("the order text", -1, GameView.smsStatus);
        String text = (String) Game.field("orderText");
        assertTrue("its lines of 10 end above the price at y 150",
                70 + 25 * (text.length() / 10) + Font.getFont(0, 0, 8).getHeight() <= 150);

        // Left soft sends; the SMS stand-in refuses, the failure is shown, nothing is bought.
        Game.emu.press(Game.LEFT_SOFT);
        Game.emu.waitUntil("the send fails", 5000, () -> GameView.smsStatus == 6);
        assertEquals(15, Game.scene());
        GameWorld.loadBuyFlag();
        assertEquals(0, GameWorld.purchaseTier);
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals("back to the order text", -1, GameView.smsStatus);
        assertEquals(15, Game.scene());

        // Test code only: the send as if it had gone through; left soft then raises and stores the tier.
        GameView.smsStatus = 5;
        Game.emu.press(Game.LEFT_SOFT);
        assertEquals(5, Game.scene());
        assertEquals(1, GameWorld.purchaseTier);
        RecordStore store = RecordStore.openRecordStore("BuyFlag", false);
        assertEquals("tier 1 stored", 1, store.getRecord(1)[0]);
        store.closeRecordStore();

        // With three gems the gate at (4, 24) opens, and the door at (4, 30) leads to map 2.
        Game.go(4, 22);
        Game.walkUntil('5', 8000, () -> GameWorld.mode == 1);
        assertEquals(1, GameWorld.mode);
        Game.waitForPlay();
        assertEquals("map 2 starts the hero at (12, 4)", 12, Game.row());
        assertEquals(3, GameWorld.stackSize);

        // The guard at (6, 16) beats the idle hero: game over, then 5 goes back to the menu.
        Game.go(7, 14);
        Game.emu.waitUntil("game over", 25000, () -> Game.scene() == 7);
        Game.emu.sleep(200).press('5');
        assertEquals(0, Game.scene());
    }
}
