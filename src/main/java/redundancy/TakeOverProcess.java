/*
 * Holds static steps for making this node the master. takeOverAsMaster assigns the floating IP,
 * then binds UDP receivers and starts other processors, then updates all dialogs through the queue
 * manager, logging each step's duration. The dialog helpers call each dialog's onTakeOverAsMaster
 * hook or pass running calls to the heartbeat manager.
 */
package redundancy;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import state.DialogWrapper;

public class TakeOverProcess {

    private static final Logger logger = LoggerFactory.getLogger(TakeOverProcess.class);

    public static void takeOverAsMaster() throws IOException, InterruptedException {

        long start, end;
        start = System.currentTimeMillis();
        // Steps run in order, and an exception from any step propagates, so the later steps are
        // skipped.
        FloatingIPManager.takeOverAsMaster();
        end = System.currentTimeMillis();
        logger.error("Time taken for floating ip assign: {} ms", (end - start));

        start = System.currentTimeMillis();
        initializeSockets();
        end = System.currentTimeMillis();
        logger.error("Time taken for socket initialization: {} ms", (end - start));

        start = System.currentTimeMillis();
        AbstractHeartBeatManager.getQueueManager().updateAllOrgDialogs();
        end = System.currentTimeMillis();
        logger.error("Time taken for dialogs update: {} ms", (end - start));
    }

    private static void initializeSockets() throws UnknownHostException, SocketException{
        logger.error("Binding sockets at take over");
        AbstractHeartBeatManager.getiTelSwitchApplicationAdapter().initializeUdpReceivers();
        AbstractHeartBeatManager.getiTelSwitchApplicationAdapter().startOtherProcessors();
    }

    /**
     * Needs a non-null collection; its size is logged before each dialog's hook runs.
     */
    public static void updateNonSyncedParameterOfDialogs(Collection<? extends DialogWrapper> dialogs) {
        logger.error("Updated non sync parameters of {} dialogs", dialogs.size());
        for (DialogWrapper dialog : dialogs) {
            dialog.onTakeOverAsMaster();
        }
    }

    public static void takeOverRunningCalls(Collection<? extends DialogWrapper> dialogs) {
        logger.debug("Taking over running calls .....");
        AbstractHeartBeatManager.getiTelSwitchApplicationAdapter().getHeartBeatManager().takeOverRunningCalls(dialogs);
    }
}
