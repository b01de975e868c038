/*
 * Holds what one sidebar row shows: the node key handed to the listener on click, an optional
 * icon, the label and a selected flag. Only the flag can change after construction, and a row
 * reflects the change only when the adapter binds it again.
 */
package com.bridelin.movilizer.client.android.ui.sidebar;

import android.graphics.Bitmap;

import com.bridelin.movilizer.client.list.PathKey;

public final class SideBarItem {
    private final Bitmap       icon;
    private final String       text;
    private final PathKey node;
    private boolean            selected;

    public SideBarItem(PathKey key, Bitmap bitmap, String label, boolean current) {
        this.node = key;
        icon = bitmap;
        text = label;
        selected = current;
    }

    public final PathKey getNode() {
        return node;
    }

    public final void setSelected(boolean value) {
        selected = value;
    }

    public final Bitmap getIcon() {
        return icon;
    }

    public final String getText() {
        return text;
    }

    public final boolean isSelected() {
        return selected;
    }
}
