/*
 * Checks game rules by calling BattleRules and GameData directly, on one game started in
 * @BeforeClass and shared by every test. JUnit fixes no order for test methods, so tests that
 * rewrite the task list end with gameData.reset(), and each one sets up the fields it reads.
 */
package net.obranor.game.mobilepetII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: exp and money, quest conditions and catch counts, a bad save. */
public class RulesTest {
    static Pet p;
    static MobilePetCanvas c;

    @BeforeClass
    public static void start() {
        p = new Pet().newGame();
        c = p.c;
    }

    /**
     * Builds a monster from the first map sprite with the given size and level; it is only used as
     * a target and never placed on the map.
     */
    private static Sprite monster(int size, int level) {
        Sprite m = new Sprite(c.mapSprites[0], (byte) 30);
        m.size = size;
        m.strength = level;
        return m;
    }

    @Test
    public void expCarriesOverSeveralLevelsAndMoneyStopsAtZero() {
        Sprite pet = new Sprite(c.mapSprites[0], (byte) 22);
        pet.strength = 1;
        pet.setTarget(monster(11, 20));
        // One call must carry the exp over two level thresholds, as the numbers below trace.
        BattleRules.grantExperience(pet, c);
        // (4 * 20 + 1) * (5 + 5 * 3) = 1620 exp: 400 to level 2, 900 to level 3, 320 left
        assertEquals(3, pet.strength);
        assertEquals(320, pet.lives);

        c.money = 10;
        // A defeat takes money, but from 10 it must stop at 0; p.onMap() then waits for the map
        // again.
        BattleRules.onDefeat(pet, c);
        assertEquals("money never goes below 0", 0, c.money);
        p.onMap();
    }

    @Test
    public void questsWaitForTheirConditionAndExactCatchCount() {
        c.gameData.handleEvent(c.menuButton, c.petSprite);
        assertEquals("the elder starts nothing before task 5 ends", 1, TaskManager.taskCount);
        assertEquals("one line while task 1 runs", 1, c.gameData.taskId);

        TaskManager.taskCount = 3;
        // Task 3 is set by hand; its byte 1 at 1 marks it running, and 2 later marks it done.
        c.gameData.taskList[2] = new byte[] { 3, 1, 43, 1, 1, 1, 2 };
        c.itemSlots[0][0] = 1;
        c.itemSlots[1][0] = 2;
        // Ball 2 holding kind 2 leaves one catch counted; once it also holds kind 1 the count
        // reaches two, the task ends and both balls are emptied.
        c.gameData.handleEvent(c.extraButton, c.petSprite);
        assertEquals("one of two caught: still running", 1, c.gameData.taskList[2][1]);
        c.itemSlots[1][0] = 1;
        c.gameData.handleEvent(c.extraButton, c.petSprite);
        assertEquals("two caught: done", 2, c.gameData.taskList[2][1]);
        assertEquals("the balls are handed over", 0, c.itemSlots[0][0] + c.itemSlots[1][0]);
        // reset() undoes the hand-set tasks for the other tests that share this game.
        c.gameData.reset();
    }

    @Test
    public void theVillagesItemStaysInTheVillage() {
        p.exit(32, 14, Pet.UP);
        assertEquals("plain 1", 2, MapLoader.currentMapId);
        assertTrue("no village item (35 at row 10, column 10) on plain 1", c.map.collisionMap[10][10] != 35);
        p.exit(32, 14, Pet.UP).onMap();
    }

    @Test
    public void aLoggedItemWaitsForItsTask() {
        TaskManager.taskCount = 3;
        c.gameData.taskList[1] = new byte[] { 4, 1, 44, 2, 2, 81, 0 };
        c.gameData.taskList[2] = new byte[] { 2, 0, 42, 2, 2, 90, 0 }; // the notebook's task, not yet started
        // eventCount 2 makes the first two log entries, crystal 81 and notebook 90, count.
        c.eventLog = new byte[] { 81, 90, 0, 0, 0 };
        c.eventCount = 2;
        c.gameData.handleEvent(c.extraButton, c.petSprite);
        assertEquals("the crystal ends its task", 2, c.gameData.taskList[1][1]);
        // Starting the notebook's task lets the entry logged earlier finish it on the next check.
        c.gameData.taskList[2][1] = 1;
        c.gameData.handleEvent(c.extraButton, c.petSprite);
        assertEquals("the notebook, logged earlier, ends its task", 2, c.gameData.taskList[2][1]);
        c.gameData.reset();
    }

    @Test
    public void continueSurvivesABrokenSave() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("gameinfo", true);
        // Three zero bytes stored in "gameinfo" make a record of the wrong size.
        rs.addRecord(new byte[3], 0, 3); // a task list of the wrong size
        rs.closeRecordStore();
        // Pause menu, one step down and fire leads to the title; RIGHT and FIRE there is continue,
        // which must fall back to a fresh game.
        p.press(Pet.SOFT_LEFT).press(Pet.DOWN).press(Pet.FIRE);
        p.until("the title", 3000, () -> c.state == MobilePetCanvas.STATE_TITLE);
        p.press(Pet.RIGHT).press(Pet.FIRE).onMap();
        assertEquals("a fresh game's money", 500, c.money);
        assertEquals("a fresh game's first task", 1, c.gameData.taskList[0][0]);
    }
}
