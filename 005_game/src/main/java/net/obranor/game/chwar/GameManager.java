/*
 * Tracks one game session. Static fields hold state shared across the game: stage, score,
 * experience, item slots and stock, timers and event codes. Each instance holds the units and
 * buildings of the current map, indexed by id, and writes each placed piece into layers 0 to 2 of
 * a MapArray. updateFrame drives a frame by the current state: it spawns bonus units, levels the
 * hero and calls think on units inside the given bounds. Settings, a flag and the game progress
 * are stored in MIDP record stores, and restoreGame and loadGame must read saveGame's record back
 * in the exact order it was written.
 */
package net.obranor.game.chwar;

import app.sms.SmsSender;
import app.sms.StringTable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.obranor.game.actor2.Human;
import net.obranor.game.actor2.MapArray;
import net.obranor.game.actor2.MapManager;
import net.obranor.game.actor2.Sprite;
import net.obranor.game.actor2.TileCoord;

public class GameManager
{
    /**
     * Four map resource paths set in the static block; the length of this array sizes boardSlots,
     * slotCounters and slotScores.
     */
    public static String[] MAP_PATHS = new String[4];

    /**
     * Set by chooseStage to 3 when GameManager2.findPlayerIndex() is 0, otherwise to a random 0 to
     * 2; resetAll puts it back to 0.
     */
    public static byte currentStage;

    /**
     * One entry per map path; resetAll sets every entry to null.
     */
    public static TileCoord[] boardSlots;

    /**
     * One counter per map path; resetAll zeroes it.
     */
    public static int[] slotCounters;

    /**
     * One score per map path; resetAll zeroes it.
     */
    public static int[] slotScores;

    /**
     * Type id that saveGame, loadGame and restoreGame pass to GameManager2.findArmyByType to find
     * the player's unit.
     */
    public static final int ID_PLAYER = 21001;

    /**
     * updateFrame compares unit ids against 21002 to 21004 (this and the next two ids) to start
     * the idle timer for enemies outside the bounds.
     */
    public static final int ID_ENEMY_LIGHT = 21002;

    public static final int ID_ENEMY_HEAVY = 21003;

    public static final int ID_ENEMY_ELITE = 21004;

    /**
     * spawnRandomEnemy chooses between this id and ID_BONUS_B, and rollItemDrop gives drops only
     * for these two ids.
     */
    public static final int ID_BONUS_A = 21005;

    public static final int ID_BONUS_B = 21006;

    /**
     * The values 20 to 24 sit beside the plain numbers 0, 8, 9 and 11 that this class also writes
     * to state; updateFrame has a case for STATE_DONE, and 24 is the value it stores when it
     * leaves state 8.
     */
    public static final byte STATE_READY = 20;

    public static final byte STATE_ACTIVE = 21;

    public static final byte STATE_DONE = 22;

    public static final byte STATE_FAILED = 23;

    public static final byte STATE_LOCKED = 24;

    public static boolean paused;

    public static boolean soundEnabled;

    /**
     * Three flags; resetAll zeroes all of them.
     */
    public static byte[] turnFlags;

    public static int tickCount;

    /**
     * Appended to "chopat" to build the action name in showHint; resetRound and resetAll set it
     * back to 1.
     */
    public static byte sceneIndex;

    /**
     * Chooses the divisor formula in computeProgress: -1, 0 or 1, and any other value keeps the
     * divisor at 1.
     */
    public static int progressMode;

    /**
     * updateFrame spawns only while this is below 30, and each successful spawn raises it by one.
     * resetRound and resetAll set it to 30, so spawning stays off until other code lowers it.
     */
    public static byte spawnBudget;

    /**
     * Read through getState; -1 until something sets it. updateFrame branches on 8 and STATE_DONE,
     * and computeProgress sets 11 when a round finishes.
     */
    private static byte state = -1;

    /**
     * Holds the state updateFrame was in (8) before it switched to 24.
     */
    public static byte savedState = -1;

    /**
     * The only value stored in the "SG_SETTING" record; loadSettings falls back to true on any
     * failure.
     */
    public static boolean settingEnabled;

    public static boolean winFlag;

    /**
     * Starts at 1, rises by one each time computeProgress reaches full progress, and is the last
     * int of the save record.
     */
    public static int roundCount;

    public static int goldCoins;

    public static int score;

    /**
     * Enemies counted this round. computeProgress weighs each one as 50 against the territory
     * strength.
     */
    public static int killCount;

    /**
     * -1 means none. In progressMode 0 each step of this value takes 50 from the divisor, so -1
     * adds 50.
     */
    public static int selectedIndex;

    /**
     * checkLevelUp subtracts levelThreshold from this when it is reached and keeps the remainder.
     */
    public static int experience;

    /**
     * 20 at class load and 15 after resetAll; after each level-up updateLevelLimit derives it from
     * the hero's facing.
     */
    public static int levelThreshold;

    /**
     * useItem sets this to bonusAmount when ITEM_ID_20 is used; resetRound and resetAll clear it.
     */
    public static int bonusTurns;

    public static int bonusAmount;

    /**
     * Hero health captured on the first computeProgress call after a reset, with 0 meaning not
     * captured yet; it is the numerator of the progress ratio.
     */
    public static int hpSnapshot;

    /**
     * Health of an opposing army, captured by computeProgress while this is 0; resetRound clears
     * it so the next round captures it again.
     */
    public static int targetCount;

    /**
     * Item id from the last useItem call made while the hero could act, whether or not stock was
     * left.
     */
    public static int lastItem;

    public static int[][] itemCounts;

    /**
     * resetRound sets this only while it is 0, so the start time carries across rounds until
     * resetAll clears it.
     */
    public static long startTime;

    public static long endTime;

    public static long pauseTime;

    /**
     * Whole seconds from startTime to endTime, set when computeProgress reaches 84.
     */
    public static long elapsedSeconds;

    public static byte lastInput;

    public static long lastShownTime;

    public static long lastFrame;

    /**
     * Time at which an enemy unit was first seen outside the bounds; updateFrame sets timedOut 30
     * seconds later and sets this back to 0.
     */
    public static long idleSince;

    public static int activeCount;

    public static int streak;

    /**
     * Time of the last successful spawn. While nonzero it blocks further spawns, and updateFrame
     * clears it once 5 seconds have passed.
     */
    private static long spawnTime;

    /**
     * Four rows of three item ids, with 0 meaning an empty cell. applyBonuses adds up only row 0;
     * equipSlot fills rows 1 to 3, and countFreeSlots and listFreeItemIds search those rows.
     */
    public static int[][] slotItems;

    /**
     * Four rows of three item ids, the same shape as slotItems.
     */
    public static int[][] stageTable;

    /**
     * Stock of the three consumables, index 0 to 2 for ITEM_ID_19 to ITEM_ID_21; resetAll sets it
     * to {2, 0, 0}.
     */
    public static int[] itemStock;

    /**
     * Integer sprite id to Human. This holds the hero as well, which units does not.
     */
    private Hashtable unitsById;

    /**
     * Integer key to Sprite for placed buildings. countItemsOf also counts item pickups here by
     * their type id.
     */
    private Hashtable buildingsById;

    /**
     * Placed units in insertion order, without the hero; updateFrame walks this list to call
     * think.
     */
    private Vector units;

    private Human hero;

    /**
     * Saved and restored with the game record; resetAll zeroes it.
     */
    public static int bonusCount;

    public static byte savedMode;

    public static byte lastAction;

    /**
     * Copy of GameManager2.currentIndex taken at class load and again in restoreGame.
     */
    public static int savedItems;

    /**
     * Seeded with a random int, so nextUid starts at an unpredictable value and wraps to negative
     * past Integer.MAX_VALUE.
     */
    private static int uidCounter;

