/*
 * A date/time edit field for table cells that reports each picked date or time to a value-change
 * listener and each tap to a field-select listener. The constructor makes the field non-focusable
 * and registers it as its own click listener, so taps reach onClick. onClick notifies the select
 * listener before the superclass handles the tap. The three picker callbacks let the superclass
 * apply the new value first, then bind getValue() and request focus. Either listener may be null,
 * which skips that notification.
 */
package com.bridelin.movilizer.client.android.ui.table.widget;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.ui.commons.datetime.DateTimeEditText;
import com.bridelin.movilizer.client.android.ui.commons.ViewBinder;
import com.bridelin.movilizer.client.android.ui.table.TableViewListener;
import com.bridelin.movilizer.client.data.BytePair;

import java.util.Date;
import java.util.TimeZone;

public class TableDateTime extends DateTimeEditText implements View.OnClickListener {
	private ViewBinder valueChangeListener;
	private TableViewListener fieldSelectListener;

	public TableDateTime(final Context context, ActivityHelper appHost, final int type, final Date date,
			final TimeZone timeZone, final boolean allowNoDate, final String hint, final BytePair style, final byte styleModifier,
			final BytePair labelStyle, final byte labelStyleModifier, final Theme theme) {
		super(context, appHost, type, date, timeZone, allowNoDate, hint, style, styleModifier, labelStyle, labelStyleModifier, theme);
		// Without focus, a touch fires a click instead of first taking focus, so one tap is enough
		// to act on the cell.
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		this.setOnClickListener(this);
	}

	@Override
	public final void onDateTimeSet(DatePicker datePicker,
			TimePicker timePicker, int year, int monthOfYear, int dayOfMonth,
			int hourOfDay, int minute) {
		// The superclass runs first so that getValue() below already returns the newly picked
		// value.
		super.onDateTimeSet(datePicker, timePicker, year, monthOfYear,
				dayOfMonth, hourOfDay, minute);
		if (valueChangeListener != null) {
			valueChangeListener.bind(this, getValue());
		}
		this.requestFocus();
	}

	@Override
	public final void setValue(final Date newDate, final String hint, final BytePair style, final byte styleModifier,
			final BytePair labelStyle, final byte labelStyleModifier) {
		super.setValue(newDate, hint, style, styleModifier, labelStyle,	labelStyleModifier);
		// The icon is refreshed after the superclass stores the new date, so it matches the
		// current value.
		updateIcon();
	}

	@Override
	public void onClick(View v) {
		// The table learns which field was selected before the superclass reacts to the same
		// click.
		if (fieldSelectListener != null) {
			fieldSelectListener.onViewAction(this);
		}
		super.onClick(v);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		super.onDateSet(view, year, monthOfYear, dayOfMonth);
		if (valueChangeListener != null) {
			valueChangeListener.bind(this, getValue());
		}
		this.requestFocus();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		super.onTimeSet(view, hourOfDay, minute);
		if (valueChangeListener != null) {
			valueChangeListener.bind(this, getValue());
		}
		this.requestFocus();
	}

	/**
	 * The table row adapter sets both listeners to the table list view when it attaches a cell.
	 */
	public void setTableFieldSelectListener(TableViewListener listener) {
		this.fieldSelectListener = listener;
	}

	public void setValueChangeListener(ViewBinder listener) {
		this.valueChangeListener = listener;
	}
}
