package com.bridelin.movilizer.client.android.screens.views;

import android.view.ViewTreeObserver;

/**
 * Sets the view's anchorReady flag before every frame while registered. Returning true lets the
 * frame draw.
 */
final class MultiSelectPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	private MultiSelectScreenView view;
	
	MultiSelectPreDrawListener(final MultiSelectScreenView view)
	{
		this.view = view;
	}
	
	@Override
	public final boolean onPreDraw() 
	{
		this.view.anchorReady = true;
		return true;
	}
}
