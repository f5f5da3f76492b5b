/*
 * Saves and restores game progress in the record store "gameinfo" as 17 records, each holding one
 * field of GameScreen or TextTables. Two-dimensional byte tables are flattened row by row on save
 * and split back into fixed shapes on load, so record IDs, order and array sizes must match on
 * both sides. saveGame overwrites records 1 to 17 when the store exists. Otherwise it creates the
 * store and appends the records in the same order, relying on new records getting IDs 1 to 17.
 * Each public method opens and closes the store itself, replacing the store reference passed in.
 */
package net.obranor.game.mobilepetII.entity.storage;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.obranor.game.mobilepetII.text.TextTables;
import net.obranor.game.mobilepetII.screen.GameScreen;

/**
 * 游戏数据保存类
 */
public final class GameSaver {

	public static final String RECORD_STORE_NAME = "gameinfo";

	/**
	 * Reports whether the store exists by opening it without create; closing it through closeStore
	 * also deletes it if it holds no records.
	 */
	public static boolean hasSave(RecordStore rs) {

		try {
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			RecordStoreUtil.closeStore(rs);
		} catch (RecordStoreException e) {
			return false;
		}

		return true;

	}

	/**
	 * 写入数据到RMS
	 */
	private static void writeRecords(RecordStore rs, GameScreen g) {
		// Record 1 must hold 15 rows of 7 bytes, 105 in total, because loadGame splits it that
		// way.
		byte[] b1 = flatten(g.gameState.tasks);
		byte[] b2 = flatten(g.bagItems);
		byte[] b3 = flatten(g.caughtSlots);
		byte[] b4 = new byte[2];
		// Values are cast to byte, so they must fit -128 to 127 to read back unchanged.
		b4[0] = (byte) g.partner.sizeIndex;
		b4[1] = (byte) g.partner.rate;
		// Money and the partner flag are stored as decimal text, for example 1250 as the bytes of
		// "1250", and Integer.parseInt reads them back.
		String s = g.money + "";
		byte[] b5 = s.getBytes();
		s = g.partner.flag + "";
		byte[] b7 = s.getBytes();
		int i = 0;
		if (GameScreen.bonusUnlocked)
			i = 1;
		// The bonus unlock is stored as a single byte, 1 when unlocked and 0 otherwise.
		byte b8 = (byte) i;

		byte[] b9 = flatten(TextTables.firstByteTable);
		byte[] b10 = flatten(TextTables.secondByteTable);

		byte[] b11 = new byte[1];
		b11[0] = (byte) g.mapIndex;

		RecordStoreUtil.setRecord(rs, b1, 1);
		RecordStoreUtil.setRecord(rs, g.eventLog, 2);
		RecordStoreUtil.setRecord(rs, new byte[] { g.eventCount }, 3);
		RecordStoreUtil.setRecord(rs, b2, 4);
		RecordStoreUtil.setRecord(rs, new byte[] { g.bagCount2 }, 5);
		RecordStoreUtil.setRecord(rs, b3, 6);
		RecordStoreUtil.setRecord(rs, b4, 7);
		RecordStoreUtil.setRecord(rs, new byte[] { b8 }, 8);
		RecordStoreUtil.setRecord(rs, b5, 9);
		RecordStoreUtil.setRecord(rs, new byte[] { (byte) g.gameState
				.getNextTaskSlot() }, 10);
		RecordStoreUtil.setRecord(rs, g.addStat, 11);
		RecordStoreUtil.setRecord(rs, g.itemBytes, 12);
		RecordStoreUtil.setRecord(rs, b9, 13);
		RecordStoreUtil.setRecord(rs, b10, 14);
		RecordStoreUtil.setRecord(rs, b7, 15);
		RecordStoreUtil.setRecord(rs, GameScreen.ownedMask, 16);
		RecordStoreUtil.setRecord(rs, b11, 17);
	}

