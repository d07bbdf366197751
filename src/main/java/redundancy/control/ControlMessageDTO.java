/*
 * Pairs a received message buffer with the receiver that read it, so replies can go back over that
 * connection.
 */
package redundancy.control;

import com.reve.utils.bytearray.ByteArray;

public class ControlMessageDTO {
    public ByteArray receivedMessage;
    public ControlMessageReceiver receiver;
}
