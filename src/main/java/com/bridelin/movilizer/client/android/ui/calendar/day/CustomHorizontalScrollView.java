/*
 * Horizontal scroller that keeps the default touch interception; CalendarDayView wraps the
 * appointment view in it so wide multi-column days scroll sideways.
 */
package com.bridelin.movilizer.client.android.ui.calendar.day;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView
{
	public CustomHorizontalScrollView( Context context )
	{
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev )
	{
		return super.onInterceptTouchEvent(ev);
	}
}
