/*
 * Holds the redundancy settings and mutable static state shared across components: role codes,
 * config file keys, connection values filled by loadConnectionParams, and timers.
 */
package redundancy;

import com.reve.websocket.ssl.SSLConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

public class HeartBeatConstant {
    public static final int STATUS_IS_MASTER = 1;
    public static final int STATUS_IS_SLAVE = 2;

    /**
     * A relative path, resolved against the working directory.
     */
    public static final String PROPERTY_FILE_NAME = "config/backup.cfg";
    public static final String KEY_MY_STATUS = "myStatus";
    public static final String KEY_KEYSTORE_FILE_NAME = "keystoreFile";
    public static final String KEY_KEYSTORE_FILE_PASS = "keystoreFilePass";
    public static final String KEY_KEYSTORE_KEY_PASS = "keystoreKeyPass";

    /**
     * The keystore path and passwords are filled in later from the config file; client
     * certificates are required.
     */
    public static final SSLConfiguration sslConfiguration = SSLConfiguration.builder().useKeystoreFile(true)
            .keyStoreType("JKS").trustAllCerts(false).needClientAuth(true).build();

    /**
     * Milliseconds a slave waits after a master shutdown notice before clearSyncedData wipes the
     * synced data.
     */
    public static final long SLAVE_MAP_CLEAR_TIMEOUT_AFTER_SHUTDOWN = 5000;

    public static final String KEY_DECISION_TIME_SPAN_MILLIS = "responseTimeoutToChangeMasterSlaveInSec";
    public static final int MAX_DIALOG_TO_BE_SYNCED_AT_ONCE = 1000;

    public static final AtomicBoolean possibleDataMiss = new AtomicBoolean(false);

    public static final int CONTROL_MESSAGE_RECEIVER_COUNT = 1;
    public static final int DIALOG_RECEIVER_COUNT = 3;

    public static String KEY_LOCAL_IP = "localIP";
    public static String localIP = "";

    public static String KEY_LOCAL_PORT = "localPort";
    public static int localPort = 0;

    public static String KEY_REMOTE_IP = "remoteIP";
    public static String remoteIP = "";

    public static String KEY_REMOTE_PORT = "remotePort";
    public static int remotePort = 0;

    /**
     * Defaults to master until the config's myStatus overrides it.
     */
    public static int myStatus = STATUS_IS_MASTER;

    public static AtomicBoolean receivedMasterShutdownMessage = new AtomicBoolean(false);

    /**
     * 0 means no clear is pending; clearSyncedData resets it to 0 after clearing.
     */
    public static long masterShutdownReceivedTime = 0;

    public static long lastControlMessageReceivedTime = 0;

    /**
     * Defaults to 5 s; the config supplies seconds, which are converted to milliseconds.
     */
    public static int decisionTimeSpanMillis = 5*1000;

    public static long lastDialogReceivedTime = -1;
}
