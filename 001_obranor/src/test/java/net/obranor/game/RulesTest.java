/*
 * Loads map tiles and three actor templates once, then checks rules directly on Fighter, Skill,
 * Actor and GameProgress, with no emulator running. The tests cover music rewinding, the templates
 * for types 21001 to 21008, merging cards and skipping used ones in the carousel, the defend
 * card's damage cuts, charge slots, and a door that waits for its lever. heroineWins plays a full
 * mummy battle turn by turn, and DefeatTest relies on its result for SEED. Several tests set
 * static GameProgress fields (counter, itemCounts, penalty, rng) and read them back.
 */
package net.obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import net.obranor.actor.Actor;
import net.obranor.actor.Fighter;
import net.obranor.actor.MapManager;
import net.obranor.game.actor.ActorManager;
import net.obranor.game.audio.SoundManager;

/** The rules the jobs rest on, without the emulator: loading, music, the cards and their effects. */
public class RulesTest {
    /**
     * Runs once before all tests; fighter() and the template test read the types loaded here
     * through MapManager.getTile.
     */
    @BeforeClass
    public static void loadTemplates() throws Exception {
        MapManager.loadTiles(new DataInputStream(RulesTest.class.getResourceAsStream("/data/gamehuman.xconf")));
        ActorManager.initActors(22);
        ActorManager.loadActor(0, "/data/zhujue.dat", "/image/game/zhujue.png");
        ActorManager.loadActor(2, "/data/munaiyi.dat", "/image/game/munaiyi.png");
        ActorManager.loadActor(20, "/data/zhongdu.dat", "/image/game/zhongdu.png");
    }

    /**
     * Copies the template, so tests can change hp and charges without touching it.
     * initHitFlags(true) and clearHitFlags(type) then give the copy the flags its type starts
     * with.
     */
    static Fighter fighter(int type) {
        Fighter f = MapManager.getTile(type).copyFighter();
        f.initHitFlags(true);
        f.clearHitFlags(type);
        return f;
    }

    @Test
    public void musicRewindsBeforeAnythingPlayed() {
        // Passes if rewind does not throw when nothing has been played since init.
        SoundManager.init(3, (byte) 1);
        SoundManager.rewind();
    }

    @Test
    public void templatesKeepEachFieldTheLoaderReads() {
        // Runs over all eight types from 21001 to 21008; isPlayer must be false only for 21001,
        // and setting the dead pose in each of eight directions on a copy must not throw.
        for (int type = 21001; type <= 21008; type++) {
            Fighter f = MapManager.getTile(type);
            assertEquals(type, f.getUnitType());
            assertEquals("only the heroine is on her own side", type != 21001, f.isPlayer());
            for (byte d = 0; d < 8; d++) {
                f.copyFighter().setPose("dead", (byte) 5, d);
            }
        }
        assertEquals(500, MapManager.getTile(21001).getMaxHp());
    }

    @Test
    public void cardsTopUpAndTheCarouselSkipsUsedOnes() {
        Fighter f = new Fighter();
        f.addSkill(Skill.PISTOL, 2, 1);
        f.addSkill(Skill.DEFEND, 1, 1);
        f.addSkill(Skill.HEAL, 3, 1);
        // A second HEAL add merges into the existing card, so four adds give three cards, and the
        // third card's value is 1 + 2 = 3.
        f.addSkill(Skill.HEAL, 3, 2);
        assertEquals(3, f.actions.size());
        assertEquals(2, GameProgress.counter);
        assertEquals(3, ((Skill) f.actions.elementAt(2)).getValue(false));

        ((Skill) f.actions.elementAt(1)).addRemaining(-1);
        // With the defend card's last use spent, updateIndices(1) moves the centre to card 2. Next
        // and previous both wrap to 0, as only two usable cards remain.
        f.updateIndices(1);
        assertEquals("the used-up card is passed over", 2, f.statA);
        assertEquals(0, f.nextIndex);
        assertEquals(0, f.prevIndex);
    }

