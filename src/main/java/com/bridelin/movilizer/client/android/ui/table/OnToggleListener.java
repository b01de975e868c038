package com.bridelin.movilizer.client.android.ui.table;

/**
 * Listener interface for states of togglable objects.
 */
public interface OnToggleListener {

	/**
	 * On the togglable component a state was activated.
	 * 
	 * @param active
	 *            Is the new state active?
	 */
	public void onToggled(boolean active);
}
