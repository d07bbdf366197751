// Stand-in for the maker's com.reve.balancemanager.lease.LeaseDTO, which no registry serves: one
// account's lease with its balance, written and read as one framed record of TLV attributes.
package com.reve.balancemanager.lease;

import com.reve.utils.bytearray.ByteArrayUtil;
import com.reve.utils.bytearray.TLVUtils;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LeaseDTO {
    private static final int OBJECT_TYPE_LEASE = 2;
    private static final int ATTRIBUTE_LEASE_ID = 0;
    private static final int ATTRIBUTE_SYNC_TIME = 1;
    private static final int ATTRIBUTE_BALANCE = 2;

    private final long id;
    private volatile double balance;
    private volatile long localBalanceSyncTime;

    public LeaseDTO(long id) {
        this.id = id;
    }

    /**
     * Layout: 2-byte type, 2-byte body length, then the lease id, the sync time and the balance as
     * 8-byte attributes. Returns the index after the record.
     */
    public int appendAttributes(byte[] data, int offset) {
        int index = ByteArrayUtil.putValue(data, offset, OBJECT_TYPE_LEASE, 2);
        int lengthIndex = index;
        index += 2;
        index = TLVUtils.appendAttribute(data, index, ATTRIBUTE_LEASE_ID, id, 8);
        index = TLVUtils.appendAttribute(data, index, ATTRIBUTE_SYNC_TIME, localBalanceSyncTime, 8);
        index = TLVUtils.appendAttribute(data, index, ATTRIBUTE_BALANCE, Double.doubleToLongBits(balance), 8);
        ByteArrayUtil.putValue(data, lengthIndex, index - lengthIndex - 2, 2);
        return index;
    }

    /**
     * Reads the attributes that follow the lease id and sync time.
     */
    public void updateInformation(byte[] data, int offset, int length) {
        int end = offset + length;
        while (end - offset >= 4) {
            int type = ByteArrayUtil.getIntValue(data, offset, 2);
            int attributeLength = ByteArrayUtil.getIntValue(data, offset + 2, 2);
            offset += 4;
            if (type == ATTRIBUTE_BALANCE) {
                balance = Double.longBitsToDouble(ByteArrayUtil.getLongValue(data, offset, attributeLength));
            }
            offset += attributeLength;
        }
    }
}
