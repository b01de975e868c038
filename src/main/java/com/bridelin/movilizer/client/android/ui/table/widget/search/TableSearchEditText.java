/*
 * Free-text search field that reports its text to an optional ViewBinder after a pause in typing,
 * and shows a delete icon at the right edge that clears it. The constructors only create the
 * handler; setup must be called once afterwards to install the icon, input type, length limit and
 * text watcher. Each edit posts a delayed message to TableSearchEditTextHandler, which calls
 * dispatchSearch with the text. Emptying the field instead cancels any pending message and reports
 * an empty string at once; textEmpty, set in onTextChanged, chooses between the two paths.
 */
package com.bridelin.movilizer.client.android.ui.table.widget.search;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.commons.ViewBinder;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.util.StringUtils;

public class TableSearchEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Right drawable used for tap hit-testing; updated from setCompoundDrawables whenever a
     * non-null right drawable is set.
     */
    private Drawable deleteIcon;
    /**
     * Holds the pending debounced search under message code 1; at most one is queued, because each
     * edit removes the previous one.
     */
    private final Handler searchHandler;
    /**
     * When true, a tap that clears the field cancels the event; setup turns it on.
     */
    private boolean cancelTouch = false;
    private int touchMargin = 5;
    private int deleteIconRes;
    /**
     * True when the latest change left the field empty; chooses between an immediate empty report
     * and a delayed search.
     */
    private boolean textEmpty = true;
    private ViewBinder valueChangeListener;

    public TableSearchEditText(Context context) {
		super(context);

		searchHandler = new TableSearchEditTextHandler(this);
	}

	public TableSearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		searchHandler = new TableSearchEditTextHandler(this);
	}

	public TableSearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		searchHandler = new TableSearchEditTextHandler(this);
	}

	/**
	 * Puts the delete image on the right at intrinsic bounds; through setCompoundDrawables this
	 * also refreshes deleteIcon.
	 */
	private void showDeleteIcon() {
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.searchbar_delete, 0);
    }

    /**
     * Once setup has run this goes through the text watcher, so clearing reports an empty string
     * to the listener.
     */
    public final void clearText() {
        this.setText("");
    }

    /**
     * Must run once after construction; the initial value is applied before
     * addTextChangedListener, so it triggers no search.
     */
    public final void setup(final int propertyCode, final String sValue) {

        setSingleLine(true);

        setFocusable(true);
        setOnFocusChangeListener(this);
        deleteIconRes = R.drawable.searchbar_delete;
        deleteIcon = getResources().getDrawable(deleteIconRes);

        if (!StringUtils.isBlank(sValue)) {
            showDeleteIcon();
            setText(sValue);
            textEmpty = false;
        }

        // Input is capped at 255 characters.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(255) });
        cancelTouch = true;

        setImeOptions(EditorInfo.IME_ACTION_DONE);

        setCompoundDrawablePadding((int) DensityUtils.dpToPx(3.0F, getContext()));

        // Property codes pick the keyboard: 1 email, 2 signed integer, 3 phone, 4 URI, 5 signed
        // decimal, 7 password; any other code, such as 6, gets plain text.
        switch (propertyCode) {
        case 1:
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            break;
        case 2:
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            break;
        case 3:
            setInputType(InputType.TYPE_CLASS_PHONE);
            break;
        case 4:
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            break;
        case 5:
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            break;
        case 7:
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            break;

        default:
            setInputType(InputType.TYPE_CLASS_TEXT);// Normal
        }

        addTextChangedListener(this);
    }

    /**
     * Protected so the handler in this package can call it when a delayed message fires.
     */
    protected final void dispatchSearch(final String aText) {
        if (valueChangeListener != null) {
            valueChangeListener.bind(this, aText);
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Each edit replaces any queued search: typing "a" schedules a search at 1500 ms, and
        // typing "b" 200 ms later removes it and schedules "ab" for 750 ms later, so one search
        // runs at about 950 ms.
        if (!textEmpty) {
            searchHandler.removeMessages(1);
            Message m = Message.obtain(searchHandler, 1, getText().toString());

            // delay the search, longer after the first character
            if (null != s && s.toString().length() == 1) {
                searchHandler.sendMessageDelayed(m, 1500L);
            } else {
                searchHandler.sendMessageDelayed(m, 750L);
            }
        } else {
            // An emptied field cancels the pending search and reports an empty string immediately.
            searchHandler.removeMessages(1);

            if (valueChangeListener != null) {
                valueChangeListener.bind(this, "");
            }
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Typing into an empty field shows the delete icon before the first character lands.
        if (0 == getText().toString().length()) {
            showDeleteIcon();
            textEmpty = true;
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Blurring a blank field removes every compound drawable; deleteIcon keeps its last value
        // because the right drawable passed is null.
        if (!hasFocus && StringUtils.isBlank(getText().toString())) {
            this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // if only this search bar was made empty, turn on the empty behaviour
        textEmpty = (0 == start && 0 == count && 0 == getText().toString().length());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            Rect bounds;

            if (deleteIcon != null && !StringUtils.isBlank(getText().toString())) {
                bounds = deleteIcon.getBounds();

                // Same hit area as the date field: the icon width inside the right padding,
                // widened by touchMargin on each side.
                if (x >= (getRight() - getLeft() - getPaddingRight() - bounds.width() - touchMargin) && x <= (getRight() - getLeft() - getPaddingRight() + touchMargin)
                        && y >= getPaddingTop() - touchMargin && y <= (getHeight() - getPaddingBottom() + touchMargin)) {
                    // remove the X (immediately, we want responsive UI)
                    requestFocus();
                    // setText fires the watcher: onTextChanged sees the field emptied and sets
                    // textEmpty, then afterTextChanged reports the empty string.
                    setText("");

                    // and notify listeners (if any), unless the text watcher already did
                    searchHandler.removeMessages(1);
                    if (!textEmpty) {
                        dispatchSearch("");
                    }

                    if (cancelTouch) {
                        event.setAction(MotionEvent.ACTION_CANCEL); // abort processing if
                        // configured

                        return false;
                    }
                }
            } // else normal touch processing
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom) {
        if (right != null) {
            deleteIcon = right;
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }

    public void setValueChangeListener(final ViewBinder aValueChangeListener) {
        this.valueChangeListener = aValueChangeListener;
    }
}
