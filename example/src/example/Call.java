/*
 * Holds one call's state, writes the part a peer needs as a type-length-value frame, and applies
 * such frames back onto a call. The frame is written by appendAttributes and read by
 * updateInformation, so the attribute types and value widths of both must stay in step. A call
 * counts as running until its state enters a clearing state. The syncOngoing flag lets only one
 * sync of the call run at a time. Lombok generates the getters and setters that Switch and the
 * tests use.
 */
package example;

import com.reve.utils.bytearray.ByteArrayUtil;
import com.reve.utils.bytearray.TLVUtils;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.RedundancyConstants;
import redundancy.control.TempSipDTOInfo;
import redundancy.dialogs.DialogConstants;

import state.DialogWrapper;
import state.ProxyState;

/**
 * One call of the example switch: the dialog that the library syncs to the slave.
 */
@Getter
@Setter
public class Call extends DialogWrapper {

    private static final Logger logger = LoggerFactory.getLogger(Call.class);

    /**
     * States in which the call is being torn down or is gone. isCallRunning reports false for
     * exactly these, so the default start state counts as running.
     */
    private static final EnumSet<ProxyState> CLEARING_STATES = EnumSet.of(ProxyState.BYE_RECEIVED, ProxyState.BYE_OK_SENT,
            ProxyState.BYE_SENT, ProxyState.BYE_OK_RECEIVED, ProxyState.CANCEL_RECEIVED, ProxyState.CANCEL_OK_SENT,
            ProxyState.CANCEL_SENT, ProxyState.CANCEL_OK_RECEIVED, ProxyState.BUSY_RECEIVED, ProxyState.BUSY_ACK_SENT,
            ProxyState.BUSY_SENT, ProxyState.BUSY_ACK_RECEIVED, ProxyState.CALL_FAILED, ProxyState.CALL_REMOVED);

    private String orgTableKey;
    private volatile long lastSyncTime;
    private volatile ProxyState currentState = ProxyState.INVITE_RECEIVED_WITHOUT_AUTH;
    private volatile Long orgClientID;
    private volatile String m_TerCallID;
    private volatile long m_connectTime;
    private volatile long disconnectTime;
    /**
     * The raw SIP message bytes, which appendAttributes never writes into the dialog frame.
     */
    private byte[] sipDTOData;
    private String sipDtoHostAddress;
    private int sipDTOPortNo;
    private volatile TempSipDTOInfo tempSipDTO;
    private final AtomicBoolean syncOngoing = new AtomicBoolean();

    @Override
    public DialogWrapper createDialog() {
        return new Call();
    }

    /**
     * Frame: 2-byte type, 2-byte body length, then the table key and the last sync time, which
     * DialogObjectProcessor requires first, then the other fields.
     */
    @Override
    public int appendAttributes(byte[] buffer, int offset) {
        // The type's two bytes go first. Two more bytes are reserved at lengthIndex and filled in
        // once the body's size is known.
        int index = ByteArrayUtil.putValue(buffer, offset, RedundancyConstants.OBJECT_TYPE_DIALOG, 2);
        int lengthIndex = index;
        index += 2;
        index = TLVUtils.appendAttribute(buffer, index, DialogConstants.ORG_TABLE_KEY, orgTableKey);
        index = TLVUtils.appendAttribute(buffer, index, DialogConstants.LAST_SYNC_TIME, lastSyncTime, 8);
        index = TLVUtils.appendAttribute(buffer, index, DialogConstants.CURRENT_STATE, currentState.ordinal(), 2);
        // Null optional attributes are left out, and updateInformation then keeps the receiver's
        // old value instead of clearing it.
        if (orgClientID != null)
            index = TLVUtils.appendAttribute(buffer, index, DialogConstants.ORG_CLIENT_ID, orgClientID, 8);
        if (m_TerCallID != null)
            index = TLVUtils.appendAttribute(buffer, index, DialogConstants.M_TER_CALL_ID, m_TerCallID);
        index = TLVUtils.appendAttribute(buffer, index, DialogConstants.CONNECT_TIME, m_connectTime, 8);
        index = TLVUtils.appendAttribute(buffer, index, DialogConstants.DISCONNECT_TIME, disconnectTime, 8);
        // The stored length excludes the 4-byte header. With offset 0 the body starts at 4, so if
        // it ends at index 60 the stored length is 60 - 2 - 2 = 56.
        ByteArrayUtil.putValue(buffer, lengthIndex, index - lengthIndex - 2, 2);
        return index;
    }

    @Override
    public void updateInformation(byte[] data, int offset, int length) {
        int end = offset + length;
        // The loop stops when fewer than 4 bytes, one type-and-length header, remain. Each value's
        // width comes from its own length field, so a 2-byte state and an 8-byte time are read the
        // same way.
        while (end - offset >= 4) {
            int type = ByteArrayUtil.getIntValue(data, offset, 2);
            int attributeLength = ByteArrayUtil.getIntValue(data, offset + 2, 2);
            offset += 4;
            // Unlisted types, including the table key and the last sync time, fall through and are
            // skipped by their length.
            switch (type) {
                case DialogConstants.CURRENT_STATE:
                    currentState = ProxyState.fromInteger(ByteArrayUtil.getIntValue(data, offset, attributeLength));
                    break;
                case DialogConstants.ORG_CLIENT_ID:
                    orgClientID = ByteArrayUtil.getLongValue(data, offset, attributeLength);
                    break;
                case DialogConstants.M_TER_CALL_ID:
                    m_TerCallID = ByteArrayUtil.getString(data, offset, attributeLength);
                    break;
                case DialogConstants.CONNECT_TIME:
                    m_connectTime = ByteArrayUtil.getLongValue(data, offset, attributeLength);
                    break;
                case DialogConstants.DISCONNECT_TIME:
                    disconnectTime = ByteArrayUtil.getLongValue(data, offset, attributeLength);
                    break;
            }
            offset += attributeLength;
        }
    }

    @Override
    public int getSipDTOLength() {
        return sipDTOData == null ? 0 : sipDTOData.length;
    }

    /**
     * Setting true fails while a sync is already ongoing.
     */
    @Override
    public boolean setSyncOngoing(boolean value) {
        // compareAndSet lets only one of several concurrent callers claim the sync. Clearing the
        // flag always succeeds.
        if (value)
            return syncOngoing.compareAndSet(false, true);
        syncOngoing.set(false);
        return true;
    }

    @Override
    public void onTakeOverAsMaster() {
        logger.info("Call {} is now served by this node", orgTableKey);
    }

    @Override
    public boolean isCallRunning() {
        return !CLEARING_STATES.contains(currentState);
    }

    @Override
    public String toString() {
        return "call " + orgTableKey + " account=" + orgClientID + " state=" + currentState + " terCallID=" + m_TerCallID
                + " connectTime=" + m_connectTime + " disconnectTime=" + disconnectTime + " sip=" + tempSipDTO;
    }
}
