package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

import net.obranor.game.actor.GameData;
import net.obranor.game.actor.Human;
import net.obranor.game.actor.MapArray;

/** Play on the first map: walking, a gem taken by attack (6), the HUD, magic (9), an enemy that attacks, drops and respawns. */
public class FightTest {

    static int tile(int row, int col) {
        return GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, row, col, 0);
    }

    /** The walking key that brings the hero nearer to (row, col), rows first. */
    static int toward(int row, int col) {
        int dr = row - Game.row(), dc = col - Game.col();
        return dr > 0 ? GameCanvas.KEY_DIGIT_7 : dr < 0 ? GameCanvas.KEY_DIGIT_1 : dc > 0 ? GameCanvas.KEY_DIGIT_5 : GameCanvas.KEY_DIGIT_4;
    }

    @Test
    public void walkAttackMagicEnemy() {
        Game.start();
        Game.newGame();
        Human hero = Game.hero();
        assertEquals(10, Game.row());
        assertEquals(8, Game.col());

        // Walk right (5) up to the gem, which blocks; attack takes it.
        assertTrue(Game.walkUntil(GameCanvas.KEY_DIGIT_5, 3000, () -> Game.col() == 11));
        Game.emu.hold(GameCanvas.KEY_DIGIT_5, 500);
        assertEquals("the gem blocks the way", 11, Game.col());
        Game.emu.hold(GameCanvas.KEY_DIGIT_6, 200).sleep(300);
        assertEquals(1, GameState.codeStackSize);
        assertEquals(31009, GameState.codeStack[0]);
        assertEquals("the gem left the map", 0, tile(10, 12));

        // HUD: the orange strip with the gem's image, the bottom panel with the five HP cells.
        BufferedImage screen = Game.emu.sleep(200).screen();
        assertEquals(0xd07818, screen.getRGB(1, 1) & 0xffffff);
        assertEquals("gem 1 in the first slot", 0xe61e1e, screen.getRGB(47, 6) & 0xffffff);
        assertEquals("a full HP cell", 0xdf30e3, screen.getRGB(45, 182) & 0xffffff);
        GameState.stepCount = 9; // the HUD's energy count reaching the digit 9
        assertEquals("the units digit is drawn", 0xfafafa, Game.emu.sleep(200).screen().getRGB(141, 189) & 0xffffff);
        GameState.stepCount = 0;

        // Magic: mana comes back a point a second (cast just after a tick); the spell costs 5.
        int[] last = {hero.getMana()};
        Game.emu.waitUntil("a mana tick, with enough for a spell", 10000, () -> {
            int now = hero.getMana(), before = last[0];
            last[0] = now;
            return now != before && now >= 5;
        });
        int mana = hero.getMana();
        Game.emu.press(GameCanvas.KEY_DIGIT_9);
        assertEquals(mana - 5, hero.getMana());

        // Down (7) to the second gem, then on towards the enemy, which comes and attacks.
        Human enemy = GameCanvas.gameState.getCharacterAt(0);
        Game.walkUntil(GameCanvas.KEY_DIGIT_4, 2000, () -> Game.col() == 8);
        assertTrue(Game.walkUntil(GameCanvas.KEY_DIGIT_7, 2000, () -> Game.row() == 13));
        Game.emu.hold(GameCanvas.KEY_DIGIT_6, 200).sleep(300);
        assertEquals("the second gem, taken facing down", 31027, GameState.codeStack[1]);
        Game.walkUntil(GameCanvas.KEY_DIGIT_7, 8000, () -> hero.getHealth() < 100);
        assertTrue("the enemy hit the hero", hero.getHealth() < 100);
        assertTrue("the camera followed the hero down", (Integer) Game.field("mapY") < 0);

        // Hit back until it falls; it leaves a pickup where it stood.
        for (int i = 0; i < 40 && enemy.getState() != Human.STATE_DEAD; i++) {
            Game.emu.hold(toward(enemy.getPosition().x, enemy.getPosition().y), 60);
            Game.emu.hold(GameCanvas.KEY_DIGIT_6, 200).sleep(150);
        }
        assertEquals("the enemy is down", Human.STATE_DEAD, enemy.getState());
        // The fall sets the state a moment before the drop is written to the map.
        Game.emu.waitUntil("the drop", 1000, () -> tile(enemy.getPosition().x, enemy.getPosition().y) != 0);
        int drop = tile(enemy.getPosition().x, enemy.getPosition().y);
        assertTrue("a pickup dropped: " + drop, drop >= 31013 && drop <= 31016);

        // Take the pickup; ten seconds after its fall the enemy is back.
        int r = enemy.getPosition().x, c = enemy.getPosition().y;
        for (int i = 0; i < 20 && tile(r, c) != 0; i++) {
            Game.emu.hold(toward(r, c), 150);
        }
        assertEquals("the pickup is taken", 0, tile(r, c));
        Game.emu.waitUntil("the enemy respawns", 15000, () -> enemy.getState() != Human.STATE_DEAD);
        assertEquals(21002, tile(enemy.getPosition().x, enemy.getPosition().y));
    }
}
