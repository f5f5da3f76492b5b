package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.Human;

/** The HUD's MP bar: mana over the hero's maximum mana, across the width of the five HP cells. */
public class ManaBarTest {

    @Test
    public void fullManaFillsTheMpBar() {
        Game.start();
        Game.newGame();
        Human hero = Game.hero();
        hero.setMana(hero.getMaxMana());
        Game.emu.waitUntil("the MP bar's far end red", 3000, () -> (Game.emu.screen().getRGB(98, 191) & 0xffffff) == 0xfd0f03);
    }
}
