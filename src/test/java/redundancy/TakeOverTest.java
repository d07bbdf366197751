/*
 * Checks the three ways a slave reacts when its master fails, with both nodes in processes of
 * their own, each started from a directory under target/nodes. In the first case the master
 * process ends. In the second the master's floating IP goes down. In the third the control channel
 * never gets through. In the first two the slave must become master and bring up its own floating
 * IP. In the third it must give up and exit without ever calling itself master. Floating IPs are
 * loopback addresses that the node directory's enable_floating_ip.sh and disable_floating_ip.sh
 * turn on and off. The finally blocks turn them off, so an address does not outlive its test.
 */
package redundancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Take-over and the control channel restart: both nodes run in JVMs of their own, as the example
 * runs them.
 */
class TakeOverTest {

    @BeforeAll
    static void database() throws Exception {
        // Prepares this JVM's own directory before any test, because the first test reads
        // RedundancyAffectedAccounts inside this process.
        Nodes.prepare(Nodes.HERE);
    }

    static Path node(String name, String... settings) throws Exception {
        return Nodes.prepare(Nodes.BASE.resolve("target/nodes/" + name), settings);
    }

    @Test
    void slaveTakesOverWhenTheMasterDies() throws Exception {
        // Using the current time as the account number gives a value earlier runs are unlikely to
        // have flagged, so the final check cannot pass on old data.
        long account = System.currentTimeMillis();
        Path slaveDir = node("died-slave", "myStatus=2", "localPort=7710", "remotePort=7700", "floatingIP=127.0.0.109");
        try (Nodes.Node master = new Nodes.Node(node("died-master", "myStatus=1", "localPort=7700", "remotePort=7710", "floatingIP=127.0.0.1"));
             Nodes.Node slave = new Nodes.Node(slaveDir)) {
            assertTrue(master.show("slave connected: true"));
            master.send("call t9 " + account + " INVITE_RECEIVED ter9");
            assertTrue(slave.show("call t9 .*state=INVITE_RECEIVED"));
            // Before the failure, the slave has not brought up its address.
            assertFalse(Nodes.floatingIPUp("127.0.0.109"));

            // Closing the master, with no quit sent, is the death the slave must react to.
            master.close();
            assertTrue(slave.await("Mail: the slave took over"));
            // Exactly one such line means the running call t9 was taken over once.
            assertEquals(1, slave.count("Taking over running call t9"));
            assertTrue(slave.show("^master"));
            assertTrue(slave.show("m_TerTable: \\[ter9\\]"));
            // As master, the slave now accepts connections on its own local port 7710.
            new Socket("127.0.0.1", 7710).close();
            assertTrue(Nodes.floatingIPUp("127.0.0.109"));
            assertTrue(RedundancyAffectedAccounts.getInstance().isAccountAffectedByFailOver(account));
        } finally {
            Nodes.run(slaveDir, "bash", "disable_floating_ip.sh");
        }
    }

    @Test
    void slaveTakesOverWhenTheMastersFloatingIPGoesDown() throws Exception {
        Path masterDir = node("asked-master", "myStatus=1", "localPort=7720", "remotePort=7730", "floatingIP=127.0.0.110");
        Path slaveDir = node("asked-slave", "myStatus=2", "localPort=7730", "remotePort=7720", "floatingIP=127.0.0.111");
        // The master's address is brought up before it starts. Taking it down later is what
        // triggers the take-over.
        Nodes.run(masterDir, "bash", "enable_floating_ip.sh");
        try (Nodes.Node master = new Nodes.Node(masterDir); Nodes.Node slave = new Nodes.Node(slaveDir)) {
            assertTrue(master.show("slave connected: true"));
            Nodes.run(masterDir, "bash", "disable_floating_ip.sh");

            assertTrue(slave.await("Received take-over message from my master"));
            assertTrue(slave.show("^master"));
            assertTrue(Nodes.floatingIPUp("127.0.0.111"));
            assertTrue(master.exits());
            // The master must exit by itself after seeing its floating IP down, and log why
            // exactly once.
            assertEquals(1, master.count("Shutting down system, as floating ip is down in this machine\\."));
        } finally {
            // Both addresses are turned off, whichever of them ended up on.
            Nodes.run(masterDir, "bash", "disable_floating_ip.sh");
            Nodes.run(slaveDir, "bash", "disable_floating_ip.sh");
        }
    }

    @Test
    void slaveRestartsASilentChannelThreeTimesThenExits() throws Exception {
        // the master waits for a slave at another address, so it never takes this one
        try (Nodes.Node master = new Nodes.Node(node("silent-master", "myStatus=1", "localPort=7740", "remotePort=7750", "remoteIP=127.0.0.2", "floatingIP=127.0.0.1"));
             Nodes.Node slave = new Nodes.Node(node("silent-slave", "myStatus=2", "localPort=7750", "remotePort=7740", "floatingIP=127.0.0.1"))) {
            // Both nodes run, yet the slave must end by itself: it restarts the silent channel 3
            // times, sends one mail and never makes itself master.
            assertTrue(slave.exits());
            assertEquals(3, slave.count("Restarting controlMessageManager"));
            assertEquals(1, slave.count("Mail: master runs, but the sync channel to it is broken"));
            assertEquals(0, slave.count("Starting making myself master"));
        }
    }
}
