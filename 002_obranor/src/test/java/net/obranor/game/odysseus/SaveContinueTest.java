/*
 * Plays a new game: it takes the first gem and goes through the door to stage 1, where the level
 * load writes the save. It then pauses, resumes and leaves for the menu, which now offers
 * continue. Continuing must bring back stage 1 and gem 31009.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** A level load saves; the pause menu resumes or leaves; "continue" restores the stage and the gems. */
public class SaveContinueTest {

    @Test
    public void saveAtDoorPauseContinue() {
        Game.start();
        Game.newGame();
        Game.walkUntil(GameCanvas.KEY_DIGIT_5, 3000, () -> Game.col() == 11);
        Game.emu.hold(GameCanvas.KEY_DIGIT_6, 200);
        assertEquals(1, GameState.codeStackSize);
        Game.go(13, 11);
        Game.go(13, 14);
        Game.walkUntil(GameCanvas.KEY_DIGIT_7, 10000, () -> GameState.stage == 1);
        Game.waitForPlay();

        Game.emu.press(Game.RIGHT_SOFT);
        assertTrue("paused", (Boolean) Game.field("paused"));
        // A black pixel at the screen centre marks the pause screen.
        assertEquals("the pause screen", 0, Game.emu.sleep(200).screen().getRGB(88, 100) & 0xffffff);
        Game.emu.press(Game.RIGHT_SOFT);
        assertFalse("resumed", (Boolean) Game.field("paused"));
        // From the pause screen, LEFT_SOFT leaves play for the menu.
        Game.emu.press(Game.RIGHT_SOFT).press(Game.LEFT_SOFT);
        assertEquals("left for the menu", 0, GameState.getPhase());
        String[] items = (String[]) Game.field("menuItems");
        assertEquals("\u7ee7\u7eed\u6e38\u620f", items[1]);
        Game.emu.sleep(300);
        // The stack is empty before continuing, so the gem found afterwards comes from the saved
        // record, not from memory.
        assertEquals("the menu clears the play state", 0, GameState.codeStackSize);

        Game.continueGame();
        assertEquals("the saved stage", 1, GameState.stage);
        assertEquals(1, GameState.codeStackSize);
        assertEquals(31009, GameState.codeStack[0]);
    }
}
