import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the description as a text SMS to the address held as the name (sms://number), through
 * the Wireless Messaging API.
 */
final class SmsSender extends NamedResource {

    public SmsSender(String address) {
        super(address);
    }

    /**
     * A sent message cancels the task; any failure retries it, if one is given, and ends in
     * DataException.
     */
    public final void apply(SendTask task) {
        if (getDescription() == null) {
            throw new IllegalStateException("Empty request data");
        }
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(getName());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(getDescription());
            connection.send(message);
            if (task != null) {
                task.cancel();
            }
        } catch (Exception e) {
            if (task != null) {
                task.retry();
            }
            throw new DataException("SMS error: " + e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
