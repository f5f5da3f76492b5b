package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.Human;
import net.obranor.game.actor.MapArray;
import net.obranor.game.actor.MapLoader;

/** First map: walking and scrolling, pickups, the gate sign, magic, the HUD, an enemy that chases, dies, drops and comes back. */
public class PlayTest {

    @Test
    public void firstMap() throws Exception {
        Game.start();
        Game.newGame();
        assertEquals(4, Game.row());
        assertEquals(4, Game.col());

        // exp +1 at (4, 8), then the potion at (4, 11)
        Game.hero().setHp(40);
        Game.walkUntil('5', 3000, () -> Game.col() >= 10);
        assertEquals("exp +1", 1, GameWorld.elapsedTime);
        assertEquals("the +N popup shows 1", 1, GameWorld.frameDelta);
        Game.walkUntil(Game.RIGHT, 3000, () -> Game.col() >= 12);
        assertEquals("the potion heals 50", 90, Game.hero().getHp());

        // on to the gate at (4, 24): the map scrolls, and with no gems the sign speaks
        Game.walkUntil('5', 6000, () -> GameWorld.dialogActive);
        assertEquals(23, Game.col());
        assertTrue("the map scrolled left", (Integer) Game.field("mapOffsetX") < 0);
        assertEquals(GameWorld.getDialogText((byte) 7), GameWorld.dialogText);
        Game.emu.waitUntil("the sign's text", 10000, () -> {
            Game.emu.press('5');
            return !GameWorld.dialogActive;
        });

        // magic costs 10 mana; the hero may regain one in the meantime
        Game.hero().setMana(30);
        Game.emu.press('9');
        assertEquals(20, Game.hero().getMana(), 1);
        // the mana bar, 60 px at full mana from x 40 (its black frame), shows mana over max mana
        Game.emu.waitUntil("the mana bar's red width is mana * 60 / max mana", 3000, () -> {
            java.awt.image.BufferedImage screen = Game.emu.screen();
            int bar = 0;
            for (int y = 150, x = 41; y < screen.getHeight(); y++, x = 41) {
                while ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFD0F03) x++;
                bar = Math.max(bar, x - 40);
            }
            return Math.abs(Game.hero().getMana() * 60 / Game.hero().getMaxMana() - bar) <= 2;
        });

        // the HUD's digits are all loaded, 9 included
        for (int i = 0; i < 10; i++) {
            assertNotNull("digit " + i, GameCanvas.digitImages[i]);
        }

        // the enemy at (14, 14) sees the hero within 6 tiles and comes
        Game.go(8, 14);
        final Human enemy = Game.world().getEntityAt(0);
        Game.emu.waitUntil("the enemy comes", 8000, () -> enemy.getPosition().y < 13);
        // the kill gives no exp, and the hero may take the drop while still pressing on
        int exp = GameWorld.elapsedTime;
        long end = System.currentTimeMillis() + 10000;
        while (enemy.getKind() != Human.ACT_DEAD && System.currentTimeMillis() < end) {
            Game.walkUntil(towards(enemy), 100, () -> false);
            Game.emu.hold('6', 60).sleep(300);
        }
        assertEquals("two chops of 10 kill the 20-hp enemy", Human.ACT_DEAD, enemy.getKind());
        // the drop lies where the enemy fell until the hero takes it
        final int row = enemy.getPosition().y, col = enemy.getPosition().x;
        assertTrue("the enemy dropped exp or a heal", isDrop(row, col) || GameWorld.elapsedTime > exp
                || Game.hero().getHp() == Game.hero().getMaxHp());
        assertTrue("the hero took what the enemy dropped",
                Game.walkUntil(towards(enemy), 3000, () -> !isDrop(row, col)));
        Game.go(Game.row() - 3, Game.col());
        Game.emu.waitUntil("the enemy comes back after 10 s", 14000, () -> enemy.getKind() != Human.ACT_DEAD);
        assertEquals(20, enemy.getHp());
    }

    /** Whether the tile holds one of the drops, exp +1, +2, +5 or the heal (layer 0, the id). */
    private static boolean isDrop(int row, int col) {
        int id = MapLoader.getMapArray().getIndex(MapArray.LAYER_ID, row, col, 0);
        return id >= GameWorld.SLOT_FIRST && id <= GameWorld.SLOT_FOURTH;
    }

    /** The key that turns the hero to the enemy (rows first). */
    private static int towards(Human enemy) {
        Human h = Game.hero();
        return h.getPosition().y < enemy.getPosition().y ? '7'
                : h.getPosition().y > enemy.getPosition().y ? '1'
                : h.getPosition().x < enemy.getPosition().x ? '5' : '4';
    }
}
