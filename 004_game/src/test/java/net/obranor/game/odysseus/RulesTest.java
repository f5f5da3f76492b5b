/*
 * Unit checks on GameWorld's statics, run without the emulator: the gem stack against the altars,
 * the scene that notifyEntitiesInArea picks from the purchase tier and the gems held, and the
 * five-second limit on requestMode. The statics are assigned directly, so each test sets every
 * value it reads.
 */
package net.obranor.game.odysseus;

import static org.junit.Assert.*;

import org.junit.Test;

import net.obranor.game.actor.Human;
import net.obranor.game.actor.MapArray;

/** The rules the jobs rest on: gems go on their altars last-in first-out, the purchase gates, the mode throttle. */
public class RulesTest {

    @Test
    public void altarsTakeTheTopGemOnly() {
        GameWorld.resetSession();
        GameWorld.mode = 5;
        GameWorld.pushStack(31009);
        GameWorld.pushStack(31027);
        // tryPlace takes only the top of the stack: with 31027 pushed last, 31009 fails until
        // 31027 is placed. After both are placed the stack is empty and two gems are counted as
        // collected.
        assertFalse("31009 is under 31027", GameWorld.tryPlace(GameWorld.toInternalId(31009)));
        assertTrue(GameWorld.tryPlace(GameWorld.toInternalId(31027)));
        assertTrue(GameWorld.tryPlace(GameWorld.toInternalId(31009)));
        assertEquals(0, GameWorld.stackSize);
        assertEquals(2, GameWorld.collectedCount);

        // taking a placed gem back off its altar drops it from the placed list
        GameWorld.pushStack(31027);
        assertEquals(1, GameWorld.collectedCount);
        assertEquals(31009, GameWorld.collected[0]);
    }

    @Test
    public void purchaseGatesAtThreeFiveAndSevenGems() {
        GameWorld world = new GameWorld();
        Human hero = new Human();
        hero.setMap(new MapArray());
        world.setCurrentEntity(hero);
        // Each row holds the tier, the gems held and the expected scene: 15 is the order screen
        // and 5 stays in play. For example, tier 0 with 3 gems gives 15, and tier 1 with 3 gems
        // gives 5.
        int[][] gates = {{0, 3, 15}, {0, 4, 5}, {1, 3, 5}, {1, 5, 15}, {2, 7, 15}, {3, 7, 5}};
        for (int[] gate : gates) {
            GameWorld.purchaseTier = (byte) gate[0];
            GameWorld.stackSize = gate[1];
            GameWorld.goalReached = false;
            GameWorld.setSceneState((byte) 5);
            world.notifyEntitiesInArea(0, 0, 0, 0);
            assertEquals("tier " + gate[0] + ", " + gate[1] + " gems", gate[2], GameWorld.getSceneState());
        }
        GameWorld.purchaseTier = 0;
    }

    @Test
    public void modeChangesAtMostOnceInFiveSeconds() {
        // lastModeTime 0 lets the first request through. Taking 5001 ms off it later puts the last
        // change more than five seconds in the past, so the second request for mode 3 is accepted.
        GameWorld.lastModeTime = 0;
        GameWorld.requestMode((byte) 2);
        assertEquals(2, GameWorld.mode);
        GameWorld.requestMode((byte) 3);
        assertEquals("dropped within five seconds", 2, GameWorld.mode);
        GameWorld.lastModeTime -= 5001;
        GameWorld.requestMode((byte) 3);
        assertEquals(3, GameWorld.mode);
    }
}
