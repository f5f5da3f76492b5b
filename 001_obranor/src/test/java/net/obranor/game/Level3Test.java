/*
 * Continues level 3 in its dark room and checks by screen pixels that the lamp lights it. It then
 * plays the guards' scene and checks the scene does not run twice. Last, it takes the exit and
 * reads back the first int of the saved record.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Floor two: a dark room lit by its lamp, the guards' scene, and the way out to the next level, saved. */
public class Level3Test {
    @Test
    public void lampLightsTheRoomAndTheExitSaves() throws Exception {
        Play p = new Play().continueAt(3, 1, 2, 1);
        // shouldContinue stays false until the lamp is reached; here it marks the room as dark.
        assertFalse("dark", GameProgress.shouldContinue);
        // The pause lets a frame be drawn before the pixel at (30, 60) is read.
        p.sleep(200);
        assertEquals("outside the spotlight", 0, p.pixel(30, 60));
        p.walk(Play.RIGHT, "the lamp", () -> GameProgress.shouldContinue);
        p.sleep(300);
        assertEquals("lit", 0xB89858, p.pixel(30, 60));

        p.walk(Play.UP, "the guards' scene", () -> GameProgress.getState() == 13);
        p.until("a guard speaks", 8000, () -> GameProgress.penalty == 12);
        p.pressUntil(Play.FIRE, "the end of the scene", () -> GameProgress.getState() == 8);
        // The scene's tile (10, 18) is emptied, so walking over it again does not start it.
        assertEquals("the scene played once", 0, Play.at(10, 18));

        p.walk(Play.UP, "the exit", () -> GameProgress.currentLevel == 4);
        p.until("the next level", 10000, () -> !GameCanvas.transitioning);
        assertTrue(GameProgress.restoring);
        RecordStore rs = RecordStore.openRecordStore("BookOfDeath", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The record opens with the level as an int, the same layout Play.continueAt writes, so 4
        // is the new level.
        assertEquals("saved at the level's start", 4, in.readInt());
    }
}
