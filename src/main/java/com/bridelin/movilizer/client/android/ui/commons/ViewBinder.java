/*
 * Callback taking a view and an untyped data item to apply to it.
 */
package com.bridelin.movilizer.client.android.ui.commons;

import android.view.View;

public interface ViewBinder {
	void bind(View view, Object dataItem);
}
