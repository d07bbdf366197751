/*
 * Accepts TLS control connections from the one configured remote peer and runs a
 * ControlMessageReceiver thread for each accepted connection. The constructor binds the listening
 * socket, so it fails before the thread starts if the address cannot be used. The accept loop in
 * run adds each receiver to a copy-on-write list, which the other methods iterate while receivers
 * remove themselves through onReceiverStopped. When the last receiver goes away, the heart beat
 * and queue managers are told that the slave shut down. shutdown clears the running flag first, so
 * its own teardown raises no such notice.
 */
package redundancy.control;

import com.reve.websocket.server.ServerWebsocket;

import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redundancy.AbstractHeartBeatManager;
import redundancy.HeartBeatConstant;

public class ControlMessageServer extends Thread
{
	private static final Logger logger = LoggerFactory.getLogger(ControlMessageServer.class);

	private final ServerWebsocket serverSocket;
	private final CopyOnWriteArrayList<ControlMessageReceiver> controlMessageReceivers;
	private final AbstractHeartBeatManager abstractHeartBeatManager;

	private volatile boolean running;

	public ControlMessageServer(String bindIp, int bindPort, AbstractHeartBeatManager abstractHeartBeatManager) throws Exception
	{
		setName("ControlMessageServer");
		serverSocket = new ServerWebsocket(InetAddress.getByName(bindIp), bindPort, HeartBeatConstant.sslConfiguration);
		serverSocket.bind();
		controlMessageReceivers = new CopyOnWriteArrayList<>();
		this.abstractHeartBeatManager = abstractHeartBeatManager;
	}

	@Override
	public void run()
	{
		running = true;
		logger.info("{} started at: {}", getName(), serverSocket.getLocalSocketAddress().toString());
		while (running)
		{
			try
			{
				SSLSocket socket = serverSocket.accept();
				InetAddress remoteAddress = socket.getInetAddress();
				// only the configured remote peer may connect
				if (!remoteAddress.getHostAddress().equals(HeartBeatConstant.remoteIP))
				{
					// A rejected socket is closed before any TLS handshake takes place.
					socket.close();
					continue;
				}
				socket.startHandshake();
				ControlMessageReceiver controlMessageReceiver = new ControlMessageReceiver(socket, this, abstractHeartBeatManager);
				controlMessageReceiver.start();
				controlMessageReceivers.add(controlMessageReceiver);
			} catch (Exception e)
			{
				// Closing the server socket in shutdown makes accept throw, and that exception is
				// not logged because running is already false.
				if (running)
					logger.error("Exception in {}", getName(), e);
			}
		}
	}

	public void onReceiverStopped(ControlMessageReceiver controlMessageReceiver)
	{
		// A report that arrives after shutdown has begun is ignored, so stopping the server never
		// triggers the slave-shutdown notices.
		if (controlMessageReceiver != null && running)
		{
			controlMessageReceivers.remove(controlMessageReceiver);
			if (controlMessageReceiver.isRunning())
				controlMessageReceiver.shutDown();
			if (controlMessageReceivers.isEmpty())
			{
				abstractHeartBeatManager.onSlaveShutdown();
				AbstractHeartBeatManager.getQueueManager().onSlaveShutdown();
			}
			
		}
	}

	public void sendShutdownMessageToRemote()
	{
		// The loop stops at the first receiver whose send reports success, so the message goes out
		// over at most one connection.
		for (ControlMessageReceiver controlMessageReceiver : controlMessageReceivers)
			if (controlMessageReceiver.sendShutdownMessageToRemote())
				break;
	}

	public boolean slaveNotConnected()
	{
		return controlMessageReceivers.isEmpty();
	}

	public void onSlaveShutdown()
	{
		for (ControlMessageReceiver controlMessageReceiver : controlMessageReceivers)
			controlMessageReceiver.shutDown();
		controlMessageReceivers.clear();
	}

	public void shutdown()
	{
		long time = System.currentTimeMillis();
		running = false;
		for (ControlMessageReceiver controlMessageReceiver : controlMessageReceivers)
			controlMessageReceiver.shutDown();
		try
		{
			serverSocket.close();
		} catch (Exception e)
		{
		}
		logger.warn("{} stopped successfully. Time required: {} ms.", getName(), (System.currentTimeMillis() - time));
	}
}
