/*
 * Coordinates master/slave redundancy for one node. The constructor registers the static adapters
 * and this instance, reads the backup config, and starts either the master-side servers or the
 * slave-side managers and processors. Outgoing control messages are framed into ByteArrays and
 * offered to sendingControlMessageQueue, while received data lands in the public queues. The role
 * lives in the shared HeartBeatConstant.myStatus, which initThreads, slaveNotConnected and
 * shutdown all branch on. A takeover tears every component down, switches the role to master and
 * reruns initThreads; subclasses supply mail alerts, balance lookups and running-call takeover.
 */
package redundancy;

import com.reve.balancemanager.lease.LeaseDTO;
import com.reve.utils.bytearray.ByteArray;
import com.reve.utils.bytearray.ByteArrayUtil;
import com.reve.utils.bytearray.TLVUtils;
import com.reve.utils.memory.Pool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.adapters.ConfigurationConstantAdapter;
import redundancy.adapters.QueueManagerAdapter;
import redundancy.adapters.iTelSwitchApplicationAdapter;
import redundancy.control.ControlMessageDTO;
import redundancy.control.ControlMessageKey;
import redundancy.control.ControlMessageManager;
import redundancy.control.ControlMessageProcessor;
import redundancy.control.ControlMessageServer;
import redundancy.control.ControlMessageType;
import redundancy.dialogs.DialogObjectProcessor;
import redundancy.dialogs.DialogReceiverManager;
import redundancy.dialogs.DialogSenderServer;
import redundancy.leasedto.LeaseDTOObjectProcessor;
import redundancy.leasedto.LeaseDTOReceiverManager;
import redundancy.leasedto.LeaseDTOSenderServer;

import state.DialogWrapper;

public abstract class AbstractHeartBeatManager {

    private static final Logger logger = LoggerFactory.getLogger(AbstractHeartBeatManager.class);

    /**
     * Set by the constructor before initThreads runs, so threads started there can already reach
     * this instance through the static getter.
     */
    @Setter
    private static AbstractHeartBeatManager abstractHeartBeatManager;

    /**
     * Like the other static adapters below, installed by the constructor and read through a getter
     * that throws IllegalStateException while it is unset.
     */
    @Setter
    private static QueueManagerAdapter queueManager;

    @Setter
    private static ConfigurationConstantAdapter configurationConstant;

    @Setter
    private static iTelSwitchApplicationAdapter iTelSwitchApplicationAdapter;

    @Setter
    private static DialogWrapper dialogWrapper;

    private final String serviceType;

    private static final int LEASE_DTO_RECEIVER_COUNT = 1;

    /**
     * Created in initThreads; getFreeControlMessage and freeControlMessage use it only while
     * caching is enabled.
     */
    private Pool<ByteArray> freeControlMessage;

    /**
     * Shared by all instances; getBigByteArray and saveBigByteArray touch it only while caching is
     * enabled.
     */
    public static final Pool<ByteArray> bigSizeByteArrayPool = new Pool<>(500000);

    public LinkedBlockingQueue<ControlMessageDTO> receivedControlMessageQueue = new LinkedBlockingQueue<>();

    public LinkedBlockingQueue<ByteArray> receivedLeaseDtoFromMaster = new LinkedBlockingQueue<>();

    /**
     * All three message builders below offer their finished frame to this queue; onSlaveShutdown
     * empties it.
     */
    @Getter
    public LinkedBlockingQueue<ByteArray> sendingControlMessageQueue = new LinkedBlockingQueue<>();

    private ControlMessageServer controlMessageServer;

    private ControlMessageManager controlMessageManager;

    private ControlMessageProcessor controlMessageProcessor;

    private TakeOverDecisionMaker takeOverDecisionMaker;

    private LeaseDTOSenderServer leaseDTOSenderServer;

    private LeaseDTOObjectProcessor leaseDTOObjectProcessor;

    private LeaseDTOReceiverManager leaseDTOReceiverManager;

    private DialogSenderServer dialogSenderServer;

    private DialogObjectProcessor dialogObjectProcessor;

    private DialogReceiverManager dialogReceiverManager;

    private boolean syncAllBalance;

