/*
 * Defines the integer attribute type codes used in dialog records and collects their values lazily
 * through reflection. ORG_TABLE_KEY and LAST_SYNC_TIME are the two types DialogObjectProcessor
 * expects at the start of each received dialog, in that order. getDeclaredFields builds its array
 * once under the class lock and hands the same cached array to every caller.
 */
package redundancy.dialogs;

import java.lang.reflect.Field;

public class DialogConstants
{
	/**
	 * Value 41 sits between M_GATE_WAY_ABORTED and TER_TABLE_KEY, so the 91 int constants together
	 * cover 0 to 90 with each value used once.
	 */
	public final static int ORG_TABLE_KEY = 41;

	/**
	 * Type 0 must be the second attribute of every dialog record, and its value is read as a long
	 * sync timestamp.
	 */
	public final static int LAST_SYNC_TIME = 0;
	public final static int CALL_ON_HOLD = 1;
	public final static int SETUP_TIME = 2;
	public final static int CONNECT_TIME = 3;
	public final static int DISCONNECT_TIME = 4;
	public final static int M_RINGING_RECEIVED_TIME = 5;
	public final static int M_TER_BRANCH = 6;
	public final static int M_USER_NAME = 7;
	public final static int M_TER_TO_USER_NAME = 8;
	public final static int TER_FROM_USER_NAME = 9;
	public final static int M_TER_FROM_TAG = 10;
	public final static int M_TER_TO_TAG = 11;
	public final static int M_ORG_TO_TAG = 12;
	public final static int M_TER_CALL_ID = 13;
	public final static int M_TER_CSEQ = 14;
	public final static int M_ORG_CSEQ_NO = 15;
	public final static int ORIGINATING_MEDIA_IP = 16;
	public final static int ORIGINATING_AUDIO_PORT = 17;
	public final static int ORIGINATING_VIDEO_PORT = 18;
	public final static int DEST_MEDIA_IP = 19;
	public final static int CALL_ORIGINATING_MEDIA_PROXY_AUDIO_PORT = 20;
	public final static int CALL_TERMINATING_MEDIA_PROXY_AUDIO_PORT = 21;
	public final static int CALL_ORIGINATING_MEDIA_PROXY_IP = 22;
	public final static int CALL_TERMINATING_MEDIA_PROXY_IP = 23;
	public final static int CALL_ORIGINATING_MEDIA_PROXY_VIDEO_PORT = 24;
	public final static int CALL_TERMINATING_MEDIA_PROXY_VIDEO_PORT = 25;
	public final static int M_ORG_MEDIA_PROXY_PORT = 26;
	public final static int M_TER_MEDIA_PROXY_PORT = 27;
	public final static int M_ORG_VIDEO_PORT = 28;
	public final static int M_TER_VIDEO_PORT = 29;
	public final static int M_ORG_MEDIA_PROXY_IP = 30;
	public final static int M_TER_MEDIA_PROXY_IP = 31;
	public final static int MEDIA_PROXY_SERVER_IP = 32;
	public final static int MEDIA_ADDRESS = 33;
	public final static int MEDIA_PROXY_PORT = 34;
	public final static int MEDIA_INDEX = 35;
	public final static int M_CURRENT_ROUTE = 36;
	public final static int ROUTE_LIST = 37;
	public final static int M_GATE_WAY_TEST = 38;
	public final static int M_GATE_UPDATED = 39;
	public final static int M_GATE_WAY_ABORTED = 40;
	public final static int TER_TABLE_KEY = 42;
	public final static int M_ORG_BRANCH = 43;
	public final static int M_FORCED_END_TIME = 44;
	public final static int IVR_DURATION = 45;
	public final static int ACTUAL_DURATION_IN_MILLIS = 46;
	public final static int LEASE_EFFECTIVE_TIME = 47;
	public final static int ORG_CLEARING_TIME = 48;
	public final static int TER_CLEARING_TIME = 49;
	public final static int CURRENT_STATE = 50;
	public final static int ORG_CLEARING_STATE = 51;
	public final static int TER_CLEARING_STATE = 52;
	public final static int TRY_NEXT_MEDIA = 53;
	public final static int MEDIA_PORT_RECEIVED_TIME = 54;
	public final static int TERMINATING_SENDER_IP = 55;
	public final static int TERMINATING_SENDER_PORT = 56;
	public final static int ORIGINATING_SENDER_IP = 57;
	public final static int ORIGINATING_SENDER_PORT = 58;
	public final static int AUTH_RESULT = 59;
	public final static int AUTH_FAILED_REASON = 60;
	public final static int M_ORG_RTP_THREAD_TYPE = 61;
	public final static int M_ROUTES_HEADER = 62;
	public final static int M_TER_REQUEST_URI = 63;
	public final static int M_ORG_ROUTES_HEADER = 64;
	public final static int M_ORG_REQUEST_URI = 65;
	public final static int RECORD_CALL = 66;
	public final static int M_ORG_IP_ADDRESS = 67;
	public final static int INVITE_RECEIVE_TIME = 68;
	public final static int INVITE_FORWARD_TIME = 69;
	public final static int OK_RECEIVED_TIME = 70;
	public final static int INVITE_TIMEOUT = 71;
	public final static int ORG_DIALED_NUMBER = 72;
	public final static int ORG_CLIENT_ID = 73;
	public final static int CALLER_ID = 74;
	public final static int CURRENT_LEASE_DURATION = 75;
	public final static int TEMP_LEASE_DURATION = 76;
	public final static int PROXY_MEDIA = 77;
	public final static int INCOMING_CALLING_ID = 78;
	public final static int AUTH_AND_ROUTING_NUMBER = 79;
	public final static int IS_PORTABLE_NUMBER = 80;
	public final static int SERVICE_TYPE = 81;
	public final static int ORG_MEDIA_LIST = 82;
	public final static int MIN_SESSION_EXPIRE_TIME = 83;
	public final static int NEXT_SESSION_REFRESH_TIME = 84;
	public final static int SESSION_EXPIRE_TIME = 85;
	public final static int ACCOUNTING_DETAILS = 86;
	public final static int CALL_COUNT_INCREASED = 87;
	public final static int CALL_COUNT_DECREASED = 88;
	public final static int ALLOWED_METHODS = 89;
	public final static int COUNT_FOR_CLIENT = 90;

	/**
	 * This cache is filled on the first getDeclaredFields call; null means it has not been built
	 * yet.
	 */
	private static int[] fields = null;

	/**
	 * Reads every declared static field of the class by reflection and stores each int value, then
	 * returns the cached array on later calls. synchronized keeps two first callers from building
	 * it twice. The array is shared, so a caller that writes into it changes what every later
	 * caller sees.
	 */
	public static synchronized int[] getDeclaredFields()
	{
		if (fields == null)
		{
			// This local array shadows the static cache only inside this block; the return below
			// reads the static field.
			Field[] fields = DialogConstants.class.getDeclaredFields();
			// the last declared field is the cache array itself
			int len = fields.length - 1;
			// The class declares 91 constants plus the cache field, so len is 91.
			DialogConstants.fields = new int[len];
			for (int i = 0; i < len; i++)
			{
				try
				{
					// getInt(null) works because each constant is static; a field that cannot be
					// read leaves 0 in its slot.
					DialogConstants.fields[i] = fields[i].getInt(null);
				} catch (IllegalAccessException ex)
				{
				}
			}
		}
		return fields;
	}
	/**
	 * Only forces the cache to be built, so the first real caller skips the reflection work.
	 */
	public static void test()
	{
		getDeclaredFields();
	}
}
