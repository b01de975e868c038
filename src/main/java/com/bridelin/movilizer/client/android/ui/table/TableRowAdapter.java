package com.bridelin.movilizer.client.android.ui.table;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.MutableRecord;
import com.bridelin.movilizer.client.layout.grid.PositionException;
import com.bridelin.movilizer.client.common.SelectionFilter;
import com.bridelin.movilizer.client.android.ui.commons.edittext.VerifiableEditText;
import com.bridelin.movilizer.client.android.ui.table.widget.TableCheckboxItem;
import com.bridelin.movilizer.client.android.ui.table.widget.TableDateTime;
import com.bridelin.movilizer.client.android.ui.table.widget.TableDropDown;
import com.bridelin.movilizer.client.android.ui.table.widget.TableEditText;
import com.bridelin.movilizer.client.android.ui.table.widget.TableLabelTextView;

/**
 * Presents the table data rows as table row views.
 */
public final class TableRowAdapter extends BaseAdapter {
	private final Context context;
	private final ActivityHelper appHost;

	/** Contains the current table data. */
	private final MutableRecord tableData;
	/** Rows as presented in the table. */
	private final SelectionFilter rowSource;
	/**
	 * Built once here and shared by every row this adapter creates.
	 */
	private final Drawable rowBackground;

	private final TableListView listView;
	/** Table relation to client settings */
	private final ErrorListener errorListener;

	/** Flags defining what columns to show in the table */
	private boolean[] visibleColumns;
	/** Column size in relation to other table columns */
	private int[] columnWeights;
	/**
	 * Fixed at construction from the table width; visibleColumns and columnWeights must have at
	 * least this many entries.
	 */
	private final int columnCount;
	private final int cellMargin;

	/**
	 * Initialize the row adapter
	 * 
	 * @param context
	 *            Global application context
	 * @param appHost
	 *            Activity where the table exists
	 * @param tableData
	 *            Access to current table data
	 * @param rowSource
	 *            Rows as presented in the table
	 * @param listView
	 *            Table
	 * @param visibleColumns
	 *            Flags for which columns to show
	 * @param columnWeights
	 *            Relative column sizes
	 * @param errorListener
	 *            To what client the table exists
	 */
	public TableRowAdapter(Context context, final ActivityHelper appHost, MutableRecord tableData, SelectionFilter rowSource,
			TableListView listView, boolean[] visibleColumns, int[] columnWeights, final ErrorListener errorListener) {
		// initialize references.
		this.context = context;
		this.appHost = appHost;
		this.errorListener = errorListener;
		this.tableData = tableData;
		this.columnCount = tableData.getWidth();
		this.rowSource = rowSource;
		this.rowBackground = ViewStyles.createStrokeDrawable(this.context,	tableData.getKey().getColor9());
		this.listView = listView;
		// copy column specific settings.
		this.visibleColumns = visibleColumns;
		this.columnWeights = columnWeights;
		// --------------------------------
		// calculate Global margin for cells.
		// --------------------------------
		this.cellMargin = (int) DensityUtils.dpToPx(1, context);
	}

	// --------------------------------------
	// Helper methods to simplify code below.
	// --------------------------------------

	/**
	 * Registers the table as listener on a visible column item.
	 * 
	 * @param item
	 *            The visible column item
	 */
	private void attachListeners(View item) {
		// Every cell gets the long-click listener; the remaining listeners depend on the widget
		// type.
		item.setOnLongClickListener(listView);
		if (item instanceof TableEditText) {
			((TableEditText) item).setValueChangeListener(listView);
			((TableEditText) item).setTableFieldSelectListener(listView);
		} else if (item instanceof TableCheckboxItem) {
			((TableCheckboxItem) item).setValueChangeListener(listView);
			((TableCheckboxItem) item).setTableFieldSelectListener(listView);
			// Checkboxes also take plain clicks through the table.
			item.setOnClickListener(listView);
		} else if (item instanceof TableDateTime) {
			((TableDateTime) item).setValueChangeListener(listView);
			((TableDateTime) item).setTableFieldSelectListener(listView);
		} else if (item instanceof TableDropDown) {
			((TableDropDown) item).setValueChangeListener(listView);
			((TableDropDown) item).setTableFieldSelectListener(listView);
		} else if (item instanceof TableLabelTextView) {
			((TableLabelTextView) item).setTableFieldSelectListener(listView);
			item.setOnLongClickListener(listView);
		} else {
			item.setOnClickListener(listView);
		}
	}

