/*
 * Forwards Bluetooth discovery broadcasts to whatever callback ActivityHelper currently holds.
 * ActivityHelper creates one receiver and registers it for the found-device and discovery-finished
 * actions in startBluetoothDiscovery. It unregisters the receiver in clearBluetoothCallback, or in
 * releaseCallbacks when a callback is set. The callback is read from the helper's field on each
 * broadcast, so replacing or nulling it takes effect at once.
 */
package com.bridelin.movilizer.client.android.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Implementation of the Broadcast receiver for bluetooth discovery.
 */
final class BluetoothReceiver extends BroadcastReceiver {

    /** The activity helper. */
    private ActivityHelper helper;
	/**
	 * @param helper the activity helper
	 */
	BluetoothReceiver(ActivityHelper helper) {
		super();
		this.helper = helper;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
      @Override
      public final void onReceive(final Context context, final Intent intent) {
    	  
    	  // Logging only happens when the config supplied a logger; the helper's logger field may
    	  // be null.
    	  if(this.helper.logger != null)
          	this.helper.logger.logMessage("AndroidScreen", "---------------------- RECEIVING BROADCAST");
          
          // Only the two registered actions are handled; any other action falls through both
          // branches and does nothing.
          final String action = intent.getAction();
          // When discovery finds a device
          if (action.equals(BluetoothDevice.ACTION_FOUND)) {
              // Get the BluetoothDevice object from the Intent
              final BluetoothDevice device = intent
                      .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
              // With no callback set, the device is dropped but still logged below.
              if (this.helper.bluetoothCallback != null) {            
                  this.helper.bluetoothCallback.onDeviceFound(device);
              }
              if(this.helper.logger != null)
              	this.helper.logger.logMessage("AndroidScreen", "---------------------- FOUND BT DEVICE - "+device.getName());
              
              // When discovery is finished
          } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

              if(this.helper.logger != null)
            	this.helper.logger.logMessage("AndroidScreen", "---------------------- DISCOVERY COMPLETE - ");
              
              if (this.helper.bluetoothCallback != null) {            
                  this.helper.bluetoothCallback.onDiscoveryFinished();
              }
          }
      }
}
