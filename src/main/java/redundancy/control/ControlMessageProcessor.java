/*
 * Consumes control messages that receivers put on the heartbeat manager's shared queue and
 * dispatches each on the two-byte type at the start of its buffer. A keep-alive is answered
 * through the receiver that read it. A SIP sync message is parsed into a TempSipDTOInfo and
 * attached to its dialog, or parked in the temporary cache if the dialog is not yet known. The
 * other types record a master shutdown, re-sync dialogs after a reported gap, start a takeover, or
 * flag that all balances should be sent.
 */
package redundancy.control;

import com.reve.utils.bytearray.ByteArray;
import com.reve.utils.bytearray.ByteArrayUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;

import state.DialogWrapper;

public class ControlMessageProcessor extends Thread {

    private static int                        ID     = 0;

    private final Logger                 logger = LoggerFactory.getLogger(getName());

    private final AbstractHeartBeatManager abstractHeartBeatManager;

    private volatile boolean             running;

    public ControlMessageProcessor(AbstractHeartBeatManager abstractHeartBeatManager) {
        super("ControlMessageProcessor[" + (ID++) + "]");
        this.abstractHeartBeatManager = abstractHeartBeatManager;
    }

    @Override
    public void run() {
        running = true;
        logger.info("{} started successfully...", getName());
        while (running) {
            try {
                // Blocks until a message is queued. shutdown interrupts this wait; the resulting
                // exception is caught below and not logged, because running is false by then.
                ControlMessageDTO controlMessage = abstractHeartBeatManager.receivedControlMessageQueue.take();
                // Frame layout is a two-byte type, then a two-byte data length, then the data,
                // starting at the buffer's offset.
                final int messageType = ByteArrayUtil.getIntValue(controlMessage.receivedMessage.data, controlMessage.receivedMessage.offset, 2);
                switch (messageType) {
                    case ControlMessageType.KEEP_ALIVE:
                        processKeepAliveMessage(controlMessage);
                        break;
                    case ControlMessageType.KEEP_ALIVE_RESPONSE:
                        // Nothing to do here: the receiver already refreshed the last-received
                        // time when it read this message.
                        break;
                    case ControlMessageType.SIP_MESSAGE:
                        processSIPMessage(controlMessage);
                        break;
                    case ControlMessageType.SHUTDOWN:
                        processMasterShutdownMessage(controlMessage);
                        break;
                    case ControlMessageType.POSSIBLE_DATA_MISS:
                        processPossibleDataMissMessage(controlMessage);
                        break;
                    case ControlMessageType.TAKE_OVER:
                        processTakeOverMessage(controlMessage);
                        break;
                    case ControlMessageType.SEND_ALL_BALANCE:
                        processSendAllBalanceMessage(controlMessage);
                        break;
                    default:
                        logger.warn("Invalid control message type: {}", messageType);
                        break;
                }
                // Returns the buffer to the pool so receivers can reuse it.
                abstractHeartBeatManager.freeControlMessage(controlMessage.receivedMessage);
            } catch (Exception e) {
                if (running) {
                    logger.error("Exception in {}", getName(), e);
                }
            }
        }
    }

