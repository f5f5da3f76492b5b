package net.obranor.game.mobilepetII.screen;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.map.TileMap;
import stubs.emulator.Emulator;

/**
 * The steps the job tests share: start the MIDlet as the emulator does, pass the splash, start a
 * game from the title through the opening and the prelude, walk, talk and fight as a player.
 */
class Pet {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Emulator emu = Emulator.start("net.obranor.game.mobilepetII.gameMidlet", "/device/009_mobilepetII.xml");
    GameScreen c;

    Pet press(int key) {
        emu.press(key);
        emu.sleep(60);
        return this;
    }

    Pet until(String what, long ms, BooleanSupplier condition) {
        emu.waitUntil(what, ms, condition);
        return this;
    }

    Object get(String field) {
        return Emulator.field(c, field);
    }

    /** Past the logos (their frame counter moved on) and the loading bar, to the title menu. */
    Pet toTitle() {
        until("the splash", 5000, () -> emu.current() instanceof SplashCanvas);
        SplashCanvas s = (SplashCanvas) emu.current();
        s.frame = 60;
        until("the title", 40000, () -> emu.current() instanceof GameScreen && ((GameScreen) emu.current()).state == 103);
        c = (GameScreen) emu.current();
        return this;
    }

    /** New game: the opening text (5 speeds it and turns its pages), then the prelude (cut short), to the village. */
    Pet newGame() {
        toTitle().press(FIRE).until("the opening", 3000, () -> c.state == 106);
        long end = System.currentTimeMillis() + 40000;
        while (c.state != 101 && System.currentTimeMillis() < end) {
            if (c.state == 109 && GameScreen.animFrame > 80 && !c.hpBar.active) {
                press('5');
            } else if (c.state == 106) {
                press('5');
            } else if (c.state == 100 && c.fatherActor != null) {
                Emulator.setField(c.fatherActor, "tokenIndex", 3); // the father's script at its stop
            }
            emu.sleep(50);
        }
        return onMap();
    }

    Pet onMap() {
        return until("the map", 20000, () -> c.state == 101 && !c.dirty);
    }

    /** Reads a dialogue to its end (or to a yes/no): 5 speeds the typing and turns each page. */
    Pet readDialog() {
        long end = System.currentTimeMillis() + 30000;
        while (c.state == 110 && System.currentTimeMillis() < end) {
            Emulator.setField(c, "delayMs", 0L); // the typing sped up, as 5 does
            if ((Boolean) get("flag")) {
                press('5'); // a full page waits for 5
            }
            emu.sleep(20);
        }
        return this;
    }

    /** Stands just below a sprite and talks to it (5), reading all it says. */
    Pet talkTo(Sprite npc) {
        onMap();
        c.player.setPosition(npc.posX, npc.posY + 12, false);
        emu.hold(UP, 150);
        emu.sleep(200);
        press('5').until("the dialogue", 3000, () -> c.state == 110);
        return readDialog();
    }

    /** Puts the hero beside an exit cell and walks into it until the level changes. */
    Pet exit(int col, int row, int key) {
        byte level = TileMap.levelId;
        for (int i = 0; i < 20 && TileMap.levelId == level && c.state == 101; i++) {
            c.player.setPosition(col * 16 + (key == LEFT ? 14 : key == RIGHT ? -20 : 4), row * 16 + (key == DOWN ? -12 : 8), false);
            emu.hold(key, 300);
            emu.sleep(100);
        }
        emu.sleep(300);
        return this;
    }

    /** Walks up into a monster standing above until the battle starts. */
    Pet battle(Sprite monster) {
        for (int i = 0; i < 10 && c.state != 107; i++) {
            onMap();
            monster.forward = 0;
            c.player.setPosition(monster.posX, monster.posY + 14, false);
            emu.hold(UP, 300);
            emu.sleep(100);
        }
        return until("the battle", 3000, () -> c.state == 107);
    }

    /** Keeps both fighters alive until the pet's gauge is full (its long wait cut to the last step), then opens the fight menu (5). */
    Pet battleMenu() {
        long end = System.currentTimeMillis() + 20000;
        while (c.battlers[0].weight != 33 && c.state == 107 && System.currentTimeMillis() < end) {
            c.battlers[0].priority = c.battlers[0].maxPriority;
            c.battlers[1].priority = c.battlers[1].maxPriority;
            if (c.battlers[0].weight < 32) {
                c.battlers[0].weight = 32;
            }
            emu.sleep(20);
        }
        press('5');
        return until("the menu slides in", 5000, () -> net.obranor.game.mobilepetII.battle.Combat.roundTimer >= 1);
    }

    /** Calls one of the screen's own private methods, as the game would. */
    Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = GameScreen.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(c, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
