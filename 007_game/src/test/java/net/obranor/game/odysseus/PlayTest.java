package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.human.Actor;
import net.obranor.game.human.Human;
import net.obranor.game.human.Layer;
import net.obranor.game.human.Point;

/** Stage 1: walking, a pickup, the invincibility code, magic and its lack, a kill with the sword, level-up, the status menu. */
public class PlayTest {

    @Test
    public void playStageOne() {
        Game.start();
        Game.newGame();
        Game.jump(0, 1);
        Human hero = Game.hero();
        int col = Game.col();
        // walking: 5 right, 7 down
        assertTrue("walks right", Game.hold(Game.K5, 5000, () -> Game.col() >= col + 5));
        int row = Game.row();
        assertTrue("walks down", Game.hold(Game.K7, 5000, () -> Game.row() > row));
        // the magic bottle at (8, 16): walking into it picks it up
        GameController.lives = 0;
        Game.hold(Game.K5, 5000, () -> Game.col() >= 16);
        assertTrue("picks up the magic bottle", Game.hold(Game.K7, 5000, () -> GameController.lives == 1));
        assertEquals("its message", 4, GameController.state);

        // 0 five times within a second: invincible
        for (int i = 0; i < 5; i++) Game.emu.press(Game.K0);
        Game.emu.press(Game.K1);
        assertTrue(GameController.invincible);
        Game.emu.press(Game.K0).press(Game.K0).press(Game.K0).press(Game.K0).press(Game.K0).press(Game.K1);
        assertFalse(GameController.invincible);

        // no magic at the start of a new game: flash is refused with its message
        hero.setStamina(0);
        Game.emu.sleep(2100);
        Game.emu.press(Game.K9);
        assertEquals("not enough magic", 6, GameController.state);
        hero.setStamina(60);
        Game.emu.sleep(300);
        Game.emu.press(Game.HASH);
        assertEquals("freeze costs 30", 30, hero.getStamina(), 1);

        // the ghost comes up the column; the sword (6) facing it kills it, the 20th kill levels up
        GameController.invincible = true;
        GameController.progress = 19;
        Game.hold(Game.K4, 5000, () -> Game.col() <= 10);
        Game.waitUntil("the ghost", 20000, () -> {
            Game.hold(Game.K7, 300, () -> false);
            Game.emu.press(Game.K6);
            return GameController.level == 2;
        });
        assertEquals("level up message", 2, GameController.state);
        assertEquals("kill counted", 1, GameController.killCount);
        assertEquals("max hp grows", 120, hero.getMaxHp());

        // status menu: attributes, weapon change, the blood and magic bottles, quests
        GameController.score = 1;
        GameController.lives = 1;
        GameController.counters[2] = 1;
        hero.setHp(50);
        hero.setStamina(0);
        Game.emu.press(Game.K8);
        assertTrue((Boolean) Game.field("inStatusMenu"));
        Game.emu.press(Game.K3);
        assertEquals("weapon 2 owned, weapon 1 skipped", 2, GameController.rank);
        Game.emu.press(Game.K6);
        assertEquals("blood bottle", 100, hero.getHp());
        assertEquals(0, GameController.score);
        Game.emu.press(Game.K9);
        assertEquals("magic bottle", 0, GameController.lives);
        assertTrue(hero.getStamina() >= 50);
        Game.emu.press(Game.K5);
        assertEquals("quest tab", 1, ((Byte) Game.field("tab")).intValue());
        Game.emu.press(Game.K8);
        assertFalse((Boolean) Game.field("inStatusMenu"));
    }

    @Test
    public void walksDownOntoTheLastRow() {
        Layer map = new Layer();
        // version, 4 rows, 3 columns, offset base, unread, background, no cells, no occupants
        map.setValues(new int[] {1, 4, 3, 0, 0, 0, 0, 0});
        assertEquals("down from the second-to-last row", 0, map.checkMove(new Actor(), (byte) 6, new Point(2, 1), 1, 1, 1));
        assertEquals("the last row is the edge", 1, map.checkMove(new Actor(), (byte) 6, new Point(3, 1), 1, 1, 1));
    }
}
