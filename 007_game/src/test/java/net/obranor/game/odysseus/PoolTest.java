package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Chapter 0: the blood-pool defence (ghost waves, pollution, masks, timer), the seer's scene. */
public class PoolTest {

    @Test
    public void bloodPoolDefence() {
        Game.start();
        Game.newGame();
        Game.jump(0, 3);
        GameController.invincible = true;
        Game.waitUntil("stage 3 in play", 30000, () -> Game.gameState() == 3 && Game.hero() != null
                && GameCanvas.controller.findBuildingByType(31003) != null);
        // ghosts rise at (23, 10) and march on the pool; one that reaches it pollutes it
        Game.waitUntil("a ghost", 5000, () -> GameCanvas.controller.getActorCount() > 0);
        assertTrue("risen near row 23", GameCanvas.controller.getActorAt(0).getPosition().y >= 20);
        long start = GameController.startTime;
        Game.waitUntil("the pool polluted", 30000, () -> GameController.state == 3);
        assertTrue("10 s penalty", GameController.startTime > start);

        // 25 s in: the second mask over the pool
        GameController.startTime = System.currentTimeMillis() - 25000;
        Game.waitUntil("time stage 2", 3000, () -> GameController.timeStage == 2);
        Game.emu.sleep(300);
        BufferedImage shot = Game.emu.screen();
        assertEquals("pool mask 2", 0x641e1e, shot.getRGB(80, 52) & 0xffffff);

        // 70 s held: the seer comes, speaks, and the chapter ends on the sailing map
        GameController.startTime = System.currentTimeMillis() - 71000;
        Game.waitUntil("the seer's scene", 5000, () -> Game.gameState() == 5);
        Game.waitUntil("the ghosts gone", 15000, () -> Game.phase() >= 1);
        Game.waitUntil("the seer speaks", 10000, () -> Game.phase() == 2);
        Game.waitUntil("the chapter ends", 30000, () -> {
            Game.emu.press(Game.LEFT_SOFT);
            return Game.mode() == 15;
        });
        assertEquals(1, GameController.chapter);
        assertEquals("the seer has left", 0, GameCanvas.controller.getActorCount());
    }
}
