/*
 * Walks the title menu in one run. It checks the loaded resources, toggles both settings and reads
 * one back from its record store, and visits help. It then starts a new game and pauses it from
 * the phone's side. Finally it quits through the pause menu and the exit item. Play.choose finds
 * menu items by their label, and the waits poll the game's state.
 */
package net.obranor.game.chwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.obranor.game.actor.ActorManager;
import net.obranor.game.actor2.MapManager;
import net.obranor.game.media.SoundPlayer;

/** Loading, the title menu, settings, help, pause and resume, and leaving the game. */
public class StartTest {
    @Test
    public void menuSettingsHelpPauseAndExit() throws Exception {
        Play p = new Play().toMenu();
        assertNotNull("the sprite sheets are loaded", ActorManager.images[4]);
        assertNotNull("the hero's template is loaded", MapManager.getHuman(GameManager.ID_PLAYER));
        assertNotNull("the pickups are loaded", MapManager.getFixity(GameManager.ITEM_ID_21));
        // menuItems is a private field read by reflection; without a save it lacks the continue
        // entry.
        assertFalse("no save yet, so no continue", java.util.Arrays.asList((String[]) stubs.emulator.Emulator.field(p.canvas(), "menuItems")).contains("继续游戏"));

        p.choose("设置").until("settings", 2000, () -> Play.state() == GameCanvas.ST_SETTINGS);
        // The first settings row toggles item tips, and this FIRE turns them off.
        p.press(Play.FIRE);
        assertFalse("item tips off", GameManager.settingEnabled);
        // Setting the field to true and reloading shows that the false comes from the stored
        // setting and not from memory.
        GameManager.settingEnabled = true;
        GameManager.loadSettings();
        assertFalse("item tips are kept in their record store", GameManager.settingEnabled);
        p.press(Play.DOWN).press(Play.FIRE);
        assertFalse("sound off", SoundPlayer.enabled);
        // FIRE turns sound back on, then UP and FIRE turn item tips back on, so both end enabled.
        p.press(Play.FIRE).press(Play.UP).press(Play.FIRE);
        assertTrue(GameManager.settingEnabled && SoundPlayer.enabled);
        p.press(Play.SOFT_RIGHT).until("back at the menu", 2000, () -> Play.state() == GameCanvas.ST_MENU);

        p.choose("帮助").until("help", 2000, () -> Play.state() == GameCanvas.ST_HELP);
        p.press(Play.FIRE).until("back at the menu", 2000, () -> Play.state() == GameCanvas.ST_MENU);

        p.newGame();
        // pauseApp and startApp are called on the MIDlet the way the phone would call them,
        // outside any key press.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue("the phone pauses the game", GameManager.paused);
        // The cursor slot is noted so that a 7 pressed while paused can be shown to move nothing.
        int slot = p.canvas().cursorSlot;
        p.press('7');
        assertEquals("paused: the cursor stays", slot, p.canvas().cursorSlot);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        assertFalse("and resumes it", GameManager.paused);
        p.press('7');
        assertTrue("resumed: the cursor moves", slot != p.canvas().cursorSlot);

        // The first SOFT_RIGHT opens the pause menu, and the second returns to the title.
        p.press(Play.SOFT_RIGHT);
        assertTrue("the pause menu", GameManager.paused);
        p.press(Play.SOFT_RIGHT).until("back at the menu", 2000, () -> Play.state() == GameCanvas.ST_MENU);
        // The thread is taken before quitting, while the canvas is still the current screen.
        Thread thread = (Thread) stubs.emulator.Emulator.field(p.canvas(), "thread");
        p.choose("退出").until("the game has quit", 5000, () -> !(p.emu.current() instanceof GameCanvas));
        p.until("its thread has ended", 2000, () -> !thread.isAlive());
    }
}
