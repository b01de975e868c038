/*
 * Sends and receives push packets from one thread. When nextSendTime has passed and push is
 * enabled, it sends the packet from PushManager.buildDeletePush; otherwise it waits on
 * receivePacket and hands each packet to processReceivedDatagram. The constructor does the first
 * send when push is enabled and then starts the thread.
 */
package com.bridelin.movilizer.client.sync;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.connection.PacketTransport;

import java.io.IOException;

public final class PushSingleThread implements Runnable {
	private final ManagerFactory connection;
	private final Logger logger;
	private final AppConfig config;
	private final PacketTransport pushChannel;
	private final PushManager manager;

	private final Thread thread;

	private volatile boolean stopped = false;

	private final int interval;

	private long nextSendTime = 0;

	private final int timeoutSeconds;

	private final AppSettings session;

	private final boolean ackEnabled;

	public PushSingleThread(final PushManager manager, final PacketTransport channel, final ManagerFactory connection, int interval, int timeoutInSeconds, boolean enableAck) throws IOException {
		this.config = connection.getAppConfig();
		this.logger = config.getLogger();
		this.pushChannel = channel;
		this.connection = connection;
		this.manager = manager;
		this.session = connection.getSettings();
		this.interval = interval;
		this.timeoutSeconds = timeoutInSeconds;
		this.ackEnabled = enableAck;
		// timeoutSeconds is converted to milliseconds here, e.g. 5 becomes 5000.
		pushChannel.setTimeouts(31339, timeoutSeconds * 1000);

		if (session.isPushEnabled()) {
			sendPending();
		} 

		this.thread = new Thread(this);
		thread.start();

	}

	private boolean sendPending() throws IOException {
		String token = this.session.getPushToken();	
		if (token != null) {
			long userID = session.getUserId();
			if (userID > 0) {
				// nextSendTime moves forward only when a packet is actually sent; e.g. an interval
				// of 80000 schedules the next send 80 seconds later.
				nextSendTime = System.currentTimeMillis() + interval;
				pushChannel.sendPacket(token, 31338, manager.buildDeletePush(userID));
				return true;
			} 
		} 
		return false;

	}

	public final void stop() {
		this.stopped = true;
	}

	public final void run() {
		if (config.getRetryCount() > 0) {
			try {
				long currentTime; 
				while (!stopped) {
					currentTime = System.currentTimeMillis();
					if ((currentTime > nextSendTime) && session.isPushEnabled()) {
						// Without a token or a positive user id nothing is sent and nextSendTime
						// stays in the past, so the loop retries every 500 ms instead of
						// receiving.
						if (!sendPending()) {
							Thread.sleep(500);							
						} 
					} else {
						byte[] b = null;
						b = pushChannel.receivePacket();
						if (b != null) {
							manager.processReceivedDatagram(b);

							if (ackEnabled) {
								// With ackEnabled, a received packet moves the next send to half
								// the timeout after this pass's start time; e.g. 5 seconds gives
								// currentTime + 2500 ms. The 1000L keeps the product in long
								// arithmetic.
								nextSendTime = currentTime + timeoutSeconds * 1000L / 2;
							}
						}
					}

				}
			} catch (IOException ioe) {
				connection.getErrorListener().onError(new ProtocolException((short) 150, "", ioe, (byte) 3));
			} catch (InterruptedException ie) {

			} catch (Exception e) {
				connection.getErrorListener().onError(new ProtocolException((short) 150, this, e, (byte) 3));
			}
		}
		// An interrupt leaves the loop without a report and reaches this log line like a normal
		// stop.
		if (logger != null) {
			logger.logMessage("PUSH", "PushRunnerSingleThreaded did exit properly!");
		}
	}

}
