/*
 * Starts a new game through its typed prologue and the hero's speech. It then checks the strategic
 * map's cursor, marches the hero one town and checks how the first Qin army used its turn. The Qin
 * armies' towns are recorded before the march so the turn can be judged afterwards, and contains
 * confirms that a move went only to a neighbour of the old town.
 */
package net.obranor.game.chwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.obranor.game.text.TypewriterText;

/** A new game with its prologue, the strategic map's cursor, a march and the computer's turn. */
public class MapTest {
    @Test
    public void prologueCursorMarchAndComputerTurn() {
        Play p = new Play().toMenu().choose("新游戏");
        // Each FIRE comes only after the text has been typed to STATE_DONE, first for the prologue
        // and then for the speech.
        p.until("the prologue is typed to its end", 25000, () -> TypewriterText.state == TypewriterText.STATE_DONE);
        p.press(Play.FIRE).until("the hero's speech", 3000, () -> TypewriterText.state == TypewriterText.STATE_TYPING);
        p.until("the speech is typed", 10000, () -> TypewriterText.state == TypewriterText.STATE_DONE);
        p.press(Play.FIRE).until("the strategic map", 3000, () -> Play.state() == GameCanvas.ST_MAP);

        assertEquals("the hero starts on town 18", 18, GameManager2.currentIndex);
        // 7 and 1 step the cursor forward and back through the neighbours: 17, then 15, then 17
        // again.
        assertEquals("the cursor is on the first neighbour, town 17", 17, p.canvas().cursorTown());
        p.press('7');
        assertEquals("7 moves it to the next, town 15", 15, p.canvas().cursorTown());
        p.press('1');
        assertEquals("1 moves it back", 17, p.canvas().cursorTown());

        // The three Qin armies' towns before the march, so it can be told afterwards whether the
        // first one moved.
        int[] cities = new int[3];
        for (int i = 0; i < 3; i++) {
            cities[i] = GameManager2.armies[i].getCurrentCity();
        }
        p.press('6').until("the march", 2000, () -> Play.state() == GameCanvas.ST_MARCH);
        // The computer's turn may end on the map or lead straight to a taunt or a battle, so any
        // of the three ends the wait.
        p.until("the hero's army arrives and the Qin move", 15000, () -> Play.state() == GameCanvas.ST_MAP
                || Play.state() == GameCanvas.ST_TAUNT || Play.state() == GameCanvas.ST_BATTLE);
        assertEquals("the hero holds town 17", 17, GameManager2.currentIndex);
        assertEquals(17, GameManager2.armies[3].getCurrentCity());
        assertEquals("the first Qin army had the turn", 0, GameManager2.armyIndex);
        boolean moved = GameManager2.armies[0].getCurrentCity() != cities[0];
        // eventCode 4 is accepted as the case where the army stayed where it was.
        assertTrue("it marched, or held when it had no target", moved || GameManager.eventCode == 4);
        if (moved) {
            int town = GameManager2.armies[0].getCurrentCity();
            assertTrue("it went to a neighbour", contains(GameManager2.territories[cities[0]].getNeighbors(), town));
        }
    }

    /**
     * Linear search of a neighbour list; each byte is widened to int for the comparison.
     */
    private static boolean contains(byte[] values, int value) {
        for (byte v : values) {
            if (v == value) return true;
        }
        return false;
    }
}
