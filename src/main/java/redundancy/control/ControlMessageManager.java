/*
 * Keeps HeartBeatConstant.CONTROL_MESSAGE_RECEIVER_COUNT ControlMessageReceiver connections open
 * to one remote control address. A supervisor thread loops every 2 seconds, drops receivers that
 * have stopped, and starts new ones until the count is restored. Every access to the receiver list
 * happens under the list's monitor, because shutdown runs on a different thread. shutdown ends the
 * loop and stops every listed receiver.
 */
package redundancy.control;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;

public class ControlMessageManager extends Thread {

    /**
     * Counter for thread names. getNewID increments it under the class lock, so managers built at
     * the same moment get distinct numbers.
     */
    private static int                               ID           = 0;

    private final Logger                        logger       = LoggerFactory.getLogger(getName());

    private final ArrayList<ControlMessageReceiver>  receiverList = new ArrayList<ControlMessageReceiver>();

    private final AbstractHeartBeatManager abstractHeartBeatManager;

    private volatile boolean                    running;

    private InetSocketAddress                        serverAddress = null;

    public ControlMessageManager(String ip, int port,AbstractHeartBeatManager abstractHeartBeatManager) {
        super("ControlMessageManager[" + getNewID() + "]");
        // Resolved once here and reused by every receiver the loop creates.
        serverAddress = new InetSocketAddress(ip, port);
        this.abstractHeartBeatManager=abstractHeartBeatManager;
    }

    private static synchronized int getNewID() {
        return ID++;
    }

    @Override
    public void run() {
        running = true;
        // Reused on each pass. Stopped receivers are gathered first and removed afterwards,
        // because removing from receiverList inside a for-each over it would throw
        // ConcurrentModificationException.
        ArrayList<ControlMessageReceiver> removedList = new ArrayList<>();
        logger.info("{} started successfully...", getName());
        while (running) {
            try {
                removedList.clear();
                synchronized (receiverList) {
                    for (ControlMessageReceiver receiver : receiverList) {
                        if (!receiver.isRunning()) {
                            removedList.add(receiver);
                        }
                    }
                }
                synchronized (receiverList) {
                    for (ControlMessageReceiver receiver : removedList) {
                        receiverList.remove(receiver);
                    }
                }
                synchronized (receiverList) {
                    // A receiver whose connection fails stops itself, so the next pass replaces
                    // it; this retries the master every 2 seconds. None is started once shutdown
                    // has begun, since shutdown stops only the receivers in the list.
                    while (running && receiverList.size() < HeartBeatConstant.CONTROL_MESSAGE_RECEIVER_COUNT) {
                        ControlMessageReceiver receiver = new ControlMessageReceiver(serverAddress,abstractHeartBeatManager);
                        receiver.start();
                        receiverList.add(receiver);
                    }
                }
            } catch (Exception e) {
                // Exceptions raised after shutdown has set running to false are not logged.
                if (running) {
                    logger.error("Exception in {}", getName(), e);
                }
            }
            // The sleep is skipped once the manager has stopped, so the thread exits without
            // waiting. An interrupt only ends the sleep early, and the loop then re-checks
            // running.
            if (running) {			try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {

            } }

        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Neither interrupts nor joins the thread. If the loop is sleeping at this point, it wakes up
     * to 2 seconds later, sees running as false, and exits.
     */
    public void shutdown() {
        final long start = System.currentTimeMillis();
        logger.error("Shutting down: {}", getName());
        // Cleared before taking the lock, so a refill pass that gets the lock after this point
        // starts no receiver.
        running = false;
        try {
            // Uses the same lock as the loop, so a receiver that a concurrent pass has just added
            // is still stopped here.
            synchronized (receiverList) {
                for (ControlMessageReceiver receiver : receiverList) {
                    receiver.shutDown();
                }
                receiverList.clear();
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        logger.warn("{} stopped successfully. Time required: {} ms.", getName(), System.currentTimeMillis() - start);
    }

}