    public AbstractHeartBeatManager(String serviceType, QueueManagerAdapter queueManager,
                                    iTelSwitchApplicationAdapter iTelSwitchApp, ConfigurationConstantAdapter configurationConstant, DialogWrapper dialog) {
        this.serviceType = serviceType;
        setQueueManager(queueManager);
        setITelSwitchApplicationAdapter(iTelSwitchApp);
        setConfigurationConstant(configurationConstant);
        setDialogWrapper(dialog);
        setAbstractHeartBeatManager(this);

        // Any exception from reading the config or starting threads is logged and swallowed, so
        // the object is still built; isRedundancyEnabled then shows whether the control-message
        // processor is running.
        try {
            logger.debug("Loading from configuration file: {}", HeartBeatConstant.PROPERTY_FILE_NAME);
            //load local and remote IP address from config file
            if (loadConnectionParams()) {
                initThreads();
            } else {
                logger.warn("Redundancy config {} not found. Redundancy disabled", HeartBeatConstant.PROPERTY_FILE_NAME);
            }
        } catch (Exception ee) {
            logger.error("Exception at creating socket for master slave change over:", ee);
        }
    }

    /**
     * Throws IllegalStateException until a constructor has run.
     */
    public static AbstractHeartBeatManager getAbstractHeartBeatManager() {
        if (abstractHeartBeatManager == null)
            throw new IllegalStateException();

        return abstractHeartBeatManager;
    }

    public static QueueManagerAdapter getQueueManager() {
        if (queueManager == null)
            throw new IllegalStateException();

        return queueManager;
    }

    public static ConfigurationConstantAdapter getConfigurationConstant() {
        if (configurationConstant == null)
            throw new IllegalStateException();

        return configurationConstant;
    }

    public static iTelSwitchApplicationAdapter getiTelSwitchApplicationAdapter() {
        if (iTelSwitchApplicationAdapter == null)
            throw new IllegalStateException();

        return iTelSwitchApplicationAdapter;
    }

    public static DialogWrapper getDialogWrapper() {
        if (dialogWrapper == null)
            throw new IllegalStateException();

        return dialogWrapper;
    }

    /**
     * Returns null when caching is disabled, so callers must cope with a null result.
     */
    public static ByteArray getBigByteArray() {
        if (!configurationConstant.cachingEnabled())
            return null;

        return bigSizeByteArrayPool.getNewObject();
    }

    /**
     * With caching disabled the array is simply dropped instead of pooled.
     */
    public static void saveBigByteArray(ByteArray byteArray) {
        if (!configurationConstant.cachingEnabled())
            return;

        bigSizeByteArrayPool.returnToPool(byteArray);
    }

    /**
     * The dialog channel always uses the control port plus one and the lease channel plus two:
     * master localPort 5000 gives dialogs on 5001 and leases on 5002. The slave's remotePort must
     * match the master's localPort. The control-message pool is created here, so with caching on,
     * getFreeControlMessage must not run before this.
     */
    public void initThreads() throws Exception {
        // Started first in both roles; isRedundancyEnabled reports on this thread alone.
        controlMessageProcessor = new ControlMessageProcessor(this);
        controlMessageProcessor.start();

        freeControlMessage = new Pool<>(100000);

        // Any myStatus other than STATUS_IS_MASTER, including unexpected values from the config,
        // takes the slave branch.
        if (HeartBeatConstant.myStatus == HeartBeatConstant.STATUS_IS_MASTER) {
            // The master listens on its own IP and ports, while the slave branch connects outward
            // to remoteIP and remotePort.
            controlMessageServer = new ControlMessageServer(HeartBeatConstant.localIP, HeartBeatConstant.localPort, this);
            controlMessageServer.start();

            dialogSenderServer = new DialogSenderServer(HeartBeatConstant.localIP, HeartBeatConstant.localPort + 1, this);
            dialogSenderServer.start();

            leaseDTOSenderServer = new LeaseDTOSenderServer(HeartBeatConstant.localIP, HeartBeatConstant.localPort + 2, this);
            leaseDTOSenderServer.start();

            // true selects master-side decision making; the slave branch passes false.
            takeOverDecisionMaker = new TakeOverDecisionMaker(this, true);
            takeOverDecisionMaker.start();

            // Only logs: startup continues either way, and passing true logs every interface and
            // address found.
            if (!FloatingIPManager.isFloatingIPUp(true))
                logger.error("Please assign one floating ip in this machine first. Otherwise, socket bind will fail");
        } else {
            controlMessageManager = new ControlMessageManager(HeartBeatConstant.remoteIP, HeartBeatConstant.remotePort, this);
            controlMessageManager.start();

            dialogReceiverManager = new DialogReceiverManager(HeartBeatConstant.remoteIP, HeartBeatConstant.remotePort + 1, this);
            dialogReceiverManager.start();

            dialogObjectProcessor = new DialogObjectProcessor();
            dialogObjectProcessor.start();

            leaseDTOReceiverManager = new LeaseDTOReceiverManager(HeartBeatConstant.remoteIP, HeartBeatConstant.remotePort + 2, this);
            leaseDTOReceiverManager.start();

            leaseDTOObjectProcessor = new LeaseDTOObjectProcessor(this);
            leaseDTOObjectProcessor.start();

            takeOverDecisionMaker = new TakeOverDecisionMaker(this, false);
            takeOverDecisionMaker.start();
        }
    }

