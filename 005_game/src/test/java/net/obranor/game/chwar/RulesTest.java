/*
 * Drives the campaign rules by direct calls rather than key presses. One Play reaches the title
 * once for the whole class, and campaign rebuilds the static game state before each test. The
 * tests then call GameManager, GameManager2 and MapManager methods and check their static fields.
 * battleMap loads the first battle map for the tests that need units on a grid, and several tests
 * set STATE_LOCKED before they move units.
 */
package net.obranor.game.chwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import net.obranor.game.actor2.Human;
import net.obranor.game.actor2.MapArray;
import net.obranor.game.actor2.MapManager;
import net.obranor.game.ui.draw.ScreenWipe;
import stubs.emulator.Emulator;

/** The campaign's save, level-ups, where soldiers appear, and what a fallen general takes along. */
public class RulesTest {
    /**
     * Shared by every test; the MIDlet starts only once, in loaded.
     */
    private static Play p;

    @BeforeClass
    public static void loaded() {
        p = new Play().toMenu();
    }

    /** A fresh campaign, with the canvas paused so that only the test drives the rules. */
    private static GameManager campaign() {
        // Set before the resets, so the running canvas does not advance the campaign while it is
        // being rebuilt.
        GameManager.paused = true;
        GameManager.resetAll();
        // armies is null until a campaign has been built, so the first call skips clearing.
        if (GameManager2.armies != null) {
            GameManager2.clearArmies();
        }
        GameManager2.resetState();
        GameManager2.initTemplate();
        GameManager2.initTerritories();
        GameManager manager = p.canvas().manager;
        manager.reset();
        return manager;
    }

    private static void battleMap(GameManager manager) {
        MapManager.loadMapArray(new DataInputStream(RulesTest.class.getResourceAsStream("/data/01.map")));
        MapManager.processEvents();
        GameManager2.territories[13].setState(Territory.STATE_OWNED);
    }

    @Test
    public void saveAndContinueKeepTheCampaign() {
        campaign();
        // Changes one value of each kind the save holds: level, town, gold, an equipped slot, a
        // stock count and a territory flag.
        Human hero = GameManager2.findArmyByType(GameManager.ID_PLAYER);
        // Level 4, held in the facing field.
        hero.setFacing((byte) 4);
        GameManager.applyBonuses(hero);
        GameManager2.currentIndex = 17;
        GameManager.goldCoins = 1234;
        GameManager.slotItems[1][0] = GameManager.ITEM_ID_10;
        GameManager.itemStock[2] = 3;
        GameManager2.territories[5].setSelected(false);
        // The name of army 1's general is taken before saving, to check that restore brings back
        // the same general.
        String name = GameManager2.getArmy(GameManager2.armies[1].getCityId()).getName();
        GameManager.saveGame();

        // A second campaign wipes everything, so each value checked below can only come from the
        // saved record.
        campaign();
        GameManager.restoreGame();
        hero = GameManager2.findArmyByType(GameManager.ID_PLAYER);
        assertEquals(4, hero.getFacing());
        assertEquals(17, GameManager2.currentIndex);
        assertEquals("the hero's army stands where he was", 17, GameManager2.armies[3].getCurrentCity());
        assertEquals(1234, GameManager.goldCoins);
        assertEquals(GameManager.ITEM_ID_10, GameManager.slotItems[1][0]);
        assertEquals(3, GameManager.itemStock[2]);
        assertFalse(GameManager2.territories[5].isSelected());
        // Town 4 was not touched, so its default selected flag must survive beside the cleared
        // town 5.
        assertTrue(GameManager2.territories[4].isSelected());
        // turn counts the armies: three here, and two once a general has fallen in
        // aFallenGeneralTakesHisArmyAlong.
        assertEquals(3, GameManager2.turn);
        assertEquals(name, GameManager2.getArmy(GameManager2.armies[1].getCityId()).getName());
    }

