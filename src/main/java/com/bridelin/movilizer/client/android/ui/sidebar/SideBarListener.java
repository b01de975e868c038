/*
 * Callbacks from the sidebar: the node of a clicked row, and each collapse or expand.
 */
package com.bridelin.movilizer.client.android.ui.sidebar;

public interface SideBarListener {
    public void onNodeClicked(Object key);
    public void onToggled();
}
