package state;

import java.io.Serializable;

/**
 * Different states of a master-slave sync Dialog
 *
 */
public enum ProxyState implements Serializable {
    /* 00 authentication not processed yet incoming invite */
    INVITE_RECEIVED_WITHOUT_AUTH,
    /* 01 AUTHENTICATION HAS BEEN SENT FOR INVITE SENT */
    AUTH_SENT,
    /* 02 ACK RECEIVED FOR AUTHENTICATION RESPONSE SEND */
    AUTH_ACK_RECEIVED,
    /* 03 AUTHENTICATION HAS BEEN in coming INVITE */
    INVITE_RECEIVED,
    /* 04 TRYING IS SENT */
    TRYING_SENT,
    /* 05 MEDIA RECEIVED */
    MEDIA_RECEIVED,
    /* 06 DIGEST AUTHENTICATION FINISHED */
    DID_AUTH_PROCESSED,
    /* 07 user authentication done invite sent */
    AUTH_PROCESSED,
    /* 08 IVR progress send */
    IVR_PROGRESS_SENT,
    /* 09 REMOTE INVITE SENT */
    INVITE_SENT,
    /* 10 INVITE SENT WITH AUTHENTICATION */
    INVITE_SENT_WITH_AUTH,
    /* 11 TRYING REC */
    TRYING_RECEIVED,
    /* 12 SESSION PROGRESS SEND */
    SESSION_PROGRESS_SENT,
    /* 13 RINGING SENT */
    RINGING_SENT,
    /* 14 GATEWAY TRANSITION STATE */
    GATEWAY_TRANSITION_STATE,
    /* 15 invite ok received */
    INVITE_OK_RECEIVED,
    /* 16 Inv ack sent */
    INVITE_ACK_SENT,
    /* 17 invite ok sent */
    INVITE_OK_SENT,
    /* 18 INVITE ACK REC */
    INVITE_ACK_RECEIVED,
    /* 19 CANCEL RECEIVED */
    CANCEL_RECEIVED,
    /* 20 terminated sent */
    TERMINATED_SENT,
    /* 21 CANCEL OK SENT */
    CANCEL_OK_SENT,
    /* 22 send cancel */
    CANCEL_SENT,
    /* 23 ack terminated received */
    TERMINATED_ACK_RECEIVED,
    /* 24 cancel ok received */
    CANCEL_OK_RECEIVED,
    /* 25 terminated received */
    TERMINATED_RECEIVED,
    /* 26 terminated ack sent */
    TERMINATED_ACK_SENT,
    /* 27 bye receied */
    BYE_RECEIVED,
    /* 28 bye ok sent */
    BYE_OK_SENT,
    /* 29 bye sent */
    BYE_SENT,
    /* 30 bye ok received */
    BYE_OK_RECEIVED,
    /* 31 busy received */
    BUSY_RECEIVED,
    /* 32 busy ack sent */
    BUSY_ACK_SENT,
    /* 33 busy sent */
    BUSY_SENT,
    /* 34 busy ack received */
    BUSY_ACK_RECEIVED,
    /* 35 call failed */
    CALL_FAILED,
    /* 36 call removed */
    CALL_REMOVED;

    /**
     * Cached once because values() returns a fresh copy on every call. Indexes follow declaration
     * order, so inserting or reordering constants changes what a stored integer decodes to.
     */
    private static final ProxyState[] proxyStates = values();

    /**
     * Maps an ordinal back to its state, e.g. 35 gives CALL_FAILED and 36 gives CALL_REMOVED.
     */
    public static ProxyState fromInteger(int ordinal) {
        if (ordinal >= 0 && ordinal < proxyStates.length) {
            return proxyStates[ordinal];
        }
        // Any negative or too-large value, such as -1 or 37, falls back to the first state rather
        // than throwing.
        return INVITE_RECEIVED_WITHOUT_AUTH;
    }
}
