/*
 * Plays one battle from entry to the top edge of the map through Play and the emulator, checking
 * that the battle town, hero and general belong to the player. It then walks the hero onto a
 * consumable and tries each item key and the left soft key's big special, reading GameManager's
 * static itemStock, turnFlags and bonusTurns before and after each press. All steps share one hero
 * and one canvas, so their order matters: wine fills the gauge before the special spends it, and
 * units are cleared only after the special has played.
 */
package net.obranor.game.chwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.obranor.game.actor2.Human;
import net.obranor.game.actor2.MapManager;
import net.obranor.game.actor2.TileCoord;
import stubs.emulator.Emulator;

/** Entering a battle, moving the hero, picking up, the three items and the big special. */
public class BattleTest {
    @Test
    public void moveItemsAndSpecials() {
        Play p = new Play().toBattle();
        int town = p.canvas().battleTown;
        assertEquals("the battle town is the player's", town, GameManager2.findPlayerIndex());
        assertEquals("stage 3 only for Xianyang", town == 0, GameManager.currentStage == 3);
        Human hero = p.hero();
        assertSame("the strategic hero fights", GameManager2.findArmyByType(GameManager.ID_PLAYER), hero);
        int army = GameManager2.findArmyIndexByCity(town);
        // Only when an army is stationed in the battle town is its general expected among the
        // field units.
        if (army != -1) {
            Human general = GameManager2.getArmy(GameManager2.armies[army].getCityId());
            assertTrue("the army's general is on the field", p.canvas().manager.getUnits().contains(general));
        }

        // walk up onto the consumable that lies three cells above the hero
        int row = hero.getPosition().row;
        // Summing all three stock slots counts the pickup without knowing which item lay there.
        int stock = GameManager.itemStock[0] + GameManager.itemStock[1] + GameManager.itemStock[2];
        p.emu.hold(Play.UP, 1500);
        p.until("the hero stands again", 2000, () -> "stand".equals(hero.getActionName()));
        assertTrue("the hero walked up", hero.getPosition().row < row);
        assertEquals("one consumable picked up", stock + 1, GameManager.itemStock[0] + GameManager.itemStock[1] + GameManager.itemStock[2]);
        assertTrue("its tip is up", GameManager.turnFlags[0] + GameManager.turnFlags[1] + GameManager.turnFlags[2] > 0);

        // steamed bun heals
        hero.setCurrentHp(100);
        // Exactly one bun, so the second '*' press below must fail with the shortage message.
        GameManager.itemStock[0] = 1;
        p.press('*');
        assertTrue("healed", hero.getHp() > 100);
        assertEquals(0, GameManager.itemStock[0]);
        p.press('*');
        p.until("none left", 1000, () -> "物品数量不足".equals(Emulator.field(p.canvas(), "message")));

        // wine fills the special gauge, which the big special spends
        GameManager.itemStock[1] = 1;
        p.press('#');
        // One wine fills the gauge to the full bonus amount in a single press.
        assertEquals(GameManager.bonusAmount, GameManager.bonusTurns);
        p.press(Play.SOFT_LEFT);
        assertEquals("the big special", "big", hero.getActionName());
        assertEquals("the gauge is spent", 0, GameManager.bonusTurns);
        p.until("its overlay", 3000, () -> MapManager.overlay != null && MapManager.overlay.getId() == 31004);
        p.until("the hero stands again", 5000, () -> "stand".equals(hero.getActionName()));

        // the scroll is kept when its flash would hit nobody
        GameManager.itemStock[2] = 1;
        // Iterating over a copy keeps removeUnit from changing the list being walked.
        for (Object o : p.canvas().manager.getUnits().toArray()) {
            p.canvas().manager.removeUnit((Human) o, true);
        }
        p.press('0');
        p.until("would miss", 1000, () -> "附近没有敌人".equals(Emulator.field(p.canvas(), "message")));
        assertEquals("the scroll stays", 1, GameManager.itemStock[2]);

        // at the top of the map the hero's 24-px figure stands whole below the 30-px HUD
        hero.setPosition(new TileCoord(3, hero.getPosition().col));
        // Holding UP from row 3 must stop at row 0, the map's top row.
        p.emu.hold(Play.UP, 1500);
        p.until("the hero stands at the top", 2000, () -> "stand".equals(hero.getActionName()));
        assertEquals(0, hero.getPosition().row);
        // Screen y of the hero's feet; his head is 24 px higher, so for example a foot of 54 puts
        // the head at 30, just clearing the HUD.
        int foot = Viewport.offsetY + hero.getHeight() * 8 + hero.getPixelY();
        assertTrue("his head is below the HUD: " + foot, foot - 24 >= 30);
        assertNotNull(p.emu.screen());
    }
}
