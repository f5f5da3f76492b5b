/*
 * Checks the splash and every title-menu entry, with RIGHT moving the cursor and FIRE choosing.
 * With no save, continue keeps state 103. Help (104) and about (105) page with DOWN and close with
 * the right soft key. The last entry quits, so the current screen stops being the GameScreen.
 */
package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash with its logos and loading bar, then the title menu: continue (needs a save), help, about, exit. */
public class TitleTest {
    @Test
    public void splashAndTitleMenu() {
        Pet p = new Pet();
        p.until("the splash", 5000, () -> p.emu.current() instanceof SplashCanvas);
        SplashCanvas s = (SplashCanvas) p.emu.current();
        p.until("the first logo", 5000, () -> s.frame > 2);
        // The pixel at (88, 80) is read with its alpha masked off, so only the RGB at the logo's
        // middle is compared.
        assertEquals("logo 0 in the middle", 0xC82828, p.emu.screen().getRGB(88, 80) & 0xFFFFFF);
        p.toTitle();
        GameScreen c = p.c;
        assertTrue("the loading thread read tcg.info", net.obranor.game.mobilepetII.text.TextTables.firstByteTable.length == 6);

        p.press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("continue needs a save", 103, c.state);

        p.press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("help", 104, c.state);
        for (int page = 1; page <= 4; page++) {
            p.press(Pet.DOWN);
            assertEquals("help page", page % 4, p.get("page"));
        }
        p.press(Pet.SOFT_RIGHT);
        assertEquals(103, c.state);

        p.press(Pet.RIGHT).press(Pet.RIGHT).press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("about", 105, c.state);
        p.press(Pet.DOWN);
        assertEquals("about's second page", 1, p.get("page"));
        p.press(Pet.SOFT_RIGHT);
        assertEquals(103, c.state);

        p.press(Pet.LEFT).press(Pet.FIRE);
        p.until("the game has quit", 5000, () -> !(p.emu.current() instanceof GameScreen));
    }
}
