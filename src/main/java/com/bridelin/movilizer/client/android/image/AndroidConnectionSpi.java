/*
 * Gives callers numbered access to up to four open connections of different kinds. open builds an
 * HTTP, Bluetooth, socket, location, file stream or activity-launching connection from a protocol
 * ID and stores it in a slot. The read, write, size and close methods then address that slot by
 * the same connection ID. getName reads one text line per call and keeps a per-slot flag so that a
 * CR LF pair split across two calls counts as one break. select empties one slot and reset empties
 * all of them, while loadTable and contains work from a protocol or URL and use no slot.
 */
package com.bridelin.movilizer.client.android.image;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.link.stream.Connection;
import com.bridelin.movilizer.client.android.link.stream.bluetooth.BluetoothConnection;
import com.bridelin.movilizer.client.android.link.stream.bluetooth.BluetoothDiscovery;
import com.bridelin.movilizer.client.android.link.stream.bluetooth.BluetoothEnableThread;
import com.bridelin.movilizer.client.android.link.stream.bluetooth.DiscoveryThread;
import com.bridelin.movilizer.client.android.link.stream.file.FileStreamConnection;
import com.bridelin.movilizer.client.android.connection.http.HttpConnection;
import com.bridelin.movilizer.client.android.connection.http.HttpStatusException;
import com.bridelin.movilizer.client.android.connection.socket.SocketConnection;
import com.bridelin.movilizer.client.android.location.LocationFinder;
import com.bridelin.movilizer.client.android.util.Pauser;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.connection.ServerEndpoint;
import com.bridelin.movilizer.client.core.settings.ConnectionSettings;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.bluetooth.BluetoothAddress;
import com.bridelin.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Hashtable;
import java.util.List;

public final class AndroidConnectionSpi implements ConnectionSettings {
	/**
	 * Protocol IDs reported by listIds. Each one has a branch in open, and loadTable accepts only
	 * 2 and 8 of them.
	 */
	private static final short[] supportedProtocols = new short[] { 9, 2, 8, 5, 0, 1, 3 };

	private Logger logger;
	private ActivityHelper application;
	/**
	 * Four slots indexed by connection ID, so valid IDs are 0 to 3. open fills a slot and select
	 * sets it back to null.
	 */
	private Connection[] connections;
	private LocationManager locationManager;
	private Context context;
	private AppConfig config;
	private String sourceTag;
	/**
	 * Per slot, true when the previous getName call ended on CR, so that a LF arriving first in
	 * the next call is dropped instead of ending an empty line.
	 */
	private boolean[] skipLineFeed;

	public AndroidConnectionSpi(ActivityHelper activityHelper, AppConfig appConfigHandler, String sourceTag) {
		this.context = activityHelper.getContext();
		this.application = activityHelper;
		this.config = appConfigHandler;
		this.logger = this.config.getLogger();
		// Four slots, the same number that count returns. The skipLineFeed array below takes its
		// length from this one.
		this.connections = new Connection[4];
		this.skipLineFeed = new boolean[this.connections.length];
		// Cached location service that open passes to LocationFinder.
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		this.sourceTag = sourceTag;
	}

