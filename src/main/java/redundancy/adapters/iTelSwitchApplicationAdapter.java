/*
 * Contract an application meets so redundancy code can reach its heartbeat manager, start its
 * receivers and processors, and shut it down.
 */
package redundancy.adapters;

import java.net.SocketException;
import java.net.UnknownHostException;

import redundancy.AbstractHeartBeatManager;

public interface iTelSwitchApplicationAdapter {

    public char[] getIdentificationName() ;

public AbstractHeartBeatManager getHeartBeatManager();


public void shutDown() ;

public void initializeUdpReceivers() throws UnknownHostException, SocketException;


public void startOtherProcessors() ;

}
