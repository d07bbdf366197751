/*
 * Pushes local lease balances to the peer over one socket output stream, with one thread per
 * accepted connection. Each pass asks the heartbeat manager for leases to sync, passing the
 * sync-all flag and then clearing it, so a full sync is requested only once. An empty result costs
 * a 50 ms sleep. Each lease is serialized into a reused buffer from offset 0, written, and then
 * stamped with its sync time; any exception reports the sender to its server, which shuts it down.
 */
package redundancy.leasedto;

import com.reve.balancemanager.lease.LeaseDTO;

import java.io.OutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;

public class LeaseDTOSender extends Thread {

    private volatile boolean running;
    /**
     * Initialized after the super constructor has set the name, so the logger is named after this
     * sender's thread.
     */
    private final Logger logger = LoggerFactory.getLogger(getName());
    private static int ID = 0;
    private OutputStream outputStream;
    private final LeaseDTOSenderServer leaseDTOSenderServer;
    private final AbstractHeartBeatManager heartBeatManager;

    public LeaseDTOSender(LeaseDTOSenderServer leaseDTOSenderServer, AbstractHeartBeatManager heartBeatManager) {
        super("LeaseDTOSender[" + ID++ + "]");
        this.leaseDTOSenderServer = leaseDTOSenderServer;
        this.heartBeatManager = heartBeatManager;
    }

    public void setOutputStream(OutputStream outputStream) {
        // A null stream is ignored, which leaves any earlier stream in place.
        if (outputStream != null) {
            this.outputStream = outputStream;
        }
    }

    @Override
    public void run() {
        running = true;
        logger.info("{} started successfully...", getName());
        ArrayList<LeaseDTO> syncList = new ArrayList<LeaseDTO>();
        byte[] data = new byte[65000];
        while (running) {
            syncList.clear();
            try {
                heartBeatManager.getBalanceToSync(syncList, heartBeatManager.isSyncAllBalance());
                heartBeatManager.setSyncAllBalance(false);
                if (syncList.size() == 0) {
                    Thread.sleep(50);
                    continue;
                }
                int index;
                for (LeaseDTO lease : syncList) {
                    index = lease.appendAttributes(data, 0);
                    outputStream.write(data, 0, index);
                    // Stamped only after the write returns, so a lease whose write throws keeps
                    // its old sync time.
                    lease.setLocalBalanceSyncTime(System.currentTimeMillis());
                }
            } catch (Exception e) {
                if (running) {
                    logger.error("Exception while syncing balance manager", e);
                }
                // running is still true here, so the server calls shutDown, which clears running
                // and ends the loop.
                leaseDTOSenderServer.onSenderStopped(this);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void shutDown() {
        running = false;
        try {
            outputStream.close();
        } catch (Exception ex) {
        }
        logger.info("{} stopped successfully...", getName());
    }
}
