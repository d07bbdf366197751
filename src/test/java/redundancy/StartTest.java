/*
 * Starts a node in this JVM in each of the three ways the prepared configuration allows. As
 * master, its local port and the next two must accept connections and a TakeOverDecisionMaker
 * thread must run. As slave, the test stands in for the master by listening on the remote port and
 * the next two, and expects the slave to connect to each. With no redundancy settings, the switch
 * must report redundancy off. Each node is shut down before the next starts, because the slave
 * case reuses the master's local port 7100.
 */
package redundancy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static redundancy.Nodes.eventually;
import static redundancy.Nodes.threadAlive;

import example.Switch;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * A node starts as config/backup.cfg says.
 */
class StartTest {

    @Test
    void startsAsMasterAsSlaveOrNotAtAll() throws Exception {
        Switch master = Nodes.startHere("myStatus=1", "localPort=7100", "remotePort=7110", "floatingIP=127.0.0.1");
        // A connect that is refused throws, so opening and closing a socket on 7100, 7101 and 7102
        // proves that all three listen.
        for (int port = 7100; port <= 7102; port++)
            new Socket("127.0.0.1", port).close();
        assertTrue(threadAlive("TakeOverDecisionMaker"));
        master.getHeartBeatManager().shutdown();
        // The thread is found by name, so the test waits for it to die first. Otherwise a leftover
        // thread would satisfy the check in the slave case.
        assertTrue(eventually(() -> !threadAlive("TakeOverDecisionMaker")));

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // These take the slave's three connections on 7110–7112. The backlog of 5 holds a
        // connection that comes before its accept is reached, so the slave may connect in any
        // order.
        try (ServerSocket control = new ServerSocket(7110, 5, loopback); ServerSocket dialogs = new ServerSocket(7111, 5, loopback);
             ServerSocket leases = new ServerSocket(7112, 5, loopback)) {
            Switch slave = Nodes.startHere("myStatus=2", "localPort=7100", "remotePort=7110", "floatingIP=127.0.0.1");
            for (ServerSocket server : new ServerSocket[] {control, dialogs, leases}) {
                // Without the 5 s timeout, a slave that never connects would hang the test. With
                // it, accept throws SocketTimeoutException.
                server.setSoTimeout(5000);
                server.accept().close();
            }
            assertTrue(threadAlive("TakeOverDecisionMaker"));
            slave.getHeartBeatManager().shutdown();
        }

        // Preparing with no settings gives a configuration under which the Switch built next
        // reports redundancy as disabled.
        Nodes.prepare(Nodes.HERE);
        assertFalse(new Switch().getHeartBeatManager().isRedundancyEnabled());
    }
}
