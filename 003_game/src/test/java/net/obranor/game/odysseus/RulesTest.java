/*
 * Checks GameSession's rules by calling its static methods directly instead of by play. The setup
 * writes a save record on map 1, continues it once for the whole class and pauses, so nothing
 * moves while the tests rewrite mapState, stage and lastChangeTime. Every test shares that one
 * session, so the two map tests clear mapChanged when they finish. The tests cover the 5-second
 * gap between map changes, the exit table for each map and side, a full save and load, and a
 * pickup that only the hero can take.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import net.obranor.game.human.Actor;
import net.obranor.game.human.Board;
import net.obranor.game.human.Human;
import net.obranor.game.human.Position;

/** The rules the jobs rest on: map changes 5 s apart, the exits of each map, the save record's round
 *  trip, and pickups taken by the hero alone. */
public class RulesTest {

    @BeforeClass
    public static void toMap1() throws Exception {
        Game.start();
        Game.save(0, 1, 0, new int[] {1, 0, 0}, 1, true);
        Game.continueGame(1);
        Game.emu.press(Game.LEFT_SOFT); // paused: the world stands still
    }

    @Test
    public void mapChangesAreFiveSecondsApart() {
        // Zero makes the last change look long past, so the first enterMap goes through.
        GameSession.lastChangeTime = 0L;
        GameSession.mapState = 4;
        GameSession.savedPositions[5] = null;
        GameSession.enterMap((byte) 5, null, new Position(3, 7));
        assertEquals(5, GameSession.mapState);
        assertEquals("the position is kept for the map left", 7, GameSession.savedPositions[4].col);
        GameSession.enterMap((byte) 4, null, new Position(1, 1));
        assertEquals("a second change at once is dropped", 5, GameSession.mapState);
        assertNull(GameSession.savedPositions[5]);
        // Moving the stamp back 5001 ms puts the last change just over the 5-second gap, so this
        // call is accepted.
        GameSession.lastChangeTime -= 5001;
        GameSession.enterMap((byte) 4, null, null);
        assertEquals(4, GameSession.mapState);
        GameSession.mapChanged = false;
    }

    @Test
    public void exitsFollowTheChapterAndTheSide() {
        GameSession.stage = 1;
        // Each row is {map before, side passed to handleKey, map expected after}. For example,
        // side 4 on map 4 leads to map 7.
        int[][] exits = {{4, 0, 5}, {4, 4, 7}, {4, 6, 6}, {4, 2, 4}, {5, 4, 4}, {5, 0, 5}, {6, 2, 4}, {7, 0, 4}};
        for (int[] e : exits) {
            // Each round pushes the last change 6000 ms back, so that the 5-second rule never
            // drops an exit under test.
            GameSession.lastChangeTime -= 6000;
            GameSession.mapState = (byte) e[0];
            GameSession.handleKey((byte) e[1], new Position(0, 0));
            assertEquals("map " + e[0] + " side " + e[1], e[2], GameSession.mapState);
        }
        GameSession.stage = 0;
        GameSession.mapState = 3;
        GameSession.lastChangeTime -= 6000;
        GameSession.handleKey((byte) 6, new Position(0, 0));
        assertEquals("the blood pool's map has no exit", 3, GameSession.mapState);
        GameSession.mapChanged = false;
    }

    @Test
    public void saveRecordRoundTrip() {
        GameSession.stage = 2;
        GameSession.mapState = 10;
        GameSession.mapName = null;
        GameSession.level = 2;
        GameSession.items[2] = 1;
        GameSession.counterA = 3;
        GameSession.savedPositions[9] = new Position(5, 6);
        GameSession.saveState();
        // reset clears the session, so each value asserted below can come only from loadState.
        GameSession.reset();
        assertNull(GameSession.savedPositions[9]);
        GameSession.loadState();
        assertEquals(2, GameSession.stage);
        assertEquals(10, GameSession.mapState);
        assertNull("\"null\" reads back as no name", GameSession.mapName);
        assertEquals(2, GameSession.level);
        assertEquals(1, GameSession.items[2]);
        assertEquals(3, GameSession.counterA);
        assertEquals(6, GameSession.savedPositions[9].col);
        // Slot 8 was never set, so it went out as -10 and comes back as null.
        assertNull("-10 is an empty slot", GameSession.savedPositions[8]);
    }

    @Test
    public void onlyTheHeroPicksUp() {
        Human ghost = Board.createHuman(21002).copy();
        Actor bottle = Board.createActor(31010).copy();
        GameCanvas.game.registerActor(bottle);
        int bottles = GameSession.counterA;
        // Attaching a non-hero unit must leave both the counter and the registered bottle
        // unchanged. Attaching the hero afterwards must take the bottle.
        bottle.attach(ghost);
        assertEquals("a ghost leaves the bottle", bottles, GameSession.counterA);
        assertNotNull(GameCanvas.game.getActor(bottle.getHash()));
        bottle.attach(Game.hero());
        assertEquals(bottles + 1, GameSession.counterA);
        assertEquals(1, GameSession.flagState);
        assertNull("taken off the map", GameCanvas.game.getActor(bottle.getHash()));
    }
}
