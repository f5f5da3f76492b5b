package net.obranor.game.odysseus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import net.obranor.game.human.Human;
import stubs.emulator.Emulator;

/** What the 007 tests share: the emulator start, the keys, the ways into play, and test-only records. */
class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int K0 = 48, K1 = 49, K3 = 51, K4 = 52, K5 = 53, K6 = 54, K7 = 55, K8 = 56, K9 = 57, HASH = 35;
    static Emulator emu;

    /** Starts the MIDlet and waits through the logo to the menu. */
    static Emulator start() {
        emu = Emulator.start("net.obranor.game.odysseus.GameMidlet", "/device/007_game.xml");
        emu.waitUntil("the menu", 20000, () -> mode() == 0);
        return emu.sleep(300);
    }

    static GameCanvas canvas() {
        return (GameCanvas) emu.current();
    }

    static int mode() {
        return GameController.getMode();
    }

    static Object field(String name) {
        return Emulator.field(canvas(), name);
    }

    static int gameState() {
        return (Integer) field("gameState");
    }

    static int phase() {
        return (Byte) field("phase");
    }

    static Human hero() {
        return GameCanvas.controller == null ? null : GameCanvas.controller.getHero();
    }

    /** Whether the last frame holds a pixel of that colour (each placeholder has its own). */
    static boolean shows(int rgb) {
        java.awt.image.BufferedImage shot = emu.screen();
        for (int y = 0; y < shot.getHeight(); y++)
            for (int x = 0; x < shot.getWidth(); x++)
                if ((shot.getRGB(x, y) & 0xffffff) == rgb) return true;
        return false;
    }

    static void waitUntil(String what, long ms, BooleanSupplier done) {
        emu.waitUntil(what, ms, done);
    }

    /** Menu "new game", loading, the story skipped: the first cut-scene on stage 0. */
    static void newGame() {
        if (GameController.hasSaveStores()) {
            // "new game" is the second entry, and asks before it overwrites
            emu.press(K4).press(FIRE);
            waitUntil("the overwrite question", 5000, () -> mode() == 16);
            emu.press(LEFT_SOFT);
        } else {
            emu.press(FIRE);
        }
        waitUntil("the story screen", 30000, () -> mode() == 14);
        emu.press(K5);
        waitUntil("stage 0's cut-scene", 30000, () -> mode() == 5 && gameState() == 4);
    }

    /** Test code only: loads stage in chapter as a stage exit would, and waits for its first frames. */
    static void jump(int chapter, int stage) {
        GameController.chapter = (byte) chapter;
        GameController.stage = (byte) stage;
        GameController.pendingSend = true;
        if (mode() == 15) {
            // from the sailing map, as its end does
            GameController.scrolling = true;
            GameController.setMode((byte) 5);
        }
        waitUntil("the reload starts", 5000, () -> !GameController.pendingSend);
        waitUntil("stage " + stage + " loaded", 30000, () -> Game.gameState() >= 3 && hero() != null);
        emu.sleep(300);
    }

    /** Holds a key until the condition holds (or the time runs out), then lets go. */
    static boolean hold(int key, long ms, BooleanSupplier done) {
        canvas().keyPressed(key);
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            emu.sleep(20);
        }
        canvas().keyReleased(key);
        emu.sleep(100);
        return done.getAsBoolean();
    }

    static int row() {
        return hero().getPosition().y;
    }

    static int col() {
        return hero().getPosition().x;
    }

    /** Test code only: the game's BuyFlag record, as if every chapter had been paid. */
    static void paid() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeByte(3);
        RecordStore store = RecordStore.openRecordStore("BuyFlag", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }
}
