/*
 * Checks three map rules in one run. The cave gate on the village's left edge shows a notice
 * (lastSelection 1) and keeps level 1 until task 6 is planted in slot 5. A cave villager offers a
 * yes/no (state 113), where RIGHT then FIRE answers no. Then the tower's doors route the hero by
 * the order they are taken. Task state is planted with nextTaskSlot and a flag in firstByteTable
 * before addTask.
 */
package net.obranor.game.mobilepetII.screen;

import static org.junit.Assert.assertEquals;

import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.text.GameState;
import net.obranor.game.mobilepetII.text.TextTables;
import org.junit.Test;

/** The cave's gate by task, the trapped villager's yes/no, the tower's route puzzle. */
public class LevelTest {
    @Test
    public void gateChoiceAndTowerRoute() {
        Pet p = new Pet().newGame();
        GameScreen c = p.c;
        // x 14 and y 11 * 16 + 8 = 184 are what Pet.exit uses for a LEFT exit at column 0, row 11,
        // so one held LEFT reaches the gate.
        c.player.setPosition(14, 11 * 16 + 8, false);
        p.emu.hold(Pet.LEFT, 300);
        p.until("the gate's notice", 3000, () -> (Integer) p.get("lastSelection") == 1);
        assertEquals("the cave is shut before task 6", 1, TileMap.levelId);

        // the elder's task 6 given (slot 5), as his talk does
        GameState.nextTaskSlot = 5;
        TextTables.firstByteTable[1][3] = 1;
        c.gameState.addTask(TextTables.firstByteTable, 1);
        p.exit(0, 11, Pet.LEFT);
        assertEquals("cave 1", 5, TileMap.levelId);

        p.talkTo(c.sprites[4]);
        assertEquals("the villager asks for help", 113, c.state);
        p.press(Pet.RIGHT).press(Pet.FIRE);
        assertEquals("no: the line after the offer", 6, c.gameState.startDialog);
        p.readDialog().onMap();
        // A second talk is taken only once the cooldown left by the first has run out.
        p.until("the talk's cooldown", 5000, () -> GameScreen.cooldown == 0);
        p.talkTo(c.sprites[4]).press(Pet.FIRE).readDialog().onMap(); // yes this time
        assertEquals("the lines after a no stay for later talks", "不行，我可没有必要给你钱。", TextTables.battleLines[6]);

        // the elder opened the tower (slot 10)
        GameState.nextTaskSlot = 10;
        TextTables.firstByteTable[4][3] = 1;
        c.gameState.addTask(TextTables.firstByteTable, 4);
        p.exit(0, 3, Pet.LEFT);
        assertEquals("back in the village", 1, TileMap.levelId);
        p.exit(3, 30, Pet.DOWN);
        assertEquals("tower 1", 14, TileMap.levelId);
        // Right doors at columns 19 and 20 climb to tower 3, whose left door at column 0 sends the
        // hero back to tower 1, starting the route's loop.
        p.exit(19, 3, Pet.RIGHT).exit(20, 3, Pet.RIGHT).exit(0, 3, Pet.LEFT);
        assertEquals("tower 3's side door leads to tower 1", 14, TileMap.levelId);
        p.exit(19, 3, Pet.RIGHT).exit(20, 3, Pet.RIGHT).exit(21, 3, Pet.RIGHT);
        assertEquals("tower 4", 17, TileMap.levelId);
        p.exit(21, 3, Pet.RIGHT);
        assertEquals("the route 1 2 3 1 2 3 4 opens tower 5", 18, TileMap.levelId);
        assertEquals("its guardian", 52, c.sprites[1].type);

        p.exit(0, 3, Pet.LEFT).exit(19, 3, Pet.RIGHT).exit(20, 3, Pet.RIGHT).exit(21, 3, Pet.RIGHT).exit(21, 3, Pet.RIGHT);
        assertEquals("a short route ends in tower 1", 14, TileMap.levelId);
        assertEquals(16, c.player.posX);
    }
}
