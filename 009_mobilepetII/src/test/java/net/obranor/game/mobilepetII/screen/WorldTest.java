package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.text.GameState;
import org.junit.Test;

/**
 * The village: walking, talking to the elder, the status bar (0), the pet card (*), pet levels (#),
 * the tabs (9); the pause menu: continue, save, quit to the title; then continue the save.
 */
public class WorldTest {
    @Test
    public void villageKeys() {
        Pet p = new Pet().newGame();
        GameScreen c = p.c;
        int y = c.player.posY;
        p.emu.hold(Pet.DOWN, 500);
        assertTrue("walked down, away from the elder", c.player.posY > y);
        int x = c.player.posX;
        p.emu.hold(Pet.LEFT, 500);
        assertTrue("walked left", c.player.posX < x);

        // The two wanderers walk by the game's own steps (the game paused meanwhile): the village's
        // fences keep each so far from every other villager that no two can touch the hero at once.
        p.until("the elder's talk let go", 20000, () -> (Integer) p.get("activeIndex") == -1);
        p.press(Pet.SOFT_LEFT).until("paused", 3000, () -> c.state == 102);
        for (Sprite w : new Sprite[]{c.itemGroup, c.heroSprite}) {
            for (int i = 0; i < 3000; i++) {
                p.call("advanceBehavior", new Class<?>[]{Sprite.class, int.class}, w, w.boundFlag);
                for (Sprite s : c.sprites) {
                    assertFalse("a wanderer at " + w.posX + "," + w.posY + " near one at " + s.posX + "," + s.posY,
                            s != w && s != c.player && Math.abs(s.posX - w.posX) <= 48 && Math.abs(s.posY - w.posY) <= 36);
                }
            }
        }
        p.press(Pet.FIRE).onMap();

        p.talkTo(c.elder);
        assertEquals("the elder's line while task 1 runs", 0, c.gameState.startDialog - 1);
        p.onMap();

        p.press('0');
        assertTrue("the status bar", (Boolean) p.get("drawGrid"));
        p.press('*');
        assertTrue("the pet card", (Boolean) p.get("menuOpen"));
        p.press('*').press('0');
        assertFalse((Boolean) p.get("drawGrid"));

        p.emu.hold('#', 300);
        p.until("the talk's cooldown", 3000, () -> GameScreen.cooldown == 0);
        p.press('9');
        assertTrue("the tabs", (Boolean) p.get("animating"));
        assertEquals("the map tab", 0, p.get("selectedIndex"));
        p.press(Pet.RIGHT);
        assertEquals("the diary tab", 1, p.get("selectedIndex"));
        p.press(Pet.RIGHT);
        assertEquals("the bag tab", 2, p.get("selectedIndex"));
        p.emu.sleep(200);
        p.press('9');
        assertFalse((Boolean) p.get("animating"));

        p.press(Pet.SOFT_LEFT);
        assertEquals("paused", 102, c.state);
        p.press(Pet.FIRE).onMap();
        assertEquals(1, GameState.nextTaskSlot);

        c.money = 1234;
        c.partner.rate = 6;
        c.partner.sizeIndex = 3; // a pet bound in the shop
        p.press(Pet.SOFT_LEFT).press(Pet.DOWN).press(Pet.DOWN).press(Pet.FIRE);
        assertEquals("saved: the cursor moves on to quit", 1, p.get("pauseCursor"));
        c.eventLog[0] = 90; // the notes picked up after the save, not yet handed in
        c.eventCount = 1;
        p.press(Pet.FIRE);
        assertEquals("back at the title", 103, c.state);
        assertEquals("a fresh game's event log", 0, c.eventCount);
        assertEquals("with a save to continue", (byte) 1, p.get("menuIndex"));
        assertEquals("a fresh game's money", 500, c.money);

        p.press(Pet.RIGHT).press(Pet.FIRE).onMap();
        assertEquals("the saved money", 1234, c.money);
        assertEquals("the saved pet level", 6, c.partner.rate);
        assertEquals("the bound pet's sheet", c.slots[2].image, c.partner.image);
        assertEquals("and its frame", c.slots[2].frameWidth, c.partner.frameWidth);
        assertEquals("in the village", 1, net.obranor.game.mobilepetII.map.TileMap.levelId);
        assertEquals(50, c.player.posX);
    }
}
