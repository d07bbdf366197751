/*
 * Gives the library this node's reactions to failover events and its lease balances. Balances live
 * in the leases map. Every id whose balance changes goes into changedLeases until getBalanceToSync
 * drains it into the list the library sends. Mails and call takeover are only logged. The peer
 * counts as a running master when a TCP connect to its port succeeds.
 */
package example;

import com.reve.balancemanager.lease.LeaseDTO;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;
import redundancy.adapters.ConfigurationConstantAdapter;
import redundancy.adapters.QueueManagerAdapter;
import redundancy.adapters.iTelSwitchApplicationAdapter;

import state.DialogWrapper;

/**
 * The example switch's side of the redundancy: its mails are log lines and its balances live in
 * memory.
 */
public class SwitchHeartBeatManager extends AbstractHeartBeatManager {

    private static final Logger logger = LoggerFactory.getLogger(SwitchHeartBeatManager.class);

    private final ConcurrentHashMap<Long, LeaseDTO> leases = new ConcurrentHashMap<>();

    private final Set<Long> changedLeases = ConcurrentHashMap.newKeySet();

    public SwitchHeartBeatManager(QueueManagerAdapter<Call> queueManager, iTelSwitchApplicationAdapter application) {
        // The configuration adapter overrides nothing, so all of its defaults apply.
        super("example", queueManager, application, new ConfigurationConstantAdapter() {
        }, new Call());
    }

    @Override
    public void sendSyncBrokenMail() {
        logger.error("Mail: master runs, but the sync channel to it is broken");
    }

    @Override
    public void sendSlaveTakeoverMail() {
        logger.error("Mail: the slave took over as master");
    }

    @Override
    public void sendSlaveTakeoverFailedMail() {
        logger.error("Mail: the slave failed to take over as master");
    }

    @Override
    public void takeOverRunningCalls(Collection<? extends DialogWrapper> dialogs) {
        for (DialogWrapper dialog : dialogs)
            logger.info("Taking over running call {}", dialog.getOrgTableKey());
    }

    /**
     * The peer runs as master when its control port takes a TCP connection.
     */
    @Override
    public boolean isMasterRunning() {
        try (Socket socket = new Socket()) {
            // The connect waits at most one second, and a refused, timed-out or unreachable
            // connection counts as no master.
            socket.connect(new InetSocketAddress(HeartBeatConstant.remoteIP, HeartBeatConstant.remotePort), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void getBalanceToSync(ArrayList<LeaseDTO> balances, boolean all) {
        // A full sync first marks every known lease as changed.
        if (all)
            changedLeases.addAll(leases.keySet());
        for (Long leaseId : changedLeases) {
            // Each id is removed before its lease is added, so a balance set during the drain
            // marks the id again and it goes out in the next round as well.
            changedLeases.remove(leaseId);
            balances.add(leases.get(leaseId));
        }
    }

    @Override
    public LeaseDTO getLeaseDTOFromBalanceManager(long leaseId) {
        // An unknown id gets a new lease that is stored, so this never returns null.
        return leases.computeIfAbsent(leaseId, LeaseDTO::new);
    }

    public void setBalance(long leaseId, double amount) {
        getLeaseDTOFromBalanceManager(leaseId).setBalance(amount);
        changedLeases.add(leaseId);
    }

    public Collection<LeaseDTO> getLeases() {
        return leases.values();
    }
}
