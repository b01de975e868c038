/*
 * Passes a long-pressed row's tag to the adapter's b and returns its result as whether the long
 * click was consumed.
 */
package com.bridelin.movilizer.client.android.ui.sidebar;

import android.view.View;

final class ItemLongClickListener implements View.OnLongClickListener {
    private SideBarAdapter adapter;
    ItemLongClickListener(SideBarAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final boolean onLongClick(View view) {
        return adapter.b(view.getTag());
    }
}
