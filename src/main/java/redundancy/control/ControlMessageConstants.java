/*
 * String names for control message types and field keys. The binary framing elsewhere in this
 * package identifies types and fields by the numeric codes in ControlMessageType and
 * ControlMessageKey.
 */
package redundancy.control;

public class ControlMessageConstants {

    public static final String MESSAGE_TYPE = "Type";

    public static final String TYPE_KEEP_ALIVE = "KeepAlive";

    public static final String TYPE_KEEP_ALIVE_RESPONSE = "KeepAliveResp";

    public static final String TYPE_SIP_MESSAGE = "SIPMessage";

    public static final String TYPE_SHUTDOWN = "Shutdown";

    public static final String TYPE_POSSIBLE_DATA_MISS = "PDataMiss";

    public static final String KEY_ORG_TABLE_KEY = "OrgTK";

    public static final String KEY_SIP_MESSAGE = "Invite";

    public static final String KEY_CLIENT_IP_ADDRESS = "CIPAddress";

    public static final String KEY_CLIENT_PORT = "CPort";

    public static final String KEY_LAST_SYNC_TIME = "LSyncTime";

}
