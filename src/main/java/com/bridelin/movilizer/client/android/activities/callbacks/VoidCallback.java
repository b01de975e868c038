/*
 * Notified when the device switches to landscape or portrait orientation.
 */
package com.bridelin.movilizer.client.android.activities.callbacks;

public interface VoidCallback {
	public void onConfigurationUpdate();
}
