/*
 * Drives chapter 3's voyage by setting GameController's chapter, mapWidth and scrolling fields by
 * hand and switching to mode 15, then tracking mapWidth as it shrinks while the ship sails. Later
 * steps jump to chapter 3, stage 16 and hold 5 until game state 11, then press through to the
 * ending and the menu. Several waits press a key inside their condition, so the key is pressed
 * each time the condition is checked.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** The whirlpool crossed by pressing 5 fast, Helios' isle, his scene, the last voyage and the ending. */
public class VoyageTest {

    @Test
    public void whirlpoolHeliosAndEnding() {
        Game.start();
        Game.newGame();
        // chapter 3's voyage, as the end of chapter 2 leaves it
        GameController.chapter = 3;
        // From 133 the width must fall below 95 to reach the whirlpool, and to 55 or less to be
        // across it.
        GameController.mapWidth = 133;
        GameController.scrolling = true;
        GameController.setMode((byte) 15);
        Game.waitUntil("the whirlpool", 10000, () -> GameController.mapWidth < 95);
        Game.emu.sleep(1500);
        // After 1.5 s without key 5, a width still above 85 shows the ship was held.
        assertTrue("held in the whirlpool without key 5", GameController.mapWidth > 85);
        Game.waitUntil("across", 30000, () -> {
            // The canvas gets keyPressed directly, once every 60 ms, so 5 is pressed fast.
            Game.canvas().keyPressed(Game.K5);
            Game.emu.sleep(60);
            return GameController.mapWidth <= 55;
        });
        Game.waitUntil("the ship lands", 10000, () -> !GameController.scrolling);
        Game.waitUntil("Helios' isle", 20000, () -> {
            Game.emu.press(Game.FIRE);
            return Game.mode() == 5;
        });
        assertEquals(12, GameController.stage);
        Game.waitUntil("the landing scene", 20000, () -> Game.gameState() == 10);
        Game.waitUntil("stage 13 in play", 30000, () -> {
            Game.emu.press(Game.LEFT_SOFT);
            return GameController.stage == 13 && Game.gameState() == 3;
        });

        Game.jump(3, 16);
        assertEquals(21007, GameCanvas.controller.getActorAt(0).getKind());
        GameController.invincible = true;
        Game.hold(Game.K5, 10000, () -> Game.gameState() == 11);
        assertEquals("Helios' scene", 11, Game.gameState());
        Game.waitUntil("the last voyage", 30000, () -> {
            Game.emu.press(Game.LEFT_SOFT);
            return Game.mode() == 15;
        });
        assertEquals(4, GameController.chapter);
        Game.waitUntil("the ending", 30000, () -> {
            Game.emu.press(Game.FIRE);
            return Game.mode() == 9;
        });
        Game.emu.sleep(300).press(Game.FIRE);
        assertEquals("back to the menu", 0, Game.mode());
    }
}
