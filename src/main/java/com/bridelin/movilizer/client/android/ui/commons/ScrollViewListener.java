/*
 * Empty type accepted by ObservableScrollView as its scroll listener.
 */
package com.bridelin.movilizer.client.android.ui.commons;

public interface ScrollViewListener {
}
