/*
 * Checkbox item with no arguments, whose protected constructor passes null, false, false and null
 * to its parent.
 */
package com.bridelin.movilizer.client.android.ui.textitem.widget;

import com.bridelin.movilizer.client.android.ui.commons.checkbox.CheckboxItem;

public class TextItemCheckbox extends CheckboxItem {
	protected TextItemCheckbox() {
		super( null , false, false, null);
	}
}
