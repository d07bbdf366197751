/*
 * Checks whether this machine holds a floating IP by scanning its network interfaces, and moves
 * that IP by running bash scripts. takeOverAsMaster removes the IP from the remote machine, then
 * enables it locally with up to five attempts, rechecking after each one.
 */
package redundancy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FloatingIPManager {
    private static final int MAX_TRY_TO_ENABLE_FLOATING_IP = 5;
    private static final Logger logger = LoggerFactory.getLogger(FloatingIPManager.class);

    /**
     * Returns at once if a floating IP is already local. Retries stop at the first success; after
     * five failed attempts it returns normally without signalling failure, so callers must
     * recheck.
     */
    public static void takeOverAsMaster() throws IOException, InterruptedException {
        if (isFloatingIPUp(true))
            return;

        long start = System.currentTimeMillis();
        disableRemoteFloatingIPInterface();
        long end = System.currentTimeMillis();
        logger.error("Time taken to disable remote floating ip: {}", end-start);

        boolean floatingIPAvailable = false;

        for (int i = 0; i < MAX_TRY_TO_ENABLE_FLOATING_IP; i++) {
            logger.error("Trying to enable floating ip in local machine.");
            enableFloatingIPInterface();
            Thread.sleep(500);
            floatingIPAvailable = isFloatingIPUp(true);
            if (floatingIPAvailable)
                break;
        }
    }

    public static boolean isFloatingIPUp(boolean printLog) throws SocketException {
        boolean oneFloatingIpUp = false;
        // Only interfaces that are up are examined, and the loop keeps going after a match so
        // every address is logged when printLog is true. The queue manager must be registered, or
        // its getter throws IllegalStateException.
        for (NetworkInterface ifc: Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (printLog)
                logger.error("Checking interface = {} interface is up: {}", ifc.getDisplayName(), ifc.isUp());

            if (!ifc.isUp())
                continue;

            for (InetAddress address: Collections.list(ifc.getInetAddresses())) {
                if (printLog)
                    logger.error("Found IP = {}", address.getHostAddress());

                if (AbstractHeartBeatManager.getQueueManager().isFloatingIP(address.getHostAddress())) {
                    oneFloatingIpUp = true;
                    if (printLog)
                        logger.error("Floating IP {} already up in this machine.", address);
                }
            }
        }

        return oneFloatingIpUp;
    }

    public static void disableFloatingIPInterface() throws IOException {
        logger.info("Disabling floating ip interface in local machine.");
        // The script name is relative, so it is resolved against the process working directory.
        // The call blocks until the script exits, its exit status is not read, and an interrupt is
        // logged and ends the wait early.
        ProcessBuilder process = new ProcessBuilder("/bin/bash", "disable_floating_ip.sh");
        Process p = process.start();
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            logger.warn("got interrupted");
        }
    }

    public static void disableRemoteFloatingIPInterface() throws IOException {
        logger.error("Disable floating ip interface in remote machine.");
        // Follows the same run-and-wait pattern as disableFloatingIPInterface.
        ProcessBuilder process = new ProcessBuilder("/bin/bash", "disable_remote_floating_ip.sh");
        Process p = process.start();
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            logger.warn("got interrupted");
        }
    }

    public static void enableFloatingIPInterface() throws IOException {
        logger.error("Enabling floating ip interface in local machine.");
        // Follows the same run-and-wait pattern; its caller sleeps 500 ms afterwards before
        // rechecking.
        ProcessBuilder process = new ProcessBuilder("/bin/bash", "enable_floating_ip.sh");
        Process p = process.start();
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            logger.error("got interrupted");
        }
    }
}
