/*
 * Opens an RFCOMM stream link to one remote Bluetooth device and gives out that link's input and
 * output streams. The constructor only looks the device up by its address. connect has to succeed
 * before getInputStream or getOutputStream, which throw IOException while no socket is held. close
 * drops the socket and returns the object to that unconnected state, so connect can be called
 * again.
 */
package com.bridelin.movilizer.client.android.link.stream.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bridelin.movilizer.client.android.link.stream.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Stream connection to a peripheral device over bluetooth.
 */
public final class BluetoothConnection implements Connection
{
	/**
	 * Set only when connect succeeds and cleared by close; the stream getters check it.
	 */
	private BluetoothSocket socket = null;
	private BluetoothAdapter adapter = null;
	private BluetoothDevice device = null;
	//------------------------------------------------------------------------------------------------------------------------------
	public BluetoothConnection(final BluetoothAdapter mBluetoothAdapter, final String address)
	{
		this.adapter = mBluetoothAdapter;
		// getRemoteDevice throws IllegalArgumentException for an address that isn't in valid form.
		this.device = this.adapter.getRemoteDevice(address);
	}

	//------------------------------------------------------------------------------------------------------------------------------
	public final void connect() throws IOException
	{
		BluetoothSocket sock = null;
		final String serialPortUuid = "00001101-0000-1000-8000-00805F9B34FB";
		try
		{
			// First tries the createRfcommSocket method with channel 1 through reflection. If that
			// lookup or call fails, the service-record socket for serialPortUuid below is used instead.
			final Method m = this.device.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE });
            sock = (BluetoothSocket)m.invoke(this.device, new Object[] { 1 });
		}
        catch(Exception ex1)
		{
            try
            {
                // Second attempt. If it fails too, its cause is dropped and a bare IOException
                // leaves connect.
                sock = this.device.createRfcommSocketToServiceRecord(UUID.fromString(serialPortUuid));
            }
            catch (Exception ex2)
            {
                throw new IOException();
            }
        }
		// The reflected call can return null; then cancelDiscovery and connect are skipped and
		// socket ends up null with no exception.
		if(sock != null)
		{
			// A running scan slows connection setup, so it is stopped before connecting.
			this.adapter.cancelDiscovery();
			try
			{
				sock.connect();
			}
			catch (final IOException ex)
			{
				try
				{
					sock.close();
				}
				catch (final IOException ex2)
				{
					// If closing fails as well, a new empty IOException replaces the original
					// connect error.
					throw new IOException();
				}
				// The failed socket is not kept, so the caller learns that the connection failed.
				throw ex;
			}
		}
		this.socket = sock;
	}

	//------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final void close()
	{
		try
		{
			if (this.socket != null)
			{
				this.socket.close();
			}
		}
		catch (final IOException ioe)
		{
            // Close failures are only printed, so close needs no throws clause.
            ioe.printStackTrace();
		}
		// Cleared even when closing failed, so the getters report no connection.
		this.socket = null;
	}

	//------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final InputStream getInputStream() throws IOException
	{
		if (this.socket == null)
		{
			throw new IOException("No socket connection. InputStream is null");
		}
		return this.socket.getInputStream();
	}

	//------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final OutputStream getOutputStream() throws IOException
	{
		if (this.socket == null)
		{
			throw new IOException("No socket connection. OutputStream is null");
		}
		return this.socket.getOutputStream();
	}
}
