package com.bridelin.movilizer.client.android.screens.views;

import android.view.ViewTreeObserver;

/**
 * Sets the view's scrollRequested flag before every frame while registered. Returning true lets the
 * frame draw.
 */
final class SingleSelectPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	private SingleSelectScreenView view;
	
	SingleSelectPreDrawListener(final SingleSelectScreenView view)
	{
		this.view = view;
	}
	
	@Override
	public final boolean onPreDraw() 
	{
		view.scrollRequested = true;
		return true;
	}
}
