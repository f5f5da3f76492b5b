/*
 * Starts a new game with music off, reads past the story and level title, then walks right to the
 * key and up into the bat, whose unit type must be 21002. It waits out the tutorial, turns the
 * card carousel one step right and back to the pistol, and fires until the bat is hurt and the
 * battle ends. Each step polls static GameProgress state through Play, so a key is sent only after
 * the previous wait is met. The test ends on the map with the bat's sprite gone and the heroine at
 * 500 hp.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.obranor.actor.Fighter;
import stubs.emulator.Emulator;

/** The first battle of a new game: intro, tutorial, the card carousel, cards played both ways, a win. */
public class BattleTest {
    /**
     * Reads the canvas's private cardAnimating flag by reflection; carousel waits need it false so
     * the next key is not sent mid-slide.
     */
    static boolean turning(Play p) {
        return (Boolean) Emulator.field(p.canvas(), "cardAnimating");
    }

    @Test
    public void firstBattleIsTaughtAndWon() {
        Play p = new Play().toMenu(false);
        p.choose(0).until("the story", 30000, () -> GameProgress.getState() == 6);
        p.press(Play.FIRE).until("the title slid past", 10000, () -> !GameProgress.restoring).readOn();
        p.walk(Play.RIGHT, "the key", () -> GameProgress.itemCounts[0] == 1);
        p.walk(Play.UP, "the bat", () -> GameProgress.getState() == 9);
        Fighter hero = Play.hero();
        Fighter bat = GameProgress.otherStage;
        assertEquals(21002, bat.getUnitType());

        p.until("the tutorial", 10000, () -> GameProgress.moveCount == 8);
        p.pressUntil(Play.FIRE, "the tutorial's end", () -> GameProgress.moveCount != 8);
        assertTrue((Boolean) Emulator.field(p.canvas(), "tutorialDone"));

        p.until("the heroine's move", 15000, () -> GameProgress.moveCount == 1 && GameProgress.isPlayerMove && GameProgress.mode == 0);
        // Read before pressing RIGHT, so the wait compares statA with the index the carousel was
        // about to bring in; a nextIndex of 1 means statA must become 1.
        int next = hero.nextIndex;
        p.press(Play.RIGHT).until("the next card in the middle", 3000, () -> hero.statA == next && !turning(p));
        p.press(Play.LEFT).until("the pistol again", 3000, () -> hero.currentAction().getSkillType() == 1 && !turning(p));

        int batHp = bat.getHpValue();
        p.pressUntil(Play.FIRE, "a shot", () -> bat.getHpValue() < batHp);
        // Passes on whichever comes first: the bat's answer costing hp below 500, or moveCount
        // reaching 2.
        p.until("the bat's answer", 15000, () -> hero.getHpValue() < 500 || GameProgress.moveCount == 2);
        p.pressUntil(Play.FIRE, "the bat beaten", () -> GameProgress.moveCount == 2 || GameProgress.otherStage == null);
        // A battle that ends with moveCount 2 still has a closing screen, which one more FIRE
        // clears; an ended otherStage needs none.
        if (GameProgress.moveCount == 2) {
            p.press(Play.FIRE);
        }
        p.until("back on the map", 10000, () -> GameProgress.getState() == 8 && !GameCanvas.transitioning);
        assertNull("the bat is gone", GameProgress.findStage(bat.getSpriteId()));
        assertEquals("healed after the win", 500, hero.getHpValue());
    }
}
