/*
 * Keeps one secure client connection to the master and reads length-prefixed lease messages from
 * it into pooled buffers, queuing each one for the processor threads. Each message has a 4-byte
 * header whose last two bytes give the body length, and the body is read into the same place as
 * the header. Reads time out after 5 seconds; a timeout just retries, while any other error closes
 * the connection and ends the thread. The manager finds closed receivers through
 * isAvailableForReceiving and replaces them.
 */
package redundancy.leasedto;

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

public class LeaseDTOReceiver extends Thread {

    private volatile boolean running;
    private final Logger logger;
    private static int ID = 0;
    private InputStream inputStream;
    private Socket socket;
    private final InetSocketAddress serverAddress;
    private final AbstractHeartBeatManager heartBeatManager;

    public LeaseDTOReceiver(InetSocketAddress serverAddress, AbstractHeartBeatManager heartBeatManager) {
        setName("LeaseDTOReceiver[" + ID++ + "]");
        this.logger = LoggerFactory.getLogger(getName());
        this.serverAddress = serverAddress;
        this.heartBeatManager = heartBeatManager; 
    }

    /**
     * Connects on the receiver's own thread, so a refused connection surfaces in the outer handler
     * of run.
     */
    private void bindSocket() throws Exception {
        ClientWebsocket clientWebsocket = new ClientWebsocket(serverAddress.getAddress(), serverAddress.getPort(), HeartBeatConstant.sslConfiguration);
        clientWebsocket.connect();
        this.socket = clientWebsocket.getSocket();
        // The 5-second timeout makes a blocked read return regularly, and the loop treats that
        // return as a non-error.
        socket.setSoTimeout(5000);
        this.inputStream = socket.getInputStream();
    }

    @Override
    public void run() {
        running = true;
        ByteArray byteArray;
        int length;
        try {
            bindSocket();
            logger.info("{} started successfully.....", getName());
            while (running) {
                byteArray = AbstractHeartBeatManager.bigSizeByteArrayPool.getNewObject();
                if (byteArray == null) {
                    // An empty pool falls back to a fresh 65000-byte buffer.
                    byteArray = new ByteArray(65000);
                }
                try {
                    // 4-byte header: 2-byte type followed by 2-byte body length
                    Functions.readByte(inputStream, byteArray.data, byteArray.offset, 4);
                    length = ByteArrayUtil.getIntValue(byteArray.data, byteArray.offset + 2, 2);
                    // Rejects a length that would not fit after the offset; with offset 0 and a
                    // 65000-byte array, 65001 throws.
                    if (length < 0 || length > byteArray.data.length - byteArray.offset) {
                        throw new IOException("Invalid message length: " + length);
                    }
                    // The body overwrites the header at the same offset, so the queued buffer
                    // holds only the body, and its length is the count actually read.
                    byteArray.length = Functions.readByte(inputStream, byteArray.data, byteArray.offset, length);
                    heartBeatManager.receivedLeaseDtoFromMaster.offer(byteArray);
                } catch (Exception ex) {
                    // The buffer was not queued, so it goes back to the pool.
                    AbstractHeartBeatManager.bigSizeByteArrayPool.returnToPool(byteArray);
                    if (!running) {
                        return;
                    }
                    // A read timeout is not an error: reading continues. Any other failure ends
                    // this receiver.
                    if (!ex.toString().contains("Read timed out")) {
                        throw ex;
                    }
                }
            }
        } catch (Exception e) {
            if (running) {
                // A refused connect gets a short message naming the master address instead of a
                // stack trace.
                if (e != null && e.toString().contains("Connection refused")) {
                    logger.error("Master is unreachable at - {}", serverAddress.toString());
                } else {
                    logger.error("Exception while reading balance info from master", e);
                    logger.error("Closing this socket.");
                }
                // Closing the socket makes isAvailableForReceiving false, so the manager drops
                // this receiver and replaces it.
                shutDown();
            }
        }
    }

    public boolean isAvailableForReceiving() {
        // False until bindSocket has set the socket, since socket starts out null, and false again
        // once shutDown closes it.
        return running && (socket != null) && !socket.isClosed();
    }

    public void shutDown() {
        // Cleared first so the reading loop treats the exceptions caused by the closes below as a
        // normal stop.
        running = false;
        try {
            inputStream.close();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
        logger.info("{} stopped successfully...", getName());
    }
}
