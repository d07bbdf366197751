/*
 * Listens on a bound secure websocket port and gives each accepted peer its own DialogSender
 * thread. Connections from any address other than the configured remote IP are closed at once.
 * Live senders are kept in a copy-on-write list, which senders shrink through onSenderStopped;
 * when the list empties, the heartbeat manager and queue manager are told the slave has shut down.
 * shutdown closes the listening socket first so the blocked accept fails and the loop can end.
 */
package redundancy.dialogs;

import com.reve.websocket.server.ServerWebsocket;

import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;

public class DialogSenderServer extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(DialogSenderServer.class);
    private final ServerWebsocket serverSocket;
    /**
     * Copy-on-write, so the accept thread, failing senders and shutdown can add, remove and
     * iterate without locking.
     */
    private final CopyOnWriteArrayList<DialogSender> dialogSenders;
    private final AbstractHeartBeatManager abstractHeartBeatManager;
    private volatile boolean running;

    public DialogSenderServer(String bindIp, int bindPort, AbstractHeartBeatManager abstractHeartBeatManager) throws Exception {
        setName("DialogSenderServer");
        serverSocket = new ServerWebsocket(InetAddress.getByName(bindIp), bindPort, HeartBeatConstant.sslConfiguration);
        serverSocket.bind();
        dialogSenders = new CopyOnWriteArrayList<>();
        this.abstractHeartBeatManager = abstractHeartBeatManager;
    }

    @Override
    public void run() {
        running = true;
        SSLSocket socket;
        InetAddress remoteAddress;
        logger.info("{} started at: {}", getName(), serverSocket.getLocalSocketAddress().toString());
        DialogSender dialogSender;
        while (running) {
            try {
                socket = serverSocket.accept();
                remoteAddress = socket.getInetAddress();
                // Compared as a text address, so only an exact match with the configured remote IP
                // proceeds.
                if (!remoteAddress.getHostAddress().equals(HeartBeatConstant.remoteIP)) {
                    socket.close();
                    continue;
                }
                // The handshake finishes before the sender starts, so a failed handshake throws
                // here, no sender is created and the error is only logged.
                socket.startHandshake();
                // Zero means reads never time out on this connection.
                socket.setSoTimeout(0);
                socket.setTcpNoDelay(true);           
                dialogSender = new DialogSender(this);
                dialogSender.setOutputStream(socket.getOutputStream());
                dialogSender.start();
                dialogSenders.add(dialogSender);
            } catch (Exception e) {
                if (running) {
                    logger.error("Exception in {}", getName(), e);
                }
            }
        }
    }

    public void onSenderStopped(DialogSender sender) {
        if (sender == null) {
            return;
        }
        dialogSenders.remove(sender);
        // A sender that reported its own failure has already stopped, so only senders that are
        // still running are shut down here.
        if (sender.isRunning()) {
            sender.shutDown();
        }
        // Losing the last connection is treated as the slave going away.
        if (dialogSenders.isEmpty()) {
            abstractHeartBeatManager.onSlaveShutdown();
            AbstractHeartBeatManager.getQueueManager().onSlaveShutdown();
        }
    }

    public void onSlaveShutdown() {
        for (DialogSender dialogSender : dialogSenders) {
            dialogSender.shutDown();
        }
        dialogSenders.clear();
    }

    public void shutdown() {
        long start = System.currentTimeMillis();
        running = false;
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
        for (DialogSender dialogSender : dialogSenders) {
            dialogSender.shutDown();
        }    
        logger.warn("{} stopped successfully. Time required: {} ms.", getName(), (System.currentTimeMillis() - start));
    }
}
