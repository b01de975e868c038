/*
 * Styles of SelectionItem; each one picks its layout and selection behavior.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

public enum SelectionType {
	RADIO_BUTTON,
	CHECKBOX_WITHTEXT,
	CHECKBOX_MULTITEXT,
	CHECKBOX_TABLE,
	CHECKBOX_SEARCH;
}
