package net.obranor.game.odysseus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import net.obranor.game.human.Human;
import stubs.emulator.Emulator;

/** What the 003 tests share: the emulator start, the keys, the ways into play, and test-only records. */
class Game {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;
    static Emulator emu;

    /** Starts the MIDlet and waits until the menu has been painted. */
    static Emulator start() {
        emu = Emulator.start("net.obranor.game.odysseus.GameMidlet", "/device/003_game.xml");
        emu.waitUntil("the menu", 15000, () -> GameSession.getSceneState() == 0);
        return emu.sleep(200);
    }

    static GameCanvas canvas() {
        return (GameCanvas) emu.current();
    }

    static Object field(String name) {
        return Emulator.field(canvas(), name);
    }

    static int state() {
        return GameSession.getSceneState();
    }

    /** The play sub-state: 3 is play, 4 to 11 the cut-scenes. */
    static int scene() {
        return (Integer) field("sceneState");
    }

    static Human hero() {
        return GameCanvas.game == null ? null : GameCanvas.game.getPlayer();
    }

    static void waitState(String what, int state) {
        emu.waitUntil(what, 20000, () -> state() == state);
    }

    /** Waits until map number map is built and its play (or its cut-scene) runs. */
    static void waitMap(int map) {
        try {
            // mapChanged first: while it is set, the last map's session is still up
            emu.waitUntil("map " + map, 20000, () -> !GameSession.mapChanged && state() == 5
                    && GameSession.mapState == map && scene() >= 2 && hero() != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": state " + state() + ", map " + GameSession.mapState
                    + ", scene " + scene());
        }
        emu.sleep(300);
    }

    /** Menu "new game" (no save yet), the intro skipped, the Circe dialog skipped, the voyage text skipped: map 1. */
    static void newGameToMap1() {
        emu.press(SELECT);
        waitState("the intro", 14);
        emu.press(SELECT);
        waitMap(0);
        emu.waitUntil("the Circe dialog", 5000, () -> scene() == 4);
        skipScene();
        storyToNextMap(1);
    }

    /** Map changes less than 5 s apart are dropped (GameSession.enterMap): waits them out. */
    static void afterMapChangeWait() {
        emu.waitUntil("5 s since the last map change", 6000, () -> System.currentTimeMillis() - GameSession.lastChangeTime > 5000);
    }

    /** -22 skips each step of a cut-scene until it has left it. */
    static void skipScene() {
        int scene = scene();
        for (int i = 0; i < 8 && state() == 5 && scene() == scene; i++) {
            emu.press(RIGHT_SOFT).sleep(200);
        }
    }

    /** The voyage screen: fire stops the scroll, fire ends the text, then the next map loads. */
    static void storyToNextMap(int map) {
        waitState("the voyage screen", 15);
        afterMapChangeWait();
        emu.waitUntil("the voyage text", 10000, () -> {
            if (state() == 15) emu.press(SELECT);
            return state() != 15;
        });
        waitMap(map);
    }

    /** Holds a key until done holds (or ms run out), then lets go. */
    static boolean walkUntil(int key, long ms, BooleanSupplier done) {
        canvas().keyPressed(key);
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            emu.sleep(20);
        }
        canvas().keyReleased(key);
        emu.sleep(100);
        return done.getAsBoolean();
    }

    /** Presses fire until done holds or ms run out. */
    static boolean attackUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            emu.press(SELECT);
        }
        return done.getAsBoolean();
    }

    /** Key 0 five times within a second: the invincibility toggle. */
    static void cheat() {
        for (int i = 0; i < 6; i++) {
            emu.press(48);
        }
    }

    static int row() {
        return hero().getPosition().row;
    }

    static int col() {
        return hero().getPosition().col;
    }

    /** Test code only: the game's BuyFlag record, as if every unlock had been paid. */
    static void paid() {
        GameSession.loadBuyFlag(); // makes the store, which saveBuyFlag first deletes
        GameSession.buyFlag = 3;
        GameSession.saveBuyFlag();
    }

    /** Test code only: a save record in the layout GameSession.loadState reads. */
    static void save(int stage, int map, int weapon, int[] items, int chapter, boolean birdMet) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(stage);
        out.writeByte(map);
        out.writeUTF("null");
        out.writeInt(40);
        out.writeInt(25);
        out.writeInt(0); // progress
        out.writeInt(0); // hp: 0 keeps the full hp
        out.writeInt(50); // mp
        out.writeInt(chapter);
        out.writeInt(1); // hp potions
        out.writeInt(1); // mp potions
        out.writeBoolean(birdMet);
        out.writeByte(weapon);
        for (int item : items) out.writeByte(item);
        for (int i = 0; i < 17; i++) {
            out.writeInt(-10);
            out.writeInt(-10);
        }
        RecordStore store = RecordStore.openRecordStore("OBRANOR_ODYSSUESII", true);
        if (store.getNumRecords() == 0)
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        else
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Menu "continue" (the first entry while a record store exists). */
    static void continueGame(int map) {
        emu.press(SELECT);
        waitMap(map);
    }

    /** Turns toward foe (a short step) and strikes, until foe is down or ms run out. */
    static boolean fight(Human foe, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (foe.getFacing() != Human.STATE_DEAD && foe.getFacing() != Human.STATE_DYING
                && System.currentTimeMillis() < end) {
            int dr = foe.getPosition().row - row(), dc = foe.getPosition().col - col();
            int key = Math.abs(dc) > Math.abs(dr) ? (dc > 0 ? RIGHT : LEFT) : (dr > 0 ? DOWN : UP);
            emu.hold(key, 60);
            emu.press(SELECT).press(SELECT);
        }
        emu.sleep(300);
        return foe.getFacing() == Human.STATE_DEAD || foe.getFacing() == Human.STATE_DYING;
    }
}
