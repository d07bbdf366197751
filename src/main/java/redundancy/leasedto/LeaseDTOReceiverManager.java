/*
 * Runs a supervision loop that keeps a set number of LeaseDTOReceiver connections to the master
 * alive. Every 2 seconds it collects receivers that are no longer running or connected, removes
 * them, and then starts new ones until the count from the heartbeat manager is reached. The
 * receiver list is guarded by its own monitor, which is shared with shutdown; shutdown stops and
 * clears every receiver.
 */
package redundancy.leasedto;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;

/**
 * This class is used to manage LeaseDTOReceiver threads.
 */
public class LeaseDTOReceiverManager extends Thread {

    /**
     * Field initializers run after the super constructor sets the name, so the logger is named
     * LeaseDTOReceiverManager[n].
     */
    private final Logger logger = LoggerFactory.getLogger(getName());
    private final ArrayList<LeaseDTOReceiver> receiverList = new ArrayList<LeaseDTOReceiver>();
    private volatile boolean running;
    private static int ID = 0;
    private InetSocketAddress serverAddress = null;
    private final AbstractHeartBeatManager heartBeatManager;

    /**
     * Synchronized so that managers built at the same time get distinct numbers.
     */
    private synchronized static int getNewID() {
        return ID++;
    }

    public LeaseDTOReceiverManager(String ip, int port, AbstractHeartBeatManager heartBeatManager) {
        super("LeaseDTOReceiverManager[" + getNewID() + "]");
        this.serverAddress = new InetSocketAddress(ip, port);
        this.heartBeatManager = heartBeatManager;
    }

    @Override
    public void run() {
        running = true;
        // Reused on each pass to hold the receivers found unavailable, so the list is scanned
        // first and changed in a separate step.
        ArrayList<LeaseDTOReceiver> removedList = new ArrayList<LeaseDTOReceiver>();
        logger.info("{} started successfully...", getName());
        while (running) {
            try {
                removedList.clear();
                synchronized (receiverList) {
                    for (LeaseDTOReceiver receiver : receiverList) {
                        if (!receiver.isAvailableForReceiving()) {
                            removedList.add(receiver);
                        }
                    }
                }
                //Removing unavailable sockets
                synchronized (receiverList) {
                    for (LeaseDTOReceiver receiver : removedList) {
                        receiverList.remove(receiver);
                    }
                }
                synchronized (receiverList) {
                    // Tops the pool up to the configured count, but not once shutdown has begun.
                    // New receivers connect in their own threads, so a failed connect shows up
                    // only on the next pass.
                    while (running && receiverList.size() < heartBeatManager.getLEASE_DTO_RECEIVER_COUNT()) {
                        LeaseDTOReceiver receiver = new LeaseDTOReceiver(serverAddress, heartBeatManager);
                        receiver.start();
                        receiverList.add(receiver);
                    }
                }
            } catch (Exception e) {
                if (running) {
                    logger.error("Exception in {}", getName(), e);
                }
            }
            // The sleep is skipped once shutdown has begun, so the loop ends without the 2-second
            // wait.
            try {
                if (running) {
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void shutdown() {
        logger.error("Shutting down: {}", getName());
        running = false;
        try {
            synchronized (receiverList) {
                // Each receiver closes its own stream and socket; holding the monitor keeps the
                // run loop from adding new receivers in the meantime.
                for (LeaseDTOReceiver receiver : receiverList) {
                    receiver.shutDown();
                }
                receiverList.clear();
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        logger.error("Shutting down: {} successful.", getName());
    }
}
