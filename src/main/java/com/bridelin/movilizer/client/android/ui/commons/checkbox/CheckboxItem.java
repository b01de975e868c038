/*
 * Layout that wraps a MovilizerCompoundButton used as a checkbox, showing its look entirely
 * through background drawables. The constructor builds four drawables from the PropertyAccessor
 * images, two state lists for enabled use and two plain bitmaps for disabled use, and then calls
 * applyState, which picks one of them by the selected and active flags. Selection is stored in the
 * button's selected flag and read back by isSelected. A click on the button toggles that flag and
 * swaps in the matching enabled drawable, while touches on the layout only move focus and set the
 * pressed state. The enabled field gates both handlers.
 */
package com.bridelin.movilizer.client.android.ui.commons.checkbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;
import com.bridelin.movilizer.client.customization.PropertyAccessor;

public class CheckboxItem extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	
	protected final MovilizerCompoundButton checkBox;

	private final LinearLayout container;

	private final StateListDrawable normalDrawable;
	private final StateListDrawable selectedDrawable;
	private final BitmapDrawable disabledOffDrawable;
	private final BitmapDrawable disabledOnDrawable;

	/**
	 * Holds the active flag from the last applyState call; onClick and onTouch ignore events while
	 * it is false.
	 */
	private boolean enabled;

	public LinearLayout getContainer() {
		return container;
	}

	public CheckboxItem(Context context, boolean selected, boolean enabled, PropertyAccessor checkBoxImages) {
		super(context);

		this.checkBox = new MovilizerCompoundButton(context);
		checkBox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		Bitmap icon;

		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setPadding(0, 0, 0, 0);

		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		checkBox.setLayoutParams(params);

		container = new LinearLayout(getContext());
		LinearLayout.LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		containerParams.gravity = Gravity.CENTER_VERTICAL;
		container.setLayoutParams(containerParams);

		container.addView(checkBox);
		this.addView(container);		
		
		// Both state drawables take getBitmap(true) as their second image and differ only in the
		// first, getBitmap(false) versus getDefaultBitmap().
		normalDrawable = DrawableFactory.createStateDrawable(context,
				(Bitmap) checkBoxImages.getBitmap(false), (Bitmap) checkBoxImages.getBitmap(true));
		selectedDrawable = DrawableFactory.createStateDrawable(context,
				(Bitmap) checkBoxImages.getDefaultBitmap(),
				(Bitmap) checkBoxImages.getBitmap(true));
		
		icon = (Bitmap) checkBoxImages.getDisabledBitmap(false);
		disabledOffDrawable = new BitmapDrawable(context.getResources(), icon);
		icon = (Bitmap) checkBoxImages.getDisabledBitmap(true);
		disabledOnDrawable = new BitmapDrawable(context.getResources(), icon);

		applyState(selected, enabled);
	}
	
	

	/**
	 * Can be called again after construction, and each call registers this object as the click
	 * listener again. The touch listener is attached only on the active path and is not removed if
	 * the item is later made inactive; in that case onTouch returns false because enabled is
	 * false.
	 */
	public void applyState(boolean selected, boolean active) {
		this.enabled = active;

		checkBox.setEnabled(active);
		checkBox.setSelected(selected);
		checkBox.setOnClickListener(this);

		// For example, selected=true with active=false shows disabledOnDrawable, and
		// selected=false with active=true shows normalDrawable.
		if (!active) {
			if (selected) {
				checkBox.setBackgroundDrawable(disabledOnDrawable);
			} else {
				checkBox.setBackgroundDrawable(disabledOffDrawable);
			}
		} else {
			this.setOnTouchListener(this);
			if (selected) {
				checkBox.setBackgroundDrawable(selectedDrawable);
			} else {
				checkBox.setBackgroundDrawable(normalDrawable);
			}
		}
	}

	@Override
	public boolean isSelected() {
		return checkBox.isSelected();
	}

	@Override
	public void onClick(View v) {
		// Flag and background change together in each branch so that isSelected and the drawn
		// state always match.
		if (v != null && enabled) {
			if (v.equals(checkBox)) {
				if (checkBox.isSelected()) {
					checkBox.setSelected(false);
					checkBox.setBackgroundDrawable(normalDrawable);
				} else {
					checkBox.setSelected(true);
					checkBox.setBackgroundDrawable(selectedDrawable);
				}
			}
		}
	}



	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Focus is requested on every event while the item is enabled. Returning false leaves the
		// event to the view's normal handling, and a null view is the only case reported as
		// consumed.
		if (enabled) {
			if (v != null) {
				v.requestFocus();
				v.requestFocusFromTouch();

				if (DebugFlags.debug) {
					Log.d("SEARCHCHECKBOX", " onTouch(v!=null)");
				}

				// Copies the touch onto the layout's own pressed state: a down event presses it,
				// and up, cancel or outside events release it. Move events leave it unchanged.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setPressed(true);
					break;

				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					setPressed(false);
					break;
				}

				return false;
			} else
				return true;
		} else {
			return false;
		}
	}

}
