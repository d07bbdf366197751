/*
 * Supervisor thread that every 2 seconds drops DialogReceiver threads that are no longer connected
 * and starts new ones until DIALOG_RECEIVER_COUNT are in the list. Whenever it finds the list
 * short, including on its first pass when the list is empty, it raises the possible data miss
 * flag, so a newly connected receiver asks the master for a full resync. All list access happens
 * under the list's own lock, which shutdown also takes.
 */
package redundancy.dialogs;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;

public class DialogReceiverManager extends Thread
{
	private static int ID = 0;

	/**
	 * Field initializers run after super(...), so getName here already returns the numbered thread
	 * name.
	 */
	private final Logger logger = LoggerFactory.getLogger(getName());
	private final ArrayList<DialogReceiver> receiverList = new ArrayList<>();
	private final AbstractHeartBeatManager abstractHeartBeatManager;

	private volatile boolean running;
	private InetSocketAddress serverAddress = null;

	public DialogReceiverManager(String ip, int port, AbstractHeartBeatManager abstractHeartBeatManager)
	{
		super("DialogReceiverManager[" + getNewID() + "]");
		serverAddress = new InetSocketAddress(ip, port);
		this.abstractHeartBeatManager = abstractHeartBeatManager;
	}

	/**
	 * synchronized gives managers built on different threads distinct numbers.
	 */
	private synchronized static int getNewID()
	{
		return ID++;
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
				synchronized (receiverList)
				{
					receiverList.removeIf(receiver ->
					{
						if (!receiver.isAvailableForReceiving())
						{
							logger.debug("removing receiver ...");
							return true;
						}
						return false;
					});

				}
				synchronized (receiverList)
				{
					// Fewer than three receivers means a connection was lost and dialogs may have
					// been missed. The next receiver that connects will request a full resync. None is
					// started once shutdown has begun, since shutdown stops only those in the list.
					if (receiverList.size() < HeartBeatConstant.DIALOG_RECEIVER_COUNT)
						HeartBeatConstant.possibleDataMiss.compareAndSet(false, true); // possible Data Miss
					while (running && receiverList.size() < HeartBeatConstant.DIALOG_RECEIVER_COUNT)
					{
						DialogReceiver dialogReceiver = new DialogReceiver(serverAddress, abstractHeartBeatManager);
						dialogReceiver.start();
						receiverList.add(dialogReceiver);
					}
				}

			} catch (Exception ex)
			{
				if (running)
					logger.error("Exception in {}", getName(), ex);
			}
			try
			{
				// The sleep is skipped once shutdown has begun, so the loop ends promptly.
				if (running)
					Thread.sleep(2000);
			} catch (InterruptedException ex)
			{
			}
		}
	}
	public boolean isRunning()
	{
		return running;
	}
	public void shutdown()
	{
		long time = System.currentTimeMillis();
		logger.error("Shutting down: {}", getName());
		// Clearing running before taking the lock means a top-up pass that gets the lock
		// afterwards starts no receiver.
		this.running = false;
		try
		{
			synchronized (receiverList)
			{
				for (DialogReceiver dialogReceiver : receiverList)
					dialogReceiver.shutDown();
				receiverList.clear();
			}

		} catch (Exception e)
		{
			logger.error("Exception", e);
		}
		logger.warn("{} stopped successfully. Time required: {} ms.", getName(), (System.currentTimeMillis() - time));
	}
}
