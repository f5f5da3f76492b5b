/*
 * Keeps the game's shared state in static fields and carries it between rooms, levels and a single
 * record-store save. Rooms of a level sit on a three-by-three grid addressed by cursor, and the
 * room index (cursor >> 4) * 3 + (cursor & 15) picks the bit masks that record what each room's
 * table entries have already done. When a room's tables are set, registerStage and updateActors
 * bind entries to units by matching grid positions, then replace the packed position with the
 * unit's sprite id so later lookups go through stageTable and actorTable. handleCursor moves
 * between rooms or levels when the current stage stands in an exit zone, placeStand puts it at the
 * matching entrance, and saveGame and loadGame write and read one record in a fixed field order.
 */
package net.obranor.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import net.obranor.actor.Actor;
import net.obranor.actor.Fighter;
import net.obranor.actor.MapArray;
import net.obranor.actor.MapManager;
import net.obranor.actor.Tile;

public class GameProgress {
    public static final byte NO_TILE = -1;
    public static final byte TILE_0 = 0;
    public static final byte TILE_1 = 1;
    public static final byte TILE_2 = 2;
    public static final byte TILE_3 = 3;
    public static final byte TILE_4 = 4;
    public static final byte TILE_5 = 5;
    public static final byte TILE_6 = 6;
    public static final byte TILE_7 = 7;
    public static final byte TILE_8 = 8;
    public static final byte TILE_9 = 9;
    public static final byte TILE_18 = 18;
    public static final byte TILE_11 = 11;
    public static final byte TILE_13 = 13;
    public static final byte TILE_14 = 14;
    public static final byte TILE_15 = 15;
    public static final byte TILE_16 = 16;
    public static final byte TILE_25 = 25;

    /**
     * One-based; levelTargets and levelBits are read at currentLevel - 1, so it must stay in 1..6
     * when those are used.
     */
    public static int currentLevel = 1;
    /**
     * Both tables are keyed by an Integer holding the sprite id; registering a second unit with
     * the same id replaces the first.
     */
    public static Hashtable stageTable = new Hashtable();
    public static Hashtable actorTable = new Hashtable();
    public static Fighter currentStage;
    public static Fighter otherStage;
    public static boolean isPlayerMove = false;
    public static boolean isEnemyMove = false;
    public static boolean pendingSwap = false;
    public static boolean pendingBlock = false;
    public static byte mode = 0;
    /**
     * The store holds at most one record; saveGame adds it once and afterwards overwrites record
     * id 1.
     */
    private static final String RECORD_NAME = "BookOfDeath";

    /**
     * Read through getState and written by setState; handleCursor also sets it to 16 directly when
     * the last level is passed.
     */
    private static byte pendingState = -1;
    public static byte flag;
    public static byte phase = 0;
    public static byte turnPhase = 0;
    public static byte moveCount = 0;
    public static byte penalty = 0;
    public static byte nextStep = 1;
    public static int selected;
    public static int counter;
    public static Random rng = new Random();
    public static int seed = 0;
    public static boolean musicOn = true;
    public static boolean canAct = true;
    public static boolean hasSave = false;
    public static int score = 0;
    public static byte gameState = 0;

    // Entries: [packed position (row << 8 | col), action state]
    public static int[][] triggerTable;
    // Entries: [packed position, triggerTable index or 100, packed target and action state]
    public static int[][] eventTable;

    // Entries: packed position, row in bits 16..23 and col in bits 8..15
    public static int[] doorTable;
    // Entries: [stage position, stage position, owner actor position]
    public static int[][] portalTable;

    public static int[] spawns;
    public static int pendingActor = 0; // actor id checked by checkPenalty
    public static int zones[][]; // exit zones; index 6 holds the exit direction
    public static int direction;
    // Per-room bit masks for eventTable entries
    public static int[] dropMask;
    // Per-room bit masks for portalTable entries
    public static int[] keyMask;
    public static int[] itemCounts = new int[3];

    public static boolean shouldContinue = true;

    // Per-room bit masks for doorTable entries
    public static int[] doneMask;

    // Exit per level: room index in the high nibble, zone index in the low nibble
    public static final byte[] levelTargets = {0, 0, 0, 32, 97, 1};

