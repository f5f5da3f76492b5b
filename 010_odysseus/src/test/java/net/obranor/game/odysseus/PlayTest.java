package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import net.obranor.game.actor.Human;
import net.obranor.game.actor.SoundManager;

import org.junit.Test;

/** The logo and the menu (music switch, help, about), then play on map 1: walking and the camera, a pickup, the sign at the gate, pause, and the skill on a guard. */
public class PlayTest {

    @Test
    public void menuThenWalkPickupSignPauseSkill() throws Exception {
        Game.start();
        assertEquals("no record store yet, so no \"continue\"", 5, ((String[]) Game.field("menuItems")).length);
        assertEquals(0, (int) (Integer) Game.field("selectedIndex"));

        // 4 steps to the music entry; 5 switches the music off and on again.
        Game.emu.press('4');
        assertEquals(1, (int) (Integer) Game.field("selectedIndex"));
        assertTrue(SoundManager.enabled);
        Game.emu.press('5');
        assertFalse(SoundManager.enabled);
        Game.emu.press(Game.FIRE);
        assertTrue(SoundManager.enabled);

        // Help: five pages, 5 turns on, 2 turns back (and wraps), right soft leaves.
        Game.emu.press('4').press('5');
        assertEquals(12, Game.scene());
        assertEquals(1, (int) (Integer) Game.field("menuIndex"));
        Game.emu.press('5').press('5');
        assertEquals(3, (int) (Integer) Game.field("menuIndex"));
        Game.emu.press('2').press('2').press('2');
        assertEquals("wraps to the last page", 5, (int) (Integer) Game.field("menuIndex"));
        assertEquals("             -- 操作说明 -- ", ((String[]) Game.field("menuLines"))[0]);
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.scene());

        // About, and back.
        Game.emu.press('4').press('5');
        assertEquals(13, Game.scene());
        assertEquals("版权所有：", ((String[]) Game.field("menuLines"))[0]);
        Game.emu.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.scene());

        // 6 steps back, wrapping from the first entry to the last ("exit").
        Game.emu.press('6').press('6').press('6').press('6');
        assertEquals(4, (int) (Integer) Game.field("selectedIndex"));
        Game.emu.press('6').press('6').press('6').press('6');
        assertEquals(0, (int) (Integer) Game.field("selectedIndex"));

        Game.newGame();
        Human hero = Game.hero();
        assertEquals(100, hero.getHp());
        assertEquals(0, GameWorld.elapsedTime);

        // Walking right over the +1 pickup at (4, 8): the coin count rises and the "+1" rises above the hero.
        assertTrue(Game.walkUntil('5', 3000, () -> GameWorld.elapsedTime == 1));
        assertEquals(1, GameWorld.phase);
        assertEquals(1, GameWorld.frameDelta);
        Game.walkUntil('5', 2000, () -> Game.col() >= 12);
        assertEquals(0, GameWorld.phase);

        // The camera follows: further right the map scrolls left.
        Game.walkUntil(Game.RIGHT, 4000, () -> (Integer) Game.field("offsetX") < 0);
        assertTrue((Integer) Game.field("offsetX") < 0);

        // The closed gate at (4, 24) says that three gems are needed; play stops until 5 has paged it through.
        assertTrue(Game.walkUntil('5', 4000, () -> GameWorld.dialogActive));
        assertEquals(GameWorld.getDialogText((byte) 7), GameWorld.dialogText);
        int col = Game.col();
        Game.walkUntil('4', 300, () -> false);
        assertEquals("no walking while the sign speaks", col, Game.col());
        long end = System.currentTimeMillis() + 10000;
        while (GameWorld.dialogActive && System.currentTimeMillis() < end) {
            Game.emu.press('5').sleep(150);
        }
        assertFalse(GameWorld.dialogActive);

        // Pause on the left soft key; it resumes on the left soft key.
        Game.emu.press(Game.LEFT_SOFT);
        assertTrue((Boolean) Game.field("paused"));
        Game.emu.press(Game.LEFT_SOFT);
        assertFalse((Boolean) Game.field("paused"));

        // Once the hero has 10 mana, down to the guard: 9 casts the flash (20 damage, 4 tiles round)
        // on him, which finds him only while he is neither striking nor being struck.
        Game.emu.waitUntil("10 mana", 15000, () -> hero.getMana() >= 10);
        Human guard = GameView.gameState.getEntityAt(0);
        assertEquals(20, guard.getHp());
        Game.go(9, 17);
        Game.emu.waitUntil("the flash fells the guard", 8000, () -> {
            Game.emu.press('9');
            return guard.getHp() <= 0;
        });
        assertTrue("the flash costs 10 mana", hero.getMana() < 10);
        assertFalse("the guard left his post at (14, 14) for the hero",
                guard.getPosition().y == 14 && guard.getPosition().x == 14);
    }
}
