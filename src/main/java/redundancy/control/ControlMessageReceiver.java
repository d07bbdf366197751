/*
 * Manages one control connection to a remote peer, reading it on its own thread. The connection is
 * either dialled to the given address through a client websocket, or is a socket that
 * ControlMessageServer already accepted; in both cases a ControlMessageSender is started on the
 * output stream. The read loop takes pooled buffers from the heartbeat manager, fills each with
 * one framed message, and queues it for the processor in a DTO that points back here so replies
 * use this connection. Any read or write failure ends in shutDown, which stops the sender, closes
 * the socket, and notifies the server.
 */
package redundancy.control;

import com.reve.utils.Functions;
import com.reve.utils.bytearray.ByteArray;
import com.reve.utils.bytearray.ByteArrayUtil;
import com.reve.websocket.client.ClientWebsocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;

public class ControlMessageReceiver extends Thread {

    private static int                             ID          = 0;

    private final Logger                           logger      = LoggerFactory.getLogger(getName());

    private final InetSocketAddress                serverAddress;

    private final AbstractHeartBeatManager abstractHeartBeatManager;

    /**
     * Read and written by several threads; shutDown changes it while holding this object's lock.
     */
    private volatile boolean                       running;

    private InputStream                            inputStream;

    private Socket                                 socket;

    private ControlMessageSender                   controlMessageSender;

    /**
     * Set only for sockets accepted by ControlMessageServer and null for dialled ones, so shutDown
     * notifies the server only for accepted connections.
     */
    private ControlMessageServer                   controlMessageServer;

    public ControlMessageReceiver(InetSocketAddress serverAddress, AbstractHeartBeatManager abstractHeartBeatManager) {
        super("ControlMessageReceiver[" + (ID++) + "]");
        this.serverAddress = serverAddress;
        controlMessageServer = null;
        this.abstractHeartBeatManager = abstractHeartBeatManager;
    }

    public ControlMessageReceiver(Socket socket, ControlMessageServer controlMessageServer,AbstractHeartBeatManager abstractHeartBeatManager) {
        // serverAddress becomes the peer's address. Because socket is already set, bindSocket
        // never runs, and here the address only appears in log lines.
        this((InetSocketAddress) socket.getRemoteSocketAddress(), abstractHeartBeatManager);
        this.socket = socket;
        this.controlMessageServer = controlMessageServer;
    }

    /**
     * Requires socket to be set. Starts the sender thread before any reading and stamps the
     * last-received time as now.
     */
    public void initStreams() throws IOException {
        controlMessageSender = new ControlMessageSender(this,abstractHeartBeatManager);
        controlMessageSender.setOutputStream(socket.getOutputStream());
        controlMessageSender.start();
        inputStream = socket.getInputStream();
        HeartBeatConstant.lastControlMessageReceivedTime = System.currentTimeMillis();
    }

    private void bindSocket() throws Exception {
        ClientWebsocket clientWebsocket = new ClientWebsocket(serverAddress.getAddress(), serverAddress.getPort(), HeartBeatConstant.sslConfiguration);
        clientWebsocket.connect();
        socket = clientWebsocket.getSocket();
        // Only dialled sockets get this ten-second timeout here. A read that waits longer throws
        // SocketTimeoutException and ends the receiver.
        socket.setSoTimeout(10000);
        initStreams();
    }

    @Override
    public void run() {
        running = true;
        try {
            if (socket == null) {
                bindSocket();
                // The first connection made after a master shutdown notice resets the flag and
                // calls clearTempDataFromSlave. Because compareAndSet resets the flag, later
                // connections skip this.
                if (HeartBeatConstant.receivedMasterShutdownMessage.compareAndSet(true, false)) {
                    abstractHeartBeatManager.clearTempDataFromSlave();
                }
            } else {
                initStreams();
            }
            logger.info("{} started successfully.....", getName());
            while (running) {
                // This loop owns the buffer until it is queued in a DTO; after that, the processor
                // frees it.
                ByteArray message = abstractHeartBeatManager.getFreeControlMessage();
                try {
                    // Reads the four-byte header: a two-byte type followed by a two-byte data
                    // length.
                    message.length = Functions.readByte(inputStream, message.data, message.offset, 4);
                    final int dataLen = ByteArrayUtil.getIntValue(message.data, message.offset + 2, 2);//datafield
                    // Rejects a length that would overrun the pooled buffer; with data.length 1024,
                    // offset 0 and 4 header bytes, the most allowed is 1020.
                    if (dataLen < 0 || dataLen > message.data.length - message.offset - message.length) {
                        throw new IOException("Control message data length " + dataLen + " exceeds buffer capacity");
                    }
                    // A zero length, as in keep-alives and shutdown notices, needs no second read.
                    if (dataLen > 0) {//read the data field
                        message.length += Functions.readByte(inputStream, message.data, message.offset + message.length, dataLen);
                    }
                } catch (IOException e) {
                    // No DTO holds the buffer yet, so it goes back to the pool whatever ended the
                    // read: a bad length, a dropped connection, a timeout or shutDown.
                    abstractHeartBeatManager.freeControlMessage(message);
                    throw e;
                }
                ControlMessageDTO controlMessage = new ControlMessageDTO();
                controlMessage.receivedMessage = message;
                controlMessage.receiver = this;
                // Every message, keep-alives included, goes to the processor queue, and the
                // last-received time is refreshed after each one.
                abstractHeartBeatManager.receivedControlMessageQueue.offer(controlMessage);
                HeartBeatConstant.lastControlMessageReceivedTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            if (running) {
                // A refused connection gets a short log line without a stack trace; the manager's
                // loop starts a new receiver later.
                if (e.toString().contains("Connection refused")) {
                    logger.error("Master is unreachable at - {}", serverAddress.toString());
                } else {
                    logger.error("Exception in {}", getName(), e);
                    logger.error("Closing this socket.");
                }
                // Runs only while still running. If shutDown already ran, the exception came from
                // it closing the streams, and nothing more is done.
                shutDown();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void sendResponse(byte[] response, int offset, int length) {
        // Drops the data silently before initStreams has created the sender or after shutDown has
        // cleared it.
        if (controlMessageSender != null) {
            controlMessageSender.sendMessage(response, offset, length);
        }
    }

    public boolean sendShutdownMessageToRemote() {
        // Returns false when there is no live sender. Otherwise it returns the sender's result,
        // which comes after a half-second pause.
        if (controlMessageSender != null && controlMessageSender.isRunning()) {
            return controlMessageSender.sendShutdownMessageToRemote();
        }
        return false;
    }

    public void sendKeepAliveResponse() {
        if (controlMessageSender != null) {
            controlMessageSender.sendKeepAliveResponse();
        }
    }

    public void shutDown() {
        // Can be called more than once, at once: by the sender, by run, and from outside. Only
        // the first call acts.
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
        }
        final long start = System.currentTimeMillis();
        // Stopping the sender closes the output stream. The sender's own write failures call back
        // into this method, and the guard above makes that call do nothing.
        if (controlMessageSender != null) {
            controlMessageSender.shutDown();
            controlMessageSender = null;
        }
        try {
            inputStream.close();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
        if (controlMessageServer != null) {
            controlMessageServer.onReceiverStopped(this);
        }
        logger.warn("{} stopped successfully. Time required: {} ms.", getName(), System.currentTimeMillis() - start);
    }

}
