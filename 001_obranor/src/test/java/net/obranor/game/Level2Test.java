/*
 * Continues level 2, walks into the wrong pillar and confirms its restart, then checks the level
 * is reloaded with the heroine back at column 10. She walks to the pillar again and this time
 * dismisses its prompt. The lever opens the first door, and a pushed pillar opens the second. The
 * test then finds the mummy in the stage table and passes when it has closed in or the battle has
 * started.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.obranor.actor.Fighter;

/** Floor one: the wrong pillar's restart prompt, a lever and a pushed pillar opening locked doors; an enemy gives chase. */
public class Level2Test {
    @Test
    public void leverAndPillarOpenTheDoors() throws Exception {
        Play p = new Play().continueAt(2, 1, 2, 1);
        // Penalty 11 is the prompt this pillar raises; FIRE on it starts a transition, and the
        // level is back once restoring shows while no transition runs.
        p.walk(Play.LEFT, "the wrong pillar", () -> GameProgress.penalty == 11);
        p.pressUntil(Play.FIRE, "the restart", () -> GameCanvas.transitioning);
        p.until("the level again", 10000, () -> GameProgress.restoring && !GameCanvas.transitioning);
        assertEquals("back at the start", 10, Play.x());
        p.until("the title slid past", 10000, () -> !GameProgress.restoring).readOn();
        p.walk(Play.LEFT, "the wrong pillar", () -> GameProgress.penalty == 11);
        // SOFT_RIGHT leaves the prompt without restarting, so the walk goes on from here.
        p.pressUntil(Play.SOFT_RIGHT, "the prompt dismissed", () -> GameProgress.penalty == 0);

        p.walk(Play.RIGHT, "the lever", () -> GameProgress.getState() == 15);
        p.pressUntil(Play.FIRE, "the camera on the door", () -> GameProgress.getState() == 14);
        p.until("the first door open", 10000, () -> Play.at(10, 20) == 0 && Play.free());

        p.walk(Play.LEFT, "the door's gap", () -> Play.x() <= 12);
        // The pillar is pushed from (11, 15) until its id 31008 stands at (11, 11); the second
        // door waits for that.
        p.walk(Play.UP, "the pillar on its plate", () -> Play.at(11, 11) == 31008);
        assertEquals("the pillar left its place", 0, Play.at(11, 15));
        p.until("the second door open", 10000, () -> Play.at(14, 8) == 0 && Play.free());
        p.walk(Play.RIGHT, "the second gap", () -> Play.x() >= 14);

        // get() throws if no fighter of type 21003 is in the table, failing the test there.
        Fighter mummy = (Fighter) GameProgress.stageTable.values().stream()
                .filter(f -> ((Fighter) f).getUnitType() == 21003).findFirst().get();
        // A Manhattan distance; row is set against Play.x() and col against Play.y(), since x()
        // returns the row. Mummy at row 20, col 2 and heroine at (14, 8) gives 6 + 6 = 12.
        int far = Math.abs(mummy.positionRef().row - Play.x()) + Math.abs(mummy.positionRef().col - Play.y());
        p.walk(Play.UP, "the far side", () -> Play.y() < 8);
        // With far at 12, this passes once the distance drops below 6, or as soon as the battle
        // starts.
        p.until("the mummy coming", 10000, () -> GameProgress.getState() == 9
                || Math.abs(mummy.positionRef().row - Play.x()) + Math.abs(mummy.positionRef().col - Play.y()) < far - 6);
        p.until("the battle", 15000, () -> GameProgress.getState() == 9);
        assertTrue(GameProgress.otherStage == mummy);
    }
}
