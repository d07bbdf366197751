/*
 * Integer codes written as the 2-byte type field at the start of each control message frame.
 */
package redundancy.control;

public class ControlMessageType
{
	public final static int KEEP_ALIVE = 0;
	public final static int KEEP_ALIVE_RESPONSE = 1;
	public final static int SIP_MESSAGE = 2;
	public final static int SHUTDOWN = 3;
	public final static int POSSIBLE_DATA_MISS = 4;
	public final static int TAKE_OVER = 5;
	public final static int SEND_ALL_BALANCE = 6;
}
