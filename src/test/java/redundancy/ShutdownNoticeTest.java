/*
 * Checks that a master which quits on its own does not make its slave take over, while the data it
 * synced to the slave is still cleared in time. The master runs as its own process from a prepared
 * directory, and each new Nodes.Node starts it again from that directory. The slave runs in this
 * JVM, so the test reads its synced calls straight from the queue manager's m_OrgTable and its
 * role from the static HeartBeatConstant.myStatus. The master runs twice. The first run shows that
 * the call is kept after the quit and the slave stays slave. The second run shows the two paths
 * that clear the calls: reconnecting to the master, and clearSyncedData once 5 s have passed.
 */
package redundancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static redundancy.Nodes.eventually;

import example.Call;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The master's shutdown notice: a master in its own JVM shuts down; the slave in this one keeps
 * its status and clears what it was sent.
 */
class ShutdownNoticeTest {

    @Test
    @SuppressWarnings("unchecked")
    void slaveClearsSyncedDataInsteadOfTakingOver() throws Exception {
        // The ports mirror the slave's (7500 and 7510 swapped). masterDir is kept so that both
        // master runs below start with the same settings.
        Path masterDir = Nodes.prepare(Nodes.BASE.resolve("target/nodes/notice-master"), "myStatus=1", "localPort=7500", "remotePort=7510", "floatingIP=127.0.0.1");
        AbstractHeartBeatManager slave = Nodes.startHere("myStatus=2", "localPort=7510", "remotePort=7500", "floatingIP=127.0.0.1").getHeartBeatManager();
        // This is the slave's live call map, keyed by the id in the master's call command. The
        // polling lambdas below read it while the slave's threads write to it.
        Map<String, Call> calls = AbstractHeartBeatManager.getQueueManager().m_OrgTable;
        try {
            try (Nodes.Node master = new Nodes.Node(masterDir)) {
                // Waits until the master reports the slave connected, so the call sent next goes
                // over a sync channel that already exists.
                assertTrue(master.show("slave connected: true"));
                master.send("call n1 801 INVITE_RECEIVED");
                assertTrue(eventually(() -> calls.containsKey("n1")));
                // The master is told to quit instead of being closed, so it ends by itself.
                // exits() confirms that it does.
                master.send("quit");
                assertTrue(master.exits());
            }
            // silent for longer than the decision time, yet no take-over
            Thread.sleep(4500);
            // Silence after a quit leaves the role as it was, and the call n1 is still held.
            assertEquals(HeartBeatConstant.STATUS_IS_SLAVE, HeartBeatConstant.myStatus);
            assertTrue(calls.containsKey("n1"));

            try (Nodes.Node master = new Nodes.Node(masterDir)) {
                // cleared on reconnecting to the restarted master
                assertTrue(eventually(calls::isEmpty));
                assertTrue(master.show("slave connected: true"));
                master.send("call n2 802 INVITE_RECEIVED");
                assertTrue(eventually(() -> calls.containsKey("n2")));
                master.send("quit");
                assertTrue(master.exits());
            }
            // cleared by the switch's regular call, but only once 5 s have passed since the notice
            slave.clearSyncedData();
            assertTrue(calls.containsKey("n2"));
            // Each poll calls clearSyncedData again, so the map empties at the first call made
            // after the 5 s have passed.
            assertTrue(eventually(() -> {
                slave.clearSyncedData();
                return calls.isEmpty();
            }));
            assertEquals(HeartBeatConstant.STATUS_IS_SLAVE, HeartBeatConstant.myStatus);
        } finally {
            // Shuts down the slave's heartbeat manager even when an assertion failed, so its
            // threads do not run on into later tests.
            slave.shutdown();
        }
    }
}
