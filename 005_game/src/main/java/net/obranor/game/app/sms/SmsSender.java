package app.sms;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信计费: sends the order message on its own thread; state tracks the progress
 * (-1 idle, 1 open, 2 message created, 3 address set, 4 sending, 5 sent, 6 failed).
 */
public class SmsSender implements Runnable {
	public static int state = -1;
	private static String number;
	private static String text;

	public static void reset() {
		state = -1;
	}

	public static void send(String toNumber, String message) {
		number = toNumber;
		text = message;
		state = 0;
		new Thread(new SmsSender()).start();
	}

	public void run() {
		try {
			String address = "sms://" + number;
			state = 1;
			MessageConnection conn = (MessageConnection) Connector.open(address);
			state = 2;
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			state = 3;
			msg.setAddress(address);
			msg.setPayloadText(text);
			state = 4;
			conn.send(msg);
			state = 5;
		} catch (Exception e) {
			state = 6;
			System.out.println("发送短消息错误：" + e.toString());
		}
	}
}
