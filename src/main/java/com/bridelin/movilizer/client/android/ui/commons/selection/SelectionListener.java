/*
 * Callback for a chosen list or grid entry, given its view id and tag.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

public interface SelectionListener {

	void onItemSelected(int id, Object tag);

}
