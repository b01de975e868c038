/*
 * Table row that keeps its own selection flag, shows the given drawable as background while
 * selected and none otherwise, and never takes focus; isSelected reports this flag instead of the
 * platform's selected state.
 */
package com.bridelin.movilizer.client.android.ui.table;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TableRow;

public class MovilizerTableRow extends TableRow {
	private boolean selected = false;
	private final Drawable selectedDrawable;
	
	public MovilizerTableRow(Context context, boolean selected, Drawable selectedDrawable) {
		super(context);
		this.selectedDrawable = selectedDrawable;
		applySelection(selected);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}
	
	public final void applySelection(boolean select) {
		if (select) {
			selected = true;
			setBackgroundDrawable(selectedDrawable);
		} else {
			selected = false;
			setBackgroundDrawable(null);
		}
	}
	
	@Override
	public boolean isSelected() {
		return selected;
	}

}
