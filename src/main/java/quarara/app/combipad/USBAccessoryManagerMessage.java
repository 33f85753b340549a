package quarara.app.combipad;

/**
 * Message posted by the link to the panel (NetworkManager) to its handler, with what = 0.
 * READ carries nothing: the handler drains the bytes with available()/read() and stores each
 * decoded frame in commandPacket before forwarding the message. CONNECTED carries the relay's
 * answer to the login in data, with the status code in data[1].
 */
public class USBAccessoryManagerMessage {

    public enum MessageType {
        READ, CONNECTED, READY, TRYCONNECTION, OFFLINE, DISCONNECTED, ERROR,
        NOT_ALLOWED, NOT_ALLOWED_CENT, NOT_MULTI_USER, NOT_MULTI_IMP, code_change
    }

    public MessageType type;
    public byte[] data;
    public byte[] commandPacket;

    public USBAccessoryManagerMessage(MessageType type) {
        this.type = type;
    }

    public USBAccessoryManagerMessage(MessageType type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
