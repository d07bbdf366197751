/*
 * Tests rules that hold without a peer: the order of the constant codes, the floating IP scripts,
 * how connection settings are read, how a receiving node accepts dialog records, and how many
 * dialogs a sync round fetches. Most tests first start a switch here, so the library's static
 * config and queue manager are set. The dialog test builds records with Call.appendAttributes and
 * queues their bodies as received data, so the processor takes them as coming from a master.
 */
package redundancy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static redundancy.Nodes.eventually;

import com.reve.utils.bytearray.ByteArray;
import com.reve.utils.bytearray.ByteArrayUtil;

import example.Call;
import example.CallQueueManager;
import example.Switch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import redundancy.adapters.QueueManagerAdapter;
import redundancy.dialogs.DialogConstants;
import redundancy.dialogs.DialogObjectProcessor;
import redundancy.dialogs.RouteInfoConstants;

import state.DialogWrapper;
import state.ProxyState;

/**
 * The floating IP, the constants and the rules that need no running node.
 */
class RulesTest {

    @Test
    void constantsComeInDeclarationOrder() {
        int[] dialogCodes = DialogConstants.getDeclaredFields();
        assertEquals(91, dialogCodes.length);
        assertEquals(DialogConstants.ORG_TABLE_KEY, dialogCodes[0]);
        assertEquals(DialogConstants.LAST_SYNC_TIME, dialogCodes[1]);
        assertEquals(DialogConstants.COUNT_FOR_CLIENT, dialogCodes[90]);
        assertArrayEquals(IntStream.range(0, 16).toArray(), RouteInfoConstants.getDeclaredFields());
        // Out-of-range values, above 36 or negative, map to the default state
        // INVITE_RECEIVED_WITHOUT_AUTH.
        assertEquals(ProxyState.CALL_REMOVED, ProxyState.fromInteger(36));
        assertEquals(ProxyState.INVITE_RECEIVED_WITHOUT_AUTH, ProxyState.fromInteger(37));
        assertEquals(ProxyState.INVITE_RECEIVED_WITHOUT_AUTH, ProxyState.fromInteger(-1));
    }

    @Test
    void floatingIPIsTakenOverThroughTheScripts() throws Exception {
        // without myStatus redundancy stays off, while the scripts read the floating IP
        Nodes.startHere("floatingIP=127.0.0.114");
        try {
            assertFalse(FloatingIPManager.isFloatingIPUp(false));
            FloatingIPManager.takeOverAsMaster();
            assertTrue(FloatingIPManager.isFloatingIPUp(false));
            assertTrue(Nodes.floatingIPUp("127.0.0.114"));
        } finally {
            // Runs even when an assertion fails, so the address is not left assigned for later
            // tests.
            FloatingIPManager.disableFloatingIPInterface();
        }
        assertFalse(FloatingIPManager.isFloatingIPUp(false));
    }

    @Test
    void connectionParamsKeepBadPortsAndReadSeconds() throws Exception {
        AbstractHeartBeatManager manager = Nodes.startHere().getHeartBeatManager();
        // With no config file there is nothing to load, so it returns false.
        assertFalse(manager.loadConnectionParams());

        // Known values are planted first, so the test can see that unparsable ports leave them
        // unchanged.
        HeartBeatConstant.localPort = 1;
        HeartBeatConstant.remotePort = 2;
        Nodes.prepare(Nodes.HERE, "myStatus=2", "localPort=none", "remotePort=none", "responseTimeoutToChangeMasterSlaveInSec=3");
        assertTrue(manager.loadConnectionParams());
        assertEquals(1, HeartBeatConstant.localPort);
        assertEquals(2, HeartBeatConstant.remotePort);
        assertEquals(HeartBeatConstant.STATUS_IS_SLAVE, HeartBeatConstant.myStatus);
        // The response timeout is given in seconds and kept in milliseconds, so 3 becomes 3000.
        assertEquals(3000, HeartBeatConstant.decisionTimeSpanMillis);

        Nodes.prepare(Nodes.HERE, "localPort=7");
        assertThrows(Exception.class, manager::loadConnectionParams);
    }