    /**
     * Returns false only when the file is absent. Absent optional keys keep their current values.
     * A bad localPort or remotePort is logged and the port keeps its value. myStatus is required:
     * if it is missing or not a number, this throws.
     */
    public boolean loadConnectionParams() throws IOException {
        Properties prop = new Properties();
        File configFile = new File(HeartBeatConstant.PROPERTY_FILE_NAME);

        if (!configFile.exists()) {
            logger.warn("Configuration file '{}' not found.", HeartBeatConstant.PROPERTY_FILE_NAME);
            return false;
        }

        // try-with-resources closes the stream; an unreadable file throws IOException out of this
        // method, and the constructor's catch then logs it.
        try (FileInputStream fin = new FileInputStream(HeartBeatConstant.PROPERTY_FILE_NAME)) {
            prop.load(fin);
        }

        String value = prop.getProperty(HeartBeatConstant.KEY_LOCAL_IP);
        // Taken untrimmed, unlike the port values.
        if (value != null)
            HeartBeatConstant.localIP = value;

        value = prop.getProperty(HeartBeatConstant.KEY_LOCAL_PORT);
        if (value != null) {
            try {
                // Surrounding spaces are trimmed first, so " 5000 " parses to 5000.
                HeartBeatConstant.localPort = Integer.parseInt(value.trim());
            } catch (Exception ee) {
                logger.error("Exception at setting local port: {}", value, ee);
            }
        }

        value = prop.getProperty(HeartBeatConstant.KEY_REMOTE_IP);
        if (value != null) {
            try {
                HeartBeatConstant.remoteIP = value;
                logger.debug("remote IP is: {}", HeartBeatConstant.remoteIP);
            } catch (Exception ee) {
                logger.error("Exception at setting remote ip:", ee);
            }
        } else {
            // A missing remoteIP only logs; remoteIP keeps its prior value, which is empty by
            // default.
            logger.error("Remote IP address value is null");
        }

        value = prop.getProperty(HeartBeatConstant.KEY_REMOTE_PORT);
        if (value != null) {
            try {
                HeartBeatConstant.remotePort = Integer.parseInt(value.trim());
            } catch (Exception ee) {
                logger.error("Exception at setting remote port: {}", value, ee);
            }
        }

        // Any integer is accepted here; only 1 (STATUS_IS_MASTER) makes initThreads take the
        // master branch.
        HeartBeatConstant.myStatus = Integer.parseInt(prop.getProperty(HeartBeatConstant.KEY_MY_STATUS).trim());
        value = prop.getProperty(HeartBeatConstant.KEY_DECISION_TIME_SPAN_MILLIS);
        if (value != null) {
            try {
                // The config value is in seconds, so 7 becomes 7000 ms; a bad value leaves the
                // previous span, 5000 ms unless already changed.
                HeartBeatConstant.decisionTimeSpanMillis = Integer.parseInt(value.trim()) * 1000;
            } catch (Exception ee) {
                logger.error("Exception at settings response timeout to  change master slave  using default value: {}", HeartBeatConstant.decisionTimeSpanMillis);
            }
        }

        // The keystore fields are set from whatever is present, null for any missing key, with no
        // checks.
        HeartBeatConstant.sslConfiguration.setKeyStoreFilePath(prop.getProperty(HeartBeatConstant.KEY_KEYSTORE_FILE_NAME));
        HeartBeatConstant.sslConfiguration.setKeyStoreFilePassword(prop.getProperty(HeartBeatConstant.KEY_KEYSTORE_FILE_PASS));
        HeartBeatConstant.sslConfiguration.setKeyStoreKeyPassword(prop.getProperty(HeartBeatConstant.KEY_KEYSTORE_KEY_PASS));

        return true;
    }

