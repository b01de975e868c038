/*
 * Forwards a row click to the adapter's a(View, Object), passing the tag that bindView stored on
 * the row.
 */
package com.bridelin.movilizer.client.android.ui.sidebar;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
    private SideBarAdapter adapter;
    ItemClickListener(SideBarAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void onClick(View view) {
        adapter.a(view, view.getTag());
    }
}
