/*
 * Plays the forest ending after planting story state directly: nextTaskSlot plus a flag in
 * firstByteTable make addTask give the wanted task without any talks. Pet.exit then chains the
 * forest levels, and the crowd scene returns the hero to the village with three crystals. With
 * tasks 11 and 12 given, the tower exit plays the ending (state 115), which ends at the title
 * (103) with a fresh game.
 */
package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;

import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.text.GameState;
import net.obranor.game.mobilepetII.text.TextTables;
import org.junit.Test;
import stubs.emulator.Emulator;

/** The forest: the crowd cut-scene on first reaching forest 5, then the ending text on the way to the tower. */
public class EndingTest {
    @Test
    public void crowdSceneAndEnding() {
        Pet p = new Pet().newGame();
        GameScreen c = p.c;
        // the story at task 9, the forest opened (slot 8)
        GameState.nextTaskSlot = 8;
        TextTables.firstByteTable[3][3] = 1;
        c.gameState.addTask(TextTables.firstByteTable, 3);
        p.exit(31, 3, Pet.RIGHT);
        assertEquals("forest 1", 9, TileMap.levelId);
        p.exit(29, 3, Pet.RIGHT).exit(29, 3, Pet.RIGHT);
        assertEquals("forest 3", 11, TileMap.levelId);
        p.exit(3, 20, Pet.DOWN);
        // Either state counts as the scene having started.
        p.until("the crowd scene", 3000, () -> c.state == 114 || c.state == 108);
        assertEquals("played on forest 5", 13, TileMap.levelId);
        p.until("back in the village", 20000, () -> c.state == 101);
        assertEquals(1, TileMap.levelId);
        assertEquals("three crystals", 3, c.bagItems[2][1]);
        assertEquals(81, c.eventLog[c.eventCount - 1]);

        // tasks 11 (the tower opened) and 12 given
        TextTables.firstByteTable[4][3] = 1;
        TextTables.firstByteTable[5][3] = 1;
        GameState.nextTaskSlot = 10;
        c.gameState.addTask(TextTables.firstByteTable, 4);
        c.gameState.addTask(TextTables.firstByteTable, 5);
        p.exit(3, 30, Pet.DOWN);
        assertEquals("the ending instead of the tower", 115, c.state);
        p.until("the ending's text", 60000, () -> {
            // Zeroed on every poll rather than once, so every page of the ending's text types at
            // once.
            Emulator.setField(c, "delayMs", 0L);
            return c.state == 103;
        });
        assertEquals("a fresh game after it", 500, c.money);
    }
}