    /**
     * -1 means no event. useItem sets 7 when the stock is empty and 9 when the flash action is
     * refused, and updateFrame sets 4 at game over.
     */
    public static byte eventCode;

    /**
     * Set to 1 together with eventCode 4 when updateFrame ends the game.
     */
    public static byte flowStep;

    /**
     * Set by updateFrame once the idle timer passes 30 seconds; resetRound clears it.
     */
    public static boolean timedOut;

    /**
     * Shared source for spawn positions, drop rolls, stage choice and the uid seed.
     */
    public static Random random;

    public static final byte TYPE_EMPTY = 0;

    public static final byte TYPE_INFANTRY = 1;

    public static final byte TYPE_CAVALRY = 2;

    public static final byte TYPE_ARCHER = 3;

    public static final byte TYPE_SPEAR = 4;

    public static final byte TYPE_SHIELD = 5;

    public static final byte TYPE_CROSSBOW = 6;

    public static final byte TYPE_ENGINE = 7;

    public static final byte TYPE_HERO = 8;

    public static final byte TYPE_TRAP = 9;

    public static final byte TYPE_ALLY = 10;

    public static final byte TYPE_BOSS = 11;

    public static final int ID_CHEST = 31002;
    public static final int ID_GUARD = 31003;
    public static final int ID_CAPTAIN = 31004;
    public static final int ID_ARMOR = 31005;
    public static final int ID_SHIELD = 31006;
    /**
     * Ids 31010 to 31018 are the nine pieces of equipment with stats in getStats, 31019 to 31021
     * are the consumables counted in itemStock, and 31022 has no case in this class.
     */
    public static final int ITEM_ID_10 = 31010;
    public static final int ITEM_ID_11 = 31011;
    public static final int ITEM_ID_12 = 31012;
    public static final int ITEM_ID_13 = 31013;
    public static final int ITEM_ID_14 = 31014;
    public static final int ITEM_ID_15 = 31015;
    public static final int ITEM_ID_16 = 31016;
    public static final int ITEM_ID_17 = 31017;
    public static final int ITEM_ID_18 = 31018;
    public static final int ITEM_ID_19 = 31019;
    public static final int ITEM_ID_20 = 31020;
    public static final int ITEM_ID_21 = 31021;
    public static final int ITEM_ID_22 = 31022;

    public static final byte DIR_NONE = -1;

    public static final byte DIR_UP = 0;

    public static final byte DIR_DOWN = 1;

    public static final byte DIR_LEFT = 2;

    public static final byte DIR_RIGHT = 3;

    public static final byte DIR_UP_LEFT = 4;

    public static final byte DIR_DOWN_RIGHT = 7;

    public static final byte DIR_UP_RIGHT = 8;

    public static final byte DIR_DOWN_LEFT = 9;

    public static final byte DIR_CENTER = 10;

    public static final byte NO_SELECTION = -1;

    public static final byte MAX_LEVEL = 100;

    /**
     * Sets the starting values; resetAll later puts back only part of them, and uses 15 instead of
     * 20 for levelThreshold.
     */
    static
    {
        MAP_PATHS[0] = "/data/01.map";
        MAP_PATHS[1] = "/data/02.map";
        MAP_PATHS[2] = "/data/03.map";
        MAP_PATHS[3] = "/data/04.map";
        currentStage = 0;
        // Sized from MAP_PATHS after its four paths are filled, so these three arrays hold four
        // entries.
        boardSlots = new TileCoord[MAP_PATHS.length];
        slotCounters = new int[MAP_PATHS.length];
        slotScores = new int[MAP_PATHS.length];
        paused = false;
        soundEnabled = true;
        turnFlags = new byte[] {0, 0, 0};
        tickCount = 0;
        sceneIndex = 1;
        progressMode = -1;
        spawnBudget = 30;
        settingEnabled = true;
        winFlag = false;
        roundCount = 1;
        goldCoins = 0;
        score = 0;
        killCount = 0;
        selectedIndex = -1;
        experience = 0;
        levelThreshold = 20;
        bonusTurns = 0;
        bonusAmount = 50;
        hpSnapshot = 0;
        targetCount = 0;
        lastItem = 0;
        itemCounts = new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
        startTime = 0L;
        endTime = 0L;
        pauseTime = 0L;
        elapsedSeconds = 0L;
        lastInput = 0;
        lastShownTime = 0L;
        lastFrame = 0L;
        idleSince = 0L;
        spawnTime = 0L;
        slotItems = new int[][] { { 31012, 31015, 31018 },
            { 31010, 31011, 31012 },
            { 31013, 31014, 31015 },
            { 31016, 31017, 31018 }
        };
        stageTable = new int[][] { { 31019, 31020, 31021 },
            { 31010, 31011, 31012 },
            { 31013, 31014, 31015 },
            { 31016, 31017, 31018 }
        };
        itemStock = new int[] { 0, 0, 0 };
        bonusCount = 0;
        savedMode = 0;
        lastAction = -1;
        // Reading this static field of GameManager2 forces that class to initialise first, so
        // savedItems starts at whatever value that class gives currentIndex.
        savedItems = GameManager2.currentIndex;
        random = new Random();
        uidCounter = random.nextInt();
        eventCode = -1;
        flowStep = 0;
        timedOut = false;
    }

    /**
     * Starts with empty collections; hero stays null until setHero, and methods that use hero need
     * it set.
     */
    public GameManager()
    {
        unitsById = new Hashtable();
        buildingsById = new Hashtable();
        units = new Vector();
    }

    /**
     * Returns the current value and then increments it, so two calls never return the same id
     * until the int wraps around.
     */
    public static int nextUid()
    {
        return uidCounter++;
    }

    /**
     * The hero's facing is used as its level. Only one level is gained per call and the extra
     * experience is kept: with experience 45 and threshold 20 at facing 1, facing becomes 2,
     * experience 25, and the threshold becomes 10*2*2 + 10*2 = 60.
     */
    public void checkLevelUp()
    {
        if (experience >= levelThreshold)
        {
            hero.setFacing((byte) (hero.getFacing() + 1));
            experience -= levelThreshold;
            // applyBonuses runs before the setCurrentHp call below, so the extra 50 is the health
            // value that stands.
            applyBonuses(hero);
            hero.setCurrentHp(hero.getHp() + 50);
            // The threshold is recomputed from the new facing, which is why this comes last.
            updateLevelLimit();
        }
    }

