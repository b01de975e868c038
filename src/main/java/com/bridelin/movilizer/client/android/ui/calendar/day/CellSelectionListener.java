/*
 * Callback that receives the id of a cell tapped while already selected.
 */
package com.bridelin.movilizer.client.android.ui.calendar.day;

public interface CellSelectionListener {
	void onCellSelected(int index);
}
