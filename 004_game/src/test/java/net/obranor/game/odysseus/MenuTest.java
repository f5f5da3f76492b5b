package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

/** Logo, menu with music on/off, help pages, about, then a new game through loading, crawl and intro. */
public class MenuTest {

    @Test
    public void menuToPlay() throws Exception {
        Game.start();
        Game.emu.saveScreen("/tmp/g4/t-menu.png");
        Game.newGame();
        Game.emu.sleep(500).saveScreen("/tmp/g4/t-play.png");
    }
}