    // Returns the progress bar length (at most 84); reaching 84 finishes the round and saves the game
    public int computeProgress()
    {
        // The player's territory, found by GameManager2.findPlayerIndex(); its strength feeds
        // every divisor formula below.
        Territory territory = GameManager2.territories[GameManager2.findPlayerIndex()];
        int strength = territory.getStrength();
        int divisor = 1;
        // Captured once per round. Which army supplies the health depends on whether the territory
        // is selected and on whether the player index is 0.
        if (targetCount == 0)
        {
            if (territory.isSelected())
            {
                if (GameManager2.findPlayerIndex() != 0)
                {
                    // When no army matches, targetCount stays 0 and the lookup is tried again on
                    // the next call.
                    if (GameManager2.findArmyIndexByCity(GameManager2.findPlayerIndex()) != -1)
                    {
                        targetCount = GameManager2.getArmy(GameManager2.armies[GameManager2.findArmyIndexByCity(GameManager2.findPlayerIndex())].getCityId()).getHp();
                    }

                }
                else
                {
                    targetCount = GameManager2.findIdleArmy().getHp();
                }

            }
            else if (GameManager2.findPlayerIndex() != 0)
            {
                if (GameManager2.armyIndex != -1)
                {
                    targetCount = GameManager2.getArmy(GameManager2.armies[GameManager2.armyIndex].getCityId()).getHp();
                }

            }
            else
            {
                targetCount = GameManager2.findIdleArmy().getHp();
            }

        }

        // Taken once, so later damage to the hero does not change the numerator until resetRound
        // clears it.
        if (hpSnapshot == 0)
        {
            hpSnapshot = hero.getHp();
        }

        // Example for mode -1: strength 300 and killCount 2 give divisor 300 - 100 = 200, and
        // hpSnapshot 250 gives 250*84/200 = 105, which the code below cuts to 84.
        switch (progressMode)
        {
            default:
                break;

            case -1:
                divisor = strength - killCount * 50;
                break;

            // Once kills cover the strength, only the target counts, minus a fifth: target 200
            // with selectedIndex -1 gives 200 - 40 + 50 = 210.
            case 0:
                if (killCount * 50 >= strength)
                {
                    divisor = targetCount - targetCount / 5 - selectedIndex * 50;
                }
                else
                {
                    divisor = strength + targetCount - targetCount / 5 - (killCount + selectedIndex) * 50;
                }
                break;

            case 1:
                if (killCount * 50 >= strength)
                {
                    divisor = targetCount;
                }
                else
                {
                    divisor = strength + targetCount - killCount * 50;
                }
                break;
        }
        // A zero or negative divisor is replaced by 10, so 50 kills against strength 100 in mode
        // -1 cannot divide by zero.
        if (divisor <= 0)
        {
            divisor = 10;
        }
        int progress = hpSnapshot * 84 / divisor;
        // In mode 1 progress is held at 75, so that mode never takes the finishing branch below.
        if (progressMode == 1 && progress >= 75)
        {
            progress = 75;
        }
        else if (progress >= 84)
        {
            progress = 84;
            endTime = System.currentTimeMillis();
            elapsedSeconds = (endTime - startTime) / 1000L;
            int remaining = (int) (hero.getHp() - elapsedSeconds / 1000L);
            // Current health is floored at 0 before it is stored.
            if (remaining < 0)
            {
                remaining = 0;
            }
            hero.setCurrentHp(remaining);
            roundCount++;
            // A selected territory is first deselected and saved only if it is not an enemy; an
            // unselected one is always saved.
            if (territory.isSelected())
            {
                territory.setSelected(false);
                if (!territory.isEnemy())
                {
                    saveGame();
                }
            }
            else
            {
                saveGame();
            }
            // Sets state 11 and makes the territory neutral after the save, so the saved territory
            // flags show the state from before it turned neutral.
            state = 11;
            territory.setState(Territory.STATE_NEUTRAL);
        }

        return progress;
    }

    /**
     * Threshold is 10f² + 10f for facing f below 10, so facing 3 gives 120. From facing 10 on it
     * is 1000000, which in effect stops further level-ups.
     */
    private void updateLevelLimit()
    {
        if (hero.getFacing() < 10)
        {
            levelThreshold = 10 * hero.getFacing() * hero.getFacing() + 10 * hero.getFacing();
        }
        else
        {
            levelThreshold = 1000000;
        }
    }

    public static void applyBonuses(Human unit)
    {
        // Base stats, the loader's step count, attack interval and start X, scale with facing:
        // facing 4 adds 20 attack, 8 defense and 200 health before the items.
        int[] stats = new int[3];
        stats[0] = unit.getStepCount() + 5 * unit.getFacing();
        stats[1] = unit.getAttackInterval() + 2 * unit.getFacing();
        stats[2] = unit.getStartX() + 50 * unit.getFacing();
        // Add the stats of the equipped items
        for (int i = 0; i < 3; i++)
        {
            // Only row 0 of slotItems is added. An empty cell (0) falls to getStats' default and
            // adds zeros, and each line builds a new stats array.
            stats[0] += getStats(slotItems[0][i])[0];
            stats[1] += getStats(slotItems[0][i])[1];
            stats[2] += getStats(slotItems[0][i])[2];
        }
        unit.setAttack(stats[0]);
        unit.setDefense(stats[1]);
        // Current health and maxX are both set to the total, so recomputing the stats also refills
        // health to the new maximum.
        unit.setCurrentHp(stats[2]);
        unit.setMaxX(stats[2]);
    }

    public static byte getState()
    {
        return state;
    }

    public static void setState(byte state)
    {
        GameManager.state = state;
    }

    /**
     * The hero goes into unitsById but not units, so getUnitCount, getUnit and the think loop in
     * updateFrame leave it out.
     */
    public void setHero(Human hero)
    {
        this.hero = hero;
        this.hero.setManager(this);
        unitsById.put(new Integer(this.hero.getSpriteId()), this.hero);
    }

    public Human getHero()
    {
        return hero;
    }

    /**
     * Registers the unit in the list and by sprite id; a second unit with the same sprite id
     * replaces the first in the table but stays in the list.
     */
    public void addUnit(Human unit)
    {
        unit.setManager(this);
        units.addElement(unit);
        unitsById.put(new Integer(unit.getSpriteId()), unit);
    }

    public int getUnitCount()
    {
        return units.size();
    }

    /**
     * Returns the live Vector, so changes made by the caller change this manager's list.
     */
    public Vector getUnits()
    {
        return units;
    }

    /**
     * The index is a byte, so only the first 128 units can be reached; an index outside the list
     * throws ArrayIndexOutOfBoundsException from Vector.elementAt.
     */
    public Human getUnit(byte index)
    {
        return (Human) units.elementAt(index);
    }

    /**
     * Returns null when no unit has that sprite id; the hero can be found here.
     */
    public Human getUnitById(int id)
    {
        return (Human) unitsById.get(new Integer(id));
    }

    /**
     * The tile refresh is optional so a caller can remove the unit without touching the map.
     */
    public void removeUnit(Human unit, boolean refreshTiles)
    {
        unitsById.remove(new Integer(unit.getSpriteId()));
        units.removeElement(unit);
        if (refreshTiles)
        {
            unit.refreshTiles();
        }
    }

    /**
     * Matches by type id (getId), not by sprite id, and walks unitsById, so a hero of that type is
     * removed too. It returns the position of the last match in table order, or null when nothing
     * matches.
     */
    public TileCoord removeUnitsOfType(int type)
    {
        TileCoord position = null;
        Enumeration enumeration = unitsById.elements();
        while (enumeration.hasMoreElements())
        {
            Human unit = (Human) enumeration.nextElement();
            if (unit.getId() == type)
            {
                position = unit.getPosition();
                unit.refreshTiles();
                unitsById.remove(new Integer(unit.getSpriteId()));
                units.removeElement(unit);
            }
        }
        return position;
    }

    /**
     * Keyed by getKey; a building with the same key replaces the earlier entry.
     */
    public void addBuilding(Sprite building)
    {
        building.setOwner(this);
        buildingsById.put(new Integer(building.getKey()), building);
    }

    public Sprite getBuilding(int id)
    {
        return (Sprite) buildingsById.get(new Integer(id));
    }

    /**
     * Returns the first match in Hashtable order, which is not the order the buildings were
     * placed, or null.
     */
    public Sprite findBuildingOfType(int type)
    {
        Enumeration enumeration = buildingsById.elements();
        while (enumeration.hasMoreElements())
        {
            Sprite building = (Sprite) enumeration.nextElement();
            if (building.getId() == type)
            {
                return building;
            }
        }
        return null;
    }

    /**
     * Removes only the table entry; the building's cells in the map layers are left as they are.
     */
    public void removeBuilding(Sprite building)
    {
        buildingsById.remove(new Integer(building.getKey()));
    }

