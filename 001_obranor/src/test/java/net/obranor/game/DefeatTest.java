package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.emulator.Emulator;

/** A lost battle saves and returns to the title. */
public class DefeatTest {
    @Test
    public void defeatSavesAndReturnsToTheTitle() throws Exception {
        Play p = new Play().continueAt(5, 1, 2, 1);
        p.walk(Play.LEFT, "the enemy's column", () -> Play.x() <= 8);
        p.walk(Play.DOWN, "the enemy", () -> GameProgress.getState() == 9);
        p.until("the cards", 10000, () -> GameProgress.moveCount == 1);
        Emulator.setField(Play.hero(), "hp", 1);
        p.pressUntil(Play.FIRE, "the defeat", () -> GameProgress.moveCount == 3);
        p.press(Play.FIRE);
        assertEquals("the title", 0, GameProgress.getState());
        assertTrue(GameProgress.hasSave());
    }
}
