/*
 * Sends the packet built by PushManager.buildDeletePush for the current user to the push token,
 * first while constructed and then from its own thread, keeping sends at least interval
 * milliseconds apart.
 */
package com.bridelin.movilizer.client.sync;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.connection.PacketTransport;

import java.io.IOException;

public final class PushSender implements Runnable {
	private final ManagerFactory connection;
	private final Logger logger;
	private final AppConfig config;
	private final PacketTransport pushChannel;
	private final PushManager manager;

	private final Thread thread;
	private volatile boolean stopped = false;

	private final int interval;

	private long nextSendTime = 0;

	private final AppSettings session;

	public PushSender(final PushManager manager, final PacketTransport channel, final ManagerFactory connection, int interval) throws IOException {
		this.config = connection.getAppConfig();
		this.logger = config.getLogger();
		this.pushChannel = channel;
		this.connection = connection;
		this.session = connection.getSettings();
		this.manager = manager;
		this.interval = interval;
		// The first send happens here because nextSendTime starts at 0; an IOException leaves the
		// constructor before the thread starts.
		sendIfDue();
		this.thread = new Thread(this);
		thread.start();
	}

	private void sendIfDue() throws IOException {
		long currentTime = System.currentTimeMillis();

		// With interval 80000, a send at time t makes the next one possible only after t + 80000.
		// A missing token or a user id of zero leaves nextSendTime unchanged, so the send is tried
		// again on the next poll.
		if ((currentTime > nextSendTime) && session.isPushEnabled()) {
			String token = this.session.getPushToken();	
			if (token != null) {
				long userID = session.getUserId();
				if (userID > 0) {
					nextSendTime = currentTime + interval;
					pushChannel.sendPacket(token, 31338, manager.buildDeletePush(userID));
				} 
			} 
		}
	}

	public final void stop() {
		this.stopped = true;
	}

	public final void run() {
		if (config.getRetryCount() > 0) {
			try {
				while (!stopped) {
					sendIfDue();
					// Because the loop polls every 5000 ms, a due send can go out up to about five
					// seconds late.
					Thread.sleep(5000L);
				}

			} catch (IOException ioe) {
				connection.getErrorListener().onError(new ProtocolException((short) 152, "", ioe, (byte) 3));
			} catch (InterruptedException ie) {
				// An interrupt is reported only when a logger is configured; either way the thread
				// stops sending.
				if (logger != null) {
					connection.getErrorListener().onError(new ProtocolException((short) 152, "", ie, (byte) 3));
				}

			} catch (Exception e) {
				connection.getErrorListener().onError(new ProtocolException((short) 152, this, e, (byte) 3));
			}
		}
		if (logger != null) {
			logger.logMessage("PUSH", "PushRunnerSender did exit properly!");
		}
	}

}
