/*
 * Continues level 5 holding a type-7 card with 2 uses, walks to room 6 and reads the boss's
 * speech. It then wins the battle with the book's card. Afterwards the message for the cards the
 * boss leaves shows, the book card's count is 4 and the pedestal stands at (48, 49). Stepping on
 * the pedestal opens the door at (30, 46), and the way out leads to level 6.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.obranor.actor.Fighter;
import stubs.emulator.Emulator;

/** The boss: its speech, a battle won with the book's card, the cards it leaves and the door they open. */
public class Level5Test {
    /**
     * Returns getValue(false) of the first card of this type in the hero's hand, or 0 if none; in
     * RulesTest that value adds up as merged cards pile up.
     */
    static int count(int type) {
        for (Object o : Play.hero().actions) {
            if (((Skill) o).getSkillType() == type) {
                return ((Skill) o).getValue(false);
            }
        }
        return 0;
    }

    @Test
    public void beatenBossOpensTheWayOut() throws Exception {
        Play p = new Play().continueAt(5, 1, 2, 1, 7, 3, 2);
        // The walk stops on the cursor value this level gives room 6, then waits until the map
        // takes steps.
        p.walk(Play.DOWN, "room 6", () -> GameProgress.cursor == 0x20);
        p.until("room 6 shown", 10000, Play::free);
        assertEquals(40, Play.x());
        p.walk(Play.DOWN, "the boss's speech", () -> GameProgress.getState() == 13);
        p.pressUntil(Play.FIRE, "the end of the speech", () -> GameProgress.getState() == 8);

        p.walk(Play.DOWN, "the boss's row", () -> Play.y() >= 43);
        p.walk(Play.RIGHT, "the boss", () -> GameProgress.getState() == 9);
        p.until("the cards", 10000, () -> GameProgress.moveCount == 1);
        Fighter hero = Play.hero();
        // Presses RIGHT until the type-7 card is centred and the carousel has stopped, so FIRE
        // plays that card and not one passing by.
        p.pressUntil(Play.RIGHT, "the book's card", () -> hero.currentAction().getSkillType() == 7
                && !(Boolean) Emulator.field(p.canvas(), "cardAnimating"));
        // As in the first battle, moveCount 2 leaves a closing screen for one more FIRE, and an
        // ended otherStage does not.
        p.pressUntil(Play.FIRE, "the boss beaten", () -> GameProgress.moveCount == 2 || GameProgress.otherStage == null);
        if (GameProgress.moveCount == 2) {
            p.press(Play.FIRE);
        }
        p.until("back on the map", 10000, () -> GameProgress.getState() == 8 && !GameCanvas.transitioning);
        assertEquals("the cards it leaves", 3, GameProgress.penalty);
        assertEquals(4, count(7));
        assertEquals("the pedestal", 31014, Play.at(48, 49));

        p.walk(Play.RIGHT, "the pedestal's side", () -> Play.x() >= 47);
        p.walk(Play.DOWN, "the pedestal", () -> GameProgress.getState() == 14);
        // The door's tile must be empty and the map free before walking round the wall to its gap.
        p.until("the door open", 10000, () -> Play.at(30, 46) == 0 && Play.free());
        p.walk(Play.UP, "the row above the wall", () -> Play.y() <= 44);
        p.walk(Play.LEFT, "the door's gap", () -> Play.x() <= 32);
        p.walk(Play.DOWN, "the way out", () -> GameProgress.currentLevel == 6);
    }
}