    /**
     * Like removeUnitsOfType, but calls registerTiles on each match and returns the position of
     * the last match, or null.
     */
    public TileCoord removeBuildingsOfType(int type)
    {
        TileCoord position = null;
        Enumeration enumeration = buildingsById.elements();
        while (enumeration.hasMoreElements())
        {
            Sprite building = (Sprite) enumeration.nextElement();
            if (building.getId() == type)
            {
                position = building.getPosition();
                building.registerTiles();
                buildingsById.remove(new Integer(building.getKey()));
            }
        }
        return position;
    }

    /**
     * Places a copy of the template from MapManager.getHuman. Every cell of the height by width
     * footprint is checked with checkCell against its layer 0 value, and the first refused cell
     * returns false before anything changes. Cells are checked in MapManager.getMapArray() but
     * written into mapArray.
     */
    public boolean placeMap(MapArray mapArray, int id, TileCoord position)
    {
        Human unit = MapManager.getHuman(id).copy();
        for (int i = 0; i < unit.getHeight(); i++)
        {
            for (int j = 0; j < unit.getWidth(); j++)
            {
                int cell = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, position.row + i, position.col + j, 0);
                if (!MapManager.getMapArray().checkCell(unit, cell, position.row + i, position.col + j))
                {
                    return false;
                }
            }
        }

