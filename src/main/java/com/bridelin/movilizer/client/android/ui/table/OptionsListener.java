package com.bridelin.movilizer.client.android.ui.table;

/**
 * Listen for changes in the table (dialog) options.
 */
public interface OptionsListener {

	/**
	 * The properties of the table options have changed.
	 * 
	 * @param properties
	 *            The options containing search-field visibility, column-header
	 *            visibility.
	 */
	public void onOptionsChanged(final TableOptions properties);
}