    @Test
    public void levelUpsComeOneAFrameOnTheSquareRule() {
        // Worked through: experience 100 against a threshold of 20 gives level 2 with 80 left and
        // a new threshold of 10×4 + 10×2 = 60. The second call leaves 20 and sets 10×9 + 10×3 =
        // 120. The third call finds 20 short of 120. Each call takes one level at most, even when
        // enough experience is left for another.
        GameManager manager = campaign();
        Human hero = GameManager2.findArmyByType(GameManager.ID_PLAYER);
        manager.setHero(hero);
        GameManager.experience = 100;
        GameManager.levelThreshold = 20;
        manager.checkLevelUp();
        assertEquals(2, hero.getFacing());
        assertEquals(80, GameManager.experience);
        assertEquals("10L\u00b2 + 10L at level 2", 60, GameManager.levelThreshold);
        assertEquals("a level-up heals fully", hero.getMaxX(), hero.getHp());
        int defense = hero.getDefense();
        manager.checkLevelUp();
        assertEquals(3, hero.getFacing());
        // Defence is read between the two calls, so only the second level-up's gain is measured.
        assertEquals("a level-up adds its 2 defence once", defense + 2, hero.getDefense());
        manager.checkLevelUp();
        assertEquals("20 left is short of 120", 3, hero.getFacing());
    }

    @Test
    public void soldiersAppearOnTheMapOutsideTheView() {
        GameManager manager = campaign();
        battleMap(manager);
        GameManager.setState(GameManager.STATE_LOCKED);
        MapArray map = MapManager.getMapArray();
        int placed = 0;
        // Up to 200 attempts, stopping once eight soldiers have been placed.
        for (int i = 0; i < 200 && placed < 8; i++) {
            // Both spawn counters are zeroed before every attempt, the private spawnTime through
            // reflection.
            GameManager.spawnBudget = 0;
            Emulator.setField(GameManager.class, "spawnTime", 0L);
            int before = manager.getUnitCount();
            // State 8 is set for this single updateFrame call only, and the locked state is put
            // back right after it.
            GameManager.setState((byte) 8);
            // The four numbers are the view bounds the outside-the-view check reuses: rows from
            // 40, and columns from 10 to 29.
            manager.updateFrame(40, 10, 59, 29);
            GameManager.setState(GameManager.STATE_LOCKED);
            // A rise in the unit count means a soldier was added, and the newest unit sits at the
            // last index.
            if (manager.getUnitCount() > before) {
                placed++;
                Human unit = manager.getUnit((byte) (manager.getUnitCount() - 1));
                assertTrue("row inside the map", unit.getPosition().row + unit.getHeight() <= map.getColumns());
                assertTrue("column inside the map", unit.getPosition().col + unit.getWidth() <= map.getRows());
                assertFalse("outside the view", unit.getPosition().row >= 40 && unit.getPosition().col >= 10
                        && unit.getPosition().col <= 29);
            }
        }
        // One placement among all the attempts is enough to pass.
        assertTrue(placed > 0);
    }