	/**
	 * 读取保存的进度
	 */
	public static boolean loadGame(RecordStore rs, GameScreen g) {

		boolean ok = false;

		try {
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			byte[] flattenedState = RecordStoreUtil.getRecord(rs, 1);
			// split throws IllegalArgumentException if the record is not exactly 105 bytes. The
			// generic catch handles it and load returns false, but fields assigned before that
			// point keep their new values.
			g.gameState.tasks = split(flattenedState, 15, 7);
			g.eventLog = RecordStoreUtil.getRecord(rs, 2);
			// getRecord returns null when a read fails, so indexing [0] throws
			// NullPointerException here, which the catch below reports as a failed load.
			g.eventCount = RecordStoreUtil.getRecord(rs, 3)[0];

			byte[] bag = RecordStoreUtil.getRecord(rs, 4);
			g.bagItems = split(bag, 5, 2);

			g.bagCount2 = RecordStoreUtil.getRecord(rs, 5)[0];

			byte[] caught2;

			caught2 = RecordStoreUtil.getRecord(rs, 6);
			g.caughtSlots = split(caught2, 2, 4);

			byte[] myPartner = RecordStoreUtil.getRecord(rs, 7);
			g.partner.sizeIndex = myPartner[0];
			g.partner.rate = myPartner[1];

			byte bonus = RecordStoreUtil.getRecord(rs, 8)[0];

			// A stored byte other than 0 or 1 leaves bonusUnlocked as it was.
			if (bonus == 0)
				GameScreen.bonusUnlocked = false;
			else if (bonus == 1)
				GameScreen.bonusUnlocked = true;

			byte[] money = RecordStoreUtil.getRecord(rs, 9);
			g.money = Integer.parseInt(new String(money));
			byte state = RecordStoreUtil.getRecord(rs, 10)[0];
			g.gameState.setNextTaskSlot(state);
			g.addStat = RecordStoreUtil.getRecord(rs, 11);
			g.itemBytes = RecordStoreUtil.getRecord(rs, 12);
			byte[] tableA = RecordStoreUtil.getRecord(rs, 13);
			byte[] tableC = RecordStoreUtil.getRecord(rs, 14);
			// Each text table record must be 6 × 48 = 288 bytes.
			TextTables.firstByteTable = split(tableA, 6, 48);
			TextTables.secondByteTable = split(tableC, 6, 48);
			byte[] pf = RecordStoreUtil.getRecord(rs, 15);
			g.partner.flag = Integer.parseInt(new String(pf));
			GameScreen.ownedMask = RecordStoreUtil.getRecord(rs, 16);
			g.mapIndex = RecordStoreUtil.getRecord(rs, 17)[0];
			ok = true;

		} catch (RecordStoreException e) {
			System.out.println("load setting wrong...");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("load wrong...");
			e.printStackTrace();
		} finally {
			// Closing goes through closeStore, and any close error is swallowed, so only ok
			// decides the result.
			try {
				RecordStoreUtil.closeStore(rs);

			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}

		return ok;
	}

	/**
	 * 保存游戏
	 */
	private static void saveGameData(RecordStore rs, GameScreen g) {
		// With no gameState nothing is appended, so the newly created store stays empty and
		// closeStore deletes it.
		if (g.gameState != null) {

			RecordStoreUtil.addRecord(rs, flatten(g.gameState.tasks));
			RecordStoreUtil.addRecord(rs, g.eventLog);
			RecordStoreUtil.addRecord(rs, new byte[] { g.eventCount });
			RecordStoreUtil.addRecord(rs, flatten(g.bagItems));

			RecordStoreUtil.addRecord(rs, new byte[] { g.bagCount2 });

			RecordStoreUtil.addRecord(rs, flatten(g.caughtSlots));
			byte[] partnerInfo = new byte[2];
			partnerInfo[0] = (byte) g.partner.sizeIndex;
			partnerInfo[1] = (byte) g.partner.rate;
			RecordStoreUtil.addRecord(rs, partnerInfo);
			int k = 0;
			if (GameScreen.bonusUnlocked)
				k = 1;
			RecordStoreUtil.addRecord(rs, new byte[] { (byte) k });
			String moneyStr = g.money + "";
			RecordStoreUtil.addRecord(rs, moneyStr.getBytes());

			RecordStoreUtil.addRecord(rs,
					new byte[] { (byte) g.gameState.getNextTaskSlot() });
			RecordStoreUtil.addRecord(rs, g.addStat);
			RecordStoreUtil.addRecord(rs, g.itemBytes);

			byte[] a = flatten(TextTables.firstByteTable);
			byte[] c = flatten(TextTables.secondByteTable);
			RecordStoreUtil.addRecord(rs, a);
			RecordStoreUtil.addRecord(rs, c);

			String pf = g.partner.flag + "";

			RecordStoreUtil.addRecord(rs, pf.getBytes());
			
			RecordStoreUtil.addRecord(rs, GameScreen.ownedMask);
			
			RecordStoreUtil.addRecord(rs, new byte[]{(byte)g.mapIndex});


		}
	}

	public static boolean saveGame(RecordStore rs, GameScreen g) {
		boolean ok = false;

		try {
			// Opening without create fails when no save exists, which sends control to the
			// create-and-append path below.
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			writeRecords(rs, g);
			ok = true;
		} catch (RecordStoreException e) {
			try {
				rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
				saveGameData(rs, g);
				ok = true;
			} catch (RecordStoreException ee) {
				ee.printStackTrace(); // show the stack trace
			}

		} finally {

			try {
				if (rs != null)
					RecordStoreUtil.closeStore(rs);

			} catch (RecordStoreNotOpenException e1) {
				System.out.println("close rms wrong");
			} catch (RecordStoreException e2) {
				System.out.println("close rms wrong....");
			}

		}

		return ok;

	}

	/**
	 * Row length is taken from row 0, so every row must have that length; for example, 5 rows of 2
	 * give 10 bytes in row order.
	 */
	private static byte[] flatten(byte[][] arr) {
		byte[] flattenedArray = new byte[arr.length * arr[0].length];
		int index = 0;
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[0].length; j++) {
				flattenedArray[index++] = arr[i][j];
			}
		}
		return flattenedArray;
	}

	private static byte[][] split(byte[] array, int row, int col) {

		// The array length must equal row*col exactly, for example 2*4 = 8 for the caught slots.
		if (row * col != array.length) {
			throw new IllegalArgumentException("wrong.....byte to array");
		}
		byte[][] arr = new byte[row][col];
		int k = 0;
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				arr[i][j] = array[k++];
			}
		}
		return arr;
	}

}
