/*
 * Mutable holder for a SIP message text and its client and server addresses; DialogObjectProcessor
 * attaches cached instances to dialogs by org table key.
 */
package redundancy.control;

public class TempSipDTOInfo
{
	public String sipMessage;
	public String clientIpAddress;
	public int clientPort;
	public String serverIpAddress;
	public int serverPort;

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("TempSipDTOInfo{");
		sb.append("\tsipMessage='").append(sipMessage).append('\'');
		sb.append("\n\tclientIpAddress='").append(clientIpAddress).append('\'');
		sb.append("\n\tclientPort=").append(clientPort);
		sb.append('}');
		return sb.toString();
	}

}
