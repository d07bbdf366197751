/*
 * Streams dialogs to a connected peer over one socket output stream, with one thread per
 * connection. The run loop pulls a batch from the shared queue manager, serializes each dialog
 * into a reused buffer and writes it. An empty batch costs a 5 ms sleep. Each batch has its
 * sync-ongoing flag cleared once handled, whether or not it was sent. A write failure stops this
 * sender, reports it to the owning DialogSenderServer and hands the batch back to the queue
 * manager; shutDown waits while a batch is being written before closing the stream.
 */
package redundancy.dialogs;

import com.reve.utils.bytearray.ByteArrayUtil;
import com.reve.utils.bytearray.TLVUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;

import state.DialogWrapper;

public class DialogSender extends Thread {

    /**
     * Shared counter that gives each sender a distinct thread and logger name, for example
     * DialogSender[0] and then DialogSender[1].
     */
    private static int ID = 0;
    private final Logger logger;
    private final DialogSenderServer dialogSenderServer;
    private volatile boolean running;
    private OutputStream outputStream;
    /**
     * True while a batch is being written; shutDown polls it so the stream is not closed in the
     * middle of a write.
     */
    private volatile boolean sendOngoing;

    public DialogSender(DialogSenderServer dialogSenderServer) {
        setName("DialogSender[" + ID++ + "]");
        this.logger = LoggerFactory.getLogger(getName());
        this.dialogSenderServer = dialogSenderServer;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void run() {
        running = true;
        logger.info("{} started successfully...", getName());
        // One 65000-byte buffer is reused for every dialog, so a single serialized dialog must fit
        // in it.
        byte[] data = new byte[65000];
        List<DialogWrapper> dialogs = new ArrayList<>();
        while (running) {
            try {
                AbstractHeartBeatManager.getQueueManager().fetchDialogsForSync(dialogs);
                if (!dialogs.isEmpty()) {
                    processDialogs(dialogs, data);
                } else {
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                if (running) {
                    logger.error("Exception in: {}", getName(), e);
                }
            } finally {
                // Runs after success and failure alike, so no dialog in the batch stays marked as
                // syncing; clearing the list readies it for the next fetch.
                for (DialogWrapper dialog : dialogs) {
                    dialog.setSyncOngoing(false);
                }
                dialogs.clear();
            }
        }
    }

    private void processDialogs(List<DialogWrapper> dialogs, byte[] data) {
        try {
            sendOngoing = true;
            // One timestamp is taken per batch, so every dialog in it records the same last sync
            // time.
            long syncTime = System.currentTimeMillis();
            Iterator<DialogWrapper> iterator = dialogs.iterator();
            int size = dialogs.size();
            DialogWrapper dialog;
            int index;
            while (iterator.hasNext()) {
                dialog = iterator.next();
                dialog.setLastSyncTime(syncTime);
                // Each dialog is serialized from offset 0, so the returned index is also its byte
                // count.
                index = dialog.appendAttributes(data, 0);
                outputStream.write(data, 0, index);
                // Zeroes the buffer so the next dialog is serialized into a clean array.
                Arrays.fill(data, (byte) 0);
            }
            outputStream.flush();
            sendOngoing = false;
            logger.info("Sent {} dialogs to slave", size);
        } catch (Exception e) {
            // Cleared before the failure handler runs, because that handler calls shutDown on this
            // same thread, and shutDown loops for as long as this flag is set.
            sendOngoing = false;
            if (running) {
                logger.error("Exception while sending dialogs in {}", getName(), e);
            }
            handleDialogSendingFailed(dialogs);
        }
    }

    private void sendMessage(byte[] data) {
        try {
            sendOngoing = true;
            long syncTime = System.currentTimeMillis();
            String test = " hello " + syncTime;
            int index = 0;
            index = ByteArrayUtil.putValue(data, index, 0L, 2);
            int indexOfLength = index;
            index = index + 2;
            index = TLVUtils.appendAttribute(data, index, 7, test);
            ByteArrayUtil.putValue(data, indexOfLength, index - indexOfLength - 2, 2);
            outputStream.write(data, 0, index);
            outputStream.flush();
            sendOngoing = false;
            logger.info("Sent date to slave {} ", test);
        } catch (Exception e) {
            sendOngoing = false;
            if (running) {
                logger.error("Exception while sending dialogs in {}", getName(), e);
            }
        }
    }

    /**
     * Stops this sender first so that running is already false when the server is notified; the
     * server then skips its own shutDown call and, if no sender is left, reports the slave as
     * gone. Each dialog is then queued to be synced again.
     */
    private void handleDialogSendingFailed(List<DialogWrapper> dialogs) {
        shutDown();
        dialogSenderServer.onSenderStopped(this);
        if (dialogs != null) {
            for (DialogWrapper dialog : dialogs) {
                dialog.setSyncOngoing(false);
                AbstractHeartBeatManager.getQueueManager().dialogToBeSynced(dialog);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void shutDown() {
        long start = System.currentTimeMillis();
        running = false;
        // Polls every 500 ms, logging on each pass, until the current batch write finishes; an
        // interrupt only cuts one sleep short.
        while (sendOngoing) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            logger.error("{} is still sending data..", getName());
        }
        try {
            outputStream.close();
        } catch (Exception e) {
        }
        logger.warn("{} stopped successfully. Time required: {} ms.", getName(), (System.currentTimeMillis() - start));
    }

}
