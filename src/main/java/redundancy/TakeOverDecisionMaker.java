/*
 * Runs a background thread that checks redundancy health every half second. On the master it
 * watches the floating IP and, while the IP is down, requests a slave take-over at most every 10
 * seconds. The master shuts the application down if a running master is reported, or if the slave
 * stays disconnected more than five minutes after the first request. On the slave it acts on
 * control-message silence: it restarts the control channel while the master runs, exits after
 * three restarts, and otherwise takes over. shutdown clears the running flag so the loop ends.
 */
package redundancy;

import java.net.SocketException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TakeOverDecisionMaker extends Thread {

    private final Logger logger = LoggerFactory.getLogger(getName());

    private final AbstractHeartBeatManager abstractHeartBeatManager;
    private final boolean isMaster;
    /**
     * Time of the first take-over request in the current floating-IP outage; 0 means none was
     * sent, and it is reset once the IP is up again.
     */
    private final AtomicLong firstTakeOverSent;

    /**
     * Volatile so that shutdown called from another thread is seen by the loop.
     */
    private volatile boolean running;
    /**
     * Thread start time or the time the last silence was acted on; a new decision needs more than
     * 3 seconds since then.
     */
    private long communicationBreakDetectionTime;
    /**
     * Channel restarts made while the master was reported running; cleared once control messages
     * arrive within the decision span.
     */
    private int controlMessageChannelRestartCount;

    /**
     * Time of the last master-side take-over attempt, used to space retries 10 seconds apart.
     */
    private long takeOverMessageSent;

    public TakeOverDecisionMaker(AbstractHeartBeatManager abstractHeartBeatManager, boolean isMaster) {
        super("TakeOverDecisionMaker");
        this.abstractHeartBeatManager = abstractHeartBeatManager;
        this.isMaster = isMaster;
        this.firstTakeOverSent = new AtomicLong(0);
    }

    @Override
    public void run() {

        running = true;

        communicationBreakDetectionTime = System.currentTimeMillis();
        controlMessageChannelRestartCount = 0;

        takeOverMessageSent = 0;

        // Resets the shared receive time so the slave does not act on silence from before this
        // thread started.
        HeartBeatConstant.lastControlMessageReceivedTime = System.currentTimeMillis();
        while (running) {
            try {
                Thread.sleep(500);
                if (isMaster) {
                    checkMyFloatingInterface();
                } else {
                    checkMyMaster();
                }
            } catch (Exception e) {
                // After shutdown clears the flag, exceptions are no longer logged; otherwise they
                // are logged and the loop continues.
                if (running) {
                    logger.error("Exception at {}", getName(), e);
                }
            }
        }
    }

    private void checkMyFloatingInterface() throws SocketException {
        long currentTime = System.currentTimeMillis();
        if (FloatingIPManager.isFloatingIPUp(false)) {
            HeartBeatConstant.myStatus = HeartBeatConstant.STATUS_IS_MASTER;
            firstTakeOverSent.set(0);
        } else {
            // retry the take-over request at most every 10 seconds
            if (currentTime - takeOverMessageSent < 10 * 1000L) {
                return;
            }
            takeOverMessageSent = currentTime;

            logger.error("My floating ip: "  +" down.");

            if (isMasterRunning()) {
                logger.error("Shutting down system, as floating ip is down in this machine.");
                HeartBeatConstant.myStatus = HeartBeatConstant.STATUS_IS_SLAVE;
                AbstractHeartBeatManager.getiTelSwitchApplicationAdapter().shutDown();
            } else if (!abstractHeartBeatManager.slaveNotConnected() || firstTakeOverSent.get() <= 0 || currentTime - firstTakeOverSent.get() <= 5 * 60 * 1000) {
                logger.error("Requesting my slave - {}:{} to take-over", HeartBeatConstant.remoteIP, HeartBeatConstant.remotePort);
                abstractHeartBeatManager.sendTakeOverMessage("Floating IP: " + AbstractHeartBeatManager.getQueueManager().getFloatingIP() + " down..");
                // compareAndSet keeps the earliest request time, so later retries do not extend
                // the 5-minute window.
                firstTakeOverSent.compareAndSet(0, System.currentTimeMillis());
            } else {
                logger.error("Shutting down system, as floating ip is down in this machine and slave take-over failed.");
                HeartBeatConstant.myStatus = HeartBeatConstant.STATUS_IS_MASTER;
                AbstractHeartBeatManager.getiTelSwitchApplicationAdapter().shutDown();
            }
        }
    }

    private void checkMyMaster() throws InterruptedException {
        long currentTime = System.currentTimeMillis();
        long timeSinceLastControlMessage = currentTime - HeartBeatConstant.lastControlMessageReceivedTime;
        long connectionDownDuration = currentTime - communicationBreakDetectionTime;

        // Acts only if no master shutdown message arrived, silence exceeds decisionTimeSpanMillis,
        // and over 3 seconds passed since the last decision. For example, with a 2000 ms span,
        // 2500 ms of silence 4 seconds after start triggers a decision.
        if (!HeartBeatConstant.receivedMasterShutdownMessage.get() && timeSinceLastControlMessage > HeartBeatConstant.decisionTimeSpanMillis && connectionDownDuration > 3000L) {

            logger.error("My Master is not responding for {} ms", timeSinceLastControlMessage);
            // Restarts the 3-second gap before the next decision.
            communicationBreakDetectionTime = currentTime;

            boolean isMasterRunning = isMasterRunning();

            logger.error("Is master running: {} | Channel restarts: {}", isMasterRunning, controlMessageChannelRestartCount);
            if (isMasterRunning) {
                // Once three restarts have failed to restore messages, it mails, waits 10 seconds
                // and exits the JVM.
                if (controlMessageChannelRestartCount >= 3) {
                    logger.error("Master is running, but this application cannot establish a communication channel. Exiting system.");

                    abstractHeartBeatManager.sendSyncBrokenMail();

                    sleep(10 * 1000);
                    System.exit(0);
                }

                abstractHeartBeatManager.restartControlMessageChannel();
                controlMessageChannelRestartCount++;

            } else {
                abstractHeartBeatManager.initiateTakeOver(false);
                abstractHeartBeatManager.sendSlaveTakeoverMail();
            }

        } else if (timeSinceLastControlMessage <= HeartBeatConstant.decisionTimeSpanMillis) {
            controlMessageChannelRestartCount = 0;
        }
    }

    private boolean isMasterRunning(){
        return AbstractHeartBeatManager.getiTelSwitchApplicationAdapter().getHeartBeatManager().isMasterRunning();
    }

    /**
     * Only clears the flag, so the thread finishes its current pass; the logged time covers just
     * that write.
     */
    public void shutdown(){
        long start = System.currentTimeMillis();
        running = false;
        logger.warn("{} stopped successfully. Time required: {} ms.", getName(), (System.currentTimeMillis() - start));
    }
}
