/*
 * Client thread that opens a TLS connection to the master and copies each length-prefixed dialog
 * record it reads into a pooled buffer, which it queues for DialogObjectProcessor. If a full
 * resync was flagged, the first receiver to connect clears the flag and asks the master for one
 * through a control message. A failed connect, or any read error other than a timeout, ends the
 * thread through shutDown. After that, isAvailableForReceiving reports false, so
 * DialogReceiverManager can replace it.
 */
package redundancy.dialogs;

import com.reve.utils.Functions;
import com.reve.utils.bytearray.ByteArray;
import com.reve.utils.bytearray.ByteArrayUtil;
import com.reve.utils.bytearray.TLVUtils;
import com.reve.websocket.client.ClientWebsocket;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;
import redundancy.adapters.QueueManagerAdapter;
import redundancy.control.ControlMessageKey;
import redundancy.control.ControlMessageType;

public class DialogReceiver extends Thread
{
	private static int ID = 0;

	private final Logger logger;
	private final InetSocketAddress serverAddress;
	private final AbstractHeartBeatManager abstractHeartBeatManager;

	private volatile boolean running;
	private InputStream inputStream;
	private Socket socket;

	public DialogReceiver(InetSocketAddress serverAddress, AbstractHeartBeatManager abstractHeartBeatManager)
	{
		setName("DialogReceiver[" + ID++ + "]");
		logger = LoggerFactory.getLogger(getName());
		this.serverAddress = serverAddress;
		this.abstractHeartBeatManager = abstractHeartBeatManager;
	}

	private void bindSocket() throws Exception
	{

		ClientWebsocket clientWebsocket = new ClientWebsocket(serverAddress.getAddress(), serverAddress.getPort(), HeartBeatConstant.sslConfiguration);
		clientWebsocket.connect();
		socket = clientWebsocket.getSocket();
		// A read blocks for at most 5 seconds, so the loop wakes to recheck running even when the
		// master is idle.
		socket.setSoTimeout(5000);
		inputStream = socket.getInputStream();
	}

	@Override
	public void run()
	{
		running = true;
		try
		{
			bindSocket();
			logger.info("{} started successfully.....", getName());
			// compareAndSet lets only one receiver clear the flag and send the request, even when
			// several connect at the same time.
			if (HeartBeatConstant.possibleDataMiss.compareAndSet(true, false))
			{
				logger.error("Sending request to master for syncing all call at once.");
				this.sendPossibleDataMissMessage();
			}
			socket.setReceiveBufferSize(65000);
			socket.setTcpNoDelay(true);
			while (running)
			{
				ByteArray byteArray = AbstractHeartBeatManager.getBigByteArray();
				// When the pool is empty, a fresh 65000-byte buffer is used instead.
				if (byteArray == null)
					byteArray = new ByteArray(65000);
				try
				{
					// 4-byte header: 2-byte type followed by 2-byte payload length
					Functions.readByte(inputStream, byteArray.data, byteArray.offset, 4);
					ByteArrayUtil.getIntValue(byteArray.data, byteArray.offset, 2);
					int length = ByteArrayUtil.getIntValue(byteArray.data, byteArray.offset + 2, 2);
					// The payload is read over the header at the buffer's offset, so the queued
					// buffer holds only the record body, and its length is the count read.
					byteArray.length = Functions.readByte(inputStream, byteArray.data, byteArray.offset, length
					);
					QueueManagerAdapter.receivedDialogsFromMaster.offer(byteArray);
				} catch (Exception ex)
				{
					// The buffer was not queued, so it goes back to the pool.
					AbstractHeartBeatManager.saveBigByteArray(byteArray);
					if (!running)
						return;
					// An idle timeout waits again. Any other error ends this receiver.
					if (ex.toString().contains("Read timed out"))
					{
						continue;
					}
					throw ex;
				}
			}
		} catch (Exception ex)
		{
			if (running)
			{
				if (ex.toString().contains("Connection refused"))
					logger.error("Master is unreachable at - {}", serverAddress.toString());
				else
				{
					logger.error("Exception while reading Dialog from master", ex);
					logger.error("Closing this socket.");
				}
				shutDown();
			}
		}
	}

	private void sendPossibleDataMissMessage()
	{
		// Frame layout: a 2-byte type, a 2-byte length filled in afterwards, then the
		// LAST_SYNC_TIME attribute carrying lastDialogReceivedTime as 8 bytes.
		ByteArray message = abstractHeartBeatManager.getFreeControlMessage();
		int dataLocationPointer = message.offset;
		dataLocationPointer = ByteArrayUtil.putValue(message.data, dataLocationPointer, ControlMessageType.POSSIBLE_DATA_MISS, 2);
		int lengthPointer = dataLocationPointer;
		dataLocationPointer += 2;
		dataLocationPointer = TLVUtils.appendAttribute(message.data, dataLocationPointer, ControlMessageKey.LAST_SYNC_TIME, HeartBeatConstant.lastDialogReceivedTime, 8);
		// The length excludes the 4-byte header. If the attribute ends 16 bytes past the offset,
		// the field holds 12 and message.length is 16.
		ByteArrayUtil.putValue(message.data, lengthPointer, dataLocationPointer - message.offset - 4, 2);
		message.length = dataLocationPointer - message.offset;
		abstractHeartBeatManager.getSendingControlMessageQueue().offer(message);
	}

	public boolean isAvailableForReceiving()
	{
		
		// Returns false before bindSocket has set the socket, after shutDown, or once the socket
		// is closed.
		return (running && socket != null && !socket.isClosed());
	}

	public void shutDown()
	{
		long time = System.currentTimeMillis();
		running = false;
		try
		{
			// Closing the stream and socket unblocks a pending read, which then exits quietly
			// because running is already false.
			inputStream.close();
		} catch (Exception e)
		{

		}
		try
		{
			socket.close();
		} catch (Exception e)
		{
		}
		try
		{
			this.interrupt();
		} catch (Exception e)
		{
		}
		logger.warn("{} stopped successfully. Time required: {} ms.", getName(), (System.currentTimeMillis() - time));
	}
}
