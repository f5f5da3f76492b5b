package net.obranor.game.mobilepetII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: continue, save, exit to the title; then continue the save from the title. */
public class PauseSaveTest {
    @Test
    public void saveThenContinueFromTitle() {
        Pet p = new Pet().newGame();
        MobilePetCanvas c = p.c;
        p.press(Pet.SOFT_LEFT);
        assertEquals("paused", MobilePetCanvas.STATE_PAUSE_MENU, c.state);
        p.press(Pet.FIRE).onMap();

        c.money = 1234;
        c.petSprite.strength = 6;
        p.press(Pet.SOFT_LEFT).press(Pet.DOWN).press(Pet.DOWN).press(Pet.FIRE);
        assertTrue("saved", GameRecords.isSaveAvailable(null));
        p.press(Pet.DOWN).press(Pet.FIRE); // the cursor went back to the top after saving
        p.until("back at the title", 3000, () -> c.state == MobilePetCanvas.STATE_TITLE);
        assertEquals("a fresh game's money", 500, c.money);

        p.press(Pet.RIGHT).press(Pet.FIRE).onMap();
        assertEquals("the saved money", 1234, c.money);
        assertEquals("the saved pet level", 6, c.petSprite.strength);
        assertEquals("task 1 still runs", 1, c.gameData.taskList[0][1]);
        assertEquals("in the village", 1, MapLoader.currentMapId);
    }
}
