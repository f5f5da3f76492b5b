/*
 * Calls GameState and GeoPoint directly, with no emulator. The stack checks push gems and then try
 * altar codes against them.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import net.obranor.game.actor.Human;
import net.obranor.geo.GeoPoint;

/** The rules the jobs rest on: altar order, the stage-8 pick-up, the stage-change throttle, the purchase gates. */
public class RulesTest {

    @Before
    public void clean() {
        GameState.resetAll();
        // lastTriggerTime is zeroed so the first scheduleStage of a test is not dropped for
        // falling within five seconds of an earlier one.
        GameState.lastTriggerTime = 0;
    }

    @Test
    public void altarsTakeOnlyTheTopGemAndStage8PicksThemBack() {
        GameState.pushCode(GameState.ACTION_ATTACK);        // 31008, its altar is 31043
        GameState.pushCode(GameState.ACTION_DEFEND_DONE);   // 31009, its altar is 31038
        // A code is consumed only when it is the altar of the top gem: with 31009 on top, FLASH
        // fails until SKILL_DONE has taken 31009.
        assertFalse("not the top gem", GameState.tryConsumeCode(GameState.ACTION_FLASH));
        assertFalse("no such pair", GameState.tryConsumeCode(GameState.ACTION_HEAL));
        assertTrue(GameState.tryConsumeCode(GameState.ACTION_SKILL_DONE));
        assertTrue(GameState.tryConsumeCode(GameState.ACTION_FLASH));
        assertEquals(0, GameState.codeStackSize);
        // Consumed gems go onto usedStack in the order they were taken.
        assertArrayEquals(new int[] {31009, 31008}, new int[] {GameState.usedStack[0], GameState.usedStack[1]});

        // On stage 8, pushing a gem already in usedStack takes it out of that list, so two entries
        // become one, leaving 31008.
        GameState.stage = 8;
        GameState.pushCode(31009);
        assertEquals(1, GameState.usedStackSize);
        assertEquals("the picked gem leaves the altar list", 31008, GameState.usedStack[0]);
    }

    @Test
    public void oneStageChangeInFiveSeconds() {
        GameState.scheduleStage((byte) 3);
        assertTrue(GameState.dialogPending);
        GameState.dialogPending = false;
        GameState.scheduleStage((byte) 4);
        assertFalse("dropped", GameState.dialogPending);
        assertEquals(3, GameState.stage);
        // Moving the trigger time back 5001 ms opens the window, so only changes more than 5000 ms
        // apart go through.
        GameState.lastTriggerTime -= 5001;
        GameState.scheduleStage((byte) 4);
        assertEquals(4, GameState.stage);
    }

    @Test
    public void orderScreenAtThreeFiveSevenGemsUntilPaid() {
        GameState state = new GameState();
        state.setPlayer(new Human());
        // Each case is {purchased, gems held, expected phase}: three gems need purchased of at
        // least 1, five at least 2, seven 3, or the phase turns to 15; for example {1, 5, 15}.
        int[][] cases = {{0, 2, 5}, {0, 3, 15}, {1, 3, 5}, {1, 5, 15}, {2, 7, 15}, {3, 7, 5}};
        for (int[] c : cases) {
            GameState.purchased = (byte) c[0];
            GameState.codeStackSize = c[1];
            // The phase is reset to 5 so that a 15 from the previous case does not carry over.
            GameState.setPhase((byte) 5);
            state.updateInRange(0, 0, 10, 10);
            assertEquals("paid " + c[0] + ", gems " + c[1], c[2], GameState.getPhase());
        }
    }

    @Test
    public void negativeCoordinatesConvertBackUnchanged() {
        assertEquals(-3, new GeoPoint(-3, 0).getLatitude());
    }
}
