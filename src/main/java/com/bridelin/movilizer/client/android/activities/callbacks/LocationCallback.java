/*
 * Told whether any location provider is allowed after the location settings screen closes.
 */
package com.bridelin.movilizer.client.android.activities.callbacks;

public interface LocationCallback {
	public void onLocationResult(boolean enabled);
}
