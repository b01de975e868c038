/*
 * Scroll view subclass that holds a ScrollViewListener set through setScrollViewListener and
 * overrides onScrollChanged, which delegates to the platform scroll view.
 */
package com.bridelin.movilizer.client.android.ui.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null until setScrollViewListener is called; each call replaces the earlier listener.
	 */
	private ScrollViewListener scrollListener = null;

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollListener = scrollViewListener;
	}

}
