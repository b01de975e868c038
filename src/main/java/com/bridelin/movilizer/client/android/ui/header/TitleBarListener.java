/*
 * Declares no methods; HeaderBar.setTitleBarListener accepts an instance of it.
 */
package com.bridelin.movilizer.client.android.ui.header;

public interface TitleBarListener {
}