    @Test
    public void defendGuardsThreePhysicalHits() {
        Fighter hero = fighter(21001);
        Fighter bat = fighter(21002);
        // markHits(1) gives the charge that the defend card (index 1) needs before canMove allows
        // it.
        hero.markHits(1);
        hero.selectedAction = 1;
        assertTrue("defend needs its charge", hero.canMove());
        int[] move = hero.getStatusDraw();
        // The skill type sits above the low two bits of move[0], so shifting right by 2 recovers
        // it.
        assertEquals(Skill.DEFEND, move[0] >> 2);
        assertEquals("the charge is spent", 0, hero.getHitFlagsArray()[0]);

        hero.onEvent(bat, null, 100, 1);
        // Each damage call passes the amount and a hit count. 100 cut to 60% costs 60 hp, so 500
        // becomes 440.
        assertEquals("cut to 60%", 440, hero.getHpValue());
        hero.onEvent(bat, null, 100, 2);
        // The double hit's 100 is halved to 50 and then cut to 30, so 440 becomes 410. The third
        // hit costs 60 (350), and the fourth, no longer guarded, costs the whole 100, so 250 is
        // left.
        assertEquals("a double hit is halved first", 410, hero.getHpValue());
        hero.onEvent(bat, null, 100, 1);
        hero.onEvent(bat, null, 100, 1);
        assertEquals("the fourth hit is whole", 250, hero.getHpValue());
        assertFalse(hero.isDead());
    }

    @Test
    public void chargeStopsAtTheLastSlot() {
        Fighter hero = fighter(21001);
        // With a move step of 10, two charges of 35 are enough to set the last slot, index 4.
        hero.setMoveStep((byte) 10);
        hero.addCharge(35);
        hero.addCharge(35);
        assertEquals("every slot charged", 1, hero.getHitFlagsArray()[4]);
    }

    @Test
    public void aDoorThatWaitsForItsLeverLeavesTheKey() {
        Actor door = new Actor();
        door.setLayer(31004);
        door.actionState = 0x100;
        // Clearing itemCounts first makes addItem(0) leave exactly one key, which the assertion
        // then expects to remain.
        GameProgress.itemCounts = null;
        GameProgress.addItem(0);
        door.attach(fighter(21001));
        // Touching the door with its lever not yet used shows message 6 and takes no key.
        assertEquals("must touch the lever", 6, GameProgress.penalty);
        assertEquals("the key is kept", 1, GameProgress.itemCounts[0]);
    }

    /**
     * A battle with the level-2 mummy, turn by turn as updateSelection plays it, from the heroine's first
     * move after a first blow of firstHit (0: she moves first). She shoots; with heals she also fires the
     * rocket when charged and heals below 200 hp.
     */
    static boolean heroineWins(long seed, int firstHit, boolean heals) {
        Fighter hero = fighter(21001);
        Fighter mummy = fighter(21003);
        hero.addSkill(Skill.FIRE_ARROW, 2, 1);
        if (firstHit > 0) {
            // The first blow's hit count is firstHit / 80, so 80 lands one hit and 160 two; the
            // mummy gets 20 charge as if it had attacked.
            hero.onEvent(mummy, null, firstHit, firstHit / 80);
            mummy.addCharge(20);
        }
        // Seeded after setup, so every call with the same seed and first blow plays the same
        // battle.
        GameProgress.rng = new Random(seed);
        while (true) {
            hero.selectedAction = 0;
            // Healing is chosen only while the card at index 2 has uses left; otherwise a set
            // charge in slot 1 picks the card at index 3.
            if (heals && hero.getHpValue() <= 200 && ((Skill) hero.actions.elementAt(2)).getValue(false) > 0) {
                hero.selectedAction = 2;
            } else if (heals && hero.getHitFlagsArray()[1] != 0) {
                hero.selectedAction = 3;
            }
            int[] move = hero.getStatusDraw();
            // getStatusDraw yields damage in move[1] and the packed type and hit count in move[0],
            // passed as the hit argument.
            mummy.onEvent(hero, null, move[1], move[0]);
            if (mummy.isDead()) {
                return true;
            }
            // The mummy chooses its attack before its move is drawn, and the heroine acts first
            // each round.
            mummy.pickAttack();
            move = mummy.getStatusDraw();
            hero.onEvent(mummy, null, move[1], move[0]);
            if (hero.isDead()) {
                return false;
            }
        }
    }

    @Test
    public void theMummyOutlastsAHeroineWhoOnlyShootsButNotOneWhoHeals() {
        int lost = 0;
        // 20 seeds times first blows of 0, 80 and 160 make 60 battles; each must be won with
        // heals, and at least 50 of them lost by shooting alone.
        for (long seed = 0; seed < 20; seed++) {
            for (int first = 0; first <= 160; first += 80) {
                lost += heroineWins(seed, first, false) ? 0 : 1;
                assertTrue("seed " + seed + ", first blow " + first, heroineWins(seed, first, true));
            }
        }
        assertTrue("only shooting loses most battles: " + lost + " of 60", lost >= 50);
        for (int first = 0; first <= 160; first += 80) {
            // DefeatTest's seed must lose for each of the three openings, since that test cannot
            // fix who strikes first.
            assertFalse("the defeat test's dice", heroineWins(DefeatTest.SEED, first, false));
        }
    }
}
