package net.obranor.game.odysseus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import net.obranor.game.actor.Human;
import stubs.emulator.Emulator;

/** What the 002 tests share: the emulator start, the keys, the ways into play, and test-only records. */
class Game {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;
    static Emulator emu;

    /** Starts the MIDlet and waits until the menu has been painted. */
    static Emulator start() {
        emu = Emulator.start("net.obranor.game.odysseus.GameMidlet", "/device/002_obranor.xml");
        emu.waitUntil("the menu", 15000, () -> GameState.getPhase() == 0);
        return emu.sleep(300);
    }

    static GameCanvas canvas() {
        return (GameCanvas) emu.current();
    }

    static Human hero() {
        return GameCanvas.gameState == null ? null : GameCanvas.gameState.getPlayer();
    }

    static Object field(String name) {
        return Emulator.field(canvas(), name);
    }

    /** Waits through loading until a level is built and playing. */
    static void waitForPlay() {
        emu.waitUntil("a level in play", 30000, () -> GameState.getPhase() == 5 && hero() != null
                && ((Integer) field("screenState")) == 3);
    }

    /** Menu "new game", loading, then the crawl and the prologue skipped. */
    static void newGame() {
        emu.press(SELECT);
        emu.waitUntil("the title crawl", 30000, () -> GameState.getPhase() == 14);
        emu.press(GameCanvas.KEY_DIGIT_5);
        emu.press(LEFT_SOFT);
        waitForPlay();
    }

    /** Menu "continue" (the second entry while a record store exists). */
    static void continueGame() {
        emu.press(GameCanvas.KEY_DIGIT_4).press(SELECT);
        waitForPlay();
    }

    /** Test code only: the game's BuyFlag record, as if every unlock had been paid. */
    static void paid() {
        GameState.loadBuyFlag(); // makes the store, which saveBuyFlag first deletes
        GameState.purchased = 3;
        GameState.saveBuyFlag();
    }

    /** Test code only: a save record in the layout GameState.loadState reads. */
    static void save(int stage, int[] held, int[] used, boolean battle) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(stage);
        out.writeInt(held.length);
        for (int code : held) out.writeInt(code);
        out.writeInt(used.length);
        for (int code : used) out.writeInt(code);
        out.writeInt(0);
        out.writeBoolean(battle);
        RecordStore store = RecordStore.openRecordStore("OBRANOR_WILLIAM", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Holds a key until the condition holds (or the time runs out), then lets go. */
    static boolean walkUntil(int key, long ms, java.util.function.BooleanSupplier done) {
        canvas().keyPressed(key);
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            emu.sleep(20);
        }
        canvas().keyReleased(key);
        emu.sleep(100);
        return done.getAsBoolean();
    }

    /** Walks to (row, col), rows first, each leg until the hero gets there or is stopped. */
    static void go(int row, int col) {
        walkUntil(row > row() ? GameCanvas.KEY_DIGIT_7 : GameCanvas.KEY_DIGIT_1, 8000, () -> row() == row);
        walkUntil(col > col() ? GameCanvas.KEY_DIGIT_5 : GameCanvas.KEY_DIGIT_4, 8000, () -> col() == col);
    }

    static int row() {
        return hero().getPosition().x;
    }

    static int col() {
        return hero().getPosition().y;
    }
}
