/*
 * Draws one day as a fixed-size scrollable grid: a header row holding all-day events, then 24 hour
 * bands of four rows each, with appointments shown as rectangles in columns. The constructor
 * splits the appointments, sizes the view and builds one CalendarCellDayView per appointment.
 * Those cells are never added as child views. They are kept in two lists, painted onto this view's
 * canvas by onDraw, and fed touches by onTouchEvent (press) and handleTouch (release). A tap on an
 * already selected cell reaches the NavigationListener through onCellSelected.
 */
package com.bridelin.movilizer.client.android.ui.calendar.day;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.android.ui.calendar.Appointment;
import com.bridelin.movilizer.client.android.ui.calendar.AppointmentGrouper;
import com.bridelin.movilizer.client.android.ui.calendar.NavigationListener;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppointmentDayView extends View
	implements CellSelectionListener, TouchTarget
{
	/**
	 * Six dp in pixels; it spaces the columns and shifts the whole grid down, since every grid
	 * line sits at row * unitHeight + padding.
	 */
	private final float padding;

	/**
	 * Height of one grid row in pixels (11 scaled pixels); one hour spans four rows.
	 */
	private final float unitHeight;

	private final Paint textPaint = new Paint();

	private final Paint solidPaint = new Paint();

	private final Paint lightPaint = new Paint();

	private final StringMapper translator;

	private final DisplayMetrics metrics;

	private final Size measuredSize;

	private final Theme colorScheme;

	private final NavigationListener listener;

	/**
	 * Holds the same cells as the cells list, in the same order; on release it is searched and the
	 * first match wins.
	 */
	private final List touchTargets = new ArrayList();

	/**
	 * Left margin in pixels where the hour labels are drawn at x = 0; lines and columns start to
	 * its right.
	 */
	private final int gutterWidth;

	private int columnCount = 1;

	private int columnWidth;

	private List groups = null;

	private List allDayEvents = new ArrayList();

	private final List cells = new ArrayList();

	public AppointmentDayView(
		Context context,
		StringMapper translator,
		DisplayMetrics metrics,
		List appointments,
		NavigationListener listener,
		int gutterWidth,
		Theme colorScheme )
	{
		super(context);

		this.translator = translator;
		this.metrics = metrics;
		this.listener = listener;
		this.gutterWidth = gutterWidth;
		this.colorScheme = colorScheme;

		List timedAppointments = new ArrayList();

		// All-day appointments go to the header rows; the rest are grouped and laid out by time.
		for ( Iterator i = appointments.iterator(); i.hasNext(); ) {
			Appointment a = (Appointment) i.next();

			if ( a.isAllDay() ) allDayEvents.add(a);
			else timedAppointments.add(a);
		}

		// Each group is a List of Appointment and gets its own column, index i in layoutCells.
		groups = AppointmentGrouper.groupOverlapping(timedAppointments);

		// The column count is the larger of the number of all-day events and the number of
		// overlap groups. An empty day gives 0, which takes the single-column branch
		// below.
		columnCount = Math.max(allDayEvents.size(), groups.size());

		padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		unitHeight = 11 * metrics.scaledDensity;

		int width = 0;
		int height = 0;

		// If only single column, the layout width is maximum screen
		// width (less padding/gutter, of course).
		int maxScreenWidth = (int) (metrics.widthPixels - padding * 2);

		// If more than one column, then the layout width is a factor
		// of the number of columns.
		if ( columnCount > 1 ) {
			// With several columns, each is half of what remains beside the gutter, so about two
			// fit on screen and the rest are reached by horizontal scrolling. Example: 480 px
			// wide, padding 9 px, gutter 30 px gives maxScreenWidth 462 and columnWidth 216, and
			// three columns give 30 + 648 + 4 * 9 = 714 px.
			columnWidth = (maxScreenWidth - gutterWidth) / 2;
			width = gutterWidth + (columnCount * columnWidth) + ((int) ((columnCount + 1) * padding));
		}
		else {
			// One column fills the screen: with the same numbers, columnWidth = 462 - 30 - 18 =
			// 414 and width = 462.
			columnWidth = (int) (maxScreenWidth - gutterWidth - padding * 2);
			width = (int) (gutterWidth + columnWidth + padding * 2);
		}

		// Gives 101 rows: row 0 for the day label, rows 1 to 3 for all-day events, then four rows
		// per hour from row 4 (00:00) to row 100 (the end of the 23:00 hour).
		height = (int) (unitHeight * 101);

		measuredSize = new Size(width, height);

		// onMeasure reports this same size, so the view ignores its parent's measure spec.
		setLayoutParams(new ViewGroup.LayoutParams(width, height));

		int baseColor = ViewStyles.stripAlpha(colorScheme.getColor5());

		// Half-transparent copy of the line colour, used for the quarter-hour lines.
		int lightColor = Color.argb(128, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));

		int textColor = ViewStyles.stripAlpha(colorScheme.getColor3());

		solidPaint.setColor(baseColor);
		solidPaint.setStrokeWidth(0F);

		lightPaint.setColor(lightColor);
		lightPaint.setStrokeWidth(0F);

		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(11 * metrics.scaledDensity);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		// Depends on columnWidth, padding and unitHeight being set above.
		layoutCells();
	}

	private void layoutCells()
	{
		// Layout the all-day events in the nice little gutter at the
		// top.
		for ( int i = 0; i < allDayEvents.size(); i++ ) {
			Appointment appt = (Appointment) allDayEvents.get(i);
			int left = 0;
			int top = 0;
			int right = 0;
			int bottom = 0;

			// Column i starts at gutter + padding + i * (columnWidth + padding); the box spans
			// rows 1 to 3, above the 00:00 line.
			left = (int) (gutterWidth + padding + (i * columnWidth) + (i * padding));
			top = (int) (padding + unitHeight);
			bottom = (int) (padding + unitHeight * 3);
			right = (int) (gutterWidth + padding + (i * columnWidth) + (i * padding) + columnWidth);

			Rect bounds = new Rect(left, top, right, bottom);
			CalendarCellDayView cell =
				new CalendarCellDayView(getContext(), metrics, bounds, appt.getId(), appt.getText(), colorScheme);
			cell.setCalendarCellDayListener(this);
			touchTargets.add(cell);
			cells.add(cell);
		}

		// Layout the normal timed appointments.
		for ( int i = 0; i < groups.size(); i++ ) {
			// All appointments of group i stack in column i, each placed by its own times.
			Iterator a = ((List) groups.get(i)).iterator();

			while ( a.hasNext() ) {
				Appointment appt = (Appointment) a.next();
				int left = 0;
				int top = 0;
				int right = 0;
				int bottom = 0;

				int beginHour = appt.getBeginHour();
				int beginMinute = appt.getBeginMinute();
				// Minutes become pixels at four rows per hour: 30 minutes with unitHeight 16.5
				// gives 33 px.
				int startOffsetMinutes = (int) ((beginMinute / 60F) * 4 * unitHeight);

				int endHour = appt.getEndHour();
				int endMinute = appt.getEndMinute();
				int endOffsetMinute = (int) ((endMinute / 60F) * 4 * unitHeight);

				// Appointments of half an hour or less are drawn exactly 30 minutes tall. From
				// minute 30 on, the end wraps into the next hour, so 9:40 to 9:50 ends at 10:10;
				// before minute 30 the hour stays, so 9:10 ends at 9:40.
				if ( appt.getDurationHours() <= 0.5 ) {
					if ( beginMinute >= 30 ) {
						if ( beginHour == endHour ) endHour += 1;

						endOffsetMinute = (int) (((beginMinute - 30) / 60F) * 4 * unitHeight);
					}
					else {
						endOffsetMinute = (int) (((beginMinute + 30) / 60F) * 4 * unitHeight);
					}
				}

				left = (int) (gutterWidth + padding + (i * columnWidth) + (i * padding));
				// Hour h's line is row 4h + 4, offset by padding like the grid in onDraw. With
				// unitHeight 16.5 and padding 9, a 9:30 start gives 9 * 66 + 66 + 9 + 33 = 702,
				// halfway between the 9:00 line (669) and the 10:00 line (735).
				top = (int) (beginHour * 4 * unitHeight + (4 * unitHeight) + padding + startOffsetMinutes);
				bottom =
					(int) (endOffsetMinute + ((int) (endHour * 4 * unitHeight + (4 * unitHeight)) + padding));
				right = (int) (gutterWidth + padding + (i * columnWidth) + (i * padding) + columnWidth);

				Rect bounds = new Rect(left, top, right, bottom);
				CalendarCellDayView cell =
					new CalendarCellDayView(getContext(), metrics, bounds, appt.getId(), appt.getText(), colorScheme);
				cell.setCalendarCellDayListener(this);
				touchTargets.add(cell);
				cells.add(cell);
			}
		}
	}

	private void drawCells( Canvas canvas )
	{
		for ( Iterator c = cells.iterator(); c.hasNext(); ) {
			CalendarCellDayView cell = (CalendarCellDayView) c.next();
			cell.onDraw(canvas);
		}
	}

	/**
	 * Reached from a cell's handleTouch. The id goes on through onYearChanged, which
	 * CalendarDayView implements by forwarding it to its SelectionListener.
	 */
	@Override
	public final void onCellSelected( int cellId )
	{
		listener.onYearChanged(cellId);
	}

	/**
	 * Called by CustomScrollView on ACTION_UP. Only the first cell that accepts the release
	 * counts, and all other cells are reset so at most one stays selected. The view is redrawn
	 * because the cells paint onto this canvas.
	 */
	@Override
	public final boolean handleTouch( MotionEvent event )
	{
		boolean handled = false;

		for ( Iterator t = touchTargets.iterator(); t.hasNext(); ) {
			TouchTarget target = (TouchTarget) t.next();

			if ( target.handleTouch(event) ) {
				handled = true;

				// Every touch target is a CalendarCellDayView, since layoutCells adds only those.
				int selectedId = ((CalendarCellDayView) target).getCellId();

				for ( Iterator c = cells.iterator(); c.hasNext(); ) {
					CalendarCellDayView cell = (CalendarCellDayView) c.next();

					if ( selectedId != cell.getCellId() ) cell.reset();
				}

				invalidate();

				break;
			}
		}

		return handled;
	}

	//
	// Init overrides
	//

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		setMeasuredDimension(measuredSize.getWidth(), measuredSize.getHeight());
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		// Do nothing, we layout ourselves.
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		invalidate();
	}

	//
	// Draw overrides
	//

	@Override
	protected void onDraw( Canvas canvas )
	{
		Paint.FontMetrics tpfm = textPaint.getFontMetrics();
		float baseline = tpfm.ascent / 2; // half the (negative) ascent, to centre text on a line

		for ( int i = 0; i < 101; i++ ) {
			float startX;
			float startY;

			// Every fourth row is an hour boundary and gets a label plus a solid line. Row 0
			// carries the localized calendar-day text; row 100 gets a line but no label.
			if ( i == 0 || i % 4 == 0 ) {
				if ( i != 100 ) {
					String text;

					if ( i == 0 ) {
						text = translator.localize("calendar-day");
						canvas.drawText(text, 0, 10 + i * unitHeight - baseline, textPaint);
					}
					else {
						// Row 4 is 00:00 and row 96 is 23:00; single digits get a leading zero.
						int oclock = (i - 4) / 4;

						if ( oclock < 10 ) {
							text = "0" + oclock + ":00";
							canvas.drawText(text, 0, padding + i * unitHeight - baseline, textPaint);
						}
						else {
							text = oclock + ":00";
							canvas.drawText(text, 0, padding + i * unitHeight - baseline, textPaint);
						}
					}
				}

				// Draw segment lines across all grid.
				if ( i == 0 ) {
					startX = gutterWidth;
					startY = 0 + i * unitHeight + padding;
					canvas.drawLine(startX, startY, getWidth(), 0 + i * unitHeight + padding, solidPaint);
				}
				else {
					startX = gutterWidth;
					startY = 0 + i * unitHeight + padding;
					canvas.drawLine(startX, startY, getWidth(), 0 + i * unitHeight + padding, solidPaint);
				}
			}
			else if ( i > 3 ) {
				// Rows 1 to 3 hold the all-day band and get no lines; the other rows are quarter
				// hours drawn in the lighter paint.
				if ( i % 2 == 0 ) {
					// Half-hour lines start a little further into the gutter.
					startX = gutterWidth - padding;
					startY = 0 + i * unitHeight + padding;
					canvas.drawLine(startX, startY, getWidth(), 0 + i * unitHeight + padding, lightPaint);
				}
				else {
					startX = gutterWidth;
					startY = 0 + i * unitHeight + padding;
					canvas.drawLine(startX, startY, getWidth(), 0 + i * unitHeight + padding, lightPaint);
				}
			}
		}

		// Cells are drawn last so they paint over the grid.
		drawCells(canvas);
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		boolean handled = false;

		// Cells record the press time and raw X of events that fall inside their bounds.
		// CalendarCellDayView.onTouchEvent returns false, so every cell sees each event, and
		// handleTouch later judges the release.
		for ( Iterator c = cells.iterator(); c.hasNext(); ) {
			CalendarCellDayView cell = (CalendarCellDayView) c.next();

			if ( cell.onTouchEvent(event) ) {
				handled = true;

				break;
			}
		}

		return handled;
	}
}