    // Number of room bits per level, used to build clearedMask
    public static final byte[] levelBits = {1, 1, 3, 9, 7, 1};
    /**
     * High and low nibble are each kept in 0..2 by handleCursor, giving room index 0..8; cursor
     * 0x21 is room 2 * 3 + 1 = 7.
     */
    public static int cursor;
    public static boolean dirty;
    public static int moveTurns;
    public static boolean isFirstLoad = false;
    public static boolean restoring = false;
    public static Actor currentActor;
    public static boolean busy = false;
    /**
     * One bit per room index; on a first load of a level loadGame sets the lowest levelBits bits,
     * and updateActors and loadGame clear the current room's bit.
     */
    public static int clearedMask = 0;

    public static int progress = 0;

    // Set from triggerTable when an actor's action state has 100 in its low byte
    public static int focusKey = 0;

    /**
     * Takes one item of the given kind and reports true only when its count was above zero; a zero
     * count is left unchanged. An index outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public static boolean consumeItem(int p_index) {
        if (itemCounts == null) return false;
        if (itemCounts[p_index] > 0) {
            itemCounts[p_index]--;
            return true;
        }
        return false;
    }

    /**
     * Recreates the three counters when the array has been set to null, then adds one.
     */
    public static void addItem(int p_index) {
        if (itemCounts == null)
            itemCounts = new int[3];
        itemCounts[p_index]++;
    }

