/*
 * Empty marker type held by ActivityHelper while a full-size image is shown.
 */
package com.bridelin.movilizer.client.android.activities.callbacks;

public interface ActivityResultTag {}
