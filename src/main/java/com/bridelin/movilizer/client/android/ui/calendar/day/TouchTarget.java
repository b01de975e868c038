/*
 * Receives a forwarded touch event and returns true when it consumed it.
 */
package com.bridelin.movilizer.client.android.ui.calendar.day;

import android.view.MotionEvent;

public interface TouchTarget {
	boolean handleTouch(MotionEvent motionEvent);
}