	// -------------------------------------------------
	// Implementation methods of the list adapter class.
	// -------------------------------------------------

	/*
	 * One view type is enough.
	 */
	@Override
	public int getViewTypeCount() {
		// With a single type, any recycled row may come back into getView, and the reuse path
		// relies on it holding one child per visible column.
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// reading rows must always work
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// reading rows must always work
		return true;
	}

	/*
	 * Yes: We have stable item IDs here.
	 */
	@Override
	public boolean hasStableIds() {
		// always stable
		return true;
	}

	@Override
	public int getCount() {
		return rowSource.getVisibleCount();
	}

	/*
	 * Answer with the row index of the item
	 */
	@Override
	public Object getItem(int position) {
		return rowSource.getVisibleIndex(position);
	}

	// the row index serves as the stable item id
	@Override
	public long getItemId(int position) {
		// The id is the data row index, not the list position, so an id stays with its row when
		// the visible order changes.
		return rowSource.getVisibleIndex(position);
	}

	/*
	 * Expects to receive a view of type MovilizerTableRow. If the view is NULL
	 * it will be allocated in the initialization code and laid out accordingly.
	 * Else is presumed to be matching the last set of item indizes and
	 * therefore may be reused.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Maps the list position to the data row index. The row shows as selected when that index
		// equals the table's current offset.
		int rowIndex = rowSource.getVisibleIndex(position);
		// ok.. first check whether selection is to be enabled
		boolean selection = rowIndex == tableData.getOffset();
		View row;
		if (view == null) {
			// Settings that we always have the same
			// independent from the data displayed
			// Highlight the row style when it is selected.
			row = new MovilizerTableRow(context, selection, rowBackground);
			// Children are added only for visible columns, so child index and column index differ:
			// with visibility {true, false, true}, column 2 is child 1.
			for (int col = 0; col < columnCount; col++) {
				if (visibleColumns[col]) {
					View cv = TableCellViewFactory.createCell(context,
							appHost, listView, tableData, rowIndex, col,
							errorListener);
					attachListeners(cv);
					// ok.. have widget: lay it out
					TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,
									columnWeights[col]);
					// Width 0 with a weight splits the row by weight: weights 1 and 3 give 25% and
					// 75%. The 1 dp margin applies on all sides.
					lp.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
					cv.setLayoutParams(lp);
					((MovilizerTableRow) row).addView(cv);
				}
			}
		} else {
			row = view;
			// ---------------------------------------------------------------
			// Reuse the row, but check each cell.
			// iterate over all columns and check hint codes.
			// * tagged to be empty -> replace cell
			// * highlighted, invalid or focused -> replace cell
			// * else: check constraint code from model
			// * if codes differ -> replace
			// * else: reuse cell BUT ALSO update it
			// ---------------------------------------------------------------
			((MovilizerTableRow) row).applySelection(selection);
			// idx is the child position and advances only on visible columns, matching the build
			// loop above.
			int idx = 0;
			for (int col = 0; col < columnCount; col++) {
				if (visibleColumns[col]) {
					// from previous setup of the cell: what should we have
					// here?
					View existing = ((MovilizerTableRow) row).getChildAt(idx);
					// A missing tag is null, and a null tag counts as false in the test below.
					Boolean wasEmpty = (Boolean) existing.getTag(R.id.tag_empty_cell);
					Boolean wasHighlighted = (Boolean) existing.getTag(R.id.tag_highlighted_item);
					Boolean wasValid = (Boolean) existing.getTag(R.id.tag_field_valid);
					Boolean wasFocused = (Boolean) existing.getTag(R.id.tag_field_focused);
					// what is currently required in the cell?
					View cv;
					if (((wasEmpty != null && wasEmpty)
							|| (wasHighlighted != null && wasHighlighted)
							|| (wasValid != null && !wasValid) || (wasFocused != null && wasFocused))) {
						// --------------------------------------------------
						// CASE-1
						// --------------------------------------------------
						// previously was empty, highlighted, invalid or in focus
						// must always initialize cell from scratch!!
						cv = TableCellViewFactory.createCell(context, appHost, listView,
										tableData, rowIndex, col, errorListener);
						// A focused cell is being replaced, so its focus is dropped and the
						// table's focus tracking is reset before it leaves the row.
						if (wasFocused != null && wasFocused) {
							// field is no longer focused
							existing.clearFocus();
							listView.resetFocus();
						}
						// ok.. have widget: lay it out -> same code as further
						// up
						TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,
										columnWeights[col]);
						lp.setMargins(cellMargin, cellMargin, cellMargin,	cellMargin);
						cv.setLayoutParams(lp);
					} else {
						// ok - previous status is "not empty", "not
						// highlighted", "valid" and "not in focus"
						// -> Can we correlate?
						int previousCode = (Integer) existing.getTag(R.id.tag_constraint);
						// GET currently defined change in model. *should* not
						// cause exceptions - but
						// who knows??
						int change = Integer.MAX_VALUE;
						// Every cell reaching this branch must carry an Integer constraint tag, or
						// the unboxing above throws. A failed lookup leaves change at MAX_VALUE.
						try {
							change = tableData.getDiffAt(rowIndex, col);
						} catch (PositionException e) {
							// nothing - change == Integer.MAX_VALUE
						}
						// only the lower seven bits are compared
						if ((change & ~0x7F) != 0) {
							// This is the same as always masking: MAX_VALUE becomes 127 and 0x85
							// becomes 0x05, so a failed lookup compares as 127.
							change &= 0x7F;
						}
						// A different code forces a fresh cell; equal codes let updateCell keep
						// the existing view.
						if (previousCode != change) {
							// codes differ -> replace the cell
							cv = TableCellViewFactory.createCell(context, appHost,	listView, tableData, rowIndex, col, errorListener);
							// ok.. have widget: lay it out -> same
							// code as further up
							TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,	columnWeights[col]);
							lp.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
							cv.setLayoutParams(lp);
						} else {
							// same code -> reuse but only update!
							cv = TableCellViewFactory.updateCell(existing,	context, appHost, listView,	tableData, rowIndex, col, errorListener);
							// Any validation still pending on the reused edit field is cancelled
							// after the update.
							if (cv instanceof VerifiableEditText) {
								((VerifiableEditText) cv).cancelPendingValidation();
							}
						}
					}
					// Listeners are reattached on every pass, for new and reused cells alike.
					attachListeners(cv);
					// Only a cell the factory returned as a different view is swapped. Removing
					// and inserting at idx keeps the column order.
					if (!existing.equals(cv)) {
						if (DebugFlags.logEnabled) {
							Log.d(TableListView.class.getSimpleName(),"getView() ---> replacing table field in row");
						}
						// view type has switched
						((MovilizerTableRow) row).removeViewAt(idx);
						((MovilizerTableRow) row).addView(cv, idx);
					}
					idx++;
				}
			}
		}
		// The row is retagged on every call, since a recycled row may now show a different data
		// row and position.
		TableDataIndex dataIndex = new TableDataIndex(rowIndex, position);
		// Associate the index information with the created row.
		((MovilizerTableRow) row).setTag(dataIndex);
		return row;
	}

	@Override
	public final boolean isEmpty() {
		return rowSource.getVisibleCount() == 0;
	}
}
