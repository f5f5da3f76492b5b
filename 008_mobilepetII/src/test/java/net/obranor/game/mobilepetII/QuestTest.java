/*
 * Walks the first two quests on the maps. The cave gate at the village's left edge refuses him,
 * exits lead through plains 1-3, a talk with kind 18 on plain 3 ends task 1 and writes task 2, the
 * notebook on plain 1 is picked up, and a second talk ends task 2 with a 100 reward. Each step is
 * checked through MapLoader.currentMapId, the task list bytes and canvas fields.
 */
package net.obranor.game.mobilepetII;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level exits, an area gate, and quests 1-2: Mr Bit, the pet notebook, the reward. */
public class QuestTest {
    @Test
    public void gateExitsNotebookAndReward() {
        Pet p = new Pet().newGame();
        MobilePetCanvas c = p.c;
        c.player.x = 4;
        c.player.y = 128;
        p.emu.hold(Pet.LEFT, 400);
        assertEquals("the cave is closed", 1, MapLoader.currentMapId);
        assertEquals("the elder's refusal banner", 1, (int) (Integer) stubs.emulator.Emulator.field(MobilePetCanvas.class, "lockedArea"));

        p.exit(32, 14, Pet.UP);
        assertEquals("plain 1", 2, MapLoader.currentMapId);
        // Two downward exits from plain 1 lead to plain 3, map 4.
        p.exit(96, 14 * 16 - 14, Pet.DOWN).exit(96, 14 * 16 - 14, Pet.DOWN);
        assertEquals("plain 3", 4, MapLoader.currentMapId);
        p.talkTo(p.fighter(18));
        assertEquals("task 1 done", 2, c.gameData.taskList[0][1]);
        assertArrayEquals("task 2: find the notebook", new byte[] { 2, 1, 42, 2, 2, 90, 0 }, c.gameData.taskList[1]);

        p.exit(96, 14, Pet.UP).exit(96, 14, Pet.UP);
        assertEquals("the notebook lies on plain 1", 90, c.map.decorMap[10][8]);
        // Holding Down from here walks him onto the notebook tile checked above.
        c.player.x = 156;
        c.player.y = 112;
        p.emu.hold(Pet.DOWN, 600);
        assertEquals("picked up", 90, c.eventLog[0]);
        assertEquals("its message", 4, TaskManager.selectedTask);

        p.onMap().exit(96, 14 * 16 - 14, Pet.DOWN).exit(96, 14 * 16 - 14, Pet.DOWN);
        int money = c.money;
        p.fighter(18).turnCount = 0;
        p.talkTo(p.fighter(18));
        assertEquals("task 2 done", 2, c.gameData.taskList[1][1]);
        assertEquals("task 3: catch two", 3, c.gameData.taskList[2][0]);
        assertEquals("the reward", money + 100, c.money);
        // Handing in the notebook empties the event log, so eventCount drops to 0.
        assertEquals("the notebook was used up", 0, c.eventCount);
    }
}