	/**
	 * Reads bytes from the slot's input stream up to CR, LF or end of stream and decodes them with
	 * the named charset. A blank, illegal or unsupported charset name falls back to the platform
	 * default. Terminators are not part of the result. Example: for input "ab\r\ncd", the first
	 * call returns "ab" and sets the skip flag; the second call reads the LF, drops it and returns
	 * "cd". A null stream, or an immediate end of stream, yields an empty string.
	 */
	@Override
	public final String getName(short connectionID, String charsetName) throws IOException {
		if (this.logger != null)
			this.logger.logMessage("ANDROID-MOD-SPI", "Request to read a line of text from connection: " + connectionID);

		if (connectionID < 0) {
			throw new RuntimeException("Client tries to readTextLine from a connection that was not successfully established");
		} else {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			InputStream connectionInputStream = this.connections[connectionID].getInputStream();

			try {
				int currentByte;

				do {
					// A null stream and end of stream both stop the loop, and the bytes collected
					// so far are returned.
					if (connectionInputStream == null || (currentByte = connectionInputStream.read()) < 0) {
						break;
					}

					// Only the first byte after a CR is checked, and the flag is cleared whatever
					// that byte is.
					if (this.skipLineFeed[connectionID]) {
						this.skipLineFeed[connectionID] = false;
						if ((char) currentByte == '\n')
							continue;
					}

					if ((char) currentByte == '\n' || (char) currentByte == '\r') {
						// Only CR sets the flag, so "\r\n" is a single break. "a\n\rb" gives three
						// lines over three calls: "a", "" and "b".
						this.skipLineFeed[connectionID] = (char) currentByte == '\r';
						if (this.logger != null)
							this.logger.logMessage("ANDROID-MOD-SPI", "readTextLine finished");
						break;
					}

					if (this.logger != null)
						this.logger.logMessage("ANDROID-MOD-SPI", "readTextLine read char: " + (char) currentByte);
					outputStream.write((byte) currentByte);
				} while (true);

				Charset charset;

				try {
					if (StringUtils.isBlank(charsetName))
						charset = Charset.defaultCharset();
					else {
						charset = Charset.forName(charsetName);
					}
				} catch (IllegalCharsetNameException e) {
					charset = Charset.defaultCharset();
				} catch (UnsupportedCharsetException e) {
					charset = Charset.defaultCharset();
				}

				// A fresh decoder reports malformed input by throwing a CharacterCodingException.
				// That is an IOException, which the catch below turns into a RuntimeException.
				CharsetDecoder decoder = charset.newDecoder();
				CharBuffer charBuffer = decoder.decode(ByteBuffer.wrap(outputStream.toByteArray()));

				if (this.logger != null)
					this.logger.logMessage("ANDROID-MOD-SPI", "readTextLine finished: " + charBuffer.toString());

				return charBuffer.toString();
			} catch (IOException e) {
				throw new RuntimeException(
						"An exception occured during the attempt to read data via MEL from a connection",
						e);
			} finally {
				// Only the local byte buffer is closed here; the connection's input stream stays
				// open for later reads.
				outputStream.close();
			}
		}
	}

	@Override
	public final void reset() {
		// Closes every slot in order. An exception from one slot does not stop the loop; the first
		// one is rethrown after all slots were closed.
		RuntimeException firstFailure = null;
		// Walks IDs 0 to 3, so select only logs the slots that are already null.
		for (short currentConnectionID = 0; currentConnectionID < this.connections.length; currentConnectionID++) {
			try {
				this.select(currentConnectionID);
			} catch (RuntimeException e) {
				if (firstFailure == null)
					firstFailure = e;
			}
		}
		if (firstFailure != null)
			throw firstFailure;

	}

	@Override
	public final void select(short connectionID) {
		// An empty slot is only logged. Otherwise the finally block always clears the slot, even
		// when close throws, so the ID can be opened again.
		if (this.connections[connectionID] == null) {
			if (this.logger != null)
				this.logger.logMessage("ANDROID-MOD-SPI", "Closing connection: " + connectionID + " connection is null");
		} else {
			try {
				if (this.logger != null)
					this.logger.logMessage("ANDROID-MOD-SPI", "Closing connection with connectionID: " + connectionID);
				// Bluetooth connections block the calling thread for 5 seconds before close.
				if (this.connections[connectionID] instanceof BluetoothConnection)
					Pauser.pause(5000L);
				// Any exception from the pause or the close, checked or not, is wrapped as a
				// RuntimeException that names the ID.
				this.connections[connectionID].close();
			} catch (Exception e) {
				throw new RuntimeException(
						"An exception occured during closing of connection " + connectionID + " by MEL", e);
			} finally {
				this.connections[connectionID] = null;
			}
		}

	}

