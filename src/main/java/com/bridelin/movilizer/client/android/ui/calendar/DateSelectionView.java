/*
 * A navigation row inflated from a layout, with a previous button, a date label and a next button.
 * The buttons forward to the DateNavigationListener's previous-day and next-day callbacks. Tapping
 * the label opens a DatePickerDialog seeded from selectedDate, and the picked date goes to
 * onDateSelected. setDate only updates the label and selectedDate; what is shown after each
 * callback is left to the owner.
 */
package com.bridelin.movilizer.client.android.ui.calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

import java.util.Calendar;
import java.util.Date;

public class DateSelectionView extends LinearLayout
        implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    private final MovilizerCompoundButton previousButton;
    private final MovilizerCompoundButton nextButton;
    private final TextView dateText;
    private final LinearLayout container;
    private DateNavigationListener listener;
    private Date selectedDate;

    public DateSelectionView(Context context, BytePair paddingSettings, Theme themeProperties,
                             PropertyAccessor imageProperties) {
        super(context);
        setOrientation(VERTICAL);
        // The layout is inflated without a parent and attached with addView at the end of the
        // constructor.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.container = (LinearLayout) inflater.inflate(R.layout.calendar_date_selection, null);

        this.previousButton = (MovilizerCompoundButton) this.container.findViewById(R.id.CalendarDateSelectionPrevious);
        // The state drawable is built from two icon bitmaps, fetched with false and with true.
        this.previousButton.setBackgroundDrawable(DrawableFactory.createStateDrawable(context,
                (Bitmap) imageProperties.getPreviousRowIcon(false),
                (Bitmap) imageProperties.getPreviousRowIcon(true)));
        this.previousButton.setOnClickListener(this);

        this.dateText = (TextView) this.container.findViewById(R.id.CalendarDateSelectionDateText);
        this.dateText.setOnClickListener(this);
        ViewStyles.styleTextFromSettings(this.dateText, paddingSettings, (byte) 2, themeProperties);

        this.nextButton = (MovilizerCompoundButton) this.container.findViewById(R.id.CalendarDateSelectionNext);
        this.nextButton.setBackgroundDrawable(DrawableFactory.createStateDrawable(context,
                (Bitmap) imageProperties.getNextRowIcon(false),
                (Bitmap) imageProperties.getNextRowIcon(true)));
        this.nextButton.setOnClickListener(this);

        addView(this.container);
    }

    @Override
    public void onClick(View v) {
        // Button clicks are ignored while no listener is set.
        if (v.equals(this.previousButton)) {
            if (this.listener != null) {
                this.listener.onPreviousDay();
            }
        } else if (v.equals(this.nextButton)) {
            if (this.listener != null)
                this.listener.onNextDay();
        } else if (v.equals(this.dateText)) {
            // selectedDate must have been set through setDate before the label is tapped.
            Calendar cal = Calendar.getInstance();
            cal.setTime(this.selectedDate);

            // The dialog uses 0-based months like Calendar.MONTH, so the values pass through
            // unchanged.
            DatePickerDialog dialog = new DatePickerDialog(getContext(), this,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Keeps the current time of day. Unlike onClick, this assumes a listener has been set.
        c.set(year, month, day);
        this.listener.onDateSelected(c.getTime());
    }

    /**
     * The label text comes from the caller and is not derived from aDate; nothing is sent to the
     * listener.
     */
    public void setDate(Date aDate, String dateName) {
        this.dateText.setText(dateName);
        this.dateText.invalidate();
        this.selectedDate = aDate;
    }

    public void setDateSelectionListener(DateNavigationListener l) {
        this.listener = l;
    }
}
