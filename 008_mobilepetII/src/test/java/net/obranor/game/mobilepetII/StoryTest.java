/*
 * Sets task 9 running by hand, then takes exits right and left from the village to forest 2 and on
 * to forest 3, whose entry plays story 2. That story returns him to the village with the crystal
 * logged, three crystals and task 9's byte 2 moved to 50. With task 11 done and task 12 running,
 * the tower exit plays story 3, whose end returns to the title with a new game's single task.
 */
package net.obranor.game.mobilepetII;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Story 2 on first entering forest 3, and story 3 on entering the tower once task 12 runs. */
public class StoryTest {
    @Test
    public void stories2And3() {
        Pet p = new Pet().newGame();
        MobilePetCanvas c = p.c;
        TaskManager.taskCount = 9;
        c.gameData.taskList[8] = new byte[] { 9, 1, 49, 2, 2, 81, 0 }; // the elder sent him to the forest
        // One exit right from the village, then two left, reach forest 2, map 9.
        p.exit(14 * 16 - 12, 144, Pet.RIGHT).exit(4, 96, Pet.LEFT).exit(4, 96, Pet.LEFT);
        assertEquals("forest 2", 9, MapLoader.currentMapId);
        p.exit(4, 96, Pet.LEFT);
        assertEquals("story 2", MobilePetCanvas.STATE_STORY, c.state);
        p.press(Pet.KEY_5).onMap();
        assertEquals("back in the village", 1, MapLoader.currentMapId);
        assertEquals("the forest crystal logged", 81, c.eventLog[c.eventCount - 1]);
        assertEquals("three crystals", 3, c.flags[2][1]);
        assertEquals("the diary moves on", 50, c.gameData.taskList[8][2]);

        TaskManager.taskCount = 12;
        c.gameData.taskList[10] = new byte[] { 11, 2, 52, 2, 2, 81, 0 };
        // Task 11's byte 1 at 2 marks it done, task 12's at 1 marks it running.
        c.gameData.taskList[11] = new byte[] { 12, 1, 53, 0, 0, 20, 0 };
        p.exit(144, 14 * 16 - 14, Pet.DOWN);
        assertEquals("story 3", MobilePetCanvas.STATE_STORY, c.state);
        p.press(Pet.KEY_5).until("the end: the title", 30000, () -> c.state == MobilePetCanvas.STATE_TITLE);
        assertEquals("a new game's tasks", 1, TaskManager.taskCount);
    }
}
