/*
 * Runs one Bluetooth device scan and collects the devices found, keyed by address without colons
 * and mapped to device name. startDiscovery clears earlier results and gets the default adapter.
 * If Bluetooth is off, it first enables it through BluetoothEnableThread and waits for the
 * outcome. It then registers itself with the ActivityHelper as callback and starts the adapter's
 * scan. onDeviceFound fills the table, and onDiscoveryFinished stops the scan and unregisters the
 * callback.
 */
package com.bridelin.movilizer.client.android.link.stream.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.bridelin.movilizer.client.android.activities.callbacks.BluetoothCallback;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.app.AppConfig;

import java.util.Hashtable;

/**
 * Collects devices found during one discovery run. finished turns true when a run ends, whether
 * normally or through a failure, and DiscoveryThread polls it for that.
 */
public final class BluetoothDiscovery implements BluetoothCallback
{
	/**
	 * Volatile because one thread sets it and another polls it through isFinished.
	 */
	private volatile boolean finished;
	private final Context context;
	private final ActivityHelper listener;
	/**
	 * Raw table from compact address to name, e.g. a device at AA:BB:CC:DD:EE:FF is stored under
	 * AABBCCDDEEFF.
	 */
	private final Hashtable devices;
	private BluetoothAdapter adapter;
	
	//---------------------------------------------------------------------------------------------------------------------------------------
	public BluetoothDiscovery(final Context context, final ActivityHelper listener, final AppConfig appConfig)
	{
        this.finished = false;
        this.context = context;
        this.listener = listener;
		this.devices = new Hashtable();
	}

	//---------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final void onDiscoveryFinished()
	{
		// The run is over.
		this.finished = true;
		// adapter is set in startDiscovery before the callback is registered, so it is non-null
		// whenever this callback can arrive.
		this.adapter.cancelDiscovery();
		this.listener.clearBluetoothCallback( this );
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final void onDeviceFound(final BluetoothDevice device)
	{
		if(device != null)
		{
	        final String deviceAddress = device.getAddress();
	        final String deviceName = device.getName();
			// Hashtable rejects null keys and values, so devices without an address or a name are
			// skipped.
			if(deviceAddress != null && deviceName != null)
			{
				// A device reported twice overwrites its earlier entry, so each address appears
				// once.
				this.devices.put(deviceAddress.replace(":", ""), device.getName());
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------
	public final boolean startDiscovery()
	{
		this.devices.clear();
        this.finished = false;
		// Looper.prepare throws if the thread already has a Looper, so this must run on a thread
		// without one, such as a new DiscoveryThread.
		Looper.prepare();
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		if(this.adapter == null)
		{
			this.finished = true;
			return false;
		}
		if(this.adapter.isEnabled() == false)
		{
			final BluetoothEnableThread enableThread = new BluetoothEnableThread(this.context, listener);
			enableThread.start();
			while(enableThread.isFinished() == false);
			if(enableThread.isSuccessful() == false)
			{
				this.finished = true;
				return false;
			}
		}
		this.listener.startBluetoothDiscovery();
		// Registered before the adapter scan starts, so every event of this scan reaches this
		// object.
		this.listener.setBluetoothCallback(this);
		// Returns the adapter's own result. finished stays false here either way.
		return this.adapter.startDiscovery();
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------
	public final boolean isFinished()
	{
		return this.finished;
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------
	public final Hashtable getDevices()
	{
		// The live table, not a copy: it fills while the scan runs and is cleared by the next
		// startDiscovery.
		return this.devices;
	}
}
