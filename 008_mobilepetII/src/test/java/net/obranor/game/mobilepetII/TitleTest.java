/*
 * Starts the MIDlet without skipping the splash and checks the splash and logo by one pixel's
 * color each. It then works the title menu with RIGHT and FIRE: continue with no save stays on the
 * title, help pages down through four pages, about opens and pages back, and LEFT with FIRE quits.
 * No step resets the menu cursor, so each RIGHT count depends on where the previous step left it.
 */
package net.obranor.game.mobilepetII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The splash and logo, then the title menu: help, about, continue (needs a save), exit. */
public class TitleTest {
    @Test
    public void splashLogoAndTitleMenu() {
        Pet p = new Pet();
        MobilePetCanvas c = p.c;
        p.until("the splash", 5000, () -> MobilePetCanvas.animationValue > 10);
        assertEquals("splash image in the middle", 0xC82828, p.emu.screen().getRGB(64, 64) & 0xFFFFFF);
        p.until("the logo", 10000, () -> MobilePetCanvas.animationValue > 90);
        p.emu.sleep(200);
        BufferedImage logo = p.emu.screen();
        assertEquals("logo image at the top", 0x2878C8, logo.getRGB(64, 40) & 0xFFFFFF);
        p.until("the title", 10000, () -> c.state == MobilePetCanvas.STATE_TITLE);

        p.press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("continue needs a save", MobilePetCanvas.STATE_TITLE, c.state);

        p.press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("help", MobilePetCanvas.STATE_HELP, c.state);
        for (int page = 1; page <= 4; page++) {
            p.press(Pet.DOWN);
            // Four DOWN presses from page 0 give 1, 2, 3 and wrap to 0, which is page % 4.
            assertEquals("help page", page % 4, page(c));
        }
        p.press(Pet.SOFT_RIGHT);
        assertEquals(MobilePetCanvas.STATE_TITLE, c.state);

        p.press(Pet.RIGHT).press(Pet.RIGHT).press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("about", MobilePetCanvas.STATE_ABOUT, c.state);
        p.press(Pet.UP);
        // UP on about's first page must land on page 3, its last.
        assertEquals("about's last page", 3, page(c));
        p.press(Pet.SOFT_RIGHT);

        p.press(Pet.LEFT).press(Pet.FIRE);
        // After quitting, the emulator's current display is no longer the canvas and running is
        // false.
        p.until("the game has quit", 5000, () -> !(p.emu.current() instanceof MobilePetCanvas));
        assertFalse(c.running);
    }

    private static int page(MobilePetCanvas c) {
        return (Integer) stubs.emulator.Emulator.field(c, "helpPage");
    }
}
