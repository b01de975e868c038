/*
 * A LinearLayout that caps its measured width at a fixed limit, then hands the narrowed spec to
 * the normal LinearLayout measuring.
 */
package com.bridelin.movilizer.client.android.ui.commons.dialog;

import android.content.Context;
import android.widget.LinearLayout;

public class MaxWidthDialogLinearLayout extends LinearLayout {
	
	private final int maxWidth;
	
	public MaxWidthDialogLinearLayout(Context context, int maxWidth) {
		super(context);
		this.maxWidth = maxWidth;
	}
	
	/**
	 * @see android.view.View#measure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Zero or a negative limit disables the cap. Example: a spec size of 800 with maxWidth 600
		// becomes 600 in the same mode, while a spec of 500 stays unchanged.
		if (maxWidth > 0 && maxWidth < width) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
