/*
 * Wraps a DatagramSocket as a PacketTransport. setTimeouts opens a fresh socket with a read
 * timeout, sendPacket sends a byte array to a host, and receivePacket waits for one datagram and
 * returns its bytes. setTimeouts must run before the other two, since it creates the socket. reset
 * closes the socket and sets closed, and from then on receivePacket throws until setTimeouts opens
 * a new socket. Timeouts, and a socket closed during a read, come back as null instead of
 * exceptions.
 */
package com.bridelin.movilizer.client.android.image;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.connection.PacketTransport;

public final class UdpConnectSpi implements PacketTransport
{
	/**
	 * Receive buffer size in bytes; DatagramSocket.receive cuts a longer datagram down to this
	 * length.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 0x400;
	private static final int LOCAL_PORT = 0x7a6b;
	private static final int DESTINATION_PORT = 31338;
	private static final String CLASS_NAME = "AndroidUDPConnectSPI";
	private final Logger logger;
	/**
	 * Null until setTimeouts runs, and null again after reset; sendPacket and receivePacket
	 * dereference it without a check.
	 */
	private DatagramSocket socket;
	/**
	 * Set by reset and cleared when setTimeouts opens a new socket. While set, receivePacket
	 * throws instead of reading.
	 */
	private boolean closed;
	
	// ---------------------------------------------------------------------------------------------------------------------

	public UdpConnectSpi(final Logger logger)
	{
		this.socket = null;
		this.closed = false;
		this.logger = logger;
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	@Override
	public final void reset()
	{
		if(this.logger != null)
		{
			this.logger.logMessage(CLASS_NAME, "closing UDP Socket");
		}
		// Set before the socket is closed. A receive already blocked on another thread wakes with
		// SocketException and returns null, and any later call throws at once.
		this.closed = true;
		if(this.socket != null)
		{
			this.socket.close();
			// After nulling, a second reset skips the close.
			this.socket = null;
			if(this.logger != null)
			{
				this.logger.logMessage(CLASS_NAME, "UDP Socket closed");
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	@Override
	public final void setTimeouts(int connectTimeout, int sendReceiveTimeout) throws SocketException
	{
		// --- close a previously opened socket -----------------------------------------------------------------------------
		if(this.socket != null)
		{
			// Only one socket is kept open; a read blocked on the old one ends with
			// SocketException and returns null.
			this.socket.close();
		}
		if(this.logger != null)
		{
			this.logger.logMessage(CLASS_NAME, " setup UDP connection for local port: " + LOCAL_PORT + " / timeout: " + sendReceiveTimeout );
		}
		// The no-argument constructor binds to any free local port.
		this.socket = new DatagramSocket();
		// Clears the flag left by reset so that receivePacket reads again.
		this.closed = false;
		// Timeout in milliseconds for receive; 0 waits without limit, and a negative value throws
		// IllegalArgumentException.
		this.socket.setSoTimeout(sendReceiveTimeout);
		if(this.logger != null)
		{
			this.logger.logMessage(CLASS_NAME, "--- UDP Socket Connected ---");
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// the packet is always sent to the fixed destination port, the given port is not used
	@Override
	public final void sendPacket(final String host, final int destinationPort, final byte[] dataBuffer) throws IOException
	{
		if(this.logger != null)
        {
            this.logger.logMessage(CLASS_NAME, "send UDP packet to" + host + " / destPort: " + DESTINATION_PORT);
        }
        // Takes a host name or a literal address; a name that can't be resolved throws
        // UnknownHostException, an IOException, before anything is sent.
        final InetAddress dest = InetAddress.getByName(host);
        // The whole array goes out as one datagram, from offset 0 to its length.
        final DatagramPacket p = new DatagramPacket(dataBuffer, dataBuffer.length, dest, DESTINATION_PORT);
        this.socket.send(p);
        if(this.logger != null)
        {
            this.logger.logMessage(CLASS_NAME, "sending UDP packet successfull!");
        }
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	@Override
	public final byte[] receivePacket()
	{
		byte[] dataBuffer = null;

        if(this.logger != null)
        {
            this.logger.logMessage(CLASS_NAME, "readDatagram() ...");
        }
        dataBuffer = new byte[DEFAULT_BUFFER_SIZE];
        final DatagramPacket p = new DatagramPacket(dataBuffer, dataBuffer.length);
        try
        {
        	// InterruptedException is neither a SocketException nor a SocketTimeoutException, so
        	// it reaches the last catch and leaves the method unchanged although it isn't
        	// declared.
        	if(this.closed == true)
        	{
        		throw new InterruptedException("SocketException when closing before timeout occured");
        	}
        	// Blocks until a datagram arrives or the timeout set in setTimeouts runs out.
        	this.socket.receive(p);
        }
        catch(final java.net.SocketException ex)
        {
            //thrown when the socket is closed before the timeout occurs
        	if(this.logger != null)
            {
                this.logger.logMessage(CLASS_NAME, "readDatagram() ... --- SocketException when closing before timeout occured ---");
            }
            return null;
        }
        catch(final java.net.SocketTimeoutException ex)
        {
            // SocketTimeoutException extends InterruptedIOException, not SocketException, so the
            // catch above doesn't take it. Timeout and closed socket both yield null, so the
            // result alone doesn't tell them apart.
            if(this.logger != null)
            {
                this.logger.logMessage(CLASS_NAME, "readDatagram() ... --- SocketTimeoutException  ---");
            }
            return null;
        }
        catch(Exception ex)
        {
            // Any other failure, such as the closed state or a null socket before setTimeouts, is
            // rethrown as it is.
            throw sneakyThrow(ex);
        }
        if(this.logger != null)
        {
            this.logger.logMessage(CLASS_NAME, " --- UDP packet received");
        }
        // Only the datagram's own bytes, not the rest of the 1024-byte buffer.
        return Arrays.copyOf(p.getData(), p.getLength());
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	// rethrows the given exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		// Through erasure the cast is unchecked and does nothing at runtime, and T is inferred as
		// RuntimeException, so a checked exception passes without a throws clause. The return type
		// only lets callers write throw sneakyThrow(ex).
		throw (T) thrown;
	}
}
