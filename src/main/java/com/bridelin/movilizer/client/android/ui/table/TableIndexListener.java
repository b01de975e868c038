package com.bridelin.movilizer.client.android.ui.table;

/**
 * Interface for getting a position index from a table view
 */
public interface TableIndexListener {

    /**
     * Called with the position index picked in the table view.
     */
    void onIndexSelected(int position);
}
