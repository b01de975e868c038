package com.bridelin.movilizer.client.android.ui.table;

import android.view.View;

/**
 * Interface for getting view events from a table-like view
 */
public interface TableViewListener {

    /**
     * Called with the view on which the action happened.
     */
    void onViewAction(View view);
}