    @Test
    public void onlySoldiersDropAndOnlyConsumables() {
        GameManager manager = campaign();
        battleMap(manager);
        int drops = 0;
        // 2000 rolls of each kind; at one in twenty about 100 soldier drops are expected, and
        // anything from 41 to 179 is accepted.
        for (int i = 0; i < 2000; i++) {
            assertEquals("generals drop nothing", 0, manager.rollItemDrop(GameManager.ID_ENEMY_HEAVY, 0));
            int item = manager.rollItemDrop(GameManager.ID_BONUS_B, 0);
            if (item != 0) {
                drops++;
                assertTrue("a consumable", item >= GameManager.ITEM_ID_19 && item <= GameManager.ITEM_ID_21);
            }
        }
        assertTrue("about one in twenty: " + drops, drops > 40 && drops < 180);
        net.obranor.game.actor2.TileCoord cell = new net.obranor.game.actor2.TileCoord(30, 30);
        // Places item 20 at cell (30, 30), then reads it back from the building list and from the
        // tile layer.
        manager.placeBuilding(MapManager.getMapArray(), GameManager.ITEM_ID_20, cell, 0, 0);
        assertEquals("the drop lies on the map", GameManager.ITEM_ID_20, manager.findBuildingOfType(GameManager.ITEM_ID_20).getId());
        assertEquals("as an object the hero can walk into", 2, MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, 30, 30, 1));
    }

    @Test
    public void aFallenGeneralTakesHisArmyAlong() {
        GameManager manager = campaign();
        battleMap(manager);
        GameManager.setState(GameManager.STATE_LOCKED);
        Human hero = GameManager2.findArmyByType(GameManager.ID_PLAYER);
        Human general = GameManager2.getArmy(GameManager2.armies[1].getCityId());
        // The manager's hero is removed and replaced by the campaign's hero, so the one who
        // strikes is the army leader that findArmyByType returns.
        manager.removeUnit(manager.getHero(), false);
        manager.setHero(hero);
        // The general is placed at (20, 5), added to the units and registered on the map array
        // before he is struck.
        general.setPosition(new net.obranor.game.actor2.TileCoord(20, 5));
        manager.addUnit(general);
        manager.registerUnit(MapManager.getMapArray(), general, general.getPosition());
        general.standCheck(true);

        // The general receives the blow and the hero sends it, with a power of 100000.
        general.sendMessage(hero, "chopat3", 0, 100000);
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Each render advances the general, up to 20 times, until the manager has dropped him from
        // its units.
        for (int i = 0; i < 20 && manager.getUnits().contains(general); i++) {
            general.render(g, 0, 0, System.currentTimeMillis());
        }
        assertFalse("the general left the field", manager.getUnits().contains(general));
        assertNull("his army is gone", GameManager2.armies[1]);
        assertNull(GameManager2.getArmy(general.getSpriteId()));
        assertEquals("one army fewer", 2, GameManager2.turn);
        assertEquals(1, GameManager.killCount);
        assertEquals(500, GameManager.goldCoins);
    }

    @Test
    public void oneCutHitsEachSoldierWithItsOwnPower() {
        GameManager manager = campaign();
        battleMap(manager);
        GameManager.setState(GameManager.STATE_LOCKED);
        Human hero = GameManager2.findArmyByType(GameManager.ID_PLAYER);
        // Same set-up as the general test, with the hero at (20, 5) in the stand action facing
        // DIR_0, so the cut starts from a known pose.
        manager.removeUnit(manager.getHero(), false);
        manager.setHero(hero);
        hero.setPosition(new net.obranor.game.actor2.TileCoord(20, 5));
        manager.registerUnit(MapManager.getMapArray(), hero, hero.getPosition());
        hero.standCheck(true);
        hero.setAction("stand", Human.STATE_1, Human.DIR_0);
        Human[] soldiers = new Human[2];
        for (int i = 0; i < 2; i++) {
            // Two copies of the BONUS_A template, at (18, 7) and (20, 7).
            soldiers[i] = MapManager.getHuman(GameManager.ID_BONUS_A).copy();
            soldiers[i].setPosition(new net.obranor.game.actor2.TileCoord(18 + 2 * i, 7));
            manager.addUnit(soldiers[i]);
            manager.registerUnit(MapManager.getMapArray(), soldiers[i], soldiers[i].getPosition());
            soldiers[i].standCheck(true);
        }
        // Both copies come from the same template, so the first one's full health is the baseline
        // for both.
        int full = soldiers[0].getHp();
        // Health is read right after this single call.
        hero.attack("chopat1", 0, 0);
        int first = full - soldiers[0].getHp();
        int second = full - soldiers[1].getHp();
        assertTrue("both hit: " + first + ", " + second, first > 0 && second > 0);
        // at level 1 a cut's random part stays within +-4; the first cut's power is about 40
        assertTrue("the second takes no power of the first: " + first + ", " + second, Math.abs(second - first) < 20);
    }

    @Test
    public void theTauntBarsOpenOnce() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        // reset puts the wipe at its start, and twelve draws with the open flag run it through;
        // the extra draws must leave it at STATE_FINISHED.
        ScreenWipe.reset();
        for (int i = 0; i < 12; i++) {
            ScreenWipe.drawBars(g, 0, 12, 240, 240, true);
        }
        assertEquals("the bars stay open", ScreenWipe.STATE_FINISHED, ScreenWipe.state);
    }
}
