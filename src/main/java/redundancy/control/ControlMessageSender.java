/*
 * Writes control messages for one connection from its own thread. Each second it polls the
 * heartbeat manager's outgoing queue. When a message is found it is written and its buffer
 * returned to the pool; when the poll comes back empty a keep-alive is sent instead. Loop writes,
 * keep-alive replies, and shutdown notices all go through the synchronized sendMessage, so frames
 * written from different threads do not interleave. A failed write stops both this sender and its
 * receiver.
 */
package redundancy.control;

import com.reve.utils.bytearray.ByteArray;
import com.reve.utils.bytearray.ByteArrayUtil;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;

public class ControlMessageSender extends Thread {

    private static int                  ID           = 0;

    private final Logger                logger;

    private final ControlMessageReceiver controlMessageReceiver;

    private final byte[]                keepAliveResponse;

    private final AbstractHeartBeatManager abstractHeartBeatManager;

    private volatile boolean            running;

    private OutputStream                outputStream;

    private int                         keepAliveResponseLength;

    public ControlMessageSender(ControlMessageReceiver controlMessageReceiver,AbstractHeartBeatManager abstractHeartBeatManager) {
        setName("ControlMessageSender[" + ID++ + "]");
        logger = LoggerFactory.getLogger(getName());
        this.controlMessageReceiver = controlMessageReceiver;
        keepAliveResponse = new byte[100];
        keepAliveResponseLength = 0;
        // The keep-alive reply is framed once: a two-byte type, then a two-byte zero length, four
        // bytes in all.
        keepAliveResponseLength = ByteArrayUtil.putValue(keepAliveResponse, keepAliveResponseLength, ControlMessageType.KEEP_ALIVE_RESPONSE, 2);
        keepAliveResponseLength = ByteArrayUtil.putValue(keepAliveResponse, keepAliveResponseLength, 0L, 2);
        this.abstractHeartBeatManager=abstractHeartBeatManager;
    }

    /**
     * A null stream is ignored, and any earlier stream stays in place.
     */
    public void setOutputStream(OutputStream outputStream) {
        if (outputStream != null) {
            this.outputStream = outputStream;
        }
    }

    @Override
    public void run() {
        running = true;
        logger.info("{} started successfully...", getName());
        // The keep-alive frame is built once per run, with the same four-byte layout as the reply.
        byte[] keepAliveMessage = new byte[100];
        int keepAliveLength = 0;
        keepAliveLength = ByteArrayUtil.putValue(keepAliveMessage, keepAliveLength, ControlMessageType.KEEP_ALIVE, 2);
        keepAliveLength = ByteArrayUtil.putValue(keepAliveMessage, keepAliveLength, 0L, 2);
        ByteArray controlMessage;
        while (running) {
            try {
                // Waits up to one second. This also bounds how long the loop takes to notice that
                // running has become false.
                controlMessage = abstractHeartBeatManager.getSendingControlMessageQueue().poll(1, TimeUnit.SECONDS);
                if (controlMessage == null) {
                    sendMessage(keepAliveMessage, 0, keepAliveLength);
                } else {
                    logger.debug("sending control message to slave ......");
                    sendMessage(controlMessage.data, controlMessage.offset, controlMessage.length);
                    // Always reached after the write, even a failed one, because sendMessage
                    // returns false instead of throwing.
                    abstractHeartBeatManager.freeControlMessage(controlMessage);
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Synchronized so that a keep-alive reply from the processor thread cannot be written in the
     * middle of a frame the loop is writing. On failure it stops this sender and the receiver,
     * which closes the socket. The error is logged only if the sender was still running.
     */
    public synchronized boolean sendMessage(byte[] data, int offset, int length) {
        try {
            outputStream.write(data, offset, length);
            return true;
        } catch (Exception e) {
            if (running) {
                logger.error("Exception in {}", getName(), e);
            }
            shutDown();
            controlMessageReceiver.shutDown();
            return false;
        }
    }

    public boolean sendShutdownMessageToRemote() {
        byte[] message = new byte[100];
        int length = 0;
        // Builds a four-byte SHUTDOWN frame. After writing, it sleeps 500 ms before returning the
        // result, whether or not the write succeeded.
        length = ByteArrayUtil.putValue(message, length, ControlMessageType.SHUTDOWN, 2);
        length = ByteArrayUtil.putValue(message, length, 0L, 2);
        boolean result = sendMessage(message, 0, length);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            //ignore
        }
        return result;
    }

    public void sendKeepAliveResponse() {
        sendMessage(keepAliveResponse, 0, keepAliveResponseLength);
    }

    public void shutDown() {
        // Only a call made while running acts. It closes the output stream, so any later write
        // fails.
        if (!running) {
            return;
        }
        final long start = System.currentTimeMillis();
        running = false;
        try {
            outputStream.close();
        } catch (Exception e) {
        }
        logger.warn("{} stopped successfully. Time required: {} ms.", getName(), System.currentTimeMillis() - start);
    }

}
