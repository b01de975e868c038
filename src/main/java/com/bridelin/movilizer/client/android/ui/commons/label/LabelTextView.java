/*
 * A TextView for labels that never takes focus, from keys or from touch.
 */
package com.bridelin.movilizer.client.android.ui.commons.label;

import android.content.Context;
import android.widget.TextView;

public class LabelTextView extends TextView {

	public LabelTextView(Context context) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}

}
