/*
 * Two-byte field type codes used in the type-length-value body of control messages.
 */
package redundancy.control;

public class ControlMessageKey {

    public static final int ORG_TABLE_KEY = 0;

    public static final int SIP_MESSAGE = 1;

    public static final int CLIENT_IP_ADDRESS = 2;

    public static final int CLIENT_PORT = 3;

    public static final int LAST_SYNC_TIME = 4;

    public static final int REASON = 5;
}