    /**
     * Binds the room's tables to actors in two walks over actorTable: the first handles trigger,
     * door and portal entries per actor, the second handles event entries, which depend on the
     * sprite ids the first walk wrote into triggerTable. Both tables are nulled at the end, so a
     * repeat call only runs the door and portal passes. Each pass stops at the first entry whose
     * position matches the actor.
     */
    public static void updateActors() {
        if (currentLevel == 4) {
            shouldContinue = false;
        }
        // Clears the current room's bit; with cursor 0x12 the room index is 1 * 3 + 2 = 5, so bit
        // 5 goes.
        clearedMask &= ~(1 << ((cursor >> 4) * 3 + (cursor & 15)));
        // Pass 1: map triggerTable ids -> actors by position
        Enumeration en = actorTable.elements();
        while (en.hasMoreElements()) {
            Actor a = (Actor) en.nextElement();
            if (triggerTable != null) {
                for (int i = 0; i < triggerTable.length; i++) {
                    // triggerTable positions pack row << 8 | col, so 0x0305 is row 3, col 5.
                    int ex = triggerTable[i][0] >> 8;
                    int ey = triggerTable[i][0] & 0xFF;
                    if (a.copyPosition().row == ex &&
                            a.copyPosition().col == ey) {
                        // Overwrites the packed position with the sprite id, so the entry no
                        // longer matches a position and pass 4 can reach this actor through
                        // triggerTable[k][0].
                        triggerTable[i][0] = a.getSpriteId();
                        a.actionState = triggerTable[i][1];
                        if ((a.actionState & 0xFF) == 100) {
                            focusKey = triggerTable[i][0];
                        }
                        break;
                    }
                }
            }
            // Pass 2: check door tiles
            if (doorTable != null) {
                for (int i = 0; i < doorTable.length; i++) {
                    // Door positions sit one byte higher: row in bits 16..23 and col in bits
                    // 8..15, so 0x030500 is row 3, col 5.
                    int dx = doorTable[i] >> 16;
                    int dy = (doorTable[i] >> 8) & 0xFF;
                    if (a.copyPosition().row == dx &&
                            a.copyPosition().col == dy) {
                        a.bitIndex = (byte) i;
                        int levelKeyIndex = (cursor >> 4) * 3 + (cursor & 15);
                        // A zero bit in this room's doneMask schedules effects and drops the actor
                        // from actorTable; a set bit leaves it in place.
                        if ((doneMask[levelKeyIndex] & (1 << i)) == 0) {
                            a.scheduleEffects(true);
                            removeActor(a);
                        }
                        break;
                    }
                }
            }
            // Pass 3: portal entries
            if (portalTable != null) {
                for (int i = 0; i < portalTable.length; i++) {
                    int ownerX = portalTable[i][2] >> 8;
                    int ownerY = portalTable[i][2] & 0xFF;
                    if (a.copyPosition().row == ownerX &&
                            a.copyPosition().col == ownerY) {
                        a.bitIndex = (byte) i;
                        int levelKeyIndex = (cursor >> 4) * 3 + (cursor & 15);
                        // A zero keyMask bit schedules the actor's effects; for entry 1 alone, the
                        // two stages whose ids registerStage wrote into the first two slots are
                        // also looked up and removed.
                        if ((keyMask[levelKeyIndex] & (1 << i)) == 0) {
                            a.scheduleEffects(true);
                            if (i == 1)
                            {
                                Fighter f1 = findStage(portalTable[i][0]);
                                f1.drawRange();
                                removeStage(f1);
                                Fighter f2 = findStage(portalTable[i][1]);
                                f2.drawRange();
                                removeStage(f2);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Pass 4: eventTable placement & movement logic
        en = actorTable.elements();
        while (en.hasMoreElements()) {
            Actor a = (Actor) en.nextElement();
            // No event entries means this walk has nothing to do, so it ends at once.
            if (eventTable == null) break;
            for (int i = 0; i < eventTable.length; i++) {
                int evX = eventTable[i][0] >> 8;
                int evY = eventTable[i][0] & 0xFF;
                if (a.copyPosition().row == evX &&
                        a.copyPosition().col == evY) {
                    // Column 1 is an index into triggerTable, whose first column by now holds a
                    // bound sprite id; the value 100 marks an entry with no linked actor and sets
                    // shouldContinue to false.
                    if (eventTable[i][1] != 100) {
                        a.slot = triggerTable[eventTable[i][1]][0];
                    } else {
                        shouldContinue = false;
                    }
                    // Column 2 packs the target row in bits 16..23, col in bits 8..15 and the new
                    // action state in the low byte; 0x030501 gives row 3, col 5, state 1.
                    int targetX = eventTable[i][2] >> 16;
                    int targetY = (eventTable[i][2] >> 8) & 0xFF;
                    // Tile receives the column value first and the row value second, the same
                    // order placeStand uses.
                    a.target = new Tile(targetY, targetX);
                    a.actionState = eventTable[i][2] & 0xFF;
                    a.bitIndex = (byte) i;
                    int levelKeyIndex = (cursor >> 4) * 3 + (cursor & 15);
                    // The move only runs while this room's dropMask bit is zero; for a 100 entry
                    // that also sets shouldContinue back to true.
                    if ((dropMask[levelKeyIndex] & (1 << i)) == 0) {
                        if (eventTable[i][1] == 100) shouldContinue = true;
                        int slotTemp = a.slot;
                        // State 2 schedules effects, state 1 walks the actor to the target and
                        // writes it into the map, state 3 only plays the walk animation, and state
                        // 4 plays it and leaves the entry loop before the linked actor is touched.
                        if (a.actionState == 2) {
                            a.scheduleEffects(true);
                        } else if (a.actionState == 1) {
                            a.playAnimation("walk");
                            a.scheduleEffects(false);
                            a.setPosition(a.target);
                            MapManager.getMapData().placeCell(a.getId(), a.getSpriteId(), (byte) 2, a.target, a.getHeight(), a.getWidth());
                        } else if (a.actionState == 3) {
                            a.playAnimation("walk");
                        } else if (a.actionState == 4) {
                            a.playAnimation("walk");
                            break;
                        }
                        // Counts down the linked actor: subtracting 256 lowers the count held
                        // above the low byte. From 0x0264 one step gives 0x0164 (count 1) and the
                        // next 0x0064 (count 0), which schedules its effects.
                        a = findActor(slotTemp);
                        if (a != null) {
                        a.actionState -= 256;
                        if (a.actionState >> 8 <= 0) {
                            a.scheduleEffects(true);
                        }
                        }
                        a = null;
                    }
                    break;
                }
            }
        }
        // Dropping both tables keeps the bound entries from being applied again on a later call.
        triggerTable = null;
        eventTable = null;
    }

    /**
     * Same countdown as in updateActors for the actor id in pendingActor, where 0 means none; when
     * the count above the low byte reaches zero or below, gameState is reset and state 14 is
     * queued.
     */
    public static void checkPenalty() {
        if (pendingActor == 0) return;
        Actor actor = findActor(pendingActor);
        actor.actionState -= 256;
        if ((actor.actionState >> 8) <= 0) {
            gameState = 0;
            setState((byte) 14);
        }
    }

    /**
     * For every exit zone containing the current stage, steps cursor one room in the zone's
     * direction with wrap-around, then either advances the level when the old room and zone match
     * levelTargets, or saves and moves to the new room. The loop goes on after a match, so later
     * zones are tested against the updated cursor.
     */
    public static void handleCursor() {
        if (zones == null) return;
        for (int i = 0; i < zones.length; i++) {
            // Zone columns 0 and 1 are the top row and col, 2 and 3 the extents; both bounds are
            // inclusive, so a zone at row 4 with extent 2 covers rows 4, 5 and 6.
            if (!(currentStage.positionRef().row >= zones[i][0] &&
                    currentStage.positionRef().row <= zones[i][0] + zones[i][2] &&
                    currentStage.positionRef().col >= zones[i][1] &&
                    currentStage.positionRef().col <= zones[i][1] + zones[i][3])) {
                continue;
            }
            direction = zones[i][6];
            int dirX = cursor >> 4;
            int dirY = cursor & 15;
            // Directions 0 and 4 move the low nibble down and up, 2 and 6 move the high nibble up
            // and down, each wrapping within 0..2; from cursor 0x20, direction 2 gives 3, which
            // wraps to cursor 0x00.
            switch (direction) {
                case 0:
                    dirY--;
                    if (dirY < 0) dirY = 2;
                    break;
                case 2:
                    dirX++;
                    if (dirX > 2) dirX = 0;
                    break;
                case 4:
                    dirY++;
                    if (dirY > 2) dirY = 0;
                    break;
                case 6:
                    dirX--;
                    if (dirX < 0) dirX = 2;
                    break;
                default:
                    // leave unchanged for other directions
                    break;
            }
            // Computed from the old cursor, since the new one is only written further down.
            int levelKeyIndex = (cursor >> 4) * 3 + (cursor & 15);
            // levelTargets packs room and zone; for level 4 the value 97 is 0x61, so leaving room
            // 6 through zone 1 ends the level.
            if (levelKeyIndex == (levelTargets[currentLevel - 1] >> 4) && i == (levelTargets[currentLevel - 1] & 15)) {
                dirty = true;
                isFirstLoad = true;
                currentLevel++;
                cursor = 0;
                // Passing level 6 queues state 16 and returns without saving; otherwise the new
                // level starts at cursor 0 with a save.
                if (currentLevel > 6) {
                    gameState = 0;
                    pendingState = 16;
                    return;
                } else {
                    GameCanvas.transitioning = true;
                }
                if (currentLevel < 7) {
                    saveGame();
                }
            } else {
                // saveGame runs before cursor changes, so on level 5 its room-0 check sees the
                // room being left.
                isFirstLoad = false;
                saveGame();
                cursor = (dirX << 4) + dirY;
                dirty = true;
                GameCanvas.transitioning = true;
                // On level 4 each room allows exactly one next room; from room 0 the new index
                // dirX * 3 + dirY must be 1, and any other exit sends cursor back to 0 with
                // direction 2 and penalty 16.
                if (currentLevel == 4) {
                    penalty = 0;
                    switch (levelKeyIndex) {
                        case 0:
                            if (dirX * 3 + dirY != 1) {
                                direction = 2;
                                cursor = 0;
                                penalty = 16;
                            }
                            break;
                        case 1:
                            if (dirX * 3 + dirY != 4) {
                                direction = 2;
                                cursor = 0;
                                penalty = 16;
                            }
                            break;
                        case 2:
                            if (dirX * 3 + dirY != 8) {
                                direction = 2;
                                cursor = 0;
                                penalty = 16;
                            }
                            break;
                        case 3:
                            if (dirX * 3 + dirY != 6) {
                                direction = 2;
                                cursor = 0;
                                penalty = 16;
                            }
                            break;
                        case 4:
                            if (dirX * 3 + dirY != 3) {
                                direction = 2;
                                cursor = 0;
                                penalty = 16;
                            }
                            break;
                        case 5:
                            if (dirX * 3 + dirY != 2) {
                                direction = 2;
                                cursor = 0;
                                penalty = 16;
                            }
                            break;
                        case 6:
                            if (dirX * 3 + dirY != 7) {
                                direction = 2;
                                cursor = 0;
                                penalty = 16;
                            }
                            break;
                        case 7:
                            if (dirX * 3 + dirY != 8) {
                                direction = 2;
                                cursor = 0;
                                penalty = 16;
                            }
                            break;
                        case 8:
                            if (dirX * 3 + dirY != 5) {
                                direction = 2;
                                cursor = 0;
                                penalty = 16;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // A penalty saves a second time so the record holds penalty 16.
                if (penalty == 16) {
                    saveGame();
                }
            }
        }
    }

    /**
     * Finds the zone facing the way the stage came in, (direction + 4) % 8, so exit direction 2
     * picks the zone marked 6; the current stage moves to that zone's entry tile, is written into
     * the map and gets a stand pose facing that way. Only the first such zone is used; with none
     * the stage does not move.
     */
    public static void placeStand() {
        for (int i = 0; i < zones.length; i++) {
            if (((direction + 4) % 8) == zones[i][6]) {
                currentStage.drawRange();
                Tile pos = new Tile(zones[i][5], zones[i][4]);
                currentStage.setPosition(pos);
                MapManager.getMapData().placeCell(currentStage.getUnitType(), currentStage.getSpriteId(), (byte) 1, pos, currentStage.getOffsetXValue(), currentStage.getOffsetYValue());
                currentStage.setPose("stand", (byte) 1, (byte) zones[i][6]);
                return;
            }
        }
    }

    /**
     * Draws a nonzero start from rng once, then returns the next integer on each call, skipping
     * zero on wrap: a seed of -1 becomes 0 and then 1. After the first call, results are
     * consecutive rather than random.
     */
    public static int nextRandom() {
        while (seed == 0) {
            seed = rng.nextInt();
        }
        seed++;
        if (seed == 0) {
            seed++;
        }
        return seed;
    }

    /**
     * Clears item counts, counters and both unit tables, calling clearActions on each stage first;
     * currentLevel, cursor and the room masks are left as they are.
     */
    public static void resetGame() {
        for (int i = 0; i < itemCounts.length; ++i) {
            itemCounts[i] = 0;
        }
        moveTurns = 0;
        dirty = false;
        turnPhase = 0;
        moveCount = 0;
        score = 0;
        gameState = 0;
        actorTable.clear();
        Enumeration en = stageTable.elements();
        while (en.hasMoreElements()) {
            Fighter f = (Fighter) en.nextElement();
            f.clearActions();
        }
        currentStage = null;
        otherStage = null;
        stageTable.clear();
    }

    public static void setState(byte state) {
        pendingState = state;
    }

    public static byte getState() {
        return pendingState;
    }

    /**
     * Opens the store, creating it when absent, and reports whether it holds a record; on a store
     * error the previous hasSave value is returned.
     */
    public static boolean hasSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_NAME, true);
            if (rs.getNumRecords() == 0) {
                hasSave = false;
            } else {
                hasSave = true;
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return hasSave;
    }

    public static void saveGame() {
        // On level 5 only room index 0 is saved; other rooms return at once.
        if (currentLevel == 5) {
            if (((cursor >> 4) * 3 + (cursor & 15)) != 0) {
                return;
            }
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RECORD_NAME, true);
            int recordCount = rs.getNumRecords();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Field order here must match loadGame exactly, and the mask arrays carry no length,
            // so they must be the same size when read back.
            dos.writeInt(currentLevel);
            dos.writeInt(progress);
            dos.writeByte(penalty);
            dos.writeInt(moveTurns);
            currentStage.save(dos);
            dos.writeInt(clearedMask);
            for (int i = 0; i < doneMask.length; i++) {
                dos.writeInt(doneMask[i]);
            }
            for (int i = 0; i < dropMask.length; i++) {
                dos.writeInt(dropMask[i]);
            }
            for (int i = 0; i < keyMask.length; i++) {
                dos.writeInt(keyMask[i]);
            }
            byte[] data = baos.toByteArray();
            // The first addRecord in a new store gets id 1, which later saves overwrite; hasSave
            // becomes true only after the write succeeds.
            if (recordCount == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            hasSave = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Restores the saved level, progress, penalty, turns and stage data. On a first load of a
     * level the room masks are not read and clearedMask is rebuilt instead; otherwise clearedMask
     * is read, and the three mask arrays are read only when the current room's bit in it is zero,
     * keeping their values when it is set.
     */
    public static void loadGame() {
        try {
            if (isFirstLoad) {
                clearedMask = 0;
                // Builds levelBits ones from the current level before the save is read; level 4
                // has 9, giving 0x1FF, and the current room's bit is then cleared.
                for (int i = 0; i < levelBits[currentLevel - 1]; i++) {
                    clearedMask = (clearedMask << 1) + 1;
                }
                clearedMask &= ~(1 << ((cursor >> 4) * 3 + (cursor & 15)));
            }
            RecordStore rs = RecordStore.openRecordStore(RECORD_NAME, true);
            if (rs.getNumRecords() != 0) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                currentLevel = dis.readInt();
                progress = dis.readInt();
                penalty = dis.readByte();
                moveTurns = dis.readInt();
                currentStage.load(dis);
                if (!isFirstLoad) {
                    clearedMask = dis.readInt();
                    // Uses cursor as it stands, since the save holds no cursor.
                    int bit = 1 << ((cursor >> 4) * 3 + (cursor & 15));
                    if ((clearedMask & bit) == 0) {
                        for (int i = 0; i < doneMask.length; i++) {
                            doneMask[i] = dis.readInt();
                        }
                        for (int i = 0; i < dropMask.length; i++) {
                            dropMask[i] = dis.readInt();
                        }
                        for (int i = 0; i < keyMask.length; i++) {
                            keyMask[i] = dis.readInt();
                        }
                    }
                }
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore(RECORD_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads only the current level from the save
    public static void loadLevel() {
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_NAME, true);
            // With no record, currentLevel keeps its value.
            if (rs.getNumRecords() != 0) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                currentLevel = dis.readInt();
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also registers the player in stageTable so findStage can return it by sprite id.
     */
    public static void setCurrentStage(Fighter player) {
        currentStage = player;
        stageTable.put(new Integer(currentStage.getSpriteId()), currentStage);
    }

    /**
     * Replaces the first of portalTable's two stage slots whose packed row << 8 | col equals the
     * unit's position with its sprite id, which updateActors later passes to findStage, then
     * registers the unit.
     */
    public static void registerStage(Fighter otherUnit) {
        if (portalTable != null) {
            for (int i = 0; i < portalTable.length; i++) {
                int x = portalTable[i][0] >> 8;
                int y = portalTable[i][0] & 0xFF;
                if (otherUnit.positionRef().row == x &&
                        otherUnit.positionRef().col == y) {
                    portalTable[i][0] = otherUnit.getSpriteId();
                    break;
                }
                x = portalTable[i][1] >> 8;
                y = portalTable[i][1] & 0xFF;
                if (otherUnit.positionRef().row == x &&
                        otherUnit.positionRef().col == y) {
                    portalTable[i][1] = otherUnit.getSpriteId();
                    break;
                }
            }
        }
        stageTable.put(new Integer(otherUnit.getSpriteId()), otherUnit);
    }

    /**
     * Calls drawRange on the unit after dropping it from the table.
     */
    public static void removeStage(Fighter unit) {
        stageTable.remove(new Integer(unit.getSpriteId()));
        unit.drawRange();
    }

    public static void registerActor(Actor actor) {
        actorTable.put(new Integer(actor.getSpriteId()), actor);
    }

    /**
     * Returns null for an id that is not registered; findActor behaves the same.
     */
    public static Fighter findStage(int unitId) {
        return (Fighter) stageTable.get(new Integer(unitId));
    }

    public static Actor findActor(int unitId) {
        return (Actor) actorTable.get(new Integer(unitId));
    }

    public static void removeActor(Actor actor) {
        actorTable.remove(new Integer(actor.getSpriteId()));
    }

    /**
     * Writes three LAYER_PLACE entries over the unit's offset area at the given tile, passing
     * column before row: unit type for index 0, the value 1 for index 1 and the sprite id for
     * index 2.
     */
    public static void drawStage(MapArray map, Fighter unit, Tile position) {
        map.fillArea(MapArray.LAYER_PLACE, position.col, position.row, 0, unit.getUnitType(), unit.getOffsetXValue(), unit.getOffsetYValue(), -1);
        map.fillArea(MapArray.LAYER_PLACE, position.col, position.row, 1, 1, unit.getOffsetXValue(), unit.getOffsetYValue(), 1);
        map.fillArea(MapArray.LAYER_PLACE, position.col, position.row, 2, unit.getSpriteId(), unit.getOffsetXValue(), unit.getOffsetYValue(), unit.getSpriteId());
    }

    /**
     * Clears the selection and step flags, then lets the side that did not move take the mover's
     * event, passing the mover's two status values in reverse order.
     */
    public static void updateSelection() {
        selected = -1;
        nextStep = 1;
        pendingSwap = false;
        pendingBlock = false;
        if (isPlayerMove) {
            int[] btn = currentStage.getStatusDraw();
            otherStage.onEvent(currentStage, null, btn[1], btn[0]);
            if (otherStage.getHpValue() <= 0) {
                selected = -1;
                if (selected > 0) {
                    currentStage.addSkill(selected, 1, 1);
                }
                nextStep = 1;
            }
        } else if (isEnemyMove) {
            int[] btn = otherStage.getStatusDraw();
            currentStage.onEvent(otherStage, null, btn[1], btn[0]);
            if (currentStage.getHpValue() <= 0) {
                nextStep = 1;
            }
        }
    }
}
