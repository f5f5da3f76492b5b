package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** Past the free chapter (paid from test code): the pool's 70 s end with Tiresias and the voyage text,
 *  the bird on map 4; chapter 3's opening scene; Helios on map 16, the last voyage text and the ending. */
public class StoryTest {

    @Test
    public void tiresiasBirdHeliosEnding() throws Exception {
        Game.start();
        Game.paid();
        Game.save(0, 3, 0, new int[] {1, 0, 0}, 1, false);
        Game.continueGame(3);
        Game.cheat();
        GameSession.startTime = System.currentTimeMillis() - 71000; // test code: the 70 s are over
        Game.emu.waitUntil("Tiresias comes", 10000, () -> Game.scene() == 5);
        Game.emu.waitUntil("Tiresias speaks", 20000, () -> (Byte) Game.field("sceneStep") == 2);
        assertEquals("the ghosts are gone, Tiresias stands", 21003, GameCanvas.game.getUnit(0).getType());
        Game.skipScene();
        assertEquals("the next chapter", 1, GameSession.stage);
        Game.storyToNextMap(4);
        Game.emu.waitUntil("the bird sings", 5000, () -> Game.scene() == 6);
        Game.skipScene();
        assertEquals(3, Game.scene());
        assertTrue(GameSession.talked);

        Game.emu.press(Game.LEFT_SOFT).press(Game.LEFT_SOFT);
        Game.save(3, 12, 0, new int[] {1, 0, 0}, 1, true);
        Game.continueGame(12);
        Game.emu.waitUntil("the opening of the last chapter", 5000, () -> Game.scene() == 10);
        Game.skipScene();
        Game.waitMap(13);

        Game.emu.press(Game.LEFT_SOFT).press(Game.LEFT_SOFT);
        Game.save(3, 16, 0, new int[] {1, 0, 0}, 1, true);
        Game.continueGame(16);
        assertTrue("walks up to Helios", Game.walkUntil(Game.RIGHT, 8000, () -> Game.scene() == 11));
        Game.skipScene();
        assertEquals(4, GameSession.stage);
        Game.waitState("the last voyage text", 15);
        Game.emu.waitUntil("the ending", 15000, () -> {
            if (Game.state() == 15) Game.emu.press(Game.SELECT);
            return Game.state() == 9;
        });
        Game.emu.waitUntil("the ending's text", 20000, () -> {
            Game.emu.press(Game.SELECT);
            return Game.state() == 0;
        });
    }
}
