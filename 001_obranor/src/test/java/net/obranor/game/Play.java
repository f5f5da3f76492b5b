package net.obranor.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import net.obranor.actor.Fighter;
import net.obranor.actor.MapArray;
import net.obranor.actor.MapManager;
import stubs.emulator.Emulator;

/**
 * The steps every job test shares: start the MIDlet as the emulator does, get to the title, and
 * walk the heroine about with the keys a player would use.
 */
class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int POUND = '#', KEY_0 = '0';

    final Emulator emu = Emulator.start("net.obranor.game.GameMidlet", "/device/001_obranor.xml");

    /** Past the logos and the music prompt, to the title with its menu shown. */
    Play toMenu(boolean music) {
        until("the music prompt", 15000, () -> GameProgress.getState() == 3);
        press(music ? UP : DOWN).press(FIRE);
        until("the title", 3000, () -> GameProgress.getState() == 0);
        return press(FIRE);
    }

    /** Moves the title menu right to the item with this index and chooses it. */
    Play choose(int item) {
        while ((Integer) Emulator.field(canvas(), "mainMenuIndex") != item) {
            press(RIGHT).until("the menu slide", 3000, () -> !(Boolean) Emulator.field(canvas(), "slidingNext"));
        }
        return press(FIRE);
    }

    /**
     * Stores the record a save at the start of this level holds (cards as type, damage, count
     * triples), then continues it from the title menu.
     */
    Play continueAt(int level, int... cards) throws Exception {
        return continueAt(level, new int[] {-1}, cards);
    }

    /**
     * As above, with the masks that end the record: {-1} before any room of the level is visited,
     * {0, 0, 0, 0} once every door, lever and pillar of the room has been used.
     */
    Play continueAt(int level, int[] masks, int... cards) throws Exception {
        toMenu(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(cards.length / 3);
        for (int i = 0; i < cards.length; i += 3) {
            out.writeInt(cards[i]);
            out.writeInt(cards[i + 1]);
            out.writeInt(0);
            out.writeInt(cards[i + 2]);
        }
        for (int mask : masks) {
            out.writeInt(mask);
        }
        RecordStore rs = RecordStore.openRecordStore("BookOfDeath", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        GameProgress.hasSave();
        choose(1);
        return until("the level is shown", 20000, Play::free);
    }

    /** The map takes steps: no message, curtain, title or other state in the way. */
    static boolean free() {
        return GameProgress.getState() == 8 && GameProgress.penalty == 0 && !GameCanvas.transitioning
                && !GameProgress.restoring;
    }

    /** Holds a direction in short presses, whenever the map takes steps, until the condition holds. */
    Play walk(int key, String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("walking did not reach " + what + " " + where());
            }
            if (free()) {
                emu.hold(key, 150);
            } else {
                emu.sleep(50);
            }
        }
        return this;
    }

    /** Presses fire until the open message or dialogue has gone. */
    Play readOn() {
        return pressUntil(FIRE, "the message has gone", () -> GameProgress.penalty == 0);
    }

    Play pressUntil(int key, String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("pressing did not reach " + what + " " + where());
            }
            press(key).sleep(100);
        }
        return this;
    }

    Play press(int key) {
        emu.press(key);
        return this;
    }

    Play sleep(long ms) {
        emu.sleep(ms);
        return this;
    }

    Play until(String what, long ms, BooleanSupplier condition) {
        emu.waitUntil(what, ms, condition);
        return this;
    }

    GameCanvas canvas() {
        return (GameCanvas) emu.current();
    }

    static Fighter hero() {
        return GameProgress.currentStage;
    }

    static int x() {
        return hero().positionRef().row;
    }

    static int y() {
        return hero().positionRef().col;
    }

    /** What stands on the map at tile (x, y): an object's id on its first cell, -1 on the rest, 0 if nothing. */
    static int at(int x, int y) {
        return MapManager.getMapData().getCellValue(MapArray.LAYER_PLACE, y, x, 0);
    }

    /** Screen pixel colour, without alpha. */
    int pixel(int x, int y) {
        return emu.screen().getRGB(x, y) & 0xFFFFFF;
    }

    static String where() {
        return "(state " + GameProgress.getState() + ", penalty " + GameProgress.penalty
                + (hero() != null ? ", at " + x() + "," + y() : "") + ")";
    }
}
