/*
 * Vertical ScrollView that hands each ACTION_UP to its TouchTarget's handleTouch, and intercepts
 * the release when that returns true. setTouchTarget must be called before the first release, or
 * touchTarget is null.
 */
package com.bridelin.movilizer.client.android.ui.calendar.day;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView
{
	private TouchTarget touchTarget;

	public CustomScrollView( Context context )
	{
		super(context);
	}

	public final void setTouchTarget( TouchTarget touchTarget )
	{
		this.touchTarget = touchTarget;
	}

	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev )
	{
		boolean handled = false;

		switch ( ev.getAction() ) {
			case MotionEvent.ACTION_UP:
				handled = touchTarget.handleTouch(ev);

				break;
			default:
				handled = super.onInterceptTouchEvent(ev);
		}

		return handled;
	}
}
