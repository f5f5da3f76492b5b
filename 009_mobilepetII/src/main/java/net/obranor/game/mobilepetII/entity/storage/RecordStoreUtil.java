/*
 * Wraps MIDP RecordStore calls so that add, set and get print and swallow record store errors
 * instead of throwing them. getRecord returns null when a read fails, and setRecord only replaces
 * a record ID that already exists. closeStore removes a store that has zero records when closed.
 */
package net.obranor.game.mobilepetII.entity.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreUtil {

	
	
	/**
	 *检测能否打开RMS 
	 */
	public static boolean canOpen(RecordStore rs,String recordName){
		// Opens without creating, so the result is false whenever the named store does not exist;
		// rs is used only as a local variable.
		boolean result = true;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
			rs.closeRecordStore();
		} catch (Exception e) {
			result = false;
		}
		return result;
		
	}

	/**
	 * 添加一个记录
	 * 
	 * @param data
	 */
	public static synchronized void addRecord(RecordStore rs, byte[] data) {
		try {
			rs.addRecord(data, 0, data.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置一个记录，这里仅会覆盖已储存的数据，而不会新建一个
	 * 
	 * @param data
	 * @param recordId
	 */
	public static synchronized void setRecord(RecordStore rs, byte[] data,
			int recordId) {
		try {
			rs.setRecord(recordId, data, 0, data.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 根据ID获取一条记录
	 * 
	 * @param recordId
	 */
	public static synchronized byte[] getRecord(RecordStore rs, int recordId) {
		byte[] returnData = null;
		try {
			returnData =  rs.getRecord(recordId);
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return returnData;
	}

	public static void closeStore(RecordStore rs)
			throws RecordStoreNotOpenException, RecordStoreException {
		// The record count and the name are read before closing, because a closed store throws on
		// these calls and deleteRecordStore needs the name.
		if (rs.getNumRecords() == 0) {
			String name = rs.getName();
			rs.closeRecordStore();
			// delete the empty RMS
			RecordStore.deleteRecordStore(name);
		} else {
			// close and release
			rs.closeRecordStore();
		}
	}
}
