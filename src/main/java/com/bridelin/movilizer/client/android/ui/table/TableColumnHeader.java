/*
 * Header cell for one table column that shows a two-line label and a sort icon, and reports taps
 * to its registered listeners together with its column index. A tap on the icon, the label or the
 * header itself flips the sort direction, marks the header sorted and notifies each listener. The
 * icon is redrawn only by setSortable or setSorted, which TableListView calls from
 * onIndexSelected. The label and icon are looked up in onFinishInflate, so an instance must come
 * from inflating a layout holding both ids before any label method is used.
 */
package com.bridelin.movilizer.client.android.ui.table;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableColumnHeader extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {

	private TextView label;
	private ImageView sortIcon;
	private boolean sortable = true;
	private boolean sorted;
	private boolean sortingAsc = true;
	private int columnIndex;
	
	private final List sortListeners = new ArrayList();

	public TableColumnHeader(Context context) {
		super(context);
	}

	public TableColumnHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Chooses one of four icon states: no image when the column is unsortable, the off icon when
	 * it is not sorted, and when sorted, table_sort_down for ascending or table_sort_up for
	 * descending.
	 */
	private void updateSortIcon() {
		if (!sortable) {
			sortIcon.setImageBitmap(null);
		} else if (sorted) {
			if (sortingAsc) {
				sortIcon.setImageResource(R.drawable.table_sort_down);
			} else {
				sortIcon.setImageResource(R.drawable.table_sort_up);
			}
		} else {
			sortIcon.setImageResource(R.drawable.table_sort_off);
		}
	}

	public final TextView getLabel() {
		return label;
	}

	public final void addSortListener(TableIndexListener listener) {
		sortListeners.add(listener);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so click handling still runs.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if (sortable) {
			// set focus here
			requestFocus();
			// With the default ascending state, the first tap switches to descending and the next
			// tap switches back.
			if (sortingAsc) {
				sortingAsc = false;
			} else {
				sortingAsc = true;
			}
			sorted = true;
			for (Iterator itr = sortListeners.iterator(); itr
					.hasNext();) {
				TableIndexListener indListener = (TableIndexListener) itr.next();
				indListener.onIndexSelected(columnIndex);
			}
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		sortIcon = (ImageView) findViewById(R.id.TableSortIcon);
		label = (TextView) findViewById(R.id.TableColumnHeaderLabel);
		int pad = (int) DensityUtils.dpToPx(5, getContext());
		label.setPadding(label.getPaddingLeft(), label.getPaddingTop(), pad,
				label.getPaddingBottom());
		label.setLines(2);
		label.setEllipsize(TextUtils.TruncateAt.END);
		
		sortIcon.setOnClickListener(this);
		label.setOnClickListener(this);
		this.setOnClickListener(this);
		
		updateSortIcon();
	}
	
	public void setColumnIndex(int index) {
		this.columnIndex = index;
	}

	public void setLabel(String lbl) {
		label.setText(lbl);
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
		updateSortIcon();
		invalidate();

	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
		updateSortIcon();
		invalidate();

	}

	/**
	 * Only stores the direction; the icon keeps its old state until setSorted or setSortable runs.
	 */
	public void setSortingAsc(boolean sortingAsc) {
		this.sortingAsc = sortingAsc;
	}

}
