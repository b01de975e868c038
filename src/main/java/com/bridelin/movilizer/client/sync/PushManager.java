/*
 * Sets up push over a packet transport and decodes and builds push packets. The constructor picks
 * the mode from config.getRetryCount(). Mode 1 starts a PushSingleThread that both sends and
 * receives, mode 2 starts a separate PushReceiver and PushSender, and zero or less starts nothing.
 * The workers hand each received packet to processReceivedDatagram, which decrypts it and passes
 * movelet and delete records to the list manager; the senders send the packet buildDeletePush
 * builds. exit stops whichever workers exist and resets the transport.
 */
package com.bridelin.movilizer.client.sync;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.Lifecycle;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.connection.PacketTransport;
import com.bridelin.movilizer.client.connection.StreamChannel;
import com.bridelin.serial.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PushManager implements Lifecycle {
	private final ManagerFactory connection;

	private final Logger logger;
	private final CoreContext transport;

	private final AppConfig config;
	private final AppSettings session;

	private final PacketTransport udpConnectSpi;
	private final StreamChannel httpConnectSpi;

	private PushReceiver receiver;
	private PushSender sender;
	private PushSingleThread singleThreadPusher;

	public PushManager(final ManagerFactory connection) {
		this.config = connection.getAppConfig();
		this.logger = config.getLogger();
		connection.getDataAccess();
		this.connection = connection;

		connection.getErrorListener();

		transport = connection.getSpiFactory();

		session = connection.getSettings();


		this.httpConnectSpi = transport.getSettings();
		this.udpConnectSpi = transport.getSync();

		// Missing transports are rejected only when a logger is configured.
		if (logger != null) {
			if (this.httpConnectSpi == null) {
				throw new IllegalArgumentException("_httpConnectSPI is null");
			}
			if (this.udpConnectSpi == null) {
				throw new IllegalArgumentException("_udpConnectSPI is null");
			}
		}

		int pushMode = config.getRetryCount();

		try {
			// Because the switch runs inside the try, a mode above zero other than 1 or 2, or any
			// failure while creating workers, leaves the constructor as ProtocolException 154.
			if (pushMode > 0) {
				switch (pushMode) {
				case 1:
					// 80000 is the gap in milliseconds between sends, and 5 is the timeout in
					// seconds that PushSingleThread converts to milliseconds.
					this.singleThreadPusher = new PushSingleThread(this, udpConnectSpi, connection, 80000, 5, false);
					this.receiver = null;
					this.sender = null;
					break;
				case 2:
					udpConnectSpi.setTimeouts(31339, 5000);
					this.singleThreadPusher = null;
					this.receiver = new PushReceiver(this, udpConnectSpi, connection, false);
					this.sender = new PushSender(this, udpConnectSpi, connection, 80000);
					break;
				default:
					throw new IllegalStateException("Illegal includePushType configured: " + pushMode);
				}

			}
		} catch (Exception e) {
			throw new ProtocolException((short) 154, this, e);
		}
	}

	// each message is closed by its own type plus one
	private static void checkSequence(int prevSeq, int seq) {
		// Fails with ProtocolException 153 carrying both numbers, e.g. "58/56" when a movelet
		// record closes with 58.
		if (prevSeq != (seq + 1)) {
			throw new ProtocolException((short) 153, prevSeq + "/" + seq);
		} 
	}

	public final void processReceivedDatagram(byte[] bodyStream) {
		try {
			ByteArrayInputStream bas1 = new ByteArrayInputStream(bodyStream);
			DataInput di1 = new DataInputStream(bas1);

			// the body is decoded with the key that precedes it
			byte[] keyRSA = Serializer.readBytes(di1);
			byte[] keyEnc = Serializer.readBytes(di1);
			// Only the two byte arrays are read from the outer packet; every record comes from the
			// decrypted payload.
			byte[] decrypted = connection.crypt(keyEnc, keyRSA);

			ByteArrayInputStream bas2 = new ByteArrayInputStream(decrypted);
			DataInput di2 = new DataInputStream(bas2);

			int seq;

			boolean moreRecords = true;
			// Records follow one another until a verb other than 56 or 10 appears, which ends
			// parsing without an error.
			while (moreRecords) {
				int verb = Serializer.readUnsignedByte(di2);

				switch (verb) {
				case 56:
					byte pushFlag = di2.readByte();
					byte[] pushKey = Serializer.readBytes(di2);
					byte[] pushValue = Serializer.readBytes(di2);
					int syncPriority = Serializer.readUnsignedByte(di2);
					long moveletID = di2.readLong();

					byte[][] keyedValues = null;
					byte[] keys = null;

					// The count is a signed short, so a negative count makes the array allocation
					// throw, and the catch below drops the datagram.
					short answers = di2.readShort();
					keys = new byte[answers];
					keyedValues = new byte[answers][];
					for (int i = 0; i < answers; i++) {
						keys[i] = di2.readByte();
						keyedValues[i] = Serializer.readBytes(di2);
					}
					byte trailerFlag = di2.readByte();
					byte[] trailerData = Serializer.readBytes(di2);

					seq = Serializer.readUnsignedByte(di2);
					// A movelet record must close with 57.
					checkSequence(seq, 56);

					if (logger != null) {
						logger.logMessage("PUSH", "Received Movelet push: moveletId=" + moveletID + " syncPrio=" + syncPriority);
					}

					// Records with priority 0 or priority 3 are read and logged but not stored.
					if ((syncPriority > 0) && (syncPriority != 3)) {

						connection.getListManager().putMovelet(syncPriority, moveletID, keys, keyedValues, trailerFlag, trailerData, pushFlag, pushKey, pushValue);
					} 

					break; 
				case 10:
					long moveletId = di2.readLong();

					seq = Serializer.readUnsignedByte(di2);
					checkSequence(seq, 10);

					if (logger != null) {
						logger.logMessage("PUSH", "Received Delete push: moveletId=" + moveletId);
					}
					// Removal happens only after the closing byte checks out, so a record with a
					// wrong sequence byte removes nothing.
					connection.getListManager().removeMovelet(moveletId);

					break; 
				default:
					moreRecords = false;
					break;
				}
			}
		} catch (Exception e) {
			// A failure stops parsing at that record. Records already handed to the list manager
			// stay applied, and the error goes to the error listener rather than to the caller.
			connection.getErrorListener().onError(new ProtocolException((short) 157, "Exception in processReceivedDatagram", e, (byte) 3));
		}

	}

	public byte[] buildDeletePush(long moveletId) throws IOException {

		ByteArrayOutputStream bas1 = new ByteArrayOutputStream();
		DataOutput body1 = new DataOutputStream(bas1);

		// The verb and movelet id stay unencrypted; only the profile id, install id and current
		// time are passed to crypt along with the device id bytes.
		Serializer.writeUnsignedByte(10, body1);
		body1.writeLong(moveletId);

		ByteArrayOutputStream bas3 = new ByteArrayOutputStream();
		DataOutput body3 = new DataOutputStream(bas3);

		body3.writeInt(this.session.getProfileId());

		body3.writeInt(this.session.getInstallId());

		body3.writeLong(this.config.currentTime());

		byte[] remainder = bas3.toByteArray();

		byte[] keyRSA = connection.getDeviceIdBytes();
		Serializer.writeBytes(keyRSA, body1);

		byte[] encrypted = connection.crypt(remainder, keyRSA);
		Serializer.writeBytes(encrypted, body1);

		Serializer.writeUnsignedByte(255, body1);
		return bas1.toByteArray();
	}

	@Override
	public final void exit() {
		// stop only sets each worker's flag, so a worker leaves its loop once its current receive
		// or sleep returns.
		if (this.singleThreadPusher != null) {
			this.singleThreadPusher.stop();
		}
		if (this.receiver != null) {
			this.receiver.stop();
		}
		if (this.sender != null) {
			this.sender.stop();
		}
		try {
			// A reset failure is reported only when a logger is configured.
			udpConnectSpi.reset();
		} catch (Exception e) {
			if (logger != null) {
				connection.getErrorListener().onError(new ProtocolException((short) 156, "Exception upon calling terminate", e, (byte) 3));
			}
		}
	}

	@Override
	public final void restart() {
	}

}
