/*
 * Callbacks a dialog invokes when its OK or back action fires.
 */
package com.bridelin.movilizer.client.android.ui.commons;

public interface DialogActionListener {
	public abstract void onOkClicked();
	public abstract void onBackClicked();
}
