/*
 * Adds a right-hand clear icon and a delayed change notification to a single-line text field. init
 * must run before use: it sets the 255-character limit and the done action, and registers this
 * view as its own focus listener and text watcher. afterTextChanged posts the text to
 * TextChangeHandler, replacing any pending post, so the listener hears only text that stayed
 * unchanged for the delay. An emptied field is reported at once as an empty string.
 */
package com.bridelin.movilizer.client.android.ui.searchbar;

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
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.util.StringUtils;

public class SearchBarEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {

	/**
	 * Right-hand drawable whose bounds size the clear hit box; the setCompoundDrawables override
	 * keeps it in step with the icon shown.
	 */
	private Drawable mDrawable;
	private boolean initialized = false;
	private SearchBarListener listener;
	private int mClearDrawableResId;

	/**
	 * Extra pixels of tolerance around the clear icon, not scaled by density.
	 */
	private int mClearTouchPadding = 5;

	/**
	 * True while the field is empty; set by beforeTextChanged and onTextChanged, read by
	 * afterTextChanged and the clear tap.
	 */
	private boolean mEmpty = true;

	private static final String TAG = SearchBarEditText.class.getSimpleName();

	private final Handler handler = new TextChangeHandler(this);

	public SearchBarEditText(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	public SearchBarEditText(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public SearchBarEditText(Context ctx) {
		super(ctx);
	}

	private void setClearDrawable(int resid) {
		setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
	}

	public final void init(int fontStyle, String text) {
		setSingleLine(true);
		setFocusable(true);
		setOnFocusChangeListener(this);
		mClearDrawableResId = R.drawable.searchbar_delete;
		mDrawable = getResources().getDrawable(mClearDrawableResId);
		// Blank initial text keeps mEmpty true and shows the dummy icon. Other text is set before
		// the watcher is registered at the end of init, so it causes no notification.
		if (StringUtils.isBlank(text)) {
			setClearDrawable(R.drawable.searchbar_delete_dummy);
		} else {
			setClearDrawable(mClearDrawableResId);
			setText(text);
			mEmpty = false;
		}
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(TextChangeHandler.MAX_TEXT_LENGTH) });
		initialized = true;
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setCompoundDrawablePadding((int) DensityUtils.dpToPx(3.0f, getContext()));
		setInputType(InputType.TYPE_CLASS_TEXT);
		addTextChangedListener(this);
	}

	protected final void notifyTextChanged(String newText) {
		if (listener != null) {
			listener.onSearchTextChanged(newText);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// Example: typing "a" schedules "a" for 1500 ms; typing "b" 300 ms later removes that post
		// and schedules "ab" for 750 ms, so the listener gets only "ab". An empty field drops any
		// pending post and reports "" at once.
		if (!mEmpty) {
			handler.removeMessages(TextChangeHandler.DELAY_TEXT_CHANGED);
			Message msg = Message.obtain(handler, TextChangeHandler.DELAY_TEXT_CHANGED, getText().toString());
			int delay;
			if (arg0 != null && arg0.toString().length() == 1)
				delay = 2 * TextChangeHandler.DELAY_TIME;
			else
				delay = TextChangeHandler.DELAY_TIME;
			handler.sendMessageDelayed(msg, delay);
		} else {
			handler.removeMessages(TextChangeHandler.DELAY_TEXT_CHANGED);
			if(listener != null) {
				listener.onSearchTextChanged("");
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		if (getText().toString().length() == 0) {
			setClearDrawable(R.drawable.searchbar_delete);
			mEmpty = true;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus && getText().toString().length() == 0) {
			setClearDrawable(R.drawable.searchbar_delete_dummy);
		} else if (hasFocus && getText().toString().length() > 0) {
			setClearDrawable(R.drawable.searchbar_delete);
		}
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// Example: deleting the only character (start 0, before 1, count 0) sets true; typing into
		// an empty field (count 1) or deleting at start 1 sets false.
		mEmpty = arg1 == 0 && arg3 == 0 && getText().toString().length() == 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (mDrawable != null && !StringUtils.isBlank(getText().toString())) {
				Rect bounds = mDrawable.getBounds();
				// Hit box from the right edge, in view coordinates. Example: width 300, icon 40,
				// tolerance 5 gives x from 255 - paddingRight to 305 - paddingRight.
				if (x >= (getRight() - getLeft() - getPaddingRight() - bounds.width() - mClearTouchPadding)
						&& x <= (getRight() - getLeft() - getPaddingRight() + mClearTouchPadding)
						&& y >= (getPaddingTop() - mClearTouchPadding)
						&& y <= (getHeight() - getPaddingBottom() + mClearTouchPadding)) {
					this.requestFocus();
					setText("");
					// Ensures no delayed post carrying the old text arrives after the clear.
					handler.removeMessages(TextChangeHandler.DELAY_TEXT_CHANGED);
					// Notifies the listener, unless the text watcher already did.
					if (!mEmpty) {
						notifyTextChanged("");
					}
					if (initialized) {
						// Returning false on ACTION_DOWN keeps the base EditText from handling the
						// tap and, by the platform's touch rules, from receiving the rest of this
						// gesture. Before init the event goes on to super instead.
						event.setAction(MotionEvent.ACTION_CANCEL);
						return false;
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// A null right drawable keeps the previous mDrawable, so the hit box still uses the last
		// icon's size.
		if (right != null) {
			mDrawable = right;
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	/**
	 * @param searchBarListener
	 *            the searchBarListener to set
	 */
	public void setSearchBarListener(SearchBarListener searchBarListener) {
		this.listener = searchBarListener;
	}

}
