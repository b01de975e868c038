/*
 * Callback when an item's selection state changes, given its id and new state.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

public interface SelectionListener2 {

    void onSelectionChanged(int id, boolean selected);

}
