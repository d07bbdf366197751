/*
 * Consumes raw lease messages queued by the receivers and applies each one to the matching local
 * lease. A message starts with two type-length-value attributes, each with a 2-byte type and a
 * 2-byte length: type 0 holds the lease key and type 1 the last sync time. The remaining bytes are
 * handed to the lease so it can update itself, and the buffer then goes back to the shared pool.
 */
package redundancy.leasedto;

import com.reve.balancemanager.lease.LeaseDTO;
import com.reve.utils.bytearray.ByteArray;
import com.reve.utils.bytearray.ByteArrayUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;

public class LeaseDTOObjectProcessor extends Thread {

    private static int ID = 0;
    private volatile boolean running;
    private final Logger logger;
    private final AbstractHeartBeatManager heartBeatManager;

    public LeaseDTOObjectProcessor(AbstractHeartBeatManager heartBeatManager) {
        setName("LeaseDTOObjectProcessor[" + (ID++) + "]");
        logger = LoggerFactory.getLogger(getName());
        this.heartBeatManager = heartBeatManager;
    }

    @Override
    public void run() {
        running = true;
        ByteArray byteArray;
        logger.info("{} started successfully...", getName());
        while (running) {
            try {
                // Blocks until a message arrives; shutdown interrupts this wait.
                byteArray = heartBeatManager.receivedLeaseDtoFromMaster.take();
                parseObject(byteArray.data, byteArray.offset, byteArray.length);
                AbstractHeartBeatManager.bigSizeByteArrayPool.returnToPool(byteArray);
            } catch (Exception e) {
                if (running) {
                    logger.error("Exception in {}", getName(), e);
                }
            }
        }
    }

    public void parseObject(byte[] data, int index, int length) {
        int startingIndex = index;
        int typeAccountID = ByteArrayUtil.getIntValue(data, index, 2);
        index += 2;
        int attrLen = ByteArrayUtil.getIntValue(data, index, 2);
        index += 2;
        if (typeAccountID != 0) {
            logger.error("Invalid formatted attribute type: {} length: {} objectLength: {}", typeAccountID, attrLen, length);
            return;
        }
        // Read with the width given by the length field, so a length of 8 reads an 8-byte long.
        long mapKey = ByteArrayUtil.getLongValue(data, index, attrLen);
        index += attrLen;
        int typeLastSyncTime = ByteArrayUtil.getIntValue(data, index, 2);
        index += 2;
        if (typeLastSyncTime != 1) {
            logger.error("Invalid formatted attribute type: {} length: {} objectLength: {}", typeLastSyncTime, attrLen, length);
            return;
        }
        attrLen = ByteArrayUtil.getIntValue(data, index, 2);
        index += 2;
        long lastSyncTime = ByteArrayUtil.getLongValue(data, index, attrLen);
        index += attrLen;
        LeaseDTO lease = heartBeatManager.getLeaseDTOFromBalanceManager(mapKey);
        // An update older than the one the local lease already holds is dropped, so a late message
        // cannot roll the lease back.
        if (lease.getLocalBalanceSyncTime() > lastSyncTime) {
            logger.warn("");
            return;
        }
        lease.setLocalBalanceSyncTime(lastSyncTime);
        // The remaining length is the total minus the bytes the two header attributes used. With a
        // 100-byte object at offset 0 and two 8-byte values, index is 2+2+8+2+2+8 = 24, leaving 76
        // bytes.
        lease.updateInformation(data, index, length - index + startingIndex);
    }

    public void shutdown() {
        running = false;
        try {
            interrupt();
        } catch (Exception e) {
        }
        logger.info("{} stopped successfully...", getName());
    }
}
