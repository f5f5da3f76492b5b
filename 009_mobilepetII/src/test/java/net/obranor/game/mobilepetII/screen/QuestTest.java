/*
 * Follows the notes task end to end. Task 2 is planted in slot 1, and the hero steps onto a
 * scripted cell of plain 1, which raises a notice and logs event 90. The scriptMask scan after
 * re-entering proves the notes do not come back. Handing them in on plain 3 pays, marks the task
 * done and consumes the log entry.
 */
package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.text.GameState;
import net.obranor.game.mobilepetII.text.TextTables;
import org.junit.Test;

/** Exits to the plains, Peter's task 2 (the lost notes on a tile of plain 1, found once) and its reward. */
public class QuestTest {
    @Test
    public void notesForPeter() {
        Pet p = new Pet().newGame();
        GameScreen c = p.c;
        // Peter has given task 2, as his first talk does
        c.gameState.tasks[0][1] = 2;
        TextTables.secondByteTable[0][3] = 1;
        c.gameState.addTask(TextTables.secondByteTable, 0);
        assertEquals("task 2 runs in slot 1", 2, c.gameState.tasks[1][0]);

        p.exit(0, 3, Pet.LEFT);
        assertEquals("plain 1", 2, TileMap.levelId);
        assertEquals("placed where the table says", 277, c.player.posX);
        // 29 * 16 - 6 = 458 and 19 * 16 - 10 = 294 put the hero just above the cell, so a short
        // DOWN step enters it.
        c.player.setPosition(29 * 16 - 6, 19 * 16 - 10, false); // the notes' cell, (29, 19)
        p.emu.hold(Pet.DOWN, 200);
        p.until("the notes' notice", 3000, () -> c.state == 111);
        assertEquals("取得了[宠物笔记]", 4, GameState.selectedIndex);
        assertEquals("logged", 90, c.eventLog[0]);
        p.until("the notice closes", 5000, () -> c.state == 101);

        // Leaving and coming back reloads plain 1, so the scan below checks its mask as built on
        // re-entry.
        p.exit(0, 3, Pet.LEFT).exit(0, 3, Pet.LEFT);
        assertEquals("plain 1 again", 2, TileMap.levelId);
        for (byte[] column : c.map.scriptMask) {
            for (byte cell : column) {
                assertTrue("no notes left to pick up", cell != 90);
            }
        }
        assertEquals("logged once", 1, c.eventCount);

        p.exit(30, 3, Pet.RIGHT);
        assertEquals("plain 3", 4, TileMap.levelId);
        int money = c.money;
        p.talkTo(c.peter);
        p.until("the reward list", 3000, () -> c.state == 111);
        assertEquals(100, GameState.selectedIndex);
        assertEquals("reward: 10 x 100", money + 1000, c.money);
        assertEquals("task 2 is done", 2, c.gameState.tasks[1][1]);
        assertEquals("the log entry is used up", 0, c.eventCount);
        p.until("the notice closes", 5000, () -> c.state == 101);
    }
}
