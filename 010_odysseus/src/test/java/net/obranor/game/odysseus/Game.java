package net.obranor.game.odysseus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import net.obranor.game.actor.Human;
import stubs.emulator.Emulator;

/** What the 010 tests share: the emulator start, the keys, the ways into play, and test-only records. */
class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static Emulator emu;

    /** Starts ViewMidlet, sees the logo slide in, and waits until the menu has been painted. */
    static Emulator start() {
        emu = Emulator.start("net.obranor.game.odysseus.ViewMidlet", "/device/010_odysseus.xml");
        emu.waitUntil("the logo in the middle", 5000, () -> scene() == -1 && (Integer) field("logoX") > 0);
        emu.waitUntil("the menu", 15000, () -> scene() == 0);
        return emu.sleep(300);
    }

    static GameView view() {
        return (GameView) emu.current();
    }

    static Human hero() {
        GameWorld w = GameView.gameState;
        return w == null ? null : w.getCurrentEntity();
    }

    static Object field(String name) {
        return Emulator.field(view(), name);
    }

    static int loadStage() {
        return (Integer) field("loadStage");
    }

    static int phase() {
        return (Byte) field("phase");
    }

    static int scene() {
        return GameWorld.getSceneState();
    }

    /** Waits through loading until a level is built and playing. */
    static void waitForPlay() {
        emu.waitUntil("a level in play", 30000, () -> scene() == 5 && hero() != null && loadStage() == 3);
    }

    /** Menu "new game", loading, then the crawl and the intro dialogue skipped. */
    static void newGame() {
        emu.press('5');
        emu.waitUntil("the story crawl", 30000, () -> scene() == 14);
        emu.press('5');
        emu.waitUntil("the intro dialogue", 3000, () -> scene() == 1);
        emu.press(RIGHT_SOFT);
        waitForPlay();
    }

    /** Menu "continue" (the second entry while a record store exists). */
    static void continueGame() {
        chooseContinue();
        waitForPlay();
    }

    static void chooseContinue() {
        while ((Integer) field("selectedIndex") != 1) {
            emu.press('4');
        }
        // Every menu frame clears the "continue" flag, and frames are painted on the timer's thread:
        // the key goes in just after a frame, well before the next one.
        long frame = (Long) field("lastPaintTime");
        emu.waitUntil("a menu frame", 2000, () -> (Long) field("lastPaintTime") != frame);
        emu.sleep(15).press('5');
    }

    /** Test code only: a save record in the layout GameWorld.loadGame reads. */
    static void save(int mode, int[] held, int[] placed, boolean goal) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(mode);
        out.writeInt(held.length);
        for (int id : held) out.writeInt(id);
        out.writeInt(placed.length);
        for (int id : placed) out.writeInt(id);
        out.writeInt(0);
        out.writeBoolean(goal);
        write("OBRANOR_WILLIAM", bytes.toByteArray());
    }

    /** Test code only: the game's BuyFlag record, as if that many unlocks had been paid. */
    static void paid(int tier) throws Exception {
        write("BuyFlag", new byte[] {(byte) tier});
    }

    private static void write(String name, byte[] record) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // none yet
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    /** Holds a key until the condition holds (or the time runs out), then lets go. */
    static boolean walkUntil(int key, long ms, BooleanSupplier done) {
        view().keyPressed(key);
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            emu.sleep(20);
        }
        view().keyReleased(key);
        emu.sleep(100);
        return done.getAsBoolean();
    }

    /** The hero's tile: the hero's Point holds the column in x and the row in y. */
    static int row() {
        return hero().getPosition().y;
    }

    static int col() {
        return hero().getPosition().x;
    }

    /** Walks to (row, col), rows first, each leg until the hero gets there or is stopped. */
    static void go(int row, int col) {
        walkUntil(row > row() ? '7' : '1', 8000, () -> row() == row);
        walkUntil(col > col() ? '5' : '4', 8000, () -> col() == col);
    }
}
