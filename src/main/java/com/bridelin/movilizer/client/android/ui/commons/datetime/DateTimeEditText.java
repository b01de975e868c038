package com.bridelin.movilizer.client.android.ui.commons.datetime;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.util.DateTimeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A basic widget which shows a date and/or time.
 * 
 */
public abstract class DateTimeEditText extends EditText implements
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		View.OnClickListener, DateTimeSetListener {
	/** Indicates whether a date and/or time is set. */
	protected boolean dateSet;

	/** The title of the picker dialog. */
	private String title;

	/** True, if a click opens the picker dialog, otherwise false. */
	protected final boolean popupEnabled;

	/** The mode in which the date and/or time is shown. */
	protected final int mode;

	/** The context which is needed for many things. */
	private Context context;

	/** Reference to the activity helper providing the translator and the dialog width. */
	private ActivityHelper activityHelper;

	/** The translator to localize strings. */
	private StringMapper translator;

	/** The resource ID of the currently shown icon. */
	private int iconResId;

	/** A dialog to pick dates and/ or times. */
	private Dialog dialog;

	/** The calendar object which is shown/set. */
	private final Calendar calendar;

	/** The time zone to show dates/ times. */
	private final TimeZone timeZone;

	/** The date formatter. */
	private final DateFormat dateFormat;

	/** The time formatter. */
	private final DateFormat timeFormat;

	/** The style used for the background and the text. */
	private final Theme style;

	/** The format of the picker dialog`s title. */
	private BytePair titleFormat;

	/** Currently selected minute. */
	private int minute;

	/** Currently selected hour. */
	private int hour;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context which is needed for many things.
	 * @param helper
	 *            Reference to the activity helper.
	 * @param mode
	 *            Indicates the mode (date, time, or datetime) of the text item.
	 * @param date
	 *            The date to show.
	 * @param tz
	 *            The time zone to show dates/ times.
	 * @param showPopupIcon
	 *            True, if a click should open the picker dialog, otherwise false.
	 * @param title
	 *            The title of the picker dialog.
	 * @param titleFormat
	 *            The format of the picker dialog`s title.
	 * @param bold
	 *            The text`s bold option.
	 * @param format
	 *            The format of the content`s text.
	 * @param updTxtOpt
	 *            The way the text is displayed when updated.
	 * @param style
	 *            The style used for the background and the text.
	 */
	public DateTimeEditText(final Context context,
			final ActivityHelper helper, final int mode, final Date date,
			final TimeZone tz, final boolean showPopupIcon,
			final String title, final BytePair titleFormat,
			final byte bold, final BytePair format,
			final byte updTxtOpt, final Theme style) {
		super(context);
		this.context = context;
		activityHelper = helper;
		translator = activityHelper.getStringMapper();
		timeZone = tz;
		popupEnabled = showPopupIcon;
		this.mode = mode;
		this.style = style;

		// Fills the parent's width and keeps a single line, so a long date-time string ends in an
		// ellipsis instead of wrapping.
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		// Without a key listener the text cannot be typed. Values only come from setDate or the
		// picker callbacks, and a click opens the picker only when popupEnabled is true.
		setKeyListener(null);
		setCursorVisible(false);
		setClickable(true);

		setBackgroundDrawable(DrawableFactory.createBackground(context, style,
				false, -1, showPopupIcon));
		// The calendar's fields are read and set in DateUtils.TIME_ZONE, while the formatters
		// below render its instant in tz. The shown text and the picker fields can therefore lie
		// in different zones.
		calendar = Calendar.getInstance(DateTimeUtils.DEFAULT_TIME_ZONE);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat.setTimeZone(tz);
		timeFormat.setTimeZone(tz);
		setCompoundDrawablePadding((int) DensityUtils.dpToPx(3, context));

		// Must stay last: setDate reads style, calendar and both formatters, which are all
		// assigned above.
		setValue(date, title, titleFormat, bold, format,
				updTxtOpt);
	}

	/** Recalculates the padding and shows the icon once again. */
	protected final void updateIcon() {
		setIcon(iconResId);
	}

	/**
	 * Recalculates the padding and (re-)shows the icon whose ID is passed.
	 * 
	 * @param resId
	 *            The resource ID of the icon to show.
	 */
	protected final void setIcon(final int resId) {
		setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
	}

	/**
	 * Cares about displaying a new calendar instance.
	 * 
	 * @param view
	 *            The date picker.
	 * @param timeView
	 *            The time picker.
	 * @param year
	 *            The selected year.
	 * @param month
	 *            The selected month (0-11, 0 = January, 1 = February, ...).
	 * @param day
	 *            The selected day.
	 * @param hour
	 *            The selected hour.
	 * @param min
	 *            The selected minute.
	 */
	@Override
	public void onDateTimeSet(final DatePicker view, final TimePicker timeView, final int year,
			final int month, final int day, final int hour, final int min) {
		dateSet = true;

		// Only year, month and day change here. The next two sets replace hour and minute but
		// leave seconds as they were.
		calendar.set(year, month, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);

		// Read back from the calendar rather than copied from the arguments, so the cached fields
		// hold its normalised values. For example, minute 60 comes back as 0 in the following
		// hour.
		this.hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		setTextDateTimeString();
	}

	/**
	 * Displays a new calendar instance, text and style depending on the
	 * parameters. If date is null, the current time is used and the text is
	 * cleared.
	 * 
	 * @param date
	 *            The date to display.
	 * @param title
	 *            The title of the picker dialog.
	 * @param titleFormat
	 *            The format of the picker dialog`s title.
	 * @param bold
	 *            The text`s bold option.
	 * @param format
	 *            The format of the content`s text.
	 * @param updTxtOpt
	 *            The way the text is displayed when updated.
	 */
	public void setValue(final Date date, String title, final BytePair titleFormat,
			final byte bold, final BytePair format, final byte updTxtOpt) {
		this.title = title;
		this.titleFormat = titleFormat;
		ViewStyles.styleEditTextAligned(this, format,
				updTxtOpt, style);
		// Mode 65 is date only, 66 time only and 67 date and time. Any other value leaves
		// iconResId unchanged and later produces no text.
		switch (mode) {
		case 65:
			iconResId = R.drawable.textitem_date;
			break;
		case 66:
			iconResId = R.drawable.textitem_time;
			break;
		case 67:
			iconResId = R.drawable.textitem_datetime;
			break;
		default:
			break;
		}

		if (date != null) {
			calendar.setTime(date);
			// Clamp the year to 1902..2037.
			if (calendar.get(Calendar.YEAR) < 1902) {
				// Only the year moves; month, day and time are kept. For example, 15 March 1850
				// becomes 15 March 1902.
				calendar.set(Calendar.YEAR, 1902);
			}
			if (calendar.get(Calendar.YEAR) > 2037) {
				calendar.set(Calendar.YEAR, 2037);
			}
			// A date-only value is moved to midnight, so no time of day carries over from the
			// given instant. Milliseconds are not reset.
			if (mode == 65) {
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			}
			dateSet = true;
		} else {
			// With no date the calendar still gets a current instant, so the picker opens on it.
			// The text is cleared and dateSet stays false.
			final Calendar now = Calendar.getInstance();
			final Date currentDate = DateTimeUtils.shiftToZone(now.getTime(),
					now.getTimeZone(), false);
			calendar.setTime(currentDate);

			dateSet = false;
		}

		// Cached for the time pickers, which receive hour and minute directly instead of reading
		// the calendar.
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		if (date == null) {
			setText("");
		} else {
			setTextDateTimeString();
		}
	}

	/** Dismisses the picker dialog if it is showing. */
	public final void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * @return Returns the date and/or time which is set, or null if none is set.
	 */
	public final String getValue() {
		// Returns null when nothing is set or mode is not 65 to 67. The value is formatted in the
		// device's default zone, independent of tz used for the shown text.
		String value = null;
		if (dateSet) {
			final Date date = calendar.getTime();
			final TimeZone tz = TimeZone.getDefault();

			switch (mode) {
			case 65:
				value = DateTimeUtils.formatDate(date, tz, false);
				break;
			case 66:
				value = DateTimeUtils.formatTime(date, tz, false);
				break;
			case 67:
				value = DateTimeUtils.formatDateTime(date, tz, false);
				break;
			default:
				break;
			}
		}
		return value;
	}

	/**
	 * Depending on mode show a date dialog, a time dialog, or an entire
	 * date-time dialog.
	 */
	protected final void showDialog() {
		// A new dialog is built on every call and replaces the reference that dismissDialog uses.
		switch (mode) {
		case 65:
			dialog = new DateDialog(context, title, titleFormat,
			 calendar.get(Calendar.YEAR),
			 calendar.get(Calendar.MONTH),
			 calendar.get(Calendar.DAY_OF_MONTH),
			 translator, activityHelper.getScreenSize(), this);
			break;
		case 66:
			dialog = new TimeDialog(context, title, titleFormat,
			 hour,
			 minute,
			 translator, activityHelper.getScreenSize(), this);
			break;
		case 67:
			// This dialog receives the calendar object itself, so its picker changes write
			// straight into this view's calendar.
			dialog = new DateTimePickerDialog(context, title, titleFormat,
			calendar, timeZone,
			 calendar.get(Calendar.YEAR),
			 calendar.get(Calendar.MONTH),
			 calendar.get(Calendar.DAY_OF_MONTH),
			 hour,
			 minute,
			 translator, activityHelper.getScreenSize(), this);
			break;
		default:
			break;
		}
		dialog.show();
	}

	/**
	 * Handles the view`s on click event.
	 * 
	 * @param view
	 *            The widget which is clicked.
	 */
	@Override
	public void onClick(final View view) {
		if (popupEnabled) {
			showDialog();
		}
	}

	/**
	 * Cares about displaying a new calendar instance.
	 * 
	 * @param view
	 *            The date picker.
	 * @param year
	 *            The selected year.
	 * @param month
	 *            The selected month (0-11, 0 = January, 1 = February, ...).
	 * @param day
	 *            The selected day.
	 */
	@Override
	public void onDateSet(final DatePicker view, final int year,
			final int month, final int day) {
		dateSet = true;

		// Only the date fields change; hour and minute stay as before, so the cached hour and
		// minute need no update.
		calendar.set(year, month, day);

		setTextDateTimeString();
	}

	/**
	 * Cares about displaying a new calendar instance.
	 * 
	 * @param view
	 *            The time picker.
	 * @param hour
	 *            The selected hour.
	 * @param minute
	 *            The selected minute.
	 */
	@Override
	public void onTimeSet(final TimePicker view, final int hour,
			final int minute) {
		dateSet = true;

		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		// Read back from the calendar for the same reason as in onDateTimeSet.
		this.hour = calendar.get(Calendar.HOUR_OF_DAY);
		this.minute = calendar.get(Calendar.MINUTE);

		setTextDateTimeString();
	}

	/** Creates a date and/ or time string and sets it to this view. */
	public void setTextDateTimeString() {
		switch (mode) {
		case 65:
			setText(dateFormat.format(calendar.getTime()));
			break;
		case 66:
			setText(timeFormat.format(calendar.getTime()));
			break;
		case 67:
			// Date and time are joined by one space here; the date-time dialog shows them with
			// two.
			setText(dateFormat.format(calendar.getTime()) + " "
					+ timeFormat.format(calendar.getTime()));
			break;
		default:
			break;
		}
	}
}