	/**
	 * Creates the connection for protocolID, calling connect where that type needs it, and only
	 * then stores it in slot connectionID. If any step throws, the slot keeps its previous value.
	 * mode, serverEndpoint and options reach only the constructors that take them. Unknown
	 * protocol IDs throw IllegalArgumentException.
	 */
	@Override
	public final void open(short protocolID, short mode, String URL, short connectionID, ServerEndpoint serverEndpoint, Hashtable options) {
		Connection currentConnection = null;

		if (this.logger != null)
			this.logger.logMessage("ANDROID-MOD-SPI", "ConnectModule with connectionID: " + connectionID + " , protocol: " + protocolID + " URL: " + URL);

		switch (protocolID) {
			// Cases 0 and 1 differ only in the last HttpConnection argument. A HttpStatusException
			// adds its message to the wrapper text, while any other exception is wrapped with the
			// URL alone.
			case 0:
				if (this.logger != null)
					this.logger.logMessage("ANDROID-MOD-SPI", "Request to open an HTTP connection");

				try {
					if (this.logger != null)
						this.logger.logMessage("ANDROID-MOD-SPI", " # opening connection to: " + URL);
					currentConnection = new HttpConnection(this.config, mode, URL, serverEndpoint, options, false);
				} catch (HttpStatusException e) {
					throw new RuntimeException(
							"Could not open a HTTP(S) connection via MEL to URL: " + URL + " ( " + e.getMessage()
									+ ")",
							e);
				} catch (Exception e) {
					throw new RuntimeException("Could not open a HTTP(S) connection via MEL to URL: " + URL, e);
				}
				break;
			case 1:
				if (this.logger != null)
					this.logger.logMessage("ANDROID-MOD-SPI", "request to open an HTTP connection");

				try {
					if (this.logger != null)
						this.logger.logMessage("ANDROID-MOD-SPI", " # opening connection to: " + URL);
					currentConnection = new HttpConnection(this.config, mode, URL, serverEndpoint, options, true);
				} catch (HttpStatusException e) {
					throw new RuntimeException(
							"Could not open a HTTP(S) connection via MEL to URL: " + URL + " ( " + e.getMessage()
									+ ")",
							e);
				} catch (Exception e) {
					throw new RuntimeException("Could not open a HTTP(S) connection via MEL to URL: " + URL, e);
				}
				break;
			case 2:
				if (this.logger != null) {
					this.logger.logMessage("ANDROID-MOD-SPI", "request to open a Bluetooth connection");
				}

				try {
					// Looper.prepare throws if this thread already has a Looper, so it is only
					// called when the thread has none yet.
					if (Looper.myLooper() == null)
						Looper.prepare();
					// Returns null on a device without Bluetooth hardware.
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter == null) {
						throw new RuntimeException(
								"No bluetooth adapter available - could not open a Bluetooth connection via MEL to address: "
										+ URL);
					}

					// When the adapter is off, a separate thread asks for it to be enabled and
					// this thread spins until that thread reports it is finished. A refusal ends
					// in an exception.
					if (!adapter.isEnabled()) {
						BluetoothEnableThread enabler = new BluetoothEnableThread(this.context, this.application);
						enabler.start();

						// busy-wait until the user has answered the enable request
						while (!enabler.isFinished()) {
							;
						}

						if (!enabler.isSuccessful()) {
							throw new RuntimeException(
									"Bluetooth adapter not enabled - could not open a Bluetooth connection via MEL to address: "
											+ URL);
						}
					}

					BluetoothAddress address;
					try {
						// The URL is parsed as a Bluetooth address, and formatMac reformats it
						// with colons before the connection is made.
						address = new BluetoothAddress(URL);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}

					currentConnection = new BluetoothConnection(adapter, address.formatMac(":", true));
					((BluetoothConnection) currentConnection).connect();
				} catch (Exception e) {
					throw new RuntimeException("Could not open a Bluetooth connection via MEL to address: " + URL, e);
				}
				break;
			case 3:
				if (this.logger != null)
					this.logger.logMessage("ANDROID-MOD-SPI", "request to open a Socket connection");

				try {
					// SocketConnection reports every failure as a plain Exception, wrapped here.
					currentConnection = new SocketConnection(URL, options);
					((SocketConnection) currentConnection).connect();
				} catch (Exception e) {
					throw new RuntimeException("Could not open a Socket connection via MEL to address: " + URL, e);
				}
				break;
			case 5:
				try {
					// The GPS check uses a freshly fetched LocationManager, while LocationFinder
					// gets the one cached in the constructor. Both come from the same system
					// service.
					LocationManager manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
					boolean hasGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					currentConnection = new LocationFinder(this.locationManager, -1L, hasGPS);
					// Waits one second after creating the finder, before the slot is filled.
					Pauser.pause(1000L);
					// This break inside the try leaves the switch only on success. The catch
					// rethrows, so control never falls through into case 8.
					break;
				} catch (Exception e) {
					throw new RuntimeException("Could not open a GPS connection via MEL to address: ", e);
				}
			case 8:
				try {
					// Opened with the given mode and with the sourceTag given to this object's
					// constructor.
					currentConnection = new FileStreamConnection(URL, mode, this.sourceTag);
					break;
				} catch (Exception e) {
					throw new RuntimeException("Could not process: " + URL + " - " + mode, e);
				}
			// Starts an activity rather than opening a stream. currentConnection stays null in
			// this branch, so the slot is set to null after the activity starts.
			case 9:
				try {
					String packageName = null;
					String intentUrl;
					// Any URL that does not start with "exec:" is rejected.
					if (!URL.startsWith("exec:")) {
						throw new RuntimeException("Invalid Exec URL:" + URL);
					}

					// "exec:%<package>%<url>" names a package to look up in the market if no activity handles the url
					if (URL.startsWith("exec:%")) {
						// The package name is the text between the first and second percent signs,
						// and the intent URL is everything after the second. Example: for
						// "exec:%pkg%scheme:data", indexOf("%", 7) is 9, giving package "pkg" and
						// intent URL "scheme:data". Without the leading percent sign,
						// "exec:tel:123" gives "tel:123".
						packageName = URL.substring(6, URL.indexOf("%", 7));
						intentUrl = URL.substring(URL.indexOf("%", 7) + 1);
					} else {
						intentUrl = URL.substring(5);
					}

					if (this.logger != null)
						this.logger.logMessage("ANDROID-MOD-SPI", "connectModule:start andoid activity with intent url: " + intentUrl);

					Uri uri = Uri.parse(intentUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// startActivity requires FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PackageManager packageManager = this.context.getPackageManager();
					List resolvingActivities = packageManager.queryIntentActivities(intent, 0);
					// Asks the package manager which activities can handle the VIEW intent. If
					// none is found, a market details intent replaces it when a package name was
					// given; otherwise the call fails.
					boolean isIntentSafe = resolvingActivities.size() > 0;
					if (!isIntentSafe) {
						if (packageName == null) {
							throw new RuntimeException(
									"No valid activity nore application package name found for url " + intentUrl);
						}

						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(new StringBuilder().append("market://details?id=").append(packageName).toString()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}

					try {
						this.context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						throw new RuntimeException(
								"Could not start activity for url: \'" + intentUrl + "\'. Activity not found.", e);
					}
					break;
				} catch (Throwable e) {
					throw new RuntimeException("Could not process: " + URL + " - " + mode, e);
				}
			default:
				throw new IllegalArgumentException("ConnectModule: protocol not supported in peripheral access");
		}

		if (this.logger != null) {
			this.logger.logMessage("ANDROID-MOD-SPI", " added connection: " + connectionID);
		}

		// Runs only when the switch completed without throwing, and replaces whatever the slot
		// held.
		this.connections[connectionID] = currentConnection;
		// Clears a CR flag left by the slot's previous connection, so the first LF from the new
		// stream is not dropped.
		this.skipLineFeed[connectionID] = false;
	}

	/**
	 * Writes the whole array and flushes it. A null output stream is skipped silently. A failure
	 * becomes a RuntimeException that carries only the original message, not the cause.
	 */
	@Override
	public final void store(short connectionID, byte[] data) {
		if (this.logger != null)
			this.logger.logMessage("ANDROID-MOD-SPI", "request to write binary data (\"" + data + "\") to connection: " + connectionID);

		if (connectionID < 0) {
			throw new RuntimeException("Client tries to writeBinary (\"" + data + "\") to a connection that was not successfully established");
		} else {
			try {
				OutputStream outputStream = this.connections[connectionID].getOutputStream();
				if (outputStream != null) {
					outputStream.write(data, 0, data.length);
					outputStream.flush();
				}
			} catch (Exception e) {
				throw new RuntimeException(
						"An exception occured during the attempt to write binary data via MEL to a connection: "
								+ e.getMessage());
			}

			if (this.logger != null)
				this.logger.logMessage("ANDROID-MOD-SPI", "wrote binary data (\"" + data + "\") to connection: " + connectionID);

		}
	}

	/**
	 * Reports whether url names a directory, using FileStreamConnection. No slot is used.
	 */
	@Override
	public final boolean contains(String url) {
		boolean resourceExists = (new FileStreamConnection(url, this.sourceTag)).isDirectory();
		return resourceExists;
	}

	/**
	 * Protocol 2 runs Bluetooth discovery on a DiscoveryThread, waits until that thread ends and
	 * returns the devices the finder collected. Protocol 8 lists the entries under URL, and any
	 * failure there gives an empty table. Any other ID throws.
	 */
	@Override
	public final Hashtable loadTable(short protocolID, String URL) {
		if (this.logger != null)
			this.logger.logMessage("ANDROID-MOD-SPI", "Request to discover bluetooth devices");

		Hashtable resultHashtable = null;
		switch (protocolID) {
			case 2:
				try {
					BluetoothDiscovery finder = new BluetoothDiscovery(this.context, this.application, this.config);
					if (this.logger != null)
						this.logger.logMessage("ANDROID-MOD-SPI", "Done with dynamic loading of device finder class");
					DiscoveryThread discoveryThread = new DiscoveryThread(finder);
					discoveryThread.start();
					if (this.logger != null)
						this.logger.logMessage("ANDROID-MOD-SPI", "BLUETOOTH DISCOVERY STARTED");

					// The empty loop keeps the calling thread spinning until discovery ends, so
					// getDevices is read only after the finder is done.
					while (discoveryThread.isAlive()) {}

					resultHashtable = finder.getDevices();
				} catch (Exception e) {
					throw new RuntimeException("An exception occured during bluetooth device discovery by MEL.", e);
				}
				break;
			case 8:
				try {
					resultHashtable = (new FileStreamConnection(URL, this.sourceTag)).listEntries();
				} catch (Exception e) {
					resultHashtable = new Hashtable();
				}
				break;
			default:
				throw new RuntimeException(
						"On this platform you can only execute a discoveyr call with protocols btspp:// and file://");
		}

		return resultHashtable;
	}

	/**
	 * Reads the slot's input stream byte by byte until end of stream and returns everything read.
	 * Any failure, including a null stream, is wrapped with the connection ID.
	 */
	@Override
	public final byte[] load(short connectionID) {
		if (this.logger != null)
			this.logger.logMessage("ANDROID-MOD-SPI", "request to read all text from connection: " + connectionID);

		if (connectionID < 0) {
			throw new RuntimeException("Client tries to readTextAll from a connection that was not successfully established");
		} else {
			try {
				if (this.logger != null)
					this.logger.logMessage("ANDROID-MOD-SPI", "opening stream for reading");
				InputStream inputStream = this.connections[connectionID].getInputStream();
				ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
				if (this.logger != null)
					this.logger.logMessage("ANDROID-MOD-SPI", "starting to read");

				int nextByte;
				while ((nextByte = inputStream.read()) != -1) {
					dataOutputStream.write(nextByte);
				}

				if (this.logger != null)
					this.logger.logMessage("ANDROID-MOD-SPI", "managed to read: " + new String(dataOutputStream.toByteArray()));
				return dataOutputStream.toByteArray();
			} catch (Exception e) {
				throw new RuntimeException("An exception occured during the attempt to read data via MEL from connection ID: " + connectionID, e);
			}
		}
	}

	/**
	 * Only reads, despite taking data. With a non-null data array it fills that same array in
	 * place and returns it; otherwise it reads to end of stream into a new array. A negative ID
	 * returns null, and a null stream returns an empty array.
	 */
	@Override
	public final byte[] storeAndLoad(short connectionID, byte[] data) {
		byte[] retVal = null;
		if (connectionID >= 0) {
			try {
				InputStream inputStream = this.connections[connectionID].getInputStream();
				if (data != null && inputStream != null) {
					// fill the given buffer, giving up after 5 seconds
					int totalNumOfBytesRead = 0;
					retVal = data;
					long startTime = System.currentTimeMillis();
					long timeIdled = 0L;

					// The 5000 ms limit is checked only between reads, so one blocking read can
					// run past it. Example: a 10-byte array filled by reads of 4 and 6 bytes
					// finishes after two rounds. At an early end of stream, the unfilled tail
					// keeps its old contents and no byte count is returned.
					while (totalNumOfBytesRead < retVal.length && timeIdled < 5000L) {
						int numOfBytesRead = inputStream.read(retVal, totalNumOfBytesRead, retVal.length - totalNumOfBytesRead);
						if (numOfBytesRead < 0) {
							break;
						}

						totalNumOfBytesRead += numOfBytesRead;
						timeIdled = System.currentTimeMillis() - startTime;
					}
				} else {
					int read;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					while (inputStream != null && (read = inputStream.read()) != -1) {
						buffer.write(read);
					}

					retVal = buffer.toByteArray();
				}
			} catch (Exception e) {
				throw new RuntimeException(
						"An exception occured during the attempt to read data via MEL from a connection");
			}
		}

		return retVal;
	}

	@Override
	public final short[] listIds() {
		// Returns the static array itself, so a change made by a caller is seen by every instance.
		return supportedProtocols;
	}

	@Override
	public final int count() {
		// Fixed at 4, matching the length of the connections array.
		return 4;
	}

	@Override
	public final int sizeOf(short connectionID) {
		try {
			// A negative ID gives -1 without touching a slot. An empty slot or a failing stream
			// raises the wrapped exception.
			return connectionID >= 0 ? this.connections[connectionID].getInputStream().available() : -1;
		} catch (Exception e) {
			throw new RuntimeException("Calling available on connection ID " + connectionID + " caused an exception. Please make sure you call available on open connections");
		}
	}
}
