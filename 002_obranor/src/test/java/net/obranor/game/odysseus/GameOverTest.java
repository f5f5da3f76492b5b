package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.Human;

/** A hero out of health dies: game over, and 5 goes back to the menu. */
public class GameOverTest {

    @Test
    public void heroFallsGameOver() {
        Game.start();
        Game.newGame();
        Human hero = Game.hero();
        hero.setHealth(5);
        Game.go(10, 9);
        Game.walkUntil(GameCanvas.KEY_DIGIT_7, 15000, () -> GameState.getPhase() == 7);
        assertEquals("game over", 7, GameState.getPhase());
        assertEquals(Human.STATE_DEAD, hero.getState());
        Game.emu.press(GameCanvas.KEY_DIGIT_5);
        assertEquals("the menu", 0, GameState.getPhase());
    }
}
