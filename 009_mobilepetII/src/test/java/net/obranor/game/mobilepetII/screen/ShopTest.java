/*
 * Runs the shop by keys alone. FIRE on the menu opens buying, selling or binding (screenState 1,
 * 2, 3), RIGHT and DOWN move the cursor, and 3 goes back to the menu (screenState -1). Money
 * starts at 10000 so each price shows as a difference: potion 100, +3 attack 3500, +3 defence
 * 2000.
 */
package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shop keeper: buying a potion and +3 attack/defence, selling a caught pet, binding one as partner. */
public class ShopTest {
    @Test
    public void buySellBind() {
        Pet p = new Pet().newGame();
        GameScreen c = p.c;
        c.money = 10000;
        // Byte 0 of a slot is the pet's sizeIndex and byte 1 its level, as the bind asserts show:
        // slot 2 becomes a partner with sizeIndex 5 and rate 6.
        c.caughtSlots[0] = new byte[] { 3, 4, 0, 5 };  // two pets caught earlier
        c.caughtSlots[1] = new byte[] { 5, 6, 0, 7 };
        p.talkTo(c.shopkeeper).until("the shop", 5000, () -> c.state == 112);
        p.emu.sleep(300);
        p.press('3'); // the shop's menu, should the last 5 of the talk have opened a page
        assertEquals(10000, c.money);

        p.press(Pet.FIRE);
        assertEquals("buying", 1, TradeScreen.screenState);
        int potions = c.bagItems[1][1];
        p.press(Pet.FIRE);
        assertEquals("a potion", potions + 1, c.bagItems[1][1]);
        assertEquals(9900, c.money);
        p.press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("+3 attack", 3, c.addStat[0]);
        assertEquals(6400, c.money);
        p.press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("+3 defence", 3, c.itemBytes[0]);
        assertEquals(4400, c.money);
        p.press('3');
        assertEquals("back to the shop menu", -1, TradeScreen.screenState);

        p.press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("selling", 2, TradeScreen.screenState);
        p.press(Pet.FIRE);
        assertEquals("pet 1 sold", 0, c.caughtSlots[0][0]);
        assertEquals("for its price", true, c.money > 4400);
        p.press('3');

        p.press(Pet.DOWN).press(Pet.FIRE);
        assertEquals("binding", 3, TradeScreen.screenState);
        p.press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("the caught pet is the partner now", 5, c.partner.sizeIndex);
        assertEquals(6, c.partner.rate);
        assertEquals("the old partner went into its slot", 1, c.caughtSlots[1][0]);
        assertEquals("its +3 attack went with it", 3, c.addStat[2]);
        p.press('3').press(Pet.LEFT).press(Pet.FIRE);
        assertEquals("left the shop", 101, c.state);
    }
}
