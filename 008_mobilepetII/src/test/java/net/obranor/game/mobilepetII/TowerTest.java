/*
 * With task 11 set running, enters the tower from the village and climbs it by exits. Two steps up
 * and the left side door of floor 3 lead back to floor 1; three steps up reach floor 4, map 14,
 * and one more reaches the secret floor, map 15, with its boss of kind 52.
 */
package net.obranor.game.mobilepetII;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tower: floors 1-4, the secret path (1 2 3 1 2 3 4) to floor 5 and its boss, a wrong path. */
public class TowerTest {
    @Test
    public void secretPath() {
        Pet p = new Pet().newGame();
        MobilePetCanvas c = p.c;
        TaskManager.taskCount = 11;
        c.gameData.taskList[10] = new byte[] { 11, 1, 52, 2, 2, 81, 0 }; // the elder opened the tower
        p.exit(144, 14 * 16 - 14, Pet.DOWN);
        assertEquals("floor 1", 11, MapLoader.currentMapId);
        p.exit(96, 14, Pet.UP).exit(96, 14, Pet.UP).exit(4, 80, Pet.LEFT);
        assertEquals("floor 3's side door leads back to floor 1", 11, MapLoader.currentMapId);
        p.exit(96, 14, Pet.UP).exit(96, 14, Pet.UP).exit(96, 14, Pet.UP);
        assertEquals("floor 4", 14, MapLoader.currentMapId);
        p.exit(96, 14, Pet.UP);
        assertEquals("the secret floor", 15, MapLoader.currentMapId);
        assertEquals("its boss", 52, c.fighters[1].kind);

        // One step down from floor 5, then four up, is a wrong path and ends on floor 1.
        p.exit(96, 12 * 16 - 14, Pet.DOWN).exit(96, 14, Pet.UP).exit(96, 14, Pet.UP).exit(96, 14, Pet.UP).exit(96, 14, Pet.UP);
        assertEquals("the wrong path ends on floor 1", 11, MapLoader.currentMapId);
    }
}
