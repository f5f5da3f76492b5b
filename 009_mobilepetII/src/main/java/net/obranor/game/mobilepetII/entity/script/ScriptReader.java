/*
 * Loads a script resource into lines as tokens. Characters build up until a '|' ends a token. Each
 * '\r' adds the end-of-line token GameData.actionNames[8], unless the text since the last '|'
 * trims to "start" or "end". '\n' is dropped, and the stream is closed once reading ends or fails.
 */
package net.obranor.game.mobilepetII.entity.script;

import java.io.DataInputStream;

import net.obranor.game.mobilepetII.GameData;

/**
 * 用于读取脚本程序，读取后将默认关闭
 */
public class ScriptReader {

	private DataInputStream input;

	public String[] lines = null;

	public int lineCount;

	public void onInit() {

	}

	public void open(String fileName) {
		input = new DataInputStream(getClass().getResourceAsStream(fileName));
	}

	public void close() {
		if (input != null) {
			try {
				input.close();

			} catch (Exception e) {
			}
			input = null;
		}
		// After the stream is released, close also requests garbage collection and pauses for 50
		// ms.
		System.gc();

		try {

			Thread.sleep(50);

		} catch (InterruptedException e) {

		}

	}

	public boolean isClosed() {
		boolean b = false;
		if (input == null) {
			b = true;
		}
		return b;
	}

	public void readLines() {
		int ch;
		StringBuffer sb = new StringBuffer();
		if (lines == null) {
			// The 70-slot array is created once and reused by later calls, while lineCount
			// restarts at 0 each time.
			lines = new String[70];
		}
		lineCount = 0;

		try {
			// open must be called first, because input is read here directly.
			while ((ch = input.read()) != -1) {

				if (ch == '\r') {
					// end of the line

					if (sb.toString().trim().equals("start")
							|| sb.toString().trim().equals("end")) {
						// start and end lines are not recorded
					} else {
						lines[lineCount] = (GameData.actionNames[8]);
						lineCount++;
					}
					sb.delete(0, sb.length());
				} else if (ch == '\n') {
					// line begin
				} else if (ch == '|') {
					// end of statement
					lines[lineCount] = (sb.toString());
					lineCount++;
					sb.delete(0, sb.length());
				} else {
					sb.append((char) ch);
				}
			}
		} catch (Exception e) {
			close();
		}
		if (!isClosed()) {
			close();
		}
	}
}
