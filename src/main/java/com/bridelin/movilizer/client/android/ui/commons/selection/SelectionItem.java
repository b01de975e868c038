/*
 * A single selectable row or cell built around a MovilizerCompoundButton, acting as a radio button
 * or a checkbox according to its SelectionType. The constructor picks one of three layouts by type
 * and wires the click and touch listeners to either the button or the whole item. It then sets the
 * id and initial state and registers the SelectionListener2. A click toggles a checkbox or selects
 * a radio button, and the new state is reported to that listener. Touches only mirror the pressed
 * look on the button.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;

public class SelectionItem extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Holds the selection state; isSelected and setSelected read and write it.
	 */
	private final MovilizerCompoundButton button;
	/**
	 * Created only in the default layout; it stays null for the multitext, table and search types.
	 */
	private TextView label;
	private final SelectionType type;
	/**
	 * Gate for onClick and onTouch; the constructor sets it to true.
	 */
	private boolean clickable;
	private SelectionListener2 changedListener;
	/**
	 * Wraps the button in the multitext, table and search layouts.
	 */
	private LinearLayout checkContainer;

	public SelectionItem(final Context context, final SelectionType type,
			final int id, final String text, boolean active, Bitmap icon,
			StateListDrawable drawable, boolean multiline, SelectionListener2 listener) {
		super(context);
		this.type = type;

		button = new MovilizerCompoundButton(context);
		button.setBackgroundDrawable(drawable);
		// Multitext and table types get the button alone, vertically centred. Only the button
		// listens, so taps elsewhere in the item do nothing.
		if (this.type == SelectionType.CHECKBOX_MULTITEXT
				|| this.type == SelectionType.CHECKBOX_TABLE) {
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			setPadding(0, 0, 0, 0);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			button.setLayoutParams(params);

			checkContainer = new LinearLayout(getContext());
			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			containerParams.gravity = Gravity.CENTER_VERTICAL;
			checkContainer.setLayoutParams(containerParams);

			checkContainer.addView(button);
			addView(checkContainer);
			button.setOnClickListener(this);
			button.setOnTouchListener(this);
		} else if(this.type == SelectionType.CHECKBOX_SEARCH){
			setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT )  );
			setPadding( 0, 0, 0, 0 );
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			params.gravity = Gravity.CENTER_VERTICAL;
			button.setLayoutParams( params );

			checkContainer = new LinearLayout(getContext());
			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			containerParams.gravity = Gravity.CENTER_VERTICAL;
			checkContainer.setLayoutParams(containerParams);

			checkContainer.addView(button);
			addView(checkContainer);

			setOnClickListener(this);
			setOnTouchListener(this);
		}
		else {
			// Radio button and text checkbox get a weight-1 row holding the button, with 3 dp side
			// margins, and a label filling the rest. The item has 6 dp bottom padding, and the
			// whole item listens.
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			setPadding( 0, 0, 0, (int) DensityUtils.dpToPx( 6, context ) );

			LinearLayout container = new LinearLayout( getContext() );
			LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
			        0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1 );
			container.setLayoutParams( columnParams );
			container.setGravity( Gravity.CENTER_VERTICAL );
			addView( container );
			
			int myHorizontalMargin = (int)DensityUtils.dpToPx( 3, context );
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.WRAP_CONTENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT );
			layoutParams.setMargins( myHorizontalMargin, 0, myHorizontalMargin, 0 );
			button.setLayoutParams( layoutParams );
			container.addView( button );
			
			label = new TextView(getContext());
			label.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
			
			container.addView(label);
				
			setOnClickListener(this);
			setOnTouchListener(this);					

		}
		clickable = true;

		// Not focusable by keys but focusable in touch mode, so requestFocusFromTouch in onTouch
		// can give it focus.
		setFocusable(false);
		setFocusableInTouchMode(true);

		button.setFocusable(false);
		button.setFocusableInTouchMode(true);

		if (this.type == SelectionType.CHECKBOX_MULTITEXT
				|| this.type == SelectionType.CHECKBOX_TABLE) {
			button.setEnabled(true);
		} else {
			setEnabled(true);
			// The label exists only in the default layout, so text and icon appear only there.
			if (label != null) {
				if (this.type != SelectionType.CHECKBOX_SEARCH){
				label.setText(text);
				}
				// The icon sits left of the text, with 3 dp of padding between them.
				if (icon != null) {
					BitmapDrawable iconDrawable = new BitmapDrawable(
							getResources(), icon);
					label.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null,
					        null, null);

					int padding = (int) DensityUtils.dpToPx(3, getContext());
					label.setCompoundDrawablePadding(padding);
				}
			}
		}

		setId(id);
		setSelectionItemChangedListener(listener);
		// The initial state is set after the listener is registered; setSelected does not call the
		// listener, so no change is reported.
		setSelected(active);
	}

	private boolean isRadioButton() {
		return type == SelectionType.RADIO_BUTTON;
	}

	public final TextView getLabel() {
		return label;
	}

	@Override
	public boolean isSelected() {
		// Both types read the button's selected state, which setSelected keeps in step with the
		// checked state for checkboxes.
		if (isRadioButton()) {
			return button.isSelected();
		} else {
			return button.isSelected();
		}
	}

	@Override
	public void onClick(final View view) {
		if (clickable) {
			if (view != null) {
				if (!isRadioButton()) {
					// Checkboxes toggle; radio buttons only select, so a second tap leaves them
					// selected.
					setSelected(!button.isSelected());
				} else {
					setSelected(true);
				}
			}
			// Reported even when view is null, in which case the state is unchanged.
			if (changedListener != null) {
				changedListener.onSelectionChanged(getId(),
						button.isSelected());
			}
		}
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent motionEvent) {
		boolean handled = false;
		if (clickable) {
			if (view != null) {
				view.requestFocus();
				view.requestFocusFromTouch();
				
				// The pressed look follows down, and up, cancel or outside; other actions leave it
				// as it is.
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					button.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					button.setPressed(false);
					break;
				default:
				}
			} else {
				// A null view consumes the event; otherwise false lets the click go on to onClick.
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void setSelected(boolean selected) {
		// Radio buttons use only the selected state; checkboxes set checked and selected together.
		if (isRadioButton()) {
			button.setSelected(selected);
		} else {
			button.setChecked(selected);
			button.setSelected(selected);
		}
	}

	/**
	 * Replaces any earlier listener; RadioButtonContainer.addItem swaps out the constructor's
	 * listener this way.
	 */
	public void setSelectionItemChangedListener(
			final SelectionListener2 changedListener) {
		this.changedListener = changedListener;
	}
}
