package com.bridelin.movilizer.client.android.ui.table.widget;

import android.content.Context;
import android.view.View;

import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.android.ui.commons.checkbox.CheckboxItem;
import com.bridelin.movilizer.client.android.ui.commons.ViewBinder;
import com.bridelin.movilizer.client.android.ui.table.TableViewListener;

/**
 * A checkbox item for checking or unchecking its value.
 */
public class TableCheckboxItem extends CheckboxItem implements View.OnClickListener {
	private ViewBinder valueChangeListener;
	private TableViewListener fieldSelectListener;
	
	/**
	 * Construct a new checkbox style item.
	 * @param context
	 *            The application context
	 * @param selected
	 *            Is the touch area the same as the edit field or something else?
	 * @param enabled
	 *            Can the value of the text field be changed?
	 * @param checkBoxImages
	 *            for selection, focus
	 */
	public TableCheckboxItem(final Context context,
			final boolean selected,
			final boolean enabled, final PropertyAccessor checkBoxImages) {
		super(context, selected, enabled, checkBoxImages);
	}

	/**
	 * Apply the state of this checkbox and keep it clickable in the table.
	 * 
	 * @param selected
	 *            Passed on to the checkbox item
	 * @param active
	 *            Is the checkbox enabled?
	 */
	@Override
	public final void applyState(boolean selected, boolean active) {
		// Enabled and wired again after super.applyState, so the checkbox stays clickable and
		// routes clicks here whatever state the base class applied.
		super.applyState(selected, active);
		setEnabled(true);
		checkBox.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, so isSelected below reads the new state.
		super.onClick(v);
		if (valueChangeListener != null) {
			// A checked box binds "X"; an unchecked box binds an empty string.
			valueChangeListener.bind(this, super.isSelected() ? "X" : "");
		}
		if (fieldSelectListener != null) {
			fieldSelectListener.onViewAction(this);
		}
	}
	
	public void setTableFieldSelectListener(TableViewListener listener) {
		this.fieldSelectListener = listener;
	}

	public void setValueChangeListener(ViewBinder listener) {
		this.valueChangeListener = listener;
	}
}
