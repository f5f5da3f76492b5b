package net.obranor.game.chwar;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import net.obranor.game.actor2.Human;
import stubs.emulator.Emulator;

/**
 * The steps the job tests share: start the MIDlet as the emulator does, get to the title menu,
 * start a game and walk the hero to a fight with the keys a player uses.
 */
class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Emulator emu = Emulator.start("net.obranor.game.chwar.GameMidlet", "/device/005_game.xml");

    GameCanvas canvas() {
        return (GameCanvas) emu.current();
    }

    static byte state() {
        return GameManager.getState();
    }

    Play until(String what, long ms, BooleanSupplier condition) {
        emu.waitUntil(what, ms, condition);
        return this;
    }

    /** Presses a key and waits until the game's frame has taken it. */
    Play press(int key) {
        Object screen = emu.current();
        emu.press(key);
        long end = System.currentTimeMillis() + 3000;
        while (screen instanceof GameCanvas && (Integer) Emulator.field(screen, "pendingKey") != 0
                && System.currentTimeMillis() < end) {
            emu.sleep(10);
        }
        emu.sleep(30);
        return this;
    }

    Play press(char key) {
        return press((int) key);
    }

    /** From the map or a battle: the pause menu, then the title. */
    Play quitToMenu() {
        long end = System.currentTimeMillis() + 8000;
        while (!GameManager.paused && System.currentTimeMillis() < end) {
            press(SOFT_RIGHT).emu.sleep(200);
        }
        return press(SOFT_RIGHT).toMenu();
    }

    Play toMenu() {
        return until("the title menu", 20000, () -> state() == GameCanvas.ST_MENU);
    }

    /** Chooses the title menu item with this label. */
    Play choose(String item) {
        String[] items = (String[]) Emulator.field(canvas(), "menuItems");
        int index = java.util.Arrays.asList(items).indexOf(item);
        while (canvas().menuIndex != index) {
            press(DOWN);
        }
        return press(FIRE);
    }

    /** A new game, its prologue skipped, on the strategic map. */
    Play newGame() {
        toMenu().choose("新游戏").until("the prologue", 5000, () -> state() == GameCanvas.ST_STORY);
        return press(SOFT_RIGHT).until("the strategic map", 5000, () -> state() == GameCanvas.ST_MAP);
    }

    /** From the map: marches the hero on the town under the cursor after moving it steps times. */
    Play march(int steps) {
        for (int i = 0; i < steps; i++) {
            press('7');
        }
        return press('6');
    }

    /** A new game, then town 17 and on to town 13 (held by the Qin), until a fight starts. */
    Play toBattle() {
        newGame().march(0).until("the first march and the computer's turn", 15000,
                () -> state() == GameCanvas.ST_MAP || state() == GameCanvas.ST_TAUNT || state() == GameCanvas.ST_BATTLE);
        if (state() == GameCanvas.ST_MAP) {
            march(1);
        }
        until("a battle", 15000, () -> state() == GameCanvas.ST_TAUNT || state() == GameCanvas.ST_BATTLE);
        press(FIRE);
        return until("the fight", 5000, () -> state() == GameCanvas.ST_BATTLE);
    }

    Human hero() {
        return canvas().manager.getHero();
    }

    /** The living computer-led unit nearest to the hero, or null. */
    Human nearestEnemy() {
        Human best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Object o : canvas().manager.getUnits()) {
            Human unit = (Human) o;
            int d = distance(unit);
            if (unit.isAlive() && d < bestDistance) {
                best = unit;
                bestDistance = d;
            }
        }
        return best;
    }

    int distance(Human unit) {
        return Math.max(Math.abs(unit.getPosition().row - hero().getPosition().row),
                Math.abs(unit.getPosition().col - hero().getPosition().col));
    }

    /** Walks the hero at the unit with the direction keys until it stands within reach. */
    Play approach(Human unit, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (distance(unit) > 2 && System.currentTimeMillis() < end) {
            int dr = unit.getPosition().row - hero().getPosition().row;
            int dc = unit.getPosition().col - hero().getPosition().col;
            int key = Math.abs(dr) > Math.abs(dc) ? (dr < 0 ? UP : DOWN) : (dc < 0 ? LEFT : RIGHT);
            if (state() != GameCanvas.ST_BATTLE) break;
            emu.hold(key, 300);
        }
        return this;
    }

    /** Fights the nearest enemies until kills have fallen or the time runs out. */
    Play fight(int kills, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameManager.killCount < kills && state() == GameCanvas.ST_BATTLE && System.currentTimeMillis() < end) {
            Human enemy = nearestEnemy();
            if (enemy == null) {
                emu.sleep(200);
                continue;
            }
            approach(enemy, 4000);
            if (state() == GameCanvas.ST_BATTLE) {
                press(FIRE).emu.sleep(150);
            }
        }
        return this;
    }

    /** Writes the game's own revive purchase flag, as a paid order would. */
    static void payRevive() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CHWar", true);
        byte[] paid = { 1 };
        if (store.getNumRecords() > 0) {
            store.setRecord(1, paid, 0, 1);
        } else {
            store.addRecord(paid, 0, 1);
        }
        store.closeRecordStore();
    }
}
