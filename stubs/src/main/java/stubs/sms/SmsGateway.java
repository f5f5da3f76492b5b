/*
 * Stand-in for the phone operator's SMS gateway, through which the games take payment.
 * It refuses every message: send() throws IOException, so nothing is ever paid.
 * Registered for the "sms" scheme of Connector.open (MicroEmulator's --impl option, or
 * register() from a test) so that microemu-jsr-120's own connection, which reports every
 * send as done, is never the one handed back.
 */
package stubs.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsGateway extends ConnectorAdapter implements ImplementationInitialization {

    public static void register() {
        ImplFactory.registerGCF("sms", new SmsGateway());
    }

    public void registerImplementation(Map parameters) {
        register();
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Refusing(name);
    }

    private static final class Refusing implements MessageConnection {
        private final String address;

        Refusing(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException(type);
            }
            return new Text(to);
        }

        public void send(Message message) throws IOException {
            throw new IOException("SMS refused: no operator gateway here");
        }

        public Message receive() throws IOException {
            throw new IOException("no operator gateway here");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public void close() {
        }
    }

    private static final class Text implements TextMessage {
        private String address;
        private String payload;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }
}
