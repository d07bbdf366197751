/*
 * Checks what a master process syncs to a slave in this JVM: dialog states, SIP messages, a resync
 * on connect, and lease balances. The master and slave are started once for the whole class, in
 * startNodes, and shared by every test. For that reason each test uses its own call ids and
 * account numbers (d3, s4, 306, 307), so that test order does not matter. The master is driven by
 * text commands. The slave is read directly through three things: slaveCalls for synced dialogs,
 * slaveQueue.tempSipDTOCache for SIP messages waiting for their dialog, and slaveManager for
 * leases. The slave's own command method changes its local state to set up the full-sync case.
 */
package redundancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static redundancy.Nodes.eventually;

import example.Call;
import example.Switch;
import example.SwitchHeartBeatManager;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redundancy.adapters.QueueManagerAdapter;
import redundancy.control.TempSipDTOInfo;

import state.ProxyState;

/**
 * Dialog, SIP message and balance sync: a master in its own JVM syncs to the slave in this one.
 */
class SyncTest {

    /**
     * This is the master's process handle, closed in stopNodes after the slave is shut down.
     */
    static Nodes.Node master;
    static Switch slave;
    static SwitchHeartBeatManager slaveManager;
    /**
     * The queue manager is static in AbstractHeartBeatManager, so this is the one the running
     * slave uses.
     */
    static QueueManagerAdapter<Call> slaveQueue;
    static Map<String, Call> slaveCalls;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void startNodes() throws Exception {
        // The master starts first, so the two calls below exist before any slave can receive live
        // updates.
        master = new Nodes.Node(Nodes.prepare(Nodes.BASE.resolve("target/nodes/sync-master"), "myStatus=1", "localPort=7300", "remotePort=7310", "floatingIP=127.0.0.1"));
        // made before the slave connects, so only the resync can bring them
        master.send("call resync-running 301 TRYING_SENT");
        master.send("call resync-cleared 302 BYE_RECEIVED");
        // Waits until the master shows resync-cleared, so both calls exist before the slave starts
        // and connects.
        assertTrue(master.show("resync-cleared"));
        slave = Nodes.startHere("myStatus=2", "localPort=7310", "remotePort=7300", "floatingIP=127.0.0.1");
        slaveManager = (SwitchHeartBeatManager) slave.getHeartBeatManager();
        slaveQueue = AbstractHeartBeatManager.getQueueManager();
        slaveCalls = slaveQueue.m_OrgTable;
        // Every test assumes this connection exists, so it is checked once here instead of in each
        // test.
        assertTrue(master.show("slave connected: true"));
    }

    @AfterAll
    static void stopNodes() throws Exception {
        slaveManager.shutdown();
        master.close();
    }

    @Test
    void listedDialogStatesReachTheSlave() throws Exception {
        // The fourth token reaches the slave as the ter call id, and 303 as the org client id.
        master.send("call d3 303 INVITE_RECEIVED ter303");
        assertTrue(eventually(() -> slaveCalls.containsKey("d3")));
        Call call = slaveCalls.get("d3");
        assertEquals(303L, call.getOrgClientID());
        assertEquals("ter303", call.getM_TerCallID());
        assertEquals(ProxyState.INVITE_RECEIVED, call.getCurrentState());

        // TRYING_SENT is not passed on. There is no change to wait for, so a fixed second passes
        // and INVITE_RECEIVED must still be the state.
        master.send("call d3 303 TRYING_SENT");
        Thread.sleep(1000);
        assertEquals(ProxyState.INVITE_RECEIVED, slaveCalls.get("d3").getCurrentState());

        master.send("call d3 303 BYE_RECEIVED");
        // BYE_RECEIVED is passed on and also gives the slave a disconnect time above 0.
        assertTrue(eventually(() -> slaveCalls.get("d3").getCurrentState() == ProxyState.BYE_RECEIVED));
        assertTrue(slaveCalls.get("d3").getDisconnectTime() > 0);
    }

    @Test
    void sipMessageWaitsForItsDialogOnTheSlave() throws Exception {
        // Since TRYING_SENT is not synced, the SIP message for s4 reaches a slave with no dialog
        // s4 and is held in tempSipDTOCache.
        master.send("call s4 304 TRYING_SENT");
        master.send("sip s4 INVITE one");
        assertTrue(eventually(() -> slaveQueue.tempSipDTOCache.get("s4") != null));
        assertFalse(slaveCalls.containsKey("s4"));

        master.send("call s4 304 INVITE_SENT");
        assertTrue(eventually(() -> slaveCalls.containsKey("s4") && slaveCalls.get("s4").getTempSipDTO() != null));
        TempSipDTOInfo sip = slaveCalls.get("s4").getTempSipDTO();
        assertEquals("INVITE one", sip.sipMessage);
        assertEquals("127.0.0.1", sip.clientIpAddress);
        assertEquals(5060, sip.clientPort);

        // A later message for the same dialog replaces the attached one.
        master.send("sip s4 INVITE two");
        assertTrue(eventually(() -> "INVITE two".equals(slaveCalls.get("s4").getTempSipDTO().sipMessage)));
    }

    @Test
    void resyncOnConnectBringsRunningDialogs() throws Exception {
        // resync-running was made before the slave existed, so only the resync can have brought
        // it. resync-cleared, made in BYE_RECEIVED, must not come.
        assertTrue(eventually(() -> slaveCalls.containsKey("resync-running")));
        assertNull(slaveCalls.get("resync-cleared"));
    }

    @Test
    void changedLeaseReachesTheSlave() throws Exception {
        master.send("balance 306 12.5");
        // 12.5 and 3 are exact in binary, so == holds as long as the balance arrives with no
        // rounding.
        assertTrue(eventually(() -> slaveManager.getLeaseDTOFromBalanceManager(306).getBalance() == 12.5));
    }

    @Test
    void syncAllBalanceRequestResendsUnchangedLeases() throws Exception {
        master.send("balance 307 3");
        assertTrue(eventually(() -> slaveManager.getLeaseDTOFromBalanceManager(307).getBalance() == 3));
        // a balance the master does not know changed, so only a full sync sets it back
        assertTrue(slave.command("balance 307 99"));
        // syncall makes the master send its leases again, changed or not, which puts 307 back to
        // 3.
        assertTrue(slave.command("syncall"));
        assertTrue(eventually(() -> slaveManager.getLeaseDTOFromBalanceManager(307).getBalance() == 3));
    }
}
