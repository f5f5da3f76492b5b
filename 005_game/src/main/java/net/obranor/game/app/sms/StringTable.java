package app.sms;

/**
 * 计费文字: the key of the purchase the SMS screen shows.
 */
public class StringTable {
	public static String currentKey;
}
