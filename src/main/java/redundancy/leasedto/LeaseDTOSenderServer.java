/*
 * Accepts secure websocket connections on a bound port and gives each one from the configured
 * remote IP its own LeaseDTOSender; connections from other addresses are closed at once. Live
 * senders sit in a copy-on-write list, so the accept thread, failing senders and shutdown can
 * change it without locking. onSenderStopped drops and stops one sender, and onSlaveShutdown stops
 * and forgets all of them. shutdown closes the listening socket so the blocked accept fails, then
 * stops each sender.
 */
package redundancy.leasedto;

import com.reve.websocket.server.ServerWebsocket;

import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;

public class LeaseDTOSenderServer extends Thread {

    private final ServerWebsocket serverSocket;
    private volatile boolean running;
    private static final Logger logger = LoggerFactory.getLogger(LeaseDTOSenderServer.class);
    private final CopyOnWriteArrayList<LeaseDTOSender> leaseDTOSenders;
    private final AbstractHeartBeatManager heartBeatManager;

    public LeaseDTOSenderServer(String bindIp, int bindPort, AbstractHeartBeatManager heartBeatManager) throws Exception {
        setName("LeaseDTOSenderServer");
        serverSocket = new ServerWebsocket(InetAddress.getByName(bindIp), bindPort, HeartBeatConstant.sslConfiguration);
        serverSocket.bind();
        leaseDTOSenders = new CopyOnWriteArrayList<LeaseDTOSender>();
        this.heartBeatManager = heartBeatManager;
    }

    @Override
    public void run() {
        running = true;
        SSLSocket socket;
        InetAddress remoteAddress;
        logger.info("{} started at: {}", getName(), serverSocket.getLocalSocketAddress().toString());
        LeaseDTOSender leaseDTOSender;
        while (running) {
            try {
               socket = serverSocket.accept();
                remoteAddress = socket.getInetAddress();
                // Only an exact text match with the configured remote IP gets a sender.
                if (!remoteAddress.getHostAddress().equals(HeartBeatConstant.remoteIP)) {
                    socket.close();
                    continue;
                }
                // The handshake completes before the sender starts, so a failing peer throws here
                // and is only logged.
                socket.startHandshake();
                // Zero disables the read timeout on this connection.
                socket.setSoTimeout(0);
                leaseDTOSender = new LeaseDTOSender(this, heartBeatManager);
                leaseDTOSender.setOutputStream(socket.getOutputStream());
                leaseDTOSender.start();
                leaseDTOSenders.add(leaseDTOSender);
            } catch (Exception e) {
                if (running) {
                    logger.error("Exception while accepting tcp socket", e);
                }
            }
        }
    }

    public void onSenderStopped(LeaseDTOSender sender) {
        if (sender == null) {
            return;
        }
        leaseDTOSenders.remove(sender);
        // Skips senders that have already stopped, so a sender is not shut down twice through this
        // path.
        if (sender.isRunning()) {
            sender.shutDown();
        }
    }

    public void onSlaveShutdown() {
        for (LeaseDTOSender leaseDTOSender : leaseDTOSenders) {
            leaseDTOSender.shutDown();
        }
        leaseDTOSenders.clear();
    }

    public void shutdown() {
        running = false;
        // Closing the listening socket unblocks accept; because running is already false, the
        // resulting exception is not logged.
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
        for (LeaseDTOSender leaseDTOSender : leaseDTOSenders) {
            leaseDTOSender.shutDown();
        }
        logger.info("{} stopped successfully...", getName());
    }
}
