/*
 * Receives the search text whenever the search field reports a change.
 */
package com.bridelin.movilizer.client.android.ui.searchbar;

public interface SearchBarListener {
	public void onSearchTextChanged(String newText);
}
