/*
 * Compound button with one added helper that switches enabled state, visibility and click handling
 * together.
 */
package com.bridelin.movilizer.client.android.ui.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class MovilizerCompoundButton extends CompoundButton {

	public MovilizerCompoundButton(Context context) {
		super(context);
	}

	public MovilizerCompoundButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MovilizerCompoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Branches on isEnabled() rather than on the argument, so it follows the state the view
	 * actually holds. A disabled button becomes INVISIBLE, which keeps its layout space, and its
	 * click listener is cleared so that a stale handler cannot fire.
	 */
	public void setButtonEnabled(boolean enabled,
			OnClickListener clickListener) {
		setEnabled(enabled);
		if (isEnabled()) {
			setVisibility(VISIBLE);
			setOnClickListener(clickListener);
		} else {
			setVisibility(INVISIBLE);
			setOnClickListener(null);
		}
	}
}
