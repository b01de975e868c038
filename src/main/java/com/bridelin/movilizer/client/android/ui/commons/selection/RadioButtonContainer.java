/*
 * Vertical group of SelectionItem views that keeps at most one selected. Each added item reports
 * its changes here, and onSelectionChanged deselects every other item and records the id.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

import android.content.Context;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.ui.commons.spacer.Spacer;

import java.util.ArrayList;
import java.util.Iterator;

public class RadioButtonContainer extends LinearLayout implements
		SelectionListener2 {

	/**
	 * -1 means that no item is selected.
	 */
	private int selectedId = -1;
	private final ArrayList items = new ArrayList();

	public RadioButtonContainer(final Context context) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		setOrientation(VERTICAL);
	}

	public final int getSelectedId() {
		return selectedId;
	}

	@Override
	public final void onSelectionChanged(final int id, final boolean selected) {
		// The id is recorded whatever the selected flag says.
		selectedId = id;
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			SelectionItem item = (SelectionItem) iter.next();
			if (item.getId() != id) {
				item.setSelected(false);
			}
		}
	}

	public final void addItem(final SelectionItem item) {
		addView(item);
		items.add(item);
		item.setSelectionItemChangedListener(this);
		// If several added items are already selected, the last one's id is the one kept.
		if (item.isSelected()) {
			selectedId = item.getId();
		}
	}
	
	public final void addSpacer( final Spacer spacer ) {
		addView( spacer );
	}

	public final void clear() {
		removeAllViewsInLayout();
		items.clear();
		// Back to no selection.
		selectedId = -1;
	}
}
