/*
 * Holds the dialog tables the redundancy layer shares and queues dialogs for sync to the slave.
 * Dialogs marked for sync go into dialogsForSync under that map's own lock, and
 * fetchDialogsForSync later drains them in bounded batches. onSlaveShutdown empties the map when
 * the slave drops. syncMissingDialogs re-queues recent running dialogs after a reported gap.
 * updateAllOrgDialogs rebuilds the terminating table from the originating one and passes the
 * dialogs to TakeOverProcess.
 */
package redundancy.adapters;

import com.reve.utils.bytearray.ByteArray;
import com.reve.utils.memory.TimeoutFIFOCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;
import redundancy.TakeOverProcess;
import redundancy.control.TempSipDTOInfo;

import state.DialogWrapper;

public abstract class QueueManagerAdapter<T extends DialogWrapper> {

    private static final Logger          logger                    =LoggerFactory.getLogger(QueueManagerAdapter.class);
    
    /**
     * Holds SIP data that arrived before its dialog, keyed by the originating-table key sent in
     * the sync message.
     */
    public final TimeoutFIFOCache<String, TempSipDTOInfo>  tempSipDTOCache ;
    
    /**
     * Guarded by synchronizing on the map itself. Entries are keyed by originating-table key, so
     * queuing the same dialog twice before a fetch leaves one entry.
     */
    public final HashMap<String, T> dialogsForSync;


    /**
     * Static, so every instance and subclass shares this one queue.
     */
    public static LinkedBlockingQueue<ByteArray>     receivedDialogsFromMaster = new LinkedBlockingQueue<>();

    /**
     * Looked up by the originating-table key carried in SIP sync control messages.
     */
    public final ConcurrentHashMap<String, T> m_OrgTable;

    /**
     * Table containing terminating key. key: terminating ID
     */
    public final ConcurrentHashMap<String, T> m_TerTable;

    /**
     * Stores the given maps and cache by reference, so the caller and this adapter work on the
     * same tables.
     */
    public QueueManagerAdapter(ConcurrentHashMap<String, T> m_OrgTable, ConcurrentHashMap<String, T> m_TerTable, TimeoutFIFOCache<String, TempSipDTOInfo> tempSipDTOCache, HashMap<String, T> dialogsForSync) {
        this.m_OrgTable = m_OrgTable;
        this.m_TerTable = m_TerTable;
        this.tempSipDTOCache=tempSipDTOCache;
        this.dialogsForSync=dialogsForSync;
    }

    /**
     * Only running dialogs whose last sync time is strictly after lastSyncTime are re-sent. Each
     * one has its SIP message saved for sync and is queued again. A dialog whose time equals
     * lastSyncTime is skipped.
     */
    public void syncMissingDialogs(long lastSyncTime) {
        for (DialogWrapper dialog : m_OrgTable.values()) {
            if (dialog.isCallRunning() && dialog.getLastSyncTime() > lastSyncTime) {
                AbstractHeartBeatManager.getAbstractHeartBeatManager().saveSIPMessageForSync(dialog);
                dialogToBeSynced(dialog);
            }
        }
    }
    
    /*
     * Queues the dialog for sync to the slave, unless no slave is connected.
     */
    
    public void dialogToBeSynced(DialogWrapper dialog){
        // Nothing is queued while no slave is connected, so dialogs do not pile up with no one to
        // fetch them.
        if(AbstractHeartBeatManager.getAbstractHeartBeatManager().slaveNotConnected()){
            return;
        }
        synchronized(dialogsForSync){
            logger.debug("putting dialog for sync at state {}",dialog.getCurrentState().name());
            dialogsForSync.put(dialog.getOrgTableKey(), (T) dialog);
        }
    }

    /**
     * Drops every dialog still queued; dialogs already moved into a fetch result are not affected.
     */
    public void onSlaveShutdown(){
        logger.error("Clearing sync map. As slave got disconnected.");
        synchronized(dialogsForSync){
            dialogsForSync.clear();
        }
    }

    /**
     * Refreshes the non-synced parameters of all originating dialogs, then indexes them in the
     * terminating table, then hands them to takeOverRunningCalls. This order means the terminating
     * table is filled before the takeover step runs.
     */
    public void updateAllOrgDialogs() {
        Collection<T> orgDialogs = m_OrgTable.values();
        TakeOverProcess.updateNonSyncedParameterOfDialogs(orgDialogs);
        for (T dialog : orgDialogs) {
            // Dialogs without a terminating call ID are left out, since ConcurrentHashMap rejects
            // null keys.
            if (dialog.getM_TerCallID() != null) {
                m_TerTable.put(dialog.getM_TerCallID(), dialog);
            }
        }
        TakeOverProcess.takeOverRunningCalls(orgDialogs);
    }

    /**
     * Collects the distinct originating client IDs of all dialogs. It returns null rather than an
     * empty set when the table is empty, so callers must check for null.
     */
    public HashSet<Long> getAffectedAccounts() {
        if (m_OrgTable.isEmpty()) {
            return null;
        }
        HashSet<Long> takeOverAffectedAccounts = new HashSet<>();
        for (DialogWrapper dialog : m_OrgTable.values()) {
            takeOverAffectedAccounts.add(dialog.getOrgClientID());
        }
        return takeOverAffectedAccounts;
    }

    /**
     * Subclasses decide which addresses count as floating.
     */
    public abstract boolean isFloatingIP(String ip);

    public abstract String getFloatingIP();
    
    
    /**
     * Moves up to 1000 queued dialogs that are not already being synced into the result list.
     */
    
    public void fetchDialogsForSync(List<DialogWrapper> result) {
        synchronized(dialogsForSync) {
            Iterator<Map.Entry<String, T>> iterator = dialogsForSync.entrySet().iterator();
            // The limit counts entries already in result. For example, if result already holds 10,
            // at most the limit minus 10 dialogs are added.
            while (iterator.hasNext() && result.size() < HeartBeatConstant.MAX_DIALOG_TO_BE_SYNCED_AT_ONCE) {
                DialogWrapper dialog = iterator.next().getValue();
                // Only a dialog whose setSyncOngoing(true) returns true is taken and removed from
                // the map. Any other dialog stays queued and is tried again on a later fetch.
                if (dialog.setSyncOngoing(true)) {
                    logger.debug("adding dialog to send list at state {} ", dialog.getCurrentState().name());
                    result.add(dialog);
                    iterator.remove();
                } else {
                    logger.info("not adding to sync list as already in sync state for state {}", dialog.getCurrentState().name());
                }
            }
        }
    }
}
