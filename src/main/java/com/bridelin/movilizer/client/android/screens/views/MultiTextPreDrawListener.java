package com.bridelin.movilizer.client.android.screens.views;

import android.view.ViewTreeObserver;

/**
 * Sets the view's scrollPending flag before every frame while registered. Returning true lets the
 * frame draw.
 */
final class MultiTextPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	private MultiTextScreenView view;
	
	MultiTextPreDrawListener(final MultiTextScreenView view)
	{
		this.view = view;
	}
	
	@Override
	public final boolean onPreDraw() 
	{
		this.view.scrollPending = true;
		return true;
	}
}
