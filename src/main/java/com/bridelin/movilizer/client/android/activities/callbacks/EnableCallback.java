/*
 * Told whether the user accepted (true) or cancelled (false) the Bluetooth enable request.
 */
package com.bridelin.movilizer.client.android.activities.callbacks;

public interface EnableCallback {
	public void onEnableResult(boolean enabled);
}