    @Test
    @SuppressWarnings("unchecked")
    void dialogRecordsThatAreMalformedOrOlderAreDropped() throws Exception {
        Nodes.startHere();
        Map<String, Call> calls = AbstractHeartBeatManager.getQueueManager().m_OrgTable;
        DialogObjectProcessor processor = new DialogObjectProcessor();
        processor.start();
        try {
            // Record "p" at time 100 is accepted and the one at 50 is dropped as older. The one at
            // the same time 100 is applied: it changes the state but keeps "first", because a null
            // terminating call ID is never written.
            receive(record("p", 100, ProxyState.INVITE_RECEIVED, "first"), 0);
            assertTrue(eventually(() -> calls.containsKey("p")));
            receive(record("p", 50, ProxyState.BYE_RECEIVED, "older"), 0);
            receive(record("p", 100, ProxyState.TRYING_SENT, null), 0);
            // the key's length is made larger than the record
            receive(record("oversized", 100, ProxyState.INVITE_RECEIVED, null), 0xFFFF);
            byte[] swapped = record("swapped", 100, ProxyState.INVITE_RECEIVED, null);
            // Offset 4 holds the first attribute's type, which now claims to be the sync time, so
            // the table key is no longer first.
            ByteArrayUtil.putValue(swapped, 4, DialogConstants.LAST_SYNC_TIME, 2);
            receive(swapped, 0);
            receive(record("marker", 100, ProxyState.INVITE_RECEIVED, null), 0);

            // The marker is queued last and is waited for before the other records are checked.
            assertTrue(eventually(() -> calls.containsKey("marker")));
            assertEquals(ProxyState.TRYING_SENT, calls.get("p").getCurrentState());
            assertEquals("first", calls.get("p").getM_TerCallID());
            assertNull(calls.get("oversized"));
            assertNull(calls.get("swapped"));
        } finally {
            processor.shutdown();
        }
    }

    private static byte[] record(String key, long lastSyncTime, ProxyState state, String terCallID) {
        Call call = new Call();
        call.setOrgTableKey(key);
        call.setLastSyncTime(lastSyncTime);
        call.setCurrentState(state);
        call.setM_TerCallID(terCallID);
        // 1000 bytes is ample for these few attributes, and only the part covered by the frame's
        // length is queued.
        byte[] data = new byte[1000];
        call.appendAttributes(data, 0);
        return data;
    }

    /**
     * Queues the record as a DialogReceiver does: its body only, with the key's length replaced
     * when keyLength is not 0.
     */
    private static void receive(byte[] record, int keyLength) {
        ByteArray byteArray = new ByteArray(0);
        byteArray.data = record;
        // The body starts after the 4-byte header, and its length comes from bytes 2 and 3. The
        // key's length sits at 6, after the first attribute's 2-byte type.
        byteArray.offset = 4;
        byteArray.length = ByteArrayUtil.getIntValue(record, 2, 2);
        if (keyLength != 0)
            ByteArrayUtil.putValue(record, 6, keyLength, 2);
        QueueManagerAdapter.receivedDialogsFromMaster.offer(byteArray);
    }

    @Test
    void fetchCountsWhatTheListHoldsAndKeepsOngoingDialogs() {
        CallQueueManager queue = new CallQueueManager(null);
        for (int i = 0; i < 5; i++) {
            Call call = new Call();
            call.setOrgTableKey("f" + i);
            queue.dialogsForSync.put(call.getOrgTableKey(), call);
        }
        queue.dialogsForSync.get("f0").setSyncOngoing(true);
        // 997 places are already taken, so with room up to 1000 only three dialogs are fetched. f0
        // is skipped while its sync is ongoing, which leaves it and one other queued.
        List<DialogWrapper> result = new ArrayList<>(Collections.nCopies(997, new Call()));

        queue.fetchDialogsForSync(result);

        assertEquals(1000, result.size());
        assertEquals(2, queue.dialogsForSync.size());
        assertTrue(queue.dialogsForSync.containsKey("f0"));
    }
}
