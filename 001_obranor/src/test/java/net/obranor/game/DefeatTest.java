/*
 * Continues a level-2 save whose room masks are all zero, walks to the mummy (unit type 21003)
 * and, once the heroine may move, replaces GameProgress.rng with a Random seeded by SEED so the
 * fight follows dice RulesTest shows her losing with. It then shoots until moveCount is 3, asserts
 * the mummy still has hp, and checks that one FIRE leads to state 0. The store's version, read by
 * saves() before and after, must grow.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import net.obranor.actor.Fighter;

/** A heroine who only shoots loses to the mummy; the lost battle saves and returns to the title. */
public class DefeatTest {
    /** Dice the rules test shows her losing with, whichever side moves first. */
    static final long SEED = 20;

    /**
     * Opens the existing BookOfDeath store only to read its version, which RMS raises on each
     * change, and closes it again.
     */
    static int saves() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("BookOfDeath", false);
        int version = rs.getVersion();
        rs.closeRecordStore();
        return version;
    }

    @Test
    public void defeatSavesAndReturnsToTheTitle() throws Exception {
        Play p = new Play().continueAt(2, new int[] {0, 0, 0, 0}, 1, 2, 1);
        p.walk(Play.UP, "the pillar's row", () -> Play.y() <= 14);
        p.walk(Play.RIGHT, "the open door's column", () -> Play.x() >= 15);
        p.walk(Play.UP, "the mummy", () -> GameProgress.getState() == 9);
        Fighter mummy = GameProgress.otherStage;
        assertEquals(21003, mummy.getUnitType());
        p.until("the heroine's move", 15000, () -> GameProgress.moveCount == 1 && GameProgress.isPlayerMove && GameProgress.mode == 0);
        int saved = saves();
        // Seeded only now, so dice spent on the walk and the battle's opening do not shift the
        // sequence that decides the loss.
        GameProgress.rng = new Random(SEED);
        p.pressUntil(Play.FIRE, "the defeat", () -> GameProgress.moveCount == 3);
        assertTrue("the mummy stands", mummy.getHpValue() > 0);
        p.press(Play.FIRE);
        assertEquals("the title", 0, GameProgress.getState());
        assertTrue("saved", saves() > saved);
    }
}
