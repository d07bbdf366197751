package state;

import lombok.extern.slf4j.Slf4j;

import redundancy.AbstractHeartBeatManager;
import redundancy.control.TempSipDTOInfo;

/**
 * This class deals with storing and retrieving the information of a SIP dialog to which it is
 * assigned. Using this class, a SIP Dialog, call information and media-related information can
 * syncronize its data to a slave server which will be prepared to take over the activity
 * of the server which was in charge of the dialog, should the master fail.
 */
@Slf4j
public abstract class DialogWrapper {

    public abstract DialogWrapper createDialog();

    public abstract String getOrgTableKey();

    public abstract void setOrgTableKey(String value);

    public abstract long getLastSyncTime();

    public abstract void setLastSyncTime(long value);

    /**
     * Append the attributes of the call to the byte array buffer
     *
     * @return int no of bytes consumed
     */
    public abstract int appendAttributes(byte[] buffer, int offset);

    /**
     * Update the data from the byte array input
     *
     * @param data
     * @param offset
     * @param length
     */
    public abstract void updateInformation(byte[] data, int offset, int length);
 
    /**
     * Set sync ongoing status
     *
     * @param value
     */
    public abstract boolean setSyncOngoing(boolean value);

    public abstract byte[] getSipDTOData();

    public abstract int getSipDTOLength();

    public abstract String getSipDtoHostAddress();

    public abstract int getSipDTOPortNo();

    /**
     * If any further operation is needed when a slave takes over from a master
     */
    public abstract void onTakeOverAsMaster();

    /**
     * Get the temporary stored sipDTO information for the call.
     *
     * @return TempSipDTOInfo
     */
    public abstract TempSipDTOInfo getTempSipDTO();

    /**
     * Use this to temporarily store the sipDTO information for the call.
     *
     * @param tempSipDTO
     */
    public abstract void setTempSipDTO(TempSipDTOInfo tempSipDTO);
 
    /**
     * returns the call connect time
     *
     * @return long
     */
    public abstract long getM_connectTime();

    public abstract long getDisconnectTime();

    /**
     * Check the current state of the related call and if the call is undergoing activity, add the
     * related dialog to the sync queue.
     */
    public void checkStateAndSyncDialogToSlave(ProxyState currentState, ProxyState orgClearingState, String orgTableKey) {
        // Every empty case block below falls through into the BUSY_RECEIVED/CALL_FAILED branch, so
        // each listed state queues this dialog for sync. Removing a case stops syncing for that
        // state, and a null currentState throws NullPointerException here.
        switch (currentState) {
            case INVITE_RECEIVED: {

            }
            case AUTH_PROCESSED: {

            }
            case MEDIA_RECEIVED: {

            }
            case INVITE_SENT: {

            }
            case CANCEL_RECEIVED: {

            }
            case CANCEL_SENT: {

            }
            case BYE_SENT: {

            }
            case BYE_RECEIVED: {

            }
            case BYE_OK_SENT: {

            }
            // The break below ends the fall-through chain, so default is never reached from a
            // listed state.
            case BUSY_RECEIVED:
            case CALL_FAILED: {
                log.debug("Key: {} clearing state: {} currentState: {}", orgTableKey, orgClearingState, currentState);
                // Only this wrapper is enqueued; orgTableKey and orgClearingState serve just the
                // log line above.
                AbstractHeartBeatManager.getQueueManager().dialogToBeSynced(this);
                break;
            }
            // Any state not listed, such as TRYING_SENT or INVITE_OK_SENT, leaves the dialog
            // unqueued.
            default: {

            }
        }
    }

    public abstract boolean isCallRunning();

    public abstract ProxyState getCurrentState();

    public abstract String getM_TerCallID();

    public abstract Long getOrgClientID();

}
