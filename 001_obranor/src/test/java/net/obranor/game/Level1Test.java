/*
 * Continues level 1 holding cards of types 1, 2 and 4, then walks the entrance. The key sets
 * message 4 and empties tile (10, 24), and the chest adds a fourth card of type 5 with message 3.
 * The key door takes the key with message 13, and the heroine walks past row 12 once tile (8, 12)
 * is empty.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.obranor.actor.Fighter;

/** The entrance: a key, the card chest and the key door. */
public class Level1Test {
    @Test
    public void keyOpensItsDoorAndTheChestGivesACard() throws Exception {
        Play p = new Play().continueAt(1, 1, 2, 1, 2, 1, 1, 4, 3, 3);
        Fighter hero = Play.hero();
        p.walk(Play.RIGHT, "the key", () -> GameProgress.itemCounts[0] == 1);
        assertEquals("picked up", 4, GameProgress.penalty);
        assertEquals(0, Play.at(10, 24));

        // Waiting on the hand's size works because the chest's card type is new; a card of a type
        // already held would be merged into it.
        p.walk(Play.UP, "the chest", () -> hero.actions.size() == 4);
        assertEquals("the card shown", 3, GameProgress.penalty);
        assertEquals(5, ((Skill) hero.actions.elementAt(3)).getSkillType());
        assertEquals(0, Play.at(8, 18));

        p.walk(Play.UP, "the key door", () -> GameProgress.itemCounts[0] == 0);
        assertEquals("opened with the key", 13, GameProgress.penalty);
        p.until("the door has opened", 5000, () -> Play.at(8, 12) == 0);
        p.walk(Play.UP, "the far side", () -> Play.y() < 12);
    }
}
