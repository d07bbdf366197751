/*
 * Runs one switch node from standard input. Each line is parsed into a command that creates or
 * updates a call, attaches SIP text, changes a lease balance or prints state, and the change goes
 * to SwitchHeartBeatManager for sync. The constructor reads the config file from the working
 * directory before it builds the queue manager, which needs the floating IP from it. The library
 * calls back through the adapter methods at the end for the node's name and manager, and to bind
 * or shut down the node.
 */
package example;

import com.reve.balancemanager.lease.LeaseDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;
import redundancy.adapters.iTelSwitchApplicationAdapter;

import state.ProxyState;

/**
 * A two-node example of the switch that uses the library. Run it in a node folder holding
 * config/backup.cfg (with the example's own keys floatingIP and identificationName) and type
 * commands; see the README.
 */
public class Switch implements iTelSwitchApplicationAdapter {

    private static final Logger logger = LoggerFactory.getLogger(Switch.class);

    private static final String USAGE = "usage: call KEY ACCOUNT STATE [TER_CALL_ID] | sip KEY TEXT... | balance LEASE_ID AMOUNT | syncall | show | quit";

    private final Properties settings = new Properties();

    private final CallQueueManager queueManager;

    private final SwitchHeartBeatManager heartBeatManager;

    private DatagramSocket udpSocket;

    /**
     * Without a config file the settings stay empty, so the floating IP is null and the
     * identification name falls back to its default.
     */
    public Switch() throws IOException {
        File file = new File(HeartBeatConstant.PROPERTY_FILE_NAME);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        queueManager = new CallQueueManager(settings.getProperty("floatingIP"));
        heartBeatManager = new SwitchHeartBeatManager(queueManager, this);
    }

    public static void main(String[] args) throws IOException {
        Switch node = new Switch();
        // The manager's clearSyncedData runs every second on its own thread, alongside the command
        // loop.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(node.heartBeatManager::clearSyncedData, 1, 1, TimeUnit.SECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Reads until end of input. Blank lines are ignored, and any rejected command prints the
        // usage line.
        while ((line = in.readLine()) != null) {
            if (!line.isBlank() && !node.command(line))
                System.out.println(USAGE);
        }
    }

    /**
     * Returns false, having changed nothing, when the command is wrong or incomplete.
     */
    public boolean command(String line) {
        // The split makes at most three parts, so the tail keeps its spaces. For example "call c1
        // 42 BYE_SENT T9" gives call, c1 and "42 BYE_SENT T9", and that tail is split again into
        // account, state and terminating call ID.
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "call":
                String[] fields = words.length == 3 ? words[2].split("\\s+") : new String[0];
                // The field checks run before words[1] is read, so a bare "call" or "call KEY" is
                // rejected here instead of throwing.
                if (fields.length < 2 || fields.length > 3 || !isNumber(fields[0]) || !isState(fields[1]))
                    return false;
                call(words[1], Long.parseLong(fields[0]), ProxyState.valueOf(fields[1]), fields.length == 3 ? fields[2] : null);
                return true;
            case "sip":
                Call call = words.length == 3 ? queueManager.m_OrgTable.get(words[1]) : null;
                if (call == null)
                    return false;
                // The SIP text is stored as UTF-8 bytes with a fixed local host and port before
                // the message is handed over for sync.
                call.setSipDTOData(words[2].getBytes(StandardCharsets.UTF_8));
                call.setSipDtoHostAddress("127.0.0.1");
                call.setSipDTOPortNo(5060);
                heartBeatManager.saveSIPMessageForSync(call);
                return true;
            case "balance":
                if (words.length != 3 || !isNumber(words[1]))
                    return false;
                try {
                    // A bad amount still fails to parse here, and it is caught and reported as a
                    // wrong command.
                    heartBeatManager.setBalance(Long.parseLong(words[1]), Double.parseDouble(words[2]));
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;
            case "syncall":
                heartBeatManager.sendSyncAllBalanceMessage();
                return true;
            case "show":
                show();
                return true;
            case "quit":
                heartBeatManager.shutdown();
                System.exit(0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Creates or updates the call, then lets the library decide whether its state is synced.
     */
    private void call(String key, long account, ProxyState state, String terCallID) {
        // computeIfAbsent keeps one Call per key even under concurrent commands, and it sets the
        // connect time only when the call is first made.
        Call call = queueManager.m_OrgTable.computeIfAbsent(key, k -> {
            Call newCall = new Call();
            newCall.setOrgTableKey(k);
            newCall.setM_connectTime(System.currentTimeMillis());
            return newCall;
        });
        call.setOrgClientID(account);
        call.setCurrentState(state);
        if (terCallID != null)
            call.setM_TerCallID(terCallID);
        // The disconnect time is stamped once, by the first command that moves the call into a
        // clearing state, and later clearing commands keep it.
        if (!call.isCallRunning() && call.getDisconnectTime() == 0)
            call.setDisconnectTime(System.currentTimeMillis());
        call.checkStateAndSyncDialogToSlave(state, null, key);
    }

    private void show() {
        boolean master = HeartBeatConstant.myStatus == HeartBeatConstant.STATUS_IS_MASTER;
        System.out.println((master ? "master" : "slave") + ", slave connected: " + !heartBeatManager.slaveNotConnected());
        for (Call call : queueManager.m_OrgTable.values())
            System.out.println(call);
        System.out.println("m_TerTable: " + queueManager.m_TerTable.keySet());
        for (LeaseDTO lease : heartBeatManager.getLeases())
            System.out.println("lease " + lease.getId() + " balance=" + lease.getBalance());
    }

    private static boolean isNumber(String word) {
        // The limit is 18 digits because the largest long has 19, so Long.parseLong never
        // overflows.
        return word.matches("\\d{1,18}");
    }

    private static boolean isState(String word) {
        try {
            // valueOf needs the constant's exact name, case included, and throws for anything
            // else.
            ProxyState.valueOf(word);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public char[] getIdentificationName() {
        return settings.getProperty("identificationName", "example").toCharArray();
    }

    @Override
    public AbstractHeartBeatManager getHeartBeatManager() {
        return heartBeatManager;
    }

    @Override
    public void shutDown() {
        logger.error("Shutting down the switch");
        heartBeatManager.shutdown();
        System.exit(0);
    }

    @Override
    public void initializeUdpReceivers() throws UnknownHostException, SocketException {
        // Port 0 lets the system pick a free port. Binding fails with a SocketException when the
        // floating IP is not an address of this host.
        udpSocket = new DatagramSocket(0, InetAddress.getByName(queueManager.getFloatingIP()));
        logger.info("SIP receiver bound at {}", udpSocket.getLocalSocketAddress());
    }

    @Override
    public void startOtherProcessors() {
        logger.info("Starting the switch's other processors");
    }
}