    private void processSIPMessage(ControlMessageDTO controlMessage) {
        logger.debug("Received SIP message to process");
        ByteArray message = controlMessage.receivedMessage;
        // The body starts after the four header bytes and is a series of fields. Each field is a
        // two-byte type, a two-byte length, and that many bytes.
        int type, length, index = message.offset + 4;
        TempSipDTOInfo tempSipDTOInfo = new TempSipDTOInfo();
        String orgTableKey = null;
        // Example with offset 0: a type-0 field of length 6 at index 4 gives the key from bytes 8
        // to 13. The next field then starts at index 14.
        while (index < message.offset + message.length) {
            type = ByteArrayUtil.getIntValue(message.data, index, 2);
            index += 2;
            length = ByteArrayUtil.getIntValue(message.data, index, 2);
            index += 2;
            // Field types not listed here, such as LAST_SYNC_TIME or REASON, are skipped using
            // their length.
            switch (type) {
                case ControlMessageKey.ORG_TABLE_KEY:
                    // new String decodes with the platform default charset.
                    orgTableKey = new String(message.data, index, length);
                    break;
                case ControlMessageKey.SIP_MESSAGE:
                    tempSipDTOInfo.sipMessage = new String(message.data, index, length);
                    break;
                case ControlMessageKey.CLIENT_IP_ADDRESS:
                    tempSipDTOInfo.clientIpAddress = ByteArrayUtil.getString(message.data, index, length);
                    break;
                case ControlMessageKey.CLIENT_PORT:
                    // Read using the field's own length as the byte count.
                    tempSipDTOInfo.clientPort = ByteArrayUtil.getIntValue(message.data, index, length);
                    break;
            }
            index += length;
        }
        DialogWrapper dialog = (DialogWrapper) AbstractHeartBeatManager.getQueueManager().m_OrgTable.get(orgTableKey);
        // SIP data can arrive before its dialog. In that case it is kept in tempSipDTOCache under
        // the same key instead.
        if (dialog == null) {
            logger.debug("found  message with org key {} ....dialog yet to receive ", orgTableKey);
            AbstractHeartBeatManager.getQueueManager().tempSipDTOCache.put(orgTableKey, tempSipDTOInfo);
        } else {
            logger.debug("setting temp sipdto  for  key {}  ", orgTableKey);
            dialog.setTempSipDTO(tempSipDTOInfo);
        }
    }

    private void processKeepAliveMessage(ControlMessageDTO controlMessage) {
        // Replies on the same connection the keep-alive came in on.
        controlMessage.receiver.sendKeepAliveResponse();
    }

    private void processMasterShutdownMessage(ControlMessageDTO controlMessage) {
        // compareAndSet keeps the time of the first shutdown notice; repeated notices leave it
        // unchanged until the flag is cleared. The receiver clears the flag when it next connects.
        if (HeartBeatConstant.receivedMasterShutdownMessage.compareAndSet(false, true)) {
            HeartBeatConstant.masterShutdownReceivedTime = System.currentTimeMillis();
        }
    }

    private void processPossibleDataMissMessage(ControlMessageDTO controlMessage) {
        // Skips the two-byte message type, the two-byte message length, and the two-byte field
        // type. It then reads the field length. With offset 0, the length sits at bytes 6 and 7,
        // and an eight-byte time would occupy bytes 8 to 15.
        int length, index = controlMessage.receivedMessage.offset + 2;
        index += 2;
        index += 2;
        length = ByteArrayUtil.getIntValue(controlMessage.receivedMessage.data, index, 2);
        index += 2;
        long lastSyncTime = ByteArrayUtil.getLongValue(controlMessage.receivedMessage.data, index, length);
        logger.error("Sending all dialogs to slave with last synced time greater than: {}", lastSyncTime);
        AbstractHeartBeatManager.getQueueManager().syncMissingDialogs(lastSyncTime);
    }

    private void processTakeOverMessage(ControlMessageDTO controlMessage) {
        // Same layout as the data-miss message, but the single field holds the reason text.
        int length, index = controlMessage.receivedMessage.offset + 2;
        index += 2;
        index += 2;
        length = ByteArrayUtil.getIntValue(controlMessage.receivedMessage.data, index, 2);
        index += 2;
        String reason = ByteArrayUtil.getString(controlMessage.receivedMessage.data, index, length);
        logger.error("Received take-over message from my master. Reason: {}", reason);
        // Stops this loop before takeover begins, so no further queued message is taken once this
        // handler returns.
        running = false;
        abstractHeartBeatManager.initiateTakeOver(true);
        abstractHeartBeatManager.sendSlaveTakeoverMail();
    }

    private void processSendAllBalanceMessage(ControlMessageDTO controlMessage) {
        logger.warn("Got request to sync all account balance information from slave.");
        abstractHeartBeatManager.setSyncAllBalance(true);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns at once if already stopped, including after a take-over message has ended the loop.
     */
    public void shutdown() {
        if (!running) {
            return;
        }
        long start = System.currentTimeMillis();
        running = false;
        try {
            // Interrupts the blocking take so the thread wakes up, sees running as false, and
            // exits.
            interrupt();
        } catch (Exception e) {
            //do nothing
        }
        logger.warn("{} stopped successfully. Time required: {} ms.", getName(), System.currentTimeMillis() - start);
    }

}
