/*
 * Tests a master node running in this JVM, with the test playing its slave over TLS connections to
 * the master's ports. The master starts once for all tests, so its call tables and sync queue are
 * shared. Each test must end with the slave disconnected, and the AfterEach step waits for that.
 * Only a connection to 7200 registers a slave, while connections to 7201 and 7202 start the sender
 * threads.
 */
package redundancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static redundancy.Nodes.connect;
import static redundancy.Nodes.eventually;
import static redundancy.Nodes.threadAlive;

import example.Call;
import example.Switch;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redundancy.control.ControlMessageType;

/**
 * The control channel, a lost slave and the master's sync rules: a master in this JVM, the test
 * plays its slave over the stand-in TLS sockets.
 */
class MasterNodeTest {

    static Switch master;
    static AbstractHeartBeatManager manager;
    static Map<String, Call> calls;
    static Map<String, Call> dialogsForSync;
    final List<SSLSocket> slaveSockets = new ArrayList<>();

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void startMaster() throws Exception {
        master = Nodes.startHere("myStatus=1", "localPort=7200", "remotePort=7210", "floatingIP=127.0.0.1");
        manager = master.getHeartBeatManager();
        calls = AbstractHeartBeatManager.getQueueManager().m_OrgTable;
        dialogsForSync = AbstractHeartBeatManager.getQueueManager().dialogsForSync;
    }

    @AfterEach
    void disconnectSlave() throws Exception {
        for (SSLSocket socket : slaveSockets)
            socket.close();
        // Waits until the master has seen the disconnect, so the next test starts with no slave.
        assertTrue(eventually(manager::slaveNotConnected));
    }

    SSLSocket slave(int port) throws Exception {
        SSLSocket socket = connect(port);
        slaveSockets.add(socket);
        // Only the control port registers a slave, so only there does the test wait for the master
        // to notice.
        if (port == 7200)
            assertTrue(eventually(() -> !manager.slaveNotConnected()));
        return socket;
    }

    @Test
    void controlChannelTakesOnlyTheConfiguredPeerAndKeepsItAlive() throws Exception {
        // A client bound to a different local address must fail the handshake, and afterwards the
        // master must still count no slave.
        try (SSLSocket stranger = (SSLSocket) HeartBeatConstant.sslConfiguration.createSSLContext().getSocketFactory()
                .createSocket(InetAddress.getByName("127.0.0.1"), 7200, InetAddress.getByName("127.0.0.2"), 0)) {
            assertThrows(IOException.class, stranger::startHandshake);
        }
        assertTrue(manager.slaveNotConnected());

        SSLSocket socket = slave(7200);
        // Each read waits at most 1.5 seconds, so the keep-alives, each a type with a zero length,
        // must arrive within that time.
        socket.setSoTimeout(1500);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(ControlMessageType.KEEP_ALIVE, in.readUnsignedShort());
        assertEquals(0, in.readUnsignedShort());
        assertEquals(ControlMessageType.KEEP_ALIVE, in.readUnsignedShort());
        assertEquals(0, in.readUnsignedShort());

        // The slave's keep-alive must be answered. Frames are read until the response, skipping
        // any keep-alives the master sends in between.
        socket.getOutputStream().write(new byte[] {0, ControlMessageType.KEEP_ALIVE, 0, 0});
        int type;
        do {
            type = in.readUnsignedShort();
            in.readUnsignedShort();
        } while (type != ControlMessageType.KEEP_ALIVE_RESPONSE);
    }

    @Test
    void slaveLostClearsDialogsForSyncAndStopsSenders() throws Exception {
        SSLSocket control = slave(7200);
        assertTrue(master.command("call lost 1 INVITE_RECEIVED"));
        assertTrue(dialogsForSync.containsKey("lost"));
        control.close();
        // Losing the control channel drops the dialogs queued for that slave.
        assertTrue(eventually(() -> dialogsForSync.isEmpty()));

        slave(7200);
        slave(7201);
        slave(7202);
        assertTrue(eventually(() -> threadAlive("DialogSender[") && threadAlive("LeaseDTOSender[")));
        // Index 1 is the second control connection, because the first one, already closed, is
        // still in the list. Losing control stops both sender threads.
        slaveSockets.get(1).close();
        assertTrue(eventually(() -> !threadAlive("DialogSender[") && !threadAlive("LeaseDTOSender[")));

        // as when the last dialog sender stops while the control channel is still up
        slave(7200);
        manager.onSlaveShutdown();
        assertTrue(manager.slaveNotConnected());
    }

    @Test
    void withoutSlaveNothingIsQueued() throws Exception {
        assertTrue(master.command("call alone 1 INVITE_RECEIVED"));
        assertTrue(master.command("sip alone INVITE"));
        manager.sendTakeOverMessage("test");
        assertFalse(dialogsForSync.containsKey("alone"));
        assertTrue(manager.getSendingControlMessageQueue().isEmpty());
    }

    @Test
    void onlyListedStatesAreQueued() throws Exception {
        slave(7200);
        assertTrue(master.command("call first 1 INVITE_RECEIVED"));
        assertTrue(master.command("call last 1 CALL_FAILED"));
        assertTrue(master.command("call unlisted 1 TRYING_SENT"));
        assertTrue(dialogsForSync.containsKey("first"));
        assertTrue(dialogsForSync.containsKey("last"));
        // TRYING_SENT is not among the states whose change triggers a sync.
        assertFalse(dialogsForSync.containsKey("unlisted"));
    }

    @Test
    void dataMissRequestQueuesRunningDialogsNewerThanItsTime() throws Exception {
        for (String key : new String[] {"old", "new", "ended"})
            assertTrue(master.command("call " + key + " 1 " + (key.equals("ended") ? "BYE_SENT" : "TRYING_SENT")));
        // The commands stamped their own sync times, so they are overwritten with known values.
        // Against the request's time 200, only "new" is later and still running: "old" is earlier
        // and "ended" is in a clearing state.
        calls.get("old").setLastSyncTime(100);
        calls.get("new").setLastSyncTime(300);
        calls.get("ended").setLastSyncTime(300);

        // type 4 with the slave's last received time 200 as attribute 4
        slave(7200).getOutputStream().write(new byte[] {0, 4, 0, 12, 0, 4, 0, 8, 0, 0, 0, 0, 0, 0, 0, (byte) 200});
        assertTrue(eventually(() -> dialogsForSync.containsKey("new")));
        assertFalse(dialogsForSync.containsKey("old"));
        assertFalse(dialogsForSync.containsKey("ended"));
    }

    @Test
    void controlMessageLongerThanTheBufferClosesTheConnection() throws Exception {
        // The declared length exceeds what the master buffers for one message, so it drops the
        // connection instead of waiting for the body.
        slave(7200).getOutputStream().write(new byte[] {0, ControlMessageType.SIP_MESSAGE, 0x10, 0});
        assertTrue(eventually(manager::slaveNotConnected));
    }
}
