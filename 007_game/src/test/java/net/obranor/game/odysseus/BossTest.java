package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.human.Human;

/** Paid: the Siren queen's melody and her defeat, the dragon's fire and hands on stage 11, the three dragons. */
public class BossTest {

    @Test
    public void sirenAndDragons() throws Exception {
        Game.start();
        Game.paid();
        Game.newGame();
        Game.jump(1, 5);
        GameController.invincible = true;
        Human siren = GameCanvas.controller.getActorAt(0);
        assertEquals(21006, siren.getKind());
        // below her, in her column: the melody falls from row 12
        Game.hold(Game.K5, 6000, () -> Math.abs(Game.col() - siren.getPosition().x) <= 1);
        Game.waitUntil("the melody", 10000, () -> GameCanvas.controller.findBuildingByType(31019) != null);
        assertTrue("falls from row 12", GameCanvas.controller.findBuildingByType(31019).getPosition().y >= 12);
        // up within four rows: flash wounds her by 30 less than its damage; a kill asks for nothing (paid)
        Game.hold(Game.K1, 6000, () -> Game.row() <= 7);
        Game.waitUntil("the Siren falls", 30000, () -> {
            Game.hero().setStamina(60);
            Game.emu.press(Game.K9);
            return siren.getState() == Human.STATE_DEAD;
        });
        assertTrue("flash hurt her", siren.getHp() <= 0);
        assertNotEquals(17, Game.mode());
        Game.waitUntil("the song ends", 5000, () -> Game.gameState() == 7);
        Game.waitUntil("chapter 2's voyage", 30000, () -> {
            Game.emu.press(Game.LEFT_SOFT);
            return Game.mode() == 15;
        });
        assertEquals(2, GameController.chapter);

        Game.jump(2, 11);
        assertEquals("two dragon hands", 2, GameCanvas.controller.getHandlers().size());
        assertEquals(21008, GameCanvas.controller.getActorAt(0).getKind());
        Game.waitUntil("the dragon's fire", 10000, () -> GameCanvas.controller.findBuildingByType(31018) != null);
        // the hands follow a hero above row 15 and come down on him
        GameController.invincible = false;
        Game.hold(Game.K1, 6000, () -> Game.row() <= 12);
        Lumberjack left = (Lumberjack) GameCanvas.controller.getHandlers().elementAt(0);
        Lumberjack right = (Lumberjack) GameCanvas.controller.getHandlers().elementAt(1);
        Game.waitUntil("a hand comes down", 10000, () -> left.chopHeight < 250 || right.chopHeight < 250);
        Game.waitUntil("the hand drawn", 3000, () -> Game.shows(0x1e7832));
        GameController.invincible = true;
        // three dragons down end the chapter (each finishes dying when drawn: the hero goes up to them)
        for (int i = GameCanvas.controller.getActorCount() - 1; i >= 0; i--) {
            GameCanvas.controller.getActorAt(i).die();
        }
        Game.hold(Game.K1, 8000, () -> Game.gameState() == 9);
        Game.waitUntil("the cave scene", 10000, () -> Game.gameState() == 9);
        assertEquals(3, GameController.bossKills);
    }
}
