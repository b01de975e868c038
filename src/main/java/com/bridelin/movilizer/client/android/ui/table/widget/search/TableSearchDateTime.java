/*
 * Date and time search field built on DateTimeEditText that adds a delete icon at the right edge
 * to clear the chosen value. Each completed pick, whether from the date, the time or the combined
 * callback, shows the delete icon and passes getValue to the optional ViewBinder. Tapping the icon
 * instead clears the text, resets dateSet and passes an empty string. Focus drives the picker:
 * gaining focus on an empty field opens it, and the click listener is only registered while the
 * field is focused.
 */
package com.bridelin.movilizer.client.android.ui.table.widget.search;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.commons.ViewBinder;
import com.bridelin.movilizer.client.android.ui.commons.datetime.DateTimeEditText;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.util.StringUtils;

import java.util.Date;
import java.util.TimeZone;

public class TableSearchDateTime extends DateTimeEditText implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * When true, a tap that clears the field marks the event cancelled and returns false; the
     * constructor leaves it true.
     */
    private boolean cancelTouch;
    /**
     * Extra pixels added on every side of the delete icon's bounds when hit-testing a tap.
     */
    private int touchMargin;
    /**
     * Right-hand drawable used for hit-testing; seeded with the delete image and replaced whenever
     * setCompoundDrawables gets a non-null right drawable.
     */
    private Drawable deleteIcon;
    private ViewBinder valueChangeListener;

    public TableSearchDateTime(final Context context,
            final ActivityHelper activityHelper, final int pickerType, final Date date,
            final TimeZone theDefaultTimeZone, final boolean aValueWithSeconds, final String aText,
            final BytePair aFont, final byte aFontHeight, final BytePair aFormat, final byte aBehaviour,
            final Theme aTgbStyle) {
        super(context, activityHelper, pickerType, date, theDefaultTimeZone, true, aText, aFont, aFontHeight, aFormat, aBehaviour, aTgbStyle);

        cancelTouch = false;
        touchMargin = 5;

        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnFocusChangeListener(this);
        deleteIcon = getResources().getDrawable(R.drawable.searchbar_delete);
        cancelTouch = true;
    }

    @Override
    public final void onDateTimeSet(final DatePicker view, final TimePicker timePicker, final int year, final int month, final int day,
            final int hour, final int minute) {
        // The superclass handles the picked values first, so getValue below already reflects the
        // new date and time.
        super.onDateTimeSet(view, timePicker, year, month, day, hour, minute);
        setIcon(R.drawable.searchbar_delete);

        if (valueChangeListener != null) {
            valueChangeListener.bind(this, this.getValue());
        }
    }

    @Override
    public final void setValue(final Date aValue, final String aText, final BytePair aFont, final byte aFontHeight,
            final BytePair aFormat, final byte aBehaviour) {
        super.setValue(aValue, aText, aFont, aFontHeight, aFormat, aBehaviour);

        // A non-null value always shows the delete icon; a null value leaves the icon choice to
        // updateIcon.
        if (aValue != null) {
            setIcon(R.drawable.searchbar_delete);
        } else {
            updateIcon();
        }
    }

    /**
     * Clears without telling the listener, unlike a tap on the delete icon.
     */
    public final void clearText() {
        setText("");
        updateIcon();

        dateSet = false;
    }

    @Override
    public void onClick(final View v) {
        // A null view is ignored; any real view opens the superclass picker.
        if (v != null) {
            showDialog();
        }
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
        super.onDateSet(view, year, month, day);
        setIcon(R.drawable.searchbar_delete);

        if (valueChangeListener != null) {
            valueChangeListener.bind(this, this.getValue());
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {

        if (hasFocus) {
            // An empty field opens the picker right away on focus, while a filled one only shows
            // the delete icon so it can be cleared.
            if (getText().toString().length() == 0) {
                showDialog();

                updateIcon();
            } else if (getText().toString().length() > 0) {
                setIcon(R.drawable.searchbar_delete);
            }

            setOnClickListener(this);
        } else {
            // On blur only blank text refreshes the icon, and clicks stop opening the picker until
            // focus returns.
            if (StringUtils.isBlank(getText().toString())) {
                updateIcon();
            }

            setOnClickListener(null);
        }
    }

    @Override
    public void onTimeSet(final TimePicker view, final int hour, final int minute) {
        super.onTimeSet(view, hour, minute);
        setIcon(R.drawable.searchbar_delete);

        if (valueChangeListener != null) {
            valueChangeListener.bind(this, this.getValue());
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            Rect bounds;

            // Only a DOWN event on a non-blank field is hit-tested; blank fields fall through to
            // normal handling.
            if (deleteIcon != null && !StringUtils.isBlank(getText().toString())) {
                bounds = deleteIcon.getBounds();

                // The hit area is the icon width at the right edge, inside the right padding,
                // widened by touchMargin on every side. For example, with width 300, icon 40 and
                // paddingRight 10, x runs from 245 to 295.
                if (x >= (getRight() - getLeft() - getPaddingRight() - bounds.width() - touchMargin) && x <= (getRight() - getLeft() - getPaddingRight() + touchMargin)
                        && y >= getPaddingTop() - touchMargin && y <= (getHeight() - getPaddingBottom() + touchMargin)) {
                    // remove the X (immediately, we want responsive UI)
                    requestFocus();
                    // dateSet is reset along with the text, so the field no longer counts as
                    // holding a picked date.
                    setText("");
                    dateSet = false;

                    updateIcon();

                    // and notify listeners (if any)
                    if (valueChangeListener != null) {
                        valueChangeListener.bind(this, "");
                    }

                    // The cancelled event skips the superclass touch handling for this tap.
                    if (cancelTouch) {
                        // abort processing if configured
                        event.setAction(MotionEvent.ACTION_CANCEL);

                        return false;
                    }
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom) {
        // A null right drawable keeps the previous deleteIcon, so hiding the icon does not lose
        // the bounds used for hit-testing.
        if (right != null) {
            deleteIcon = right;
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }

    public void setValueChangeListener(final ViewBinder aValueChangeListener) {
        this.valueChangeListener = aValueChangeListener;
    }
}
