package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.GameData;
import net.obranor.game.actor.Human;
import net.obranor.game.actor.MapArray;

/** Stage 8 with all seven gems: onto the altars, last found first; the princess wakes (stage-9 cut-scene); the boss fight. */
public class BossTest {
    static final int[] GEMS = {31009, 31027, 31028, 31029, 31030, 31008, 31010};

    static int tile(int row, int col) {
        return GameData.getMapArray().getTileValueAt(MapArray.TYPE_THREE, row, col, 0);
    }

    @Test
    public void altarsCutSceneBoss() throws Exception {
        Game.start();
        Game.paid();
        Game.save(8, GEMS, new int[0], false);
        Game.continueGame();
        assertEquals(8, GameState.stage);

        // The altars stand in a row; each takes the gem on top of the stack, so right to left.
        for (int i = 6; i >= 0; i--) {
            Game.go(13, 2 + 3 * i);
            Game.emu.hold(GameCanvas.KEY_DIGIT_1, 100).hold(GameCanvas.KEY_DIGIT_6, 200).sleep(200);
            assertEquals("gem " + i + " placed", 7 - i, GameState.usedStackSize);
            assertEquals("the gem stands on its altar", GEMS[i], tile(12, 2 + 3 * i));
        }
        assertEquals(0, GameState.codeStackSize);

        // To the princess: the stage-9 cut-scene.
        Game.go(13, 10);
        Game.go(5, 10);
        Game.go(5, 11);
        Game.walkUntil(GameCanvas.KEY_DIGIT_1, 3000, () -> GameState.stage == 9);
        Game.emu.waitUntil("the intro scene", 10000, () -> (Integer) Game.field("screenState") == 4);
        Game.emu.waitUntil("the hero has walked up", 10000, () -> (Byte) Game.field("scenePhase") == 3);
        assertEquals("stopped by the princess", 6, Game.row());
        for (int i = 0; i < 400 && !GameState.battleActive; i++) {
            Game.emu.press(GameCanvas.KEY_DIGIT_5);
        }
        assertTrue("the dialogue ends in battle", GameState.battleActive);

        // Back on stage 8: gems on the altars, the princess awake with her hint, the boss at (17, 4), who attacks.
        Game.waitForPlay();
        assertEquals(8, GameState.stage);
        assertEquals(31037, tile(4, 11));
        assertEquals(31009, tile(12, 2));
        Human boss = GameCanvas.gameState.getCharacterAt(GameCanvas.gameState.getCharacterCount() - 1);
        assertEquals(21004, boss.getTypeId());
        assertEquals("the vampire's hint", GameState.getStoryText((byte) 16), GameState.pendingText);
        for (int i = 0; i < 100 && GameState.hasPendingText; i++) {
            Game.emu.press(GameCanvas.KEY_DIGIT_5);
        }
        Game.emu.waitUntil("the boss hits the hero", 15000, () -> Game.hero().getHealth() < 100);
    }
}
