/*
 * Worker thread that takes the dialog records queued by the receivers, parses their two leading
 * attributes and merges each record into the queue manager's org table. A record is applied only
 * if its sync time is not older than that of the dialog already stored under the same key;
 * otherwise it is dropped. Each taken buffer is returned to the shared pool once parsing ends, so
 * nothing may keep using that buffer after parseDialog returns.
 */
package redundancy.dialogs;

import com.reve.utils.bytearray.ByteArray;
import com.reve.utils.bytearray.ByteArrayUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;
import redundancy.adapters.QueueManagerAdapter;
import redundancy.control.TempSipDTOInfo;

import state.DialogWrapper;

public class DialogObjectProcessor extends Thread
{
	private static int ID = 0;
	private final Logger logger;

	private volatile boolean running;

	public DialogObjectProcessor()
	{
		setName("DialogObjectProcessor[" + ID++ + "]");
		logger = LoggerFactory.getLogger(getName());
	}

	@Override
	public void run()
	{
		running = true;
		logger.info("{} started successfully...", getName());
		while (running)
		{
			try
			{
				// take blocks until a record arrives; shutdown interrupts this wait, and the
				// resulting exception is not logged once running is false.
				ByteArray byteArray = QueueManagerAdapter.receivedDialogsFromMaster.take();
				try
				{
					parseDialog(byteArray.data, byteArray.offset, byteArray.length);
				} finally
				{
					// The buffer goes back to the pool only after parsing has finished with it,
					// whether or not it failed.
					AbstractHeartBeatManager.saveBigByteArray(byteArray);
				}
			} catch (Exception ex)
			{
				if (running)
					logger.error("Exception in {}", getName(), ex);
			}
		}
	}

	/**
	 * Record layout: type 41 (2 bytes), key length (2), key bytes, type 0 (2), time length (2),
	 * time value, then the remaining attributes, which are handed to the dialog. Each length is
	 * checked against the bytes left, so no read runs past endIndex.
	 */
	private void parseDialog(byte[] data, int dataLocationPointer, int length)
	{
		int startingIndex = dataLocationPointer;
		if (length < 4 || dataLocationPointer < 0 || length > data.length - dataLocationPointer)
		{
			logger.error("Invalid dialog length: {}", length);
			return;
		}
		int endIndex = dataLocationPointer + length;
		int typeTableKey = ByteArrayUtil.getIntValue(data, dataLocationPointer, 2);
		dataLocationPointer += 2;
		int attrLen = ByteArrayUtil.getIntValue(data, dataLocationPointer, 2);
		dataLocationPointer += 2;
		if (typeTableKey != DialogConstants.ORG_TABLE_KEY)
		{
			logger.error("Invalid formatted attribute type: {} length: {} dialogLength: {}", typeTableKey, attrLen, length);
			return;
		}
		if (attrLen > endIndex - dataLocationPointer)
		{
			logger.error("Invalid attribute length: {} dialogLength: {}", attrLen, length);
			return;
		}
		// The key bytes are decoded with the platform default charset.
		String tableKey = new String(data, dataLocationPointer, attrLen);
		dataLocationPointer += attrLen;
		if (endIndex - dataLocationPointer < 4)
		{
			logger.error("Invalid dialog length: {}", length);
			return;
		}

		int typeLastSyncTime = ByteArrayUtil.getIntValue(data, dataLocationPointer, 2);
		dataLocationPointer += 2;
		if (typeLastSyncTime != DialogConstants.LAST_SYNC_TIME)
		{
			logger.error("Invalid formatted attribute type: {} length: {} dialogLength: {}", typeLastSyncTime, attrLen, length);
			return;
		}
		attrLen = ByteArrayUtil.getIntValue(data, dataLocationPointer, 2);
		dataLocationPointer += 2;
		if (attrLen > endIndex - dataLocationPointer)
		{
			logger.error("Invalid attribute length: {} dialogLength: {}", attrLen, length);
			return;
		}

		long lastSyncTime = ByteArrayUtil.getLongValue(data, dataLocationPointer, attrLen);
		dataLocationPointer += attrLen;
		if (attrLen != 8)
		{
			logger.error("long length is not matching.......");
		}
		DialogWrapper dialog = (DialogWrapper) AbstractHeartBeatManager.getQueueManager().m_OrgTable.get(tableKey);
		// A record with an equal sync time is still applied; only a stored copy that is strictly
		// newer wins.
		if (dialog != null && dialog.getLastSyncTime() > lastSyncTime)
		{
			logger.debug("not syncing dialog as  current dialog sync time is {} and received with sycn time {}", dialog.getLastSyncTime(), lastSyncTime);
			return;
		}

		if (dialog == null)
		{
			dialog = AbstractHeartBeatManager.getDialogWrapper().createDialog();
			dialog.setOrgTableKey(tableKey);
		}
		// The global receive time is compared with the dialog's time as stored before this update,
		// because the new time is set only on the next line.
		if (dialog.getLastSyncTime() > HeartBeatConstant.lastDialogReceivedTime)
		{
			HeartBeatConstant.lastDialogReceivedTime = dialog.getLastSyncTime();
		}
		dialog.setLastSyncTime(lastSyncTime);
		String oldState = dialog.getCurrentState().name();
		// The remaining length is the record length minus the bytes consumed. For example, a
		// 30-byte record with a 10-byte key consumes 4+10+4+8 = 26 bytes, which leaves 4 for the
		// dialog.
		dialog.updateInformation(data, dataLocationPointer, length - dataLocationPointer + startingIndex);
		
		logger.debug("After update state {}  old state {} for key {} connect Time {}, disconnectTime {}", dialog.getCurrentState().name(), oldState, dialog.getOrgTableKey(),dialog.getM_connectTime(),dialog.getDisconnectTime());

		// A cached entry replaces any earlier one; with no entry, the dialog keeps whatever it
		// already had.
		TempSipDTOInfo tempSipDTOInfo = (TempSipDTOInfo) AbstractHeartBeatManager.getQueueManager().tempSipDTOCache.get(dialog.getOrgTableKey());
		if (tempSipDTOInfo != null)
		{
			dialog.setTempSipDTO(tempSipDTOInfo);
		} else
		{
			if (dialog.getTempSipDTO() == null)
			{
				logger.debug("did not  get temp sip dto for dialog with org table key {}", dialog.getOrgTableKey());
			}
		}
		AbstractHeartBeatManager.getQueueManager().m_OrgTable.put(dialog.getOrgTableKey(), dialog);
	}

	public void shutdown()
	{
		long time = System.currentTimeMillis();
		running = false;
		try
		{
			this.interrupt();
		} catch (Exception e)
		{
		}
		logger.warn("{} stopped successfully. Time required: {} ms.", getName(), (System.currentTimeMillis() - time));
	}
}