    public boolean isSyncAllBalance() {
        return syncAllBalance;
    }

    public void setSyncAllBalance(boolean syncAllBalance) {
        this.syncAllBalance = syncAllBalance;
    }

    /**
     * Does nothing when no control server exists, as on a slave.
     */
    public void sendShutdownMessageToRemote() {
        if (controlMessageServer != null)
            controlMessageServer.sendShutdownMessageToRemote();
    }

    public boolean isRedundancyEnabled() {
        // False before initThreads, after shutdownAllThreads has nulled the processor, or once the
        // processor thread has stopped.
        return controlMessageProcessor != null && controlMessageProcessor.isRunning();
    }

    /**
     * Empties the four stores filled from the master: cached SIP DTOs, received dialogs, the org
     * table and the lease DTOs queued from the master.
     */
    public void clearTempDataFromSlave() {
        logger.error("Clearing all information received from master...");
        getQueueManager().tempSipDTOCache.clear();
        QueueManagerAdapter.receivedDialogsFromMaster.clear();
        getQueueManager().m_OrgTable.clear();
        receivedLeaseDtoFromMaster.clear();
    }

    public void clearSyncedData() {
        // Clears at most once per shutdown notice: zeroing the time stops repeats while the flag
        // stays true.
        if (HeartBeatConstant.receivedMasterShutdownMessage.get() && HeartBeatConstant.masterShutdownReceivedTime > 0) {
            // Example: a notice received at t=10000 ms; a call at 14000 does nothing, while a call
            // at 15001 clears (elapsed 5001 > 5000).
            if (System.currentTimeMillis() - HeartBeatConstant.masterShutdownReceivedTime > HeartBeatConstant.SLAVE_MAP_CLEAR_TIMEOUT_AFTER_SHUTDOWN) {
                HeartBeatConstant.masterShutdownReceivedTime = 0;
                clearTempDataFromSlave();
            }
        }
    }

    public void saveSIPMessageForSync(DialogWrapper dialog) {
        // Nothing is queued when this node is the slave or no slave is connected, so no buffer is
        // taken.
        if (slaveNotConnected())
            return;

        // Frame layout: a 2-byte type, a 2-byte body length, then TLV attributes; the length slot
        // is skipped here and filled once the body is known.
        ByteArray controlMessage = getFreeControlMessage();
        int index = controlMessage.offset;
        index = ByteArrayUtil.putValue(controlMessage.data, index, ControlMessageType.SIP_MESSAGE, 2);
        int lengthIndex = index;
        index += 2;

        index = TLVUtils.appendAttribute(controlMessage.data, index, ControlMessageKey.ORG_TABLE_KEY,
                dialog.getOrgTableKey());

        // Copies only the first getSipDTOLength() bytes of the SIP DTO buffer.
        index = TLVUtils.appendAttribute(controlMessage.data, index, ControlMessageKey.SIP_MESSAGE,
                dialog.getSipDTOData(), 0, dialog.getSipDTOLength());

        index = TLVUtils.appendAttribute(controlMessage.data, index, ControlMessageKey.CLIENT_IP_ADDRESS,
                dialog.getSipDtoHostAddress());

        // The port is written as a 4-byte value.
        index = TLVUtils.appendAttribute(controlMessage.data, index, ControlMessageKey.CLIENT_PORT,
                dialog.getSipDTOPortNo(), 4);

        // The body length excludes the type and length fields: with offset 0 the length slot is
        // bytes 2..3 and the body starts at 4, so a body ending at index 40 stores 40 - 2 - 2 =
        // 36.
        ByteArrayUtil.putValue(controlMessage.data, lengthIndex, index - lengthIndex - 2, 2);
        // The total frame length counts from offset and includes the 4 header bytes.
        controlMessage.length = index - controlMessage.offset;
        logger.debug("sending sip message to sync for org key {}", dialog.getOrgTableKey());
        getSendingControlMessageQueue().offer(controlMessage);
    }

