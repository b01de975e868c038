/*
 * Receives each device found by Bluetooth discovery, then a notice when discovery ends.
 */
package com.bridelin.movilizer.client.android.activities.callbacks;

import android.bluetooth.BluetoothDevice;

public interface BluetoothCallback {
	public void onDeviceFound(BluetoothDevice device);
	public void onDiscoveryFinished();
}
