/*
 * Saves and loads one game's state in a MIDP record store named "gameinfo" as sixteen records,
 * with IDs 1 to 16 each holding one fixed piece of MobilePetCanvas and GameData state. saveGame
 * opens the store if it exists and overwrites each record by ID through writeGameInfo. Otherwise
 * it creates the store and appends the records in the same order through writeNewGameInfo, so the
 * new IDs come out as 1 to 16. readGameInfo reads the same IDs back and uses reshape to rebuild
 * the 2D tables that flatten wrote row by row. Write errors are not thrown but gathered in the
 * shared writeFailed flag, which saveGame clears before a save and checks afterwards.
 */
package net.obranor.game.mobilepetII;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameRecords
{

    public static final String recordName = "gameinfo";
    /**
     * Set to true at the start of saveGame and back to false once either the overwrite path or the
     * create path has finished.
     */
    public static boolean saving = false;
    public static String savingMessage = "正在存储";
    /**
     * Set by appendRecord or writeRecord when any record fails to write. saveGame resets it before
     * writing and reads it afterwards, so it only reflects the latest save.
     */
    private static boolean writeFailed = false;

    /**
     * Reports whether the store exists, since opening with createIfNecessary false throws when it
     * does not. The rms argument is only reused as a local, so the caller's reference is not
     * changed. closeStore deletes a store with no records, so such a store reports true once and
     * is gone afterwards.
     */
    public static boolean isSaveAvailable(RecordStore rms)
    {
        boolean canSave = false;
        try
        {
            rms = RecordStore.openRecordStore("gameinfo", false);
            closeStore(rms);
            canSave = true;
        }
        catch(RecordStoreException ex)
        {
            canSave = false;
        }
        return canSave;
    }

    /**
     * Replaces records 1 to 16 in an existing store by ID. Each cast to byte keeps only the low 8
     * bits, so size, strength, task count and maxArea must stay within -128..127 to read back
     * unchanged.
     */
    private static void writeGameInfo(RecordStore rms, MobilePetCanvas gameCanvas)
    {
        byte allTasks[] = flatten(gameCanvas.gameData.taskList);
        byte flags[] = flatten(gameCanvas.flags);
        byte items[] = flatten(gameCanvas.itemSlots);
        int isSoundOn = 0;
        // Byte 0 holds size and byte 1 holds strength, and readGameInfo reads them back in that
        // order.
        byte petStatus[] = new byte[2];
        petStatus[0] = (byte)gameCanvas.petSprite.size;
        petStatus[1] = (byte)gameCanvas.petSprite.strength;
        // Money and lives are stored as decimal text rather than a single byte, so values above
        // 127 keep their value. For example, money 1250 becomes the four bytes of "1250", which
        // Integer.parseInt turns back into 1250 on load.
        byte currentMoney[] = ("" + gameCanvas.money).getBytes();
        byte currentLives[] = ("" + gameCanvas.petSprite.lives).getBytes();
        if(MobilePetCanvas.soundOn)
            isSoundOn = 1;
        byte gridA[] = flatten(GameData.zoneGridA);
        byte gridB[] = flatten(GameData.zoneGridB);
        byte maxA[] = new byte[1];
        maxA[0] = (byte)gameCanvas.maxArea;
        // This ID order must match the append order in writeNewGameInfo and the IDs that
        // readGameInfo uses. setRecord fails for any ID that is not already in the store.
        writeRecord(rms, allTasks, 1);
        writeRecord(rms, gameCanvas.eventLog, 2);
        writeRecord(rms, new byte[] {
            gameCanvas.eventCount
        }, 3);
        writeRecord(rms, flags, 4);
        writeRecord(rms, new byte[] {
            gameCanvas.rewardLevel
        }, 5);
        writeRecord(rms, items, 6);
        writeRecord(rms, petStatus, 7);
        writeRecord(rms, new byte[] {
            (byte)isSoundOn
        }, 8);
        writeRecord(rms, currentMoney, 9);
        writeRecord(rms, new byte[] {
            (byte)gameCanvas.gameData.getTaskCount()
        }, 10);
        writeRecord(rms, gameCanvas.partyAttack, 11);
        writeRecord(rms, gameCanvas.partyDefense, 12);
        writeRecord(rms, gridA, 13);
        writeRecord(rms, gridB, 14);
        writeRecord(rms, currentLives, 15);
        writeRecord(rms, maxA, 16);
    }

    /**
     * Loads the sixteen records into gameCanvas and GameData and returns true only if every step
     * ran. Fields are assigned as each record is read, so an exception part-way leaves the earlier
     * fields already replaced. A record that readRecord could not fetch comes back null, and the
     * index or parse after it throws, which the generic catch turns into a false result.
     */
    public static boolean readGameInfo(RecordStore rms, MobilePetCanvas gameCanvas)
    {
        byte allTasks[] = null;
        byte eventLog[] = null;
        byte eventCount[] = null;
        byte flags[] = null;
        byte rewardLevel[] = null;
        byte items[] = null;
        byte petStatus[] = null;
        byte isSoundOn[] = null;
        byte currentMoney[] = null;
        byte currentLives[] = null;
        byte taskCounts[] = null;
        byte partyAttack[] = null;
        byte gridA[] = null;
        byte partyDefense[] = null;
        byte gridB[] = null;
        byte maxA[] = null;
        boolean isReadSuccessful = false;
        try
        {
            rms = RecordStore.openRecordStore("gameinfo", false);
            allTasks = readRecord(rms, 1);
            // Record 1 must hold exactly 105 bytes for a 15 by 7 table, or reshape throws
            // IllegalArgumentException and the load fails.
            gameCanvas.gameData.taskList = reshape(allTasks, 15, 7);
            eventLog = readRecord(rms, 2);
            gameCanvas.eventLog = eventLog;
            eventCount = readRecord(rms, 3);
            gameCanvas.eventCount = eventCount[0];
            flags = readRecord(rms, 4);
            gameCanvas.flags = reshape(flags, 5, 2);
            rewardLevel = readRecord(rms, 5);
            gameCanvas.rewardLevel = rewardLevel[0];
            items = readRecord(rms, 6);
            gameCanvas.itemSlots = reshape(items, 2, 4);
            petStatus = readRecord(rms, 7);
            System.out.println("7..........");
            gameCanvas.petSprite.size = petStatus[0];
            gameCanvas.petSprite.strength = petStatus[1];
            isSoundOn = readRecord(rms, 8);
            // Only 0 and 1 change the sound setting; any other byte leaves soundOn as it was.
            if(isSoundOn[0] == 0)
                MobilePetCanvas.soundOn = false;
            else
            if(isSoundOn[0] == 1)
                MobilePetCanvas.soundOn = true;
            currentMoney = readRecord(rms, 9);
            gameCanvas.money = Integer.parseInt(new String(currentMoney));
            taskCounts = readRecord(rms, 10);
            gameCanvas.gameData.setTaskCount(taskCounts[0]);
            partyAttack = readRecord(rms, 11);
            gameCanvas.partyAttack = partyAttack;
            partyDefense = readRecord(rms, 12);
            gameCanvas.partyDefense = partyDefense;
            gridA = readRecord(rms, 13);
            gridB = readRecord(rms, 14);
            // Both grids must come back as 6 rows of 48, which is 288 bytes each.
            GameData.zoneGridA = reshape(gridA, 6, 48);
            GameData.zoneGridB = reshape(gridB, 6, 48);
            currentLives = readRecord(rms, 15);
            gameCanvas.petSprite.lives = Integer.parseInt(new String(currentLives));
            maxA = readRecord(rms, 16);
            gameCanvas.maxArea = maxA[0];
            isReadSuccessful = true;
        }
        catch(RecordStoreException ex)
        {
            System.out.println("load setting wrong...");
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            System.out.println("load wrong...");
            ex.printStackTrace();
        }
        finally
        {
            // Closing runs even after a failed load, and closeStore also deletes the store if it
            // holds no records. Close errors are dropped so that the return value reflects only
            // the read.
            try
            {
                closeStore(rms);
            }
            catch(RecordStoreNotOpenException _ex) { }
            catch(RecordStoreException ex) { }
        }
        return isReadSuccessful;
    }

    /**
     * Appends in the same order as the IDs in writeGameInfo. In a freshly created store the first
     * record gets ID 1, so this order is what lets readGameInfo find each value. Nothing is
     * appended when gameData is null.
     */
    private static void writeNewGameInfo(RecordStore rms, MobilePetCanvas gameCanvas)
    {
        if(gameCanvas.gameData != null)
        {
            appendRecord(rms, flatten(gameCanvas.gameData.taskList));
            appendRecord(rms, gameCanvas.eventLog);
            appendRecord(rms, new byte[] {
                gameCanvas.eventCount
            });
            appendRecord(rms, flatten(gameCanvas.flags));
            appendRecord(rms, new byte[] {
                gameCanvas.rewardLevel
            });
            appendRecord(rms, flatten(gameCanvas.itemSlots));
            byte petStatus[] = new byte[2];
            petStatus[0] = (byte)gameCanvas.petSprite.size;
            petStatus[1] = (byte)gameCanvas.petSprite.strength;
            appendRecord(rms, petStatus);
            int isSoundOn = 0;
            if(MobilePetCanvas.soundOn)
                isSoundOn = 1;
            appendRecord(rms, new byte[] {
                (byte)isSoundOn
            });
            appendRecord(rms, ("" + gameCanvas.money).getBytes());
            appendRecord(rms, new byte[] {
                (byte)gameCanvas.gameData.getTaskCount()
            });
            appendRecord(rms, gameCanvas.partyAttack);
            appendRecord(rms, gameCanvas.partyDefense);
            appendRecord(rms, flatten(GameData.zoneGridA));
            appendRecord(rms, flatten(GameData.zoneGridB));
            appendRecord(rms, ("" + gameCanvas.petSprite.lives).getBytes());
            appendRecord(rms, new byte[] {
                (byte)gameCanvas.maxArea
            });
        }
    }

    /**
     * Returns true only if every record was written. A failed open of the existing store,
     * including the case where none exists, sends control to the create path.
     */
    public static boolean saveGame(RecordStore rms, MobilePetCanvas gameCanvas)
    {
        boolean isSavedSuccessful = false;
        boolean created = false;
        saving = true;
        writeFailed = false;
        try
        {
            rms = RecordStore.openRecordStore("gameinfo", false);
            writeGameInfo(rms, gameCanvas);
            isSavedSuccessful = !writeFailed;
            saving = false;
        }
        catch(RecordStoreException e)
        {
            // No save yet: create the store and append the records in order
            try
            {
                rms = RecordStore.openRecordStore("gameinfo", true);
                created = true;
                writeNewGameInfo(rms, gameCanvas);
                isSavedSuccessful = !writeFailed;
            }
            catch(RecordStoreException ex)
            {
                ex.printStackTrace();
            }
            saving = false;
        }
        finally
        {
            try
            {
                if(rms != null)
                    closeStore(rms);
                // A store created by this call is removed if any append failed, so a partly
                // written store made here does not stay behind.
                if(created && !isSavedSuccessful)
                    RecordStore.deleteRecordStore("gameinfo");
            }
            catch(RecordStoreNotOpenException e)
            {
                System.out.println("close rms wrong");
            }
            catch(RecordStoreException e)
            {
                System.out.println("close rms wrong....");
            }
        }
        return isSavedSuccessful;
    }

    /**
     * Copies row by row, so element [i][j] lands at index i * width + j, where width is the length
     * of row 0; every row must be that long. A 15 by 7 task table gives 105 bytes, with [2][3] at
     * index 17.
     */
    private static byte[] flatten(byte map[][])
    {
        byte flatterArray[] = new byte[map.length * map[0].length];
        int tag = 0;
        for(int i = 0; i < map.length; i++)
            for(int j = 0; j < map[0].length; j++)
                flatterArray[tag++] = map[i][j];

        return flatterArray;
    }

    /**
     * Works as the inverse of flatten, filling row by row from the start of the array. A length
     * other than numRows * numColumns throws IllegalArgumentException, for example 12 bytes for a
     * 5 by 2 shape.
     */
    private static byte[][] reshape(byte array[], int numRows, int numColumns)
    {
        if(numRows * numColumns != array.length)
            throw new IllegalArgumentException("wrong.....byte to array");
        byte compresedMap[][] = new byte[numRows][numColumns];
        int tag = 0;
        for(int i = 0; i < numRows; i++)
            for(int j = 0; j < numColumns; j++)
                compresedMap[i][j] = array[tag++];

        return compresedMap;
    }

    /**
     * Any exception while opening or closing counts as the store not existing.
     */
    public static boolean recordStoreExists(RecordStore rms, String recordName)
    {
        try
        {
            RecordStore.openRecordStore(recordName, false).closeRecordStore();
        }
        catch(Exception error)
        {
            return false;
        }
        return true;
    }

    /**
     * Exceptions are printed and not thrown; a failed write is noted for saveGame.
     */
    public synchronized static void appendRecord(RecordStore recordStore, byte record[])
    {
        try
        {
            recordStore.addRecord(record, 0, record.length);
        }
        catch(RecordStoreException ex)
        {
            writeFailed = true;
            ex.printStackTrace();
        }
    }

    /**
     * setRecord replaces the record with this ID, which must already exist. Failures are printed
     * and noted for saveGame rather than thrown.
     */
    public synchronized static void writeRecord(RecordStore recordStore, byte newRecord[], int recordId)
    {
        try
        {
            recordStore.setRecord(recordId, newRecord, 0, newRecord.length);
        }
        catch(RecordStoreException ex)
        {
            writeFailed = true;
            ex.printStackTrace();
        }
        catch(Exception e)
        {
            writeFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Prints and then returns null on any RecordStoreException, including an ID that is not in the
     * store, so callers must check for null.
     */
    public synchronized static byte[] readRecord(RecordStore recordStore, int recordId)
    {
        byte record[] = null;
        try
        {
            record = recordStore.getRecord(recordId);
        }
        catch(InvalidRecordIDException ex)
        {
            ex.printStackTrace();
        }
        catch(RecordStoreNotOpenException ex)
        {
            ex.printStackTrace();
        }
        catch(RecordStoreException ex)
        {
            ex.printStackTrace();
        }
        return record;
    }

    /**
     * Closes the store and, when it holds no records, deletes it by name. The delete comes after
     * the close because RMS refuses to delete a store that this MIDlet still has open.
     */
    public static void closeStore(RecordStore rms)
        throws RecordStoreNotOpenException, RecordStoreException
    {
        if(rms.getNumRecords() == 0)
        {
            String name = rms.getName();
            rms.closeRecordStore();
            RecordStore.deleteRecordStore(name);
        } else
        {
            rms.closeRecordStore();
        }
    }
}