    /**
     * Uses the same framing as saveSIPMessageForSync with a single REASON attribute, and is
     * skipped when this node is the slave or has no connected slave.
     */
    public void sendTakeOverMessage(String reason) {
        if (slaveNotConnected())
            return;

        ByteArray controlMessage = getFreeControlMessage();
        int index = controlMessage.offset;
        index = ByteArrayUtil.putValue(controlMessage.data, index, ControlMessageType.TAKE_OVER, 2);
        int lengthIndex = index;
        index += 2;

        index = TLVUtils.appendAttribute(controlMessage.data, index, ControlMessageKey.REASON, reason);

        ByteArrayUtil.putValue(controlMessage.data, lengthIndex, index - lengthIndex - 2, 2);

        controlMessage.length = index - controlMessage.offset;

        getSendingControlMessageQueue().offer(controlMessage);
    }

    /**
     * The order matters: old components stop first, myStatus becomes master before initThreads so
     * that call takes the master branch, and affected accounts are saved only after the new
     * threads start.
     */
    public void initiateTakeOver(boolean receivedRequest) {
        try {
            logger.error("Starting making myself master......");

            //shut down all threads
            shutdownAllThreads();

            //change my status
            HeartBeatConstant.myStatus = HeartBeatConstant.STATUS_IS_MASTER;
            //make takeover
            TakeOverProcess.takeOverAsMaster();

            //initialize all servers and managers
            initThreads();

            // A null result means there is nothing to persist; a non-null set is cleared after
            // saving.
            HashSet<Long> takeOverAffectedAccounts = getQueueManager().getAffectedAccounts();
            logger.error("Myself running as master now.");

            if (takeOverAffectedAccounts != null) {
                logger.info("updating affected accounts in db ");
                RedundancyAffectedAccounts.getInstance().saveAffectedAccountsInPersistent(takeOverAffectedAccounts);
                takeOverAffectedAccounts.clear();
            }
        } catch (Exception e) {
            logger.error("Exception while taking over as master", e);

            // Only a requested takeover reverts to slave; otherwise the role stays master while
            // the application shuts down.
            if (receivedRequest)
                HeartBeatConstant.myStatus = HeartBeatConstant.STATUS_IS_SLAVE;

            sendSlaveTakeoverFailedMail();

            try {
                // Waits 10 s before shutdown; an interrupt only cuts the wait short.
                Thread.sleep(10000);
            } catch (InterruptedException e1) {
            }

            logger.error("Failed to takeover as master. Shutting down the system.");
            iTelSwitchApplicationAdapter.shutDown();
        }
    }

    /**
     * Unlike the other builders, this one sends regardless of role or slave connection. The body
     * is empty, so the stored length is 0 and the frame length is 4.
     */
    public void sendSyncAllBalanceMessage() {
        ByteArray controlMessage = getFreeControlMessage();

        int index = controlMessage.offset;
        index = ByteArrayUtil.putValue(controlMessage.data, index, ControlMessageType.SEND_ALL_BALANCE, 2);
        int lengthIndex = index;
        index += 2;

        ByteArrayUtil.putValue(controlMessage.data, lengthIndex, index - lengthIndex - 2, 2);
        controlMessage.length = index - controlMessage.offset;
        sendingControlMessageQueue.offer(controlMessage);

    }

    public abstract void sendSyncBrokenMail();

    public abstract void sendSlaveTakeoverMail();

    public abstract void sendSlaveTakeoverFailedMail();

    public abstract void takeOverRunningCalls(Collection<? extends DialogWrapper> dialogs);

    /**
     * The processor is replaced only if it is missing or stopped, but the manager is always shut
     * down and rebuilt against remoteIP and remotePort as they stand at this moment.
     */
    public void restartControlMessageChannel() {
        logger.error("Restarting control message channel if needed.");
        if (controlMessageProcessor == null || !controlMessageProcessor.isRunning()) {
            logger.error("controlMessageProcessor is not running. restarting it.");
            controlMessageProcessor = new ControlMessageProcessor(this);
            controlMessageProcessor.start();
        }

        logger.error("Restarting controlMessageManager");
        if (controlMessageManager != null) {
            controlMessageManager.shutdown();
        }

        controlMessageManager = new ControlMessageManager(HeartBeatConstant.remoteIP, HeartBeatConstant.remotePort, this);
        controlMessageManager.start();

    }

