package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.Human;

/** The boss fight on stage 8: the seventh gem taken back ends it; the stage-9 end scene, the final screen, the menu. */
public class EndingTest {

    @Test
    public void lastGemEndSceneFinal() throws Exception {
        Game.start();
        Game.paid();
        Game.save(8, new int[] {31009, 31027, 31028, 31029, 31030, 31008}, new int[] {31010}, true);
        Game.continueGame();
        Human boss = GameCanvas.gameState.getCharacterAt(0);
        assertEquals(21004, boss.getTypeId());

        // The boss may knock the hero about on the way, so try again until the gem is taken.
        for (int i = 0; i < 10 && GameState.codeStackSize < 7; i++) {
            Game.go(13, 11);
            Game.emu.hold(GameCanvas.KEY_DIGIT_1, 100).hold(GameCanvas.KEY_DIGIT_6, 200).sleep(300);
        }
        Game.emu.waitUntil("the end scene", 10000, () -> (Integer) Game.field("screenState") == 5);
        assertEquals(9, GameState.stage);
        for (int i = 0; i < 400 && GameState.getPhase() != 9; i++) {
            Game.emu.press(GameCanvas.KEY_DIGIT_5);
        }
        assertEquals("the final screen", 9, GameState.getPhase());
        assertFalse(GameState.battleActive);
        Game.emu.sleep(200).press(GameCanvas.KEY_DIGIT_5);
        assertEquals("the menu", 0, GameState.getPhase());
    }
}