        // Position and target are the same cell, so the new unit starts standing with no move
        // pending.
        unit.stand();
        unit.setManager(this);
        unit.setPosition(position);
        unit.setTargetPosition(position);
        // The unit is written into the map layers before it joins the collections.
        registerUnit(mapArray, unit, position);
        addUnit(unit);
        return true;
    }

    public void registerUnit(MapArray mapArray, Human unit, TileCoord position)
    {
        // Layer 0 gets the type id, layer 1 gets 1 (placeBuilding uses 2), and layer 2 gets the
        // sprite id, over height by width cells.
        mapArray.setArea(MapArray.LAYER_TILE, position.row, position.col, 0, unit.getId(), unit.getHeight(), unit.getWidth(), -1);
        mapArray.setArea(MapArray.LAYER_TILE, position.row, position.col, 1, 1, unit.getHeight(), unit.getWidth(), 1);
        mapArray.setArea(MapArray.LAYER_TILE, position.row, position.col, 2, unit.getSpriteId(), unit.getHeight(), unit.getWidth(), unit.getSpriteId());
    }

    // Places a random unit on a map cell outside the given area
    private void spawnRandomEnemy(int minRow, int minCol, int maxRow, int maxCol)
    {
        int type = 0;
        // The absolute value of the remainder is 0 or 1, picking either bonus type.
        switch (Math.abs(random.nextInt() % 2))
        {
            case 0:
                type = ID_BONUS_A;
                break;
            case 1:
                type = ID_BONUS_B;
                break;
        }
        // Each coordinate falls in 0 to n-3 for the dimension n used, so a 20-row map gives col 0
        // to 17.
        int col = Math.abs(random.nextInt() % (MapManager.getMapArray().getRows() - 2));
        int row = Math.abs(random.nextInt() % (MapManager.getMapArray().getColumns() - 2));
        // A spot inside the given bounds is dropped without a retry; another attempt comes on a
        // later frame.
        if (row >= minRow && row <= maxRow && col >= minCol && col <= maxCol)
        {
            return;
        }
        // spawnTime and the budget change only when placement succeeds, so a blocked spot leaves
        // spawning open for the next frame.
        if (placeMap(MapManager.getMapArray(), type, new TileCoord(row, col)))
        {
            spawnTime = System.currentTimeMillis();
            spawnBudget++;
        }
    }

    /**
     * Returns nothing: an unknown id or any blocked cell silently leaves the map and the
     * collections unchanged.
     */
    public void placeBuilding(MapArray mapArray, int id, TileCoord position, int pixelX, int pixelY)
    {
        Sprite building = MapManager.getFixity(id);
        if (building == null)
        {
            return;
        }
        for (int i = 0; i < building.getHeightTiles(); i++)
        {
            for (int j = 0; j < building.getWidthTiles(); j++)
            {
                int cell = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, position.row + i, position.col + j, 0);
                if (!MapManager.getMapArray().checkCell(building, cell, position.row + i, position.col + j))
                {
                    return;
                }
            }
        }

        // A copy is placed, leaving the template from MapManager.getFixity unchanged.
        Sprite placed = building.copy();
        placed.playAction("stand");
        placed.setPosition(position);
        placed.setPixelX(pixelX);
        placed.setPixelY(pixelY);
        mapArray.setArea(MapArray.LAYER_TILE, position.row, position.col, 0, placed.getId(), placed.getHeightTiles(), placed.getWidthTiles(), -1);
        // Layer 1 gets 2 for buildings, where registerUnit writes 1 for units.
        mapArray.setArea(MapArray.LAYER_TILE, position.row, position.col, 1, 2, placed.getHeightTiles(), placed.getWidthTiles(), 2);
        mapArray.setArea(MapArray.LAYER_TILE, position.row, position.col, 2, placed.getKey(), placed.getHeightTiles(), placed.getWidthTiles(), placed.getKey());
        addBuilding(placed);
    }

    /**
     * Runs one frame. It first handles the case where the hero has kind 5 or territory 18 is
     * selected, then the idle timer, then the work for the current state.
     */
    public void updateFrame(int minRow, int minCol, int maxRow, int maxCol)
    {
        if ((hero != null && hero.getKind() == 5) || GameManager2.territories[18].isSelected())
        {
            // From state 8 the old state is kept in savedState and the state becomes 24; in any
            // other state the hero's tiles are refreshed, a false flag is stored and the state
            // becomes 9.
            if (state == 8)
            {
                savedState = getState();
                setState((byte) 24);
                SmsSender.reset();
                StringTable.currentKey = "res";
            }
            else
            {
                hero.refreshTiles();
                saveFlag(false);
                state = 9;
            }
        }
        // Thirty seconds after an enemy was first seen outside the bounds, the timer is cleared
        // and timedOut is raised.
        if (idleSince != 0L && System.currentTimeMillis() - idleSince >= 30000L)
        {
            idleSince = 0L;
            timedOut = true;
        }
        Human unit;
        switch (state)
        {
            case 8:
                // A spawn is tried only while the budget is below 30 and no spawn has happened in
                // the last 5 seconds.
                if (spawnBudget < 30 && spawnTime == 0L)
                {
                    spawnRandomEnemy(minRow, minCol, maxRow, maxCol);
                }
                // When spawnTime is 0 this difference is the whole clock value, so the branch just
                // keeps it at 0.
                if (System.currentTimeMillis() - spawnTime >= 5000L)
                {
                    spawnTime = 0L;
                }
                checkLevelUp();
                for (int index = 0; index < units.size(); index++)
                {
                    unit = (Human) units.elementAt(index);
                    // Both bounds are inclusive; only units inside them get think calls.
                    if (unit.getPosition().row >= minRow && unit.getPosition().row <= maxRow &&
                            unit.getPosition().col >= minCol && unit.getPosition().col <= maxCol)
                    {
                        unit.think();
                    }
                    else if ((unit.getId() == 21002 || unit.getId() == 21003 || unit.getId() == 21004) &&
                            idleSince == 0L)
                    {
                        idleSince = System.currentTimeMillis();
                    }
                }
                break;

            case STATE_DONE:
                // With no turns left the game ends: flowStep 1 and eventCode 4 are set and the
                // method returns before takeTurn.
                if (GameManager2.turn == 0)
                {
                    flowStep = 1;
                    eventCode = 4;
                    GameManager2.gameOver = true;
                    return;
                }
                GameManager2.takeTurn();
                break;
        }
    }

    /**
     * Passes the direction to hero.walk and returns what it returns.
     */
    public boolean heroHasFlag(byte direction)
    {
        return hero.walk(direction);
    }

    /**
     * Does nothing when no hero is set.
     */
    public void refresh()
    {
        if (hero != null)
        {
            hero.stand();
        }
    }

    /**
     * Builds the action name from sceneIndex, so sceneIndex 1 gives "chopat1", and passes it to
     * hero.attack at offset 0, 0.
     */
    public void showHint()
    {
        hero.attack(new StringBuffer().append("chopat").append(String.valueOf(sceneIndex)).toString(), 0, 0);
    }

    public void showMessage(String message)
    {
        hero.attack(message, 0, 0);
    }

    /**
     * Does nothing while the hero is not alive or has kind 2. An unknown id only records lastItem.
     */
    public void useItem(int itemId)
    {
        if (!hero.isAlive() || hero.getKind() == 2)
        {
            return;
        }
        lastItem = itemId;
        switch (itemId)
        {
            case ITEM_ID_19:
                if (itemStock[0] > 0)
                {
                    // Adds 20% of maxX to getHp() and caps the result at maxX. With maxX 500
                    // and 450, the result 550 is cut to 500.
                    hero.damage = hero.getMaxX() * 20 / 100;
                    int heal = hero.getHp() + hero.getMaxX() * 20 / 100;
                    if (heal >= hero.getMaxX())
                    {
                        heal = hero.getMaxX();
                    }
                    hero.setCurrentHp(heal);
                    itemStock[0]--;
                }
                else
                {
                    eventCode = 7;
                }
                break;

            case ITEM_ID_20:
                if (itemStock[1] > 0)
                {
                    // Sets the turns rather than adding to them, so using this item twice does not
                    // stack.
                    bonusTurns = bonusAmount;
                    itemStock[1]--;
                }
                else
                {
                    eventCode = 7;
                }
                break;

            case ITEM_ID_21:
                if (itemStock[2] > 0)
                {
                    // Stock is spent only when the hero accepts the flash action; a refusal sets
                    // eventCode 9 and an empty stock sets 7.
                    if (hero.tryAction("flash", hero.getStance(), 0, 0))
                    {
                        itemStock[2]--;
                        showMessage("flash");
                    }
                    else
                    {
                        eventCode = 9;
                    }
                }
                else
                {
                    eventCode = 7;
                }
                break;
        }
    }

    /**
     * Empties the per-map collections and drops the hero; the static game state is left alone.
     */
    public void reset()
    {
        if (units != null)
        {
            units.removeAllElements();
        }
        if (unitsById != null)
        {
            unitsById.clear();
        }
        if (buildingsById != null)
        {
            buildingsById.clear();
        }
        hero = null;
    }


    /**
     * Rolls 0 to 99; only the two bonus unit ids can drop an item, on a roll below 5, and it is a
     * random consumable from listFreeItems. Every other case returns 0.
     */
    public int rollItemDrop(int unitId, int bonus)
    {
        int roll = Math.abs(random.nextInt()) % 100;
        switch (unitId)
        {
            case ID_BONUS_A:
            case ID_BONUS_B:
                if (roll < 5)
                {
                    int[] freeItems = listFreeItems();
                    if (freeItems != null)
                    {
                        return freeItems[Math.abs(random.nextInt() % freeItems.length)];
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Slot 0, 1 or 2 fills the first empty cell of row 1, 2 or 3. A full row or any other slot
     * value leaves slotItems unchanged.
     */
    public static void equipSlot(int slot, int itemId)
    {
        switch (slot)
        {
            case 0:
                for (int j = 0; j < 3; j++)
                {
                    if (slotItems[1][j] == 0)
                    {
                        slotItems[1][j] = itemId;
                        return;
                    }
                }
                break;

            case 1:
                for (int j = 0; j < 3; j++)
                {
                    if (slotItems[2][j] == 0)
                    {
                        slotItems[2][j] = itemId;
                        return;
                    }
                }
                break;

            case 2:
                for (int j = 0; j < 3; j++)
                {
                    if (slotItems[3][j] == 0)
                    {
                        slotItems[3][j] = itemId;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Lists the consumables whose stock plus matching buildings on the map is below 9. The array
     * is sized by countFreeItems using the same test, so every entry is filled. Example: stock {8,
     * 0, 9} with one ITEM_ID_19 building on the map gives totals 9, 0, 9, so only ITEM_ID_20 is
     * listed.
     */
    private int[] listFreeItems()
    {
        int count = countFreeItems();
        if (count <= 0)
        {
            return null;
        }

        int[] freeItems = new int[count];
        int index = 0;
        int[] ids = { ITEM_ID_19, ITEM_ID_20, ITEM_ID_21 };
        for (int typeIndex = 0; typeIndex < itemStock.length; typeIndex++)
        {
            int total = itemStock[typeIndex];
            switch (typeIndex)
            {
                case 0:
                    total += countItemsOf(ITEM_ID_19);
                    break;
                case 1:
                    total += countItemsOf(ITEM_ID_20);
                    break;
                case 2:
                    total += countItemsOf(ITEM_ID_21);
                    break;
            }
            if (total < 9)
            {
                freeItems[index] = ids[typeIndex];
                index++;
            }
        }
        return freeItems;
    }

    /**
     * Lists the equipment ids that are not in rows 1 to 3. The array is sized by the number of
     * empty cells there, which matches the number of missing ids only while those rows hold
     * distinct ids from this list.
     */
    private static int[] listFreeItemIds()
    {
        int count = countFreeSlots();
        if (count <= 0)
        {
            return null;
        }

        int[] freeIds = new int[count];
        int index = 0;
        int[] allIds = { ITEM_ID_10, ITEM_ID_11, ITEM_ID_12,
            ITEM_ID_13, ITEM_ID_14, ITEM_ID_15,
            ITEM_ID_16, ITEM_ID_17, ITEM_ID_18
        };
        int spare = 0;
        for (int i = 0; i < allIds.length; i++)
        {
            boolean found = false;
            for (int j = 1; j < 4; j++)
            {
                for (int k = 0; k < 3; k++)
                {
                    if (slotItems[j][k] == allIds[i])
                    {
                        found = true;
                        break;
                    }
                }
                if (found)
                {
                    break;
                }
            }
            if (!found)
            {
                freeIds[index] = allIds[i];
                index++;
            }
        }
        return freeIds;
    }

    /**
     * Starts at 3, one per consumable, and takes one off for each type whose stock plus map count
     * is 9 or more.
     */
    private int countFreeItems()
    {
        int freeCount = itemStock.length;
        for (int i = 0; i < itemStock.length; i++)
        {
            int total = itemStock[i];
            switch (i)
            {
                case 0:
                    total += countItemsOf(ITEM_ID_19);
                    break;
                case 1:
                    total += countItemsOf(ITEM_ID_20);
                    break;
                case 2:
                    total += countItemsOf(ITEM_ID_21);
                    break;
            }
            if (total >= 9)
            {
                freeCount--;
            }
        }
        return freeCount;
    }

    /**
     * Counts buildings whose type id equals itemId, so pickups still lying on the map count toward
     * the 9 limit.
     */
    private int countItemsOf(int itemId)
    {
        int count = 0;
        Enumeration enumeration = buildingsById.elements();
        while (enumeration.hasMoreElements())
        {
            if (((Sprite)enumeration.nextElement()).getId() == itemId)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Nine cells in rows 1 to 3, less each nonzero one; row 0 is not counted.
     */
    private static int countFreeSlots()
    {
        int count = 9;
        for (int i = 1; i < 4; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                if (slotItems[i][j] != 0)
                {
                    count--;
                }
            }
        }
        return count;
    }

    /**
     * Returns five values per item; applyBonuses adds the first three as attack, defense and
     * health. Values 3 and 4 are not read in this class, and an unknown id, 0 included, gives all
     * zeros.
     */
    public static int[] getStats(int itemId)
    {
        int[] stats = new int[5];
        switch (itemId)
        {
            case ITEM_ID_10:
                stats[0] = 50;
                stats[1] = 5;
                stats[2] = 50;
                stats[3] = 1;
                stats[4] = 300000;
                break;

            case ITEM_ID_11:
                stats[0] = 70;
                stats[1] = 15;
                stats[2] = 90;
                stats[3] = 3;
                stats[4] = 600000;
                break;

            case ITEM_ID_12:
                stats[0] = 90;
                stats[1] = 30;
                stats[2] = 130;
                stats[3] = 6;
                stats[4] = 900000;
                break;

            case ITEM_ID_13:
                stats[0] = 5;
                stats[1] = 20;
                stats[2] = 70;
                stats[3] = 1;
                stats[4] = 300000;
                break;

            case ITEM_ID_14:
                stats[0] = 10;
                stats[1] = 25;
                stats[2] = 100;
                stats[3] = 3;
                stats[4] = 600000;
                break;

            case ITEM_ID_15:
                stats[0] = 15;
                stats[1] = 40;
                stats[2] = 110;
                stats[3] = 6;
                stats[4] = 900000;
                break;

            case ITEM_ID_16:
                stats[0] = 5;
                stats[1] = 5;
                stats[2] = 80;
                stats[3] = 1;
                stats[4] = 300000;
                break;

            case ITEM_ID_17:
                stats[0] = 8;
                stats[1] = 8;
                stats[2] = 100;
                stats[3] = 3;
                stats[4] = 600000;
                break;

            case ITEM_ID_18:
                stats[0] = 15;
                stats[1] = 15;
                stats[2] = 200;
                stats[3] = 6;
                stats[4] = 900000;
                break;

            case ITEM_ID_19:
                stats[0] = 0;
                stats[1] = 0;
                stats[2] = 0;
                stats[3] = 1;
                stats[4] = 100000;
                break;

            case ITEM_ID_20:
                stats[0] = 0;
                stats[1] = 0;
                stats[2] = 0;
                stats[3] = 1;
                stats[4] = 200000;
                break;

            case ITEM_ID_21:
                stats[0] = 0;
                stats[1] = 0;
                stats[2] = 0;
                stats[3] = 1;
                stats[4] = 400000;
                break;
        }
        return stats;
    }

    /**
     * Returns a display name for items 31010 to 31021 and null for any other id.
     */
    public static String getItemName(int itemId)
    {
        switch (itemId)
        {
            case ITEM_ID_10:
                return "\u864e\u7259\u67aa";
            case ITEM_ID_11:
                return "\u9f99\u9ad3\u67aa";
            case ITEM_ID_12:
                return "\u9f99\u80c6\u67aa";
            case ITEM_ID_13:
                return "\u62a4\u56fd\u94e0";
            case ITEM_ID_14:
                return "\u6b66\u795e\u94e0";
            case ITEM_ID_15:
                return "\u65e0\u53cc\u94e0";
            case ITEM_ID_16:
                return "\u517d\u7259\u9970";
            case ITEM_ID_17:
                return "\u7504\u5b93\u73e0\u8033";
            case ITEM_ID_18:
                return "\u6218\u56fd\u7b56";
            case ITEM_ID_19:
                return "\u5305\u5b50";
            case ITEM_ID_20:
                return "\u9ec4\u9152";
            case ITEM_ID_21:
                return "\u5377\u8f74";
            default:
                return null;
        }
    }

    /**
     * Returns text for indexes 0 and 2 to 10; index 1 and any other value give null.
     */
    public static String getStory(int index)
    {
        switch (index)
        {
            case 0:
                return "\u524d208\u5e74\uff0c\u79e6\u5c06\u7ae0\u90af\u591c\u88ad\u5b9a\u9676\uff0c\u695a\u6b66\u4fe1\u541b\u9879\u6881\u5175\u8d25\u8eab\u6b7b\uff1b\u7ae0\u90af\u65cb\u5373\u5317\u4e0a\u51fb\u8d75\u3002\u695a\u6000\u738b\u547d\u4e0a\u5c06\u519b\u9879\u7fbd\u53d1\u5175\u6551\u8d75\uff0c\u706d\u7ae0\u90af\u540e\u53d6\u54b8\u9633\uff1b\u6c9b\u516c\u5218\u90a6\u5175\u8fdb\u51fd\u8c37\u5173\uff0c\u897f\u53d6\u54b8\u9633\uff0c" +
                       "\u5e76\u7acb\u7ea6\u201c\u5148\u5165\u5b9a\u5173\u4e2d\u8005\u738b\u4e4b\u201d\u3002" +
                       "\u65cb\u5373\uff0c\u5218\u90a6\u547d\u5927\u5c06\u519b\u97e9\u4fe1\u7387\u5175\u76f4\u53d6\u54b8\u9633\u2026\u2026";
            case 2:
                return "\u79e6\u66b4\u653f\u4e0d\u5f97\u4eba\u5fc3\uff0c\u695a\u519b\u5165\u5173\u4e2d\u5b9e\u4e3a\u5929\u547d\uff0c\u54b8\u9633\u4e0d\u7834\uff0c\u65e0\u4ee5\u989c\u9762\u89c1\u4e3b\u516c\u3002";
            case 3:
                return "1\uff0c7\uff0c4\uff0c5\u952e\u63a7\u5236\u5149\u6807\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\uff0c6\u952e\u786e\u5b9a\u97e9\u4fe1\u79fb\u52a8\u4f4d\u7f6e\uff0c\u9047\u654c\u5219\u8fdb\u5165\u6218\u6597\u72b6\u6001\u3002";
            case 4:
                return "\u516c\u5143\u524d207\u5e74\uff0c\u79e6\u4e8c\u4e16\u4e09\u5e74\uff0c\u5218\u90a6\u3001\u9879\u7fbd\u76f8\u7ee7\u7387\u5175\u5165\u5173\uff0c" +
                       "\u6309\u7167\u4e0e\u695a\u6000\u738b\u7684\u7ea6\u8a00\u201c\u5148\u5165\u5b9a\u5173\u4e2d\u8005\u738b\u4e4b\u201d\uff0c\u5218\u90a6\u5148\u5165\u54b8\u9633\uff0c" +
                       "\u7406\u5e94\u4e3a\u5173\u4e2d\u738b\uff0c\u4f46\u9879\u7fbd\u81ea\u6043\u529f\u9ad8\uff0c\u81ea\u5c01\u4e3a\u897f\u695a\u9738\u738b\uff0c\u7edf\u5360\u6881\u695a\u4e5d\u90e1\uff0c" +
                       "\u5efa\u90fd\u5f6d\u57ce\uff08\u4eca\u6c5f\u82cf\u5f90\u5dde\uff09\uff0c\u53c8\u5206\u5c01\u5341\u516b\u8def\u8bf8\u4faf\u3002" +
                       "\u5218\u90a6\u88ab\u5c01\u4e3a\u6c49\u738b\uff0c\u5c40\u5904\u5df4\u3001\u8700\u3001\u6c49\u4e2d\u4e00\u5e26\uff0c\u5efa\u90fd\u5357\u90d1\uff0c" +
                       "\u81ea\u6b64\uff0c\u79e6\u671d\u706d\u4ea1\uff0c\u4e0d\u4e45\u4e4b\u540e\uff0c\u695a\u6c49\u6218\u4e89\u62c9\u5f00\u5e8f\u5e55\u2026\u2026";
            case 5:
                return "\u4e0d\u8981\u5570\u55e6\u4e86\u8fd8\u4e0d\u5feb\u653e\u9a6c\u8fc7\u6765";
            case 6:
                return "\u53eb\u4f60\u77e5\u9053\u4f60\u6211\u8eab\u4efd\u7684\u4e0d\u540c";
            case 7:
                return "\u8d3c\u5c06\u7adf\u6562\u5355\u4eba\u5e94\u6218\uff0c\u83ab\u975e\u524d\u6765\u9886\u6b7b";
            case 8:
                return "\u5c0f\u5c06\u901a\u4e0a\u540d\u6765\uff0c\u672c\u5927\u5c06\u519b\u5b9d\u5200\u4e0d\u65a9\u65e0\u540d\u4e4b\u5c06";
            case 9:
                return "\u5355\u5c06\u95ef\u79e6\u8425\uff0c\u4e0d\u6740\u4e4b\uff0c\u5c82\u4e0d\u8fb1\u6211\u79e6\u519b\u58eb\u6c14";
            case 10:
                return "\u5c0f\u8d3c\uff0c\u543e\u4e0d\u6765\u627e\u6c5d\uff0c\u6c5d\u7adf\u9001\u4e0a\u95e8\u6765\u627e\u6b7b";
        }
        return null;
    }

    /**
     * Checks only that the store opens without being created; a store with no records still counts
     * as save data.
     */
    public static boolean hasSaveData()
    {
        RecordStore store = openStore("OBRANOR_SG", false);
        if (store != null)
        {
            closeStore(store);
            return true;
        }
        return false;
    }

    public static void chooseStage()
    {
        if (GameManager2.findPlayerIndex() == 0)
        {
            currentStage = 3;
        }
        else
        {
            currentStage = (byte) Math.abs(random.nextInt() % 3);
        }
    }

    /**
     * Clears the per-round counters, including targetCount and hpSnapshot, so computeProgress
     * captures both again on the next call.
     */
    public static void resetRound()
    {
        if (startTime == 0L)
        {
            startTime = System.currentTimeMillis();
        }

        spawnTime = 0L;
        endTime = 0L;
        bonusTurns = 0;
        killCount = 0;
        selectedIndex = -1;
        spawnBudget = 30;
        eventCode = -1;
        sceneIndex = 1;
        lastInput = 0;
        targetCount = 0;
        hpSnapshot = 0;
        timedOut = false;
    }

    /**
     * Starts a new game: clears every slot row including row 0, sets stock to {2, 0, 0}, threshold
     * to 15 and state to 0. progressMode, the setting flags and the instance collections are not
     * touched.
     */
    public static void resetAll()
    {
        bonusCount = 0;
        currentStage = 0;
        state = 0;
        spawnTime = 0L;
        goldCoins = 0;
        score = 0;
        experience = 0;
        killCount = 0;
        selectedIndex = -1;
        levelThreshold = 15;
        bonusTurns = 0;
        targetCount = 0;
        hpSnapshot = 0;
        lastItem = 0;
        spawnBudget = 30;
        eventCode = -1;
        startTime = 0L;
        endTime = 0L;
        sceneIndex = 1;
        flowStep = 0;
        idleSince = 0L;
        roundCount = 1;
        for (int i = 0; i < turnFlags.length; i++)
        {
            turnFlags[i] = 0;
        }

        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                slotItems[i][j] = 0;
            }
        }

        for (int i = 0; i < itemStock.length; i++)
        {
            if (i == 0)
            {
                itemStock[i] = 2;
            }
            else
            {
                itemStock[i] = 0;
            }
        }

        for (int i = 0; i < boardSlots.length; i++)
        {
            boardSlots[i] = null;
        }

        for (int i = 0; i < slotCounters.length; i++)
        {
            slotCounters[i] = 0;
        }

        for (int i = 0; i < slotScores.length; i++)
        {
            slotScores[i] = 0;
        }
    }

    /**
     * Returns null on any record store failure, so every caller must check for null before use.
     */
    private static RecordStore openStore(String name, boolean create)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, create);
        }
        catch (RecordStoreFullException ex)
        {
        }
        catch (RecordStoreNotFoundException ex)
        {
        }
        catch (RecordStoreException ex)
        {
        }
        return store;
    }

    /**
     * Returns false when closing fails; a null store throws NullPointerException here.
     */
    private static boolean closeStore(RecordStore store)
    {
        try
        {
            store.closeRecordStore();
            return true;
        }
        catch (RecordStoreException ex)
        {
            return false;
        }
    }

    /**
     * Stores one boolean as record 1. The first open, made without create, only tests whether the
     * store exists, which picks setRecord or addRecord. Any failure is swallowed and nothing is
     * saved.
     */
    public static void saveSettings()
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            dataStream.writeBoolean(settingEnabled);
            byte[] bytes = byteStream.toByteArray();
            byteStream = null;
            RecordStore store;
            store = openStore("SG_SETTING", false);
            if (store != null)
            {
                closeStore(store);
                store = openStore("SG_SETTING", true);
                store.setRecord(1, bytes, 0, bytes.length);
            }
            else
            {
                store = openStore("SG_SETTING", true);
                store.addRecord(bytes, 0, bytes.length);
            }
            closeStore(store);
            store = null;
            bytes = null;
            byteStream = null;
            dataStream.close();
            dataStream = null;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * A missing store leaves store null, and the exception from getRecord is caught, so the
     * setting falls back to true.
     */
    public static void loadSettings()
    {
        RecordStore store = openStore("SG_SETTING", false);
        try
        {
            byte[] record = store.getRecord(1);
            closeStore(store);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            settingEnabled = new DataInputStream(byteStream).readBoolean();
            byteStream = null;
            record = null;
            store = null;
            byteStream = null;
        }
        catch (Exception ex)
        {
            settingEnabled = true;
        }
    }

    /**
     * Creates "CHWar" if needed; returns false when it has no records or when reading fails.
     */
    public static boolean loadSaveFlag()
    {
        boolean flag = false;
        RecordStore store = openStore("CHWar", true);
        try
        {
            if (store.getNumRecords() > 0)
            {
                byte[] record = store.getRecord(1);
                closeStore(store);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                flag = dataStream.readBoolean();
                dataStream.close();
                byteStream = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return flag;
    }

    /**
     * Overwrites record 1 when the store has records, otherwise adds the first record.
     */
    public static void saveFlag(boolean flag)
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            dataStream.writeBoolean(flag);
            byte[] bytes = byteStream.toByteArray();
            byteStream = null;
            RecordStore store = openStore("CHWar", true);
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            else
            {
                store.addRecord(bytes, 0, bytes.length);
            }
            closeStore(store);
            store = null;
            bytes = null;
            byteStream = null;
            dataStream.close();
            dataStream = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Rewrites the save with the current state, keeping the stored index and army values
    public static void loadGame()
    {
        RecordStore store = openStore("OBRANOR_SG", false);
        try
        {
            // With no store or no records, a fresh save is written and nothing is read.
            if (store == null || store.getNumRecords() == 0)
            {
                if (store != null)
                {
                    closeStore(store);
                }
                saveGame();
                return;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Skips facing and health but keeps the third field, which saveGame fills from
            // GameManager2.currentIndex.
            dataStream.readByte();
            dataStream.readInt();
            int previousRound = dataStream.readInt();
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    dataStream.readInt();
                }
            }
            for (int i = 0; i < 3; i++)
            {
                dataStream.readInt();
            }
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            // One boolean per territory, so the record must have been written with the same number
            // of territories.
            for (int i = 0; i < GameManager2.territories.length; i++)
            {
                dataStream.readBoolean();
            }
            dataStream.readInt();
            // Reads GameManager2.turn army entries and keeps the first int of each; the record
            // must hold at least that many entries.
            int[] savedValues = new int[GameManager2.turn];
            for (int i = 0; i < GameManager2.turn; i++)
            {
                savedValues[i] = dataStream.readInt();
                dataStream.readByte();
                dataStream.readInt();
                dataStream.readUTF();
            }
            // Army slots beyond the turn count are set to null before the record is rebuilt.
            for (int i = 3; i > GameManager2.turn; i--)
            {
                GameManager2.armies[i - 1] = null;
            }
            for (int i = 0; i < GameManager2.usedNames.length; i++)
            {
                dataStream.readByte();
            }
            dataStream.readInt();
            dataStream = null;
            record = null;
            byteStream = null;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream outData = new DataOutputStream(outStream);
            // Writes the same layout as saveGame, except that the third field and each army's
            // first int come from the old record.
            outData.writeByte(GameManager2.findArmyByType(21001).getFacing());
            outData.writeInt(GameManager2.findArmyByType(21001).getHp());
            outData.writeInt(previousRound);
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    outData.writeInt(slotItems[i][j]);
                }
            }
            for (int i = 0; i < 3; i++)
            {
                outData.writeInt(itemStock[i]);
            }
            outData.writeInt(goldCoins);
            outData.writeInt(score);
            outData.writeInt(killCount);
            outData.writeInt(experience);
            outData.writeInt(levelThreshold);
            outData.writeInt(bonusCount);
            for (int i = 0; i < GameManager2.territories.length; i++)
            {
                outData.writeBoolean(GameManager2.territories[i].isSelected());
            }
            outData.writeInt(GameManager2.turn);
            for (int i = 0; i < 3; i++)
            {
                if (GameManager2.armies[i] != null && GameManager2.armies[i].getCityId() != 0 && GameManager2.armies[i].getCityId() != -1)
                {
                    Human unit = GameManager2.getArmy(GameManager2.armies[i].getCityId());
                    if (unit != null)
                    {
                        outData.writeInt(savedValues[i]);
                        outData.writeByte(unit.getFacing());
                        outData.writeInt(unit.getId());
                        outData.writeUTF(unit.getName());
                    }
                }
            }
            for (int i = 0; i < GameManager2.usedNames.length; i++)
            {
                outData.writeByte(GameManager2.usedNames[i]);
            }
            outData.writeInt(roundCount);
            byte[] bytes = outStream.toByteArray();
            outStream = null;
            // The check only chooses between overwriting record 1 and adding it; the write goes to
            // the store opened at the start.
            if (hasSaveData())
            {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            else
            {
                store.addRecord(bytes, 0, bytes.length);
            }
            closeStore(store);
            store = null;
            bytes = null;
            outStream = null;
            outData.close();
            outData = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Record layout: facing byte, health int, currentIndex int, 12 slot ints, 3 stock ints, gold,
     * score, kills, experience, threshold and bonusCount ints, one boolean per territory, turn
     * int, army entries, one byte per used name, then roundCount.
     */
    public static void saveGame()
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            dataStream.writeByte(GameManager2.findArmyByType(21001).getFacing());
            dataStream.writeInt(GameManager2.findArmyByType(21001).getHp());
            dataStream.writeInt(GameManager2.currentIndex);
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    dataStream.writeInt(slotItems[i][j]);
                }
            }
            for (int i = 0; i < 3; i++)
            {
                dataStream.writeInt(itemStock[i]);
            }
            dataStream.writeInt(goldCoins);
            dataStream.writeInt(score);
            dataStream.writeInt(killCount);
            dataStream.writeInt(experience);
            dataStream.writeInt(levelThreshold);
            dataStream.writeInt(bonusCount);
            for (int i = 0; i < GameManager2.territories.length; i++)
            {
                dataStream.writeBoolean(GameManager2.territories[i].isSelected());
            }
            dataStream.writeInt(GameManager2.turn);
            for (int i = 0; i < 3; i++)
            {
                // An army entry is written only for the first three armies with a city id other
                // than 0 or -1 and a matching unit. restoreGame reads exactly turn entries, so the
                // layout lines up only when that many were written.
                if (GameManager2.armies[i] != null && GameManager2.armies[i].getCityId() != 0 && GameManager2.armies[i].getCityId() != -1)
                {
                    Human unit = GameManager2.getArmy(GameManager2.armies[i].getCityId());
                    if (unit != null)
                    {
                        dataStream.writeInt(GameManager2.armies[i].getCurrentCity());
                        dataStream.writeByte(unit.getFacing());
                        dataStream.writeInt(unit.getId());
                        dataStream.writeUTF(unit.getName());
                    }
                }
            }
            for (int i = 0; i < GameManager2.usedNames.length; i++)
            {
                dataStream.writeByte(GameManager2.usedNames[i]);
            }
            dataStream.writeInt(roundCount);
            byte[] bytes = byteStream.toByteArray();
            byteStream = null;
            RecordStore store;
            // Both branches open with create; the check only picks setRecord or addRecord.
            if (hasSaveData())
            {
                store = openStore("OBRANOR_SG", true);
                store.setRecord(1, bytes, 0, bytes.length);
            }
            else
            {
                store = openStore("OBRANOR_SG", true);
                store.addRecord(bytes, 0, bytes.length);
            }
            closeStore(store);
            store = null;
            bytes = null;
            byteStream = null;
            dataStream.close();
            dataStream = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the record in saveGame's order. A failure stops the read partway, and the fields
     * already read keep their new values.
     */
    public static void restoreGame()
    {
        RecordStore store = openStore("OBRANOR_SG", true);
        try
        {
            byte[] record = store.getRecord(1);
            closeStore(store);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            Human player = GameManager2.findArmyByType(21001);
            player.setFacing(dataStream.readByte());
            player.setCurrentHp(dataStream.readInt());
            GameManager2.currentIndex = dataStream.readInt();
            savedItems = GameManager2.currentIndex;
            // Army slot 3 is moved to the restored index, so armies must have at least four
            // entries.
            GameManager2.armies[3].setCurrentCity(GameManager2.currentIndex);
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    slotItems[i][j] = dataStream.readInt();
                }
            }
            for (int i = 0; i < 3; i++)
            {
                itemStock[i] = dataStream.readInt();
            }
            goldCoins = dataStream.readInt();
            score = dataStream.readInt();
            killCount = dataStream.readInt();
            experience = dataStream.readInt();
            levelThreshold = dataStream.readInt();
            bonusCount = dataStream.readInt();
            for (int i = 0; i < GameManager2.territories.length; i++)
            {
                GameManager2.territories[i].setSelected(dataStream.readBoolean());
            }
            GameManager2.turn = dataStream.readInt();
            // Rebuilds each army's stats from its saved facing f: maxX becomes startX + 50f,
            // attack stepCount + 5f, and defense and health gain 2f and 80f. For f = 3 attack is
            // stepCount + 15.
            for (int i = 0; i < GameManager2.turn; i++)
            {
                Human restored = GameManager2.getArmy(GameManager2.armies[i].getCityId());
                GameManager2.armies[i].setCurrentCity(dataStream.readInt());
                restored.setFacing(dataStream.readByte());
                restored.setMaxX(restored.getStartX() + 50 * restored.getFacing());
                restored.setAttack(restored.getStepCount() + 5 * restored.getFacing());
                restored.setDefense(restored.getDefense() + 2 * restored.getFacing());
                restored.setCurrentHp(restored.getHp() + 80 * restored.getFacing());
                restored.setId(dataStream.readInt());
                restored.setName(dataStream.readUTF());
            }
            // Drops army slots beyond the restored turn count, so turn 1 clears slots 1 and 2.
            for (int i = 3; i > GameManager2.turn; i--)
            {
                GameManager2.armies[i - 1] = null;
            }
            for (int i = 0; i < GameManager2.usedNames.length; i++)
            {
                GameManager2.usedNames[i] = dataStream.readByte();
            }
            roundCount = dataStream.readInt();
            // Runs last, so the player's attack, defense and health include equipment and replace
            // the health read at the top of the record.
            applyBonuses(player);
            store = null;
            byteStream = null;
            dataStream = null;
            player = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
