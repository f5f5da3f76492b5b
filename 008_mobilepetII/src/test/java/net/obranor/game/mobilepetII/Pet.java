package net.obranor.game.mobilepetII;

import java.util.function.BooleanSupplier;

import stubs.emulator.Emulator;

/**
 * The steps the job tests share: start the MIDlet as the emulator does, start a game from the
 * title, walk the hero with the keys a player would use, talk, fight.
 */
class Pet {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_5 = '5', KEY_9 = '9';

    final Emulator emu = Emulator.start("net.obranor.game.mobilepetII.gameMidlet", "/device/008_mobilepetII.xml");
    final MobilePetCanvas c = (MobilePetCanvas) emu.current();

    Pet press(int key) {
        emu.press(key);
        return this;
    }

    Pet until(String what, long ms, BooleanSupplier condition) {
        emu.waitUntil(what, ms, condition);
        return this;
    }

    /** Past the splash and logo (shortened), to the title. */
    Pet toTitle() {
        MobilePetCanvas.animationValue = 159;
        return until("the title", 10000, () -> c.state == MobilePetCanvas.STATE_TITLE);
    }

    /** New game from the title: story 1 (5 speeds the typing), then the village. */
    Pet newGame() {
        toTitle().press(FIRE).until("story 1", 3000, () -> c.state == MobilePetCanvas.STATE_STORY);
        return press(KEY_5).onMap();
    }

    Pet onMap() {
        return until("the map", 30000, () -> c.state == MobilePetCanvas.STATE_MAP && !c.paused);
    }

    /** Reads a dialog to its end: 5 turns each page; the typing is sped up as 5 would. */
    Pet readDialog() {
        until("a dialog", 3000, () -> c.state == MobilePetCanvas.STATE_DIALOG);
        long end = System.currentTimeMillis() + 60000;
        while (c.state == MobilePetCanvas.STATE_DIALOG && System.currentTimeMillis() < end) {
            if ((Boolean) Emulator.field(MobilePetCanvas.class, "textPaused")) {
                press(KEY_5);
            }
            Emulator.setField(c, "idleTimer", 10L);
            emu.sleep(30);
        }
        return this;
    }

    /** Walks down into an NPC standing below, presses 5 and reads what it says. */
    Pet talkTo(Sprite npc) {
        onMap();
        c.player.x = npc.x;
        c.player.y = npc.y - 20;
        emu.hold(DOWN, 400);
        until("touching " + npc.kind, 3000, () -> c.player.talking);
        press(KEY_5).readDialog();
        emu.sleep(200);
        return onMap().press(LEFT);
    }

    /** Puts the hero before an exit and walks into it until the level changes (or a story starts). */
    Pet exit(int x, int y, int key) {
        byte level = MapLoader.currentMapId;
        for (int i = 0; i < 40 && MapLoader.currentMapId == level && c.state != MobilePetCanvas.STATE_STORY; i++) {
            if (c.state == MobilePetCanvas.STATE_BATTLE) {
                c.battleFighters[1].health = 0; // a monster in the way: win at once
            }
            onMap();
            c.player.x = x;
            c.player.y = y;
            emu.hold(key, 200);
        }
        emu.sleep(300);
        return this;
    }

    Sprite fighter(int kind) {
        for (Sprite s : c.fighters) {
            if (s.kind == kind) {
                return s;
            }
        }
        throw new AssertionError("no fighter of kind " + kind + " here");
    }

    /** Walks down into a monster until the battle starts (after any message it shows first). */
    Pet battle(Sprite monster) {
        for (int i = 0; i < 10 && c.state != MobilePetCanvas.STATE_BATTLE; i++) {
            onMap();
            c.player.x = monster.x;
            c.player.y = monster.y - 24;
            emu.hold(DOWN, 500);
            emu.sleep(300);
        }
        return until("the battle", 3000, () -> c.state == MobilePetCanvas.STATE_BATTLE);
    }

    /** Keeps both fighters alive until the pet's charge is full, then opens the battle menu. */
    Pet battleMenu() {
        long end = System.currentTimeMillis() + 20000;
        while (c.battleFighters[0].tick < 21 && c.state == MobilePetCanvas.STATE_BATTLE && System.currentTimeMillis() < end) {
            c.battleFighters[0].health = c.battleFighters[0].maxHp;
            c.battleFighters[1].health = c.battleFighters[1].maxHp;
            emu.sleep(50);
        }
        press(KEY_5).until("the menu slides in", 3000, () -> BattleRules.skillTimer >= 1);
        return this;
    }
}
