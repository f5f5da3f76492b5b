package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.Human;

/** Play on the first map: an energy pickup with its "+n" banner, the heal potion, the sign's dialogue, a door. */
public class PickupDoorTest {

    @Test
    public void pickupsSignDoor() {
        Game.start();
        Game.newGame();
        Human hero = Game.hero();

        // Energy (+1) two steps to the left: taken on touch, the banner rises and goes.
        Game.walkUntil(GameCanvas.KEY_DIGIT_4, 3000, () -> GameState.stepCount > 0);
        assertEquals(1, GameState.stepCount);
        assertEquals("the +1 banner", 1, GameState.mode);
        assertEquals(1, GameState.moveDelta);
        Game.emu.waitUntil("the banner has risen", 3000, () -> GameState.mode == 0);

        // The heal potion gives back 50 HP.
        hero.setHealth(40);
        Game.go(12, 6);
        Game.walkUntil(GameCanvas.KEY_DIGIT_4, 2000, () -> hero.getHealth() > 40);
        assertEquals(90, hero.getHealth());

        // The sign by the castle: too few gems, so it speaks; 5 pages through and closes it.
        Game.go(6, 11);
        Game.walkUntil(GameCanvas.KEY_DIGIT_5, 2000, () -> GameState.hasPendingText);
        assertEquals(GameState.getStoryText((byte) 7), GameState.pendingText);
        for (int i = 0; i < 100 && GameState.hasPendingText; i++) {
            Game.emu.press(GameCanvas.KEY_DIGIT_5);
        }
        assertFalse(GameState.hasPendingText);

        // The door at the bottom leads to the second map.
        Game.go(7, 11);
        Game.go(7, 14);
        Game.walkUntil(GameCanvas.KEY_DIGIT_7, 10000, () -> GameState.stage == 1);
        assertEquals(1, GameState.stage);
        Game.waitForPlay();
        assertEquals("the hero of the second map", 3, Game.col());
    }
}
