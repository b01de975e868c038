/*
 * Runs a thread, started by the constructor, that keeps reading packets from the push channel and
 * passes each one to PushManager.processReceivedDatagram until stop is called or an exception ends
 * the loop.
 */
package com.bridelin.movilizer.client.sync;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.connection.PacketTransport;

import java.io.IOException;

public final class PushReceiver implements Runnable {
	private final ManagerFactory connection;
	private final Logger logger;
	private final PacketTransport pushChannel;
	private final PushManager manager;

	private final AppConfig config;

	private final Thread thread;
	/**
	 * Volatile because stop writes it from another thread while run reads it.
	 */
	private volatile boolean stopped = false;

	private final AppSettings session;

	private final boolean ackEnabled;

	public PushReceiver(final PushManager manager, final PacketTransport channel, final ManagerFactory connection, boolean enableAck) {
		this.config = connection.getAppConfig();
		this.logger = config.getLogger();
		this.pushChannel = channel;
		this.connection = connection;
		this.session = connection.getSettings();
		this.manager = manager;
		this.ackEnabled = false;
		this.thread = new Thread(this);
		thread.start();
	}

	public final void stop() {
		this.stopped = true;
	}

	public final void run() {
		// A mode of 0 or below skips the loop, so the thread only logs and exits.
		if (config.getRetryCount() > 0) {
			try {
				while (!stopped) {
					byte[] b = null;
					b = pushChannel.receivePacket();
					// A null packet is skipped and the loop reads again.
					if (b != null) {
						// Parse errors are reported inside processReceivedDatagram and do not end
						// this loop; an IOException from the channel does.
						manager.processReceivedDatagram(b);

						if (ackEnabled) {
							String token = this.session.getPushToken();	
							if (token != null) {
								long userID = session.getUserId();
								if (userID > 0) {
									pushChannel.sendPacket(token, 31338, manager.buildDeletePush(userID));
								} 
							} 

						}
					}
				}
			} catch (IOException ioe) {
				// Either kind of error ends this thread's loop after it is reported.
				connection.getErrorListener().onError(new ProtocolException((short) 157, "", ioe, (byte) 3));
			} catch (Exception e) {
				connection.getErrorListener().onError(new ProtocolException((short) 151, this, e));
			}
		}
		if (logger != null) {
			logger.logMessage("PUSH", "PushRunnerReceiver did exit properly!");
		}
	}

}
