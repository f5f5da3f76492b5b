/*
 * Walks a new game from the title without the Pet.newGame shortcut, so the prelude runs at its own
 * pace. 5 is pressed only while the opening text (state 106) shows. The prelude (100), the hero's
 * thought (108) and the magic scene (109) then follow in turn. The scene's hpBar starts at 34, and
 * one lightning strike leaves 15.
 */
package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;

import net.obranor.game.mobilepetII.map.TileMap;
import org.junit.Test;

/** A new game: the opening text, the prelude's speech and its magic scene, then the village. */
public class StoryTest {
    @Test
    public void openingPreludeAndMagicScene() {
        Pet p = new Pet().toTitle();
        GameScreen c = p.c;
        p.press(Pet.FIRE).until("the opening", 3000, () -> c.state == 106);
        p.until("the prelude", 30000, () -> {
            if (c.state == 106) {
                p.press('5');
            }
            return c.state == 100 || c.state == 108;
        });
        assertEquals("the prelude is in the village", 1, TileMap.levelId);
        p.until("the hero's thought", 5000, () -> c.state == 108);
        p.until("the magic scene", 10000, () -> c.state == 109);
        assertEquals("the scene starts at full health", 34, c.hpBar.priority);
        // animFrame above 80 is the same point at which Pet.newGame presses 5 in the magic scene.
        p.until("the spell is ready", 10000, () -> GameScreen.animFrame > 80);
        p.press('5');
        p.until("the lightning", 3000, () -> c.hpBar.priority < 30);
        p.until("the strike ends", 3000, () -> !c.hpBar.active);
        assertEquals("one strike costs 8 + 10 (after the 1 at tick 30)", 15, c.hpBar.priority);
        p.press('5');
        p.until("back to the prelude", 5000, () -> c.state == 100);
        p.until("the village", 20000, () -> c.state == 101);
        assertEquals("the hero starts beside the elder's house", 352, c.player.posX);
        assertEquals(c.player, c.sprites[0]);
    }
}