    public abstract boolean isMasterRunning();

    /**
     * True on the slave itself, so a slave never queues sync traffic; on a master, true until the
     * control server exists and reports a connected slave.
     */
    public boolean slaveNotConnected() {
        if (HeartBeatConstant.myStatus == HeartBeatConstant.STATUS_IS_SLAVE)
            return true;
        return controlMessageServer == null || controlMessageServer.slaveNotConnected();
    }

    public abstract void getBalanceToSync(ArrayList<LeaseDTO> balances, boolean clear);

    public abstract LeaseDTO getLeaseDTOFromBalanceManager(long leaseId);

    /**
     * Falls back to a fresh 4096-byte array when caching is off or when the pool yields nothing.
     */
    public ByteArray getFreeControlMessage() {
        if (!configurationConstant.cachingEnabled())
            return new ByteArray(4096);

        ByteArray controlMessage = freeControlMessage.getNewObject();
        if (controlMessage == null)
            controlMessage = new ByteArray(4096);
        return controlMessage;
    }

    /**
     * Ignored with caching off; buffers from either path of getFreeControlMessage may be returned
     * here.
     */
    public void freeControlMessage(ByteArray controlMessage) {
        if (!configurationConstant.cachingEnabled())
            return;

        freeControlMessage.returnToPool(controlMessage);
    }

    /**
     * Drops frames still waiting to be sent, then notifies each master-side server that exists.
     */
    public void onSlaveShutdown() {
        getSendingControlMessageQueue().clear();

        if (controlMessageServer != null)
            controlMessageServer.onSlaveShutdown();

        if (dialogSenderServer != null)
            dialogSenderServer.onSlaveShutdown();

        if (leaseDTOSenderServer != null)
            leaseDTOSenderServer.onSlaveShutdown();
    }

    public int getLEASE_DTO_RECEIVER_COUNT() {
        return LEASE_DTO_RECEIVER_COUNT;
    }

    /**
     * Each component is nulled after shutdown so the null checks elsewhere (slaveNotConnected,
     * isRedundancyEnabled, sendShutdownMessageToRemote) see it gone, and initThreads can build
     * fresh ones.
     */
    private void shutdownAllThreads() {
        //shutdown decision maker
        if (takeOverDecisionMaker != null) {
            takeOverDecisionMaker.shutdown();
            takeOverDecisionMaker = null;
        }
        if (controlMessageProcessor != null) {
            controlMessageProcessor.shutdown();
            controlMessageProcessor = null;
        }
        if (controlMessageServer != null) {
            controlMessageServer.shutdown();
            controlMessageServer = null;
        }
        if (controlMessageManager != null) {
            controlMessageManager.shutdown();
            controlMessageManager = null;
        }
        if (dialogReceiverManager != null) {
            dialogReceiverManager.shutdown();
            dialogReceiverManager = null;
        }
        if (dialogSenderServer != null) {
            dialogSenderServer.shutdown();
            dialogSenderServer = null;
        }
        if (dialogObjectProcessor != null) {
            dialogObjectProcessor.shutdown();
            dialogObjectProcessor = null;
        }
        if (leaseDTOSenderServer != null) {
            leaseDTOSenderServer.shutdown();
            leaseDTOSenderServer = null;
        }
        if (leaseDTOReceiverManager != null) {
            leaseDTOReceiverManager.shutdown();
            leaseDTOReceiverManager = null;
        }
        if (leaseDTOObjectProcessor != null) {
            leaseDTOObjectProcessor.shutdown();
            leaseDTOObjectProcessor = null;
        }
    }

    /**
     * The master notifies the remote first, because shutdownAllThreads nulls controlMessageServer,
     * after which sendShutdownMessageToRemote does nothing.
     */
    public void shutdown() {
        if (HeartBeatConstant.myStatus == HeartBeatConstant.STATUS_IS_MASTER)
            sendShutdownMessageToRemote();

        shutdownAllThreads();
    }
}
