/*
 * Holds one appointment's rectangle and tap state, and draws the rectangle with wrapped text onto
 * a canvas it is given. It is used as a plain object, not a child view. AppointmentDayView calls
 * onDraw, records presses through onTouchEvent, asks handleTouch on release, then calls reset on
 * the other cells. A first tap selects the cell; a second tap on the selected cell notifies the
 * CellSelectionListener.
 */
package com.bridelin.movilizer.client.android.ui.calendar.day;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.android.ui.util.TextWrapper;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;

public class CalendarCellDayView extends View
	implements TouchTarget
{
	private CellSelectionListener listener;

	private final Paint textPaint = new Paint();

	private final Paint fillPaint = new Paint();

	private final Paint strokePaint = new Paint();

	private final Paint selectedFillPaint = new Paint();

	private final Paint selectedStrokePaint = new Paint();

	private final DisplayMetrics metrics;

	/**
	 * In the coordinates of the view that draws this cell and forwards its touches, not of the
	 * cell itself.
	 */
	private final Rect bounds;

	private final RectF boundsF;

	private final String text;

	private final Theme colorScheme;

	private final int cellId;

	private boolean selected = false;

	/**
	 * With pressTime at 0, any release counts as older than 250 ms, so no tap counts until a press
	 * is recorded.
	 */
	private long pressTime = 0;

	private float pressX = 0;

	private boolean pressed = false;

	public CalendarCellDayView(
		Context context,
		DisplayMetrics metrics,
		Rect bounds,
		int cellId,
		String text,
		Theme colorScheme )
	{
		super(context);

		this.colorScheme = colorScheme;
		this.metrics = metrics;
		this.bounds = bounds;
		this.cellId = cellId;
		this.text = text;

		boundsF = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
		setLayoutParams(new ViewGroup.LayoutParams(bounds.width(), bounds.height()));

		int baseColor = ViewStyles.stripAlpha(colorScheme.getColor11());
		int strokeColor = ViewStyles.stripAlpha(colorScheme.getAccentColor());
		int textColor = ViewStyles.stripAlpha(colorScheme.getGradient1Length());

		fillPaint.setColor(baseColor);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);

		// Selected cells are filled with the stroke colour, so they appear solid.
		selectedFillPaint.setColor(strokeColor);
		selectedFillPaint.setStyle(Paint.Style.FILL);
		selectedFillPaint.setAntiAlias(true);

		selectedStrokePaint.setColor(strokeColor);
		selectedStrokePaint.setStyle(Paint.Style.STROKE);
		selectedStrokePaint.setAntiAlias(true);

		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(11 * this.metrics.scaledDensity);
	}

	public void setCalendarCellDayListener( CellSelectionListener listener )
	{
		this.listener = listener;
	}

	public final int getCellId()
	{
		return cellId;
	}

	@Override
	public final boolean handleTouch( MotionEvent event )
	{
		boolean handled = true;

		// A release counts as a tap only within 250 ms of the press, with raw X no more than 10 dp
		// from the raw X at the press, in either direction.
		long time = System.currentTimeMillis() - pressTime;
		boolean span = time < 250;
		boolean dragFactor =
			Math.abs(event.getRawX() - pressX) <= TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				10,
				metrics);

		// An unselected cell becomes selected and is redrawn; an already selected cell notifies
		// the listener with cellId. Both return true, so AppointmentDayView stops looking.
		if ( span && pressed && dragFactor ) {
			if ( selected ) {
				if ( listener != null ) listener.onCellSelected(cellId);
			}
			else {
				selected = true;

				invalidate();
			}
		}
		else {
			// A release that is not a tap clears pressed, so a later release needs a fresh press.
			pressed = false;

			handled = false;
		}

		return handled;
	}

	/**
	 * Called by AppointmentDayView on every cell other than the one just tapped.
	 */
	public final void reset()
	{
		selected = false;
		pressX = 0;
	}

	//
	// Init overrides.
	//

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		setMeasuredDimension(bounds.width(), bounds.height());
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		// Do nothing.
	}

	@Override
	protected void onSizeChanged( int xNew, int yNew, int xOld, int yOld )
	{
		invalidate();
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		if ( selected ) {
			canvas.drawRect(boundsF, selectedFillPaint);
			canvas.drawRect(boundsF, selectedStrokePaint);
		}
		else {
			canvas.drawRect(boundsF, fillPaint);
			canvas.drawRect(boundsF, strokePaint);
		}

		// Text sits inside a 3 dp inset, and the number of lines is floor(visibleHeight / (descent
		// - ascent)). For example, a cell 66 px tall with a 4.5 px border, ascent -15 and descent
		// 4 gives floor(57 / 19) = 3 lines; a result of 0 skips the text.
		float border = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
		float visibleHeight = (boundsF.bottom - boundsF.top) - (2 * border);
		float visibleWidth = (boundsF.right - boundsF.left) - (2 * border);

		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		float baselineOffset = fontMetrics.ascent;
		float linePadding = fontMetrics.descent;

		float x = boundsF.left + border;
		// Ascent is negative, so subtracting it places the first baseline one ascent below the top
		// of the inset.
		float y = boundsF.top + border - baselineOffset;
		int maxHeightLines = (int) Math.floor((double) (visibleHeight / (-baselineOffset + linePadding)));

		if ( maxHeightLines > 0 ) {
			TextWrapper.drawWrappedText(
				canvas,
				text,
				x,
				y,
				(int) visibleWidth,
				maxHeightLines,
				0,
				textPaint);
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// getX and getY match bounds because AppointmentDayView forwards its own events. Returning
		// false leaves the event for the other cells.
		if ( boundsF.contains(event.getX(), event.getY()) ) {
			pressTime = System.currentTimeMillis();
			pressX = event.getRawX();
			pressed = true;
		}

		return false;
	}
}
