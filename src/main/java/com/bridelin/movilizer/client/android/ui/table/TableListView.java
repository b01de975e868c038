/*
 * Shows a record as a scrollable grid: it sizes the columns to the available width, builds a
 * header row and a search row of per-column filter controls, and feeds data rows through a
 * TableRowAdapter that shares the computed widths and visibility flags. The list registers itself
 * as the listener for headers (sorting), search controls (filtering through bind) and cells
 * (editing and row selection). Sorting and filtering update the SelectionFilter and then refresh
 * the adapter, while the selected row is stored in the MutableRecord through getOffset, resetAt
 * and clearAt. A dummy focusable header takes list position 0, so list positions are visible row
 * indices plus one.
 */
package com.bridelin.movilizer.client.android.ui.table;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.ViewBinder;
import com.bridelin.movilizer.client.android.ui.commons.datetime.DateTimeEditText;
import com.bridelin.movilizer.client.android.ui.commons.dropdown.DropDownEditText;
import com.bridelin.movilizer.client.android.ui.table.widget.TableEditText;
import com.bridelin.movilizer.client.android.ui.table.widget.search.TableSearchCheckBox;
import com.bridelin.movilizer.client.android.ui.table.widget.search.TableSearchDateTime;
import com.bridelin.movilizer.client.android.ui.table.widget.search.TableSearchDropDown;
import com.bridelin.movilizer.client.android.ui.table.widget.search.TableSearchEditText;
import com.bridelin.movilizer.client.android.ui.util.DateParser;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.MutableRecord;
import com.bridelin.movilizer.client.common.SelectionFilter;
import com.bridelin.movilizer.client.layout.grid.PositionException;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.util.DateTimeUtils;
import com.bridelin.util.StringUtils;

import java.util.Date;

public class TableListView extends ListView implements View.OnClickListener, View.OnLongClickListener, ViewBinder, TableIndexListener, TableViewListener {

	private static final String TAG = TableListView.class.getSimpleName();
	
	private final ActivityHelper activityHelper;
	private final ErrorListener errorListener;
	private final int columnCount;
	private final int borderWidth;
	private int listWidth;
	private final int cellPadding;
	private int availableWidth;
	/**
	 * Only its search-field and column-header switches are read, at the end of buildColumns.
	 */
	private final TableOptions columnVisibility;
	/**
	 * One search control per data column; entries stay null for image columns and for columns
	 * skipped after a PositionException.
	 */
	private final View[] cellViews;
	private final TableColumnHeader[] headers;

	private final MutableRecord dataSource;
	private final SelectionFilter rowIndexMap;
	private final TableDataModel screenModel;
	private TableRowAdapter adapter;

	private final TableRow searchRow;
	private final TableRow headerRow;
	private final OnToggleListener selectionListener;

	private View focusedView;

	/**
	 * Both arrays are indexed by data column, replaced by each measureColumns call, and handed to
	 * every new TableRowAdapter.
	 */
	private int[] columnWidths;
	private boolean[] visibleColumns;
	private final int headerPadding;

	/**
	 * Order matters here. measureColumns fills the arrays that buildColumns and the adapter read.
	 * focusAnchor must be assigned before resetFocus, which also gives focusedView the first
	 * non-null value that onViewAction relies on.
	 */
	public TableListView(final Context context, ActivityHelper app, MutableRecord dataSource, SelectionFilter rowIndexMap, int listWidth, TableOptions columnVisibility, OnToggleListener selectionListener,
			TableDataModel screenModel, ErrorListener errorListener, View focusAnchor) {
		super(context);
		this.activityHelper = app;
		this.errorListener = errorListener;
		this.dataSource = dataSource;
		this.columnCount = this.dataSource.getWidth();
		this.rowIndexMap = rowIndexMap;

		this.headerPadding = (int) DensityUtils.dpToPx(6, getContext()) - (int) DensityUtils.dpToPx(6, getContext());
		this.listWidth = listWidth;
		this.availableWidth = listWidth - headerPadding;
		this.columnVisibility = columnVisibility;
		this.borderWidth = (int) DensityUtils.dpToPx(1, getContext());
		this.cellPadding = (int) DensityUtils.dpToPx(5, getContext());
		this.cellViews = new View[columnCount];
		this.headers = new TableColumnHeader[columnCount];

		this.headerRow = new TableRow(getContext());
		this.headerRow.setPadding(0, 0, 0, borderWidth );
		this.searchRow = new TableRow(getContext());
		this.searchRow.setPadding(0, 0, 0, borderWidth*4 );

		this.selectionListener = selectionListener;
		this.screenModel = screenModel;

		measureColumns();
		buildColumns(false);

		setCacheColorHint(Color.TRANSPARENT);
		setFadingEdgeLength(12);
		setVerticalFadingEdgeEnabled(true);
		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
		setDivider(new ColorDrawable(Color.TRANSPARENT));
		setDividerHeight(0);
		setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		setItemsCanFocus(true);
		setFocusableInTouchMode(false);
		setFocusable(false);

		// This dummy header takes list position 0, which is why restoreSelection and scrollToRow
		// add one to a visible index.
		final View header = DrawableFactory.createDummyLayout(LayoutInflater.from(getContext()));
		header.setFocusable(true);
		addHeaderView(header);

		adapter = new TableRowAdapter(getContext(), this.activityHelper, dataSource, rowIndexMap, this, visibleColumns, columnWidths, errorListener);
		setAdapter(adapter);

		restoreSelection();
		
		this.focusAnchor = focusAnchor;
		resetFocus();
	}
	
	private final View focusAnchor;

	/**
	 * Clears the highlight from every attached row, then deselects or selects newRow depending on
	 * the record's current offset. With scrolling false and newRow already the selected data row,
	 * resetAt runs and the listener gets false; in every other case clearAt records the new row,
	 * it is highlighted and the listener gets true. Only onLongClick passes false, so taps and
	 * focus moves never deselect.
	 */
	private void updateRowSelection(MovilizerTableRow newRow, boolean scrolling) {
		if (DebugFlags.enabled) {
		    Log.d("TableListView", "======> onRowSelectionChange:" + newRow.getTag().toString());
		}
		// test if we have recieved an unselection
		int oldRowIdx = this.dataSource.getOffset();
		// The row tag must be a TableDataIndex; its data index, not the list position, is compared
		// with the offset.
		int newRowIdx = ((TableDataIndex) newRow.getTag()).getDataIdx();
		int cntVws = getChildCount();
		for (int i = 0; i < cntVws; i++) {
			Object o = getChildAt(i);
			if (o instanceof MovilizerTableRow) {
				MovilizerTableRow rw = (MovilizerTableRow) o;
				if (rw.isSelected()) {
					rw.applySelection(false);
				}
			}
		}

		if (oldRowIdx == newRowIdx && !scrolling) {
			if (DebugFlags.enabled) {
				 Log.d("TABLELIST", "onSelectionChange:deselectRow:" );
			}
            this.dataSource.resetAt(newRowIdx);
            this.selectionListener.onToggled(false);
		} else {
            this.dataSource.clearAt(newRowIdx);
            newRow.applySelection(true);
            this.selectionListener.onToggled(true);
		}
	}

	/**
	 * Fills the search and header rows with one view per non-image column. With update false it
	 * creates the search controls and headers and stores them in cellViews and headers. With
	 * update true it reuses those views and only applies the current widths and visibility. A
	 * column whose record lookups throw PositionException is logged and left out, and the loop
	 * goes on.
	 */
	private void buildColumns(boolean update) {
		// add views to the search and header rows
		searchRow.removeAllViewsInLayout();
		headerRow.removeAllViewsInLayout();

		for (int i = 0; i < columnCount; i++) {
			// image columns get neither a search field nor a header
			boolean isImage = dataSource.getColType(i) == 32;
			try {
				if (!isImage) {
					int columnType = 0;
					if (!update) {
						View view = null;

						BytePair mWeight = this.dataSource.getZone(i);
						byte mDefault = this.dataSource.getValueAlignment(i);
						int mType = this.dataSource.getColType(i);
						AnswerItem[] mAnswers = this.dataSource.getRanges(i);
						this.dataSource.getColumnSizeType(i);

						// strip the flag bits above the type code
						if ((mType & ~0x7f) != 0) {
							mType &= 0x7f;
						}

						// Only marked columns get a real search control; the others get an empty
						// LinearLayout, so the search row still has a cell for that column.
						if (dataSource.isMarked(i)) {
							Context ctx = this.getContext();
							String mFieldName = dataSource.getHeaderAt(i);
							BytePair mAlign = dataSource.getZone(i);
							byte mColour = dataSource.getLabelAlignment(i);
							// The entry from rowIndexMap.getLabels() for this column seeds the
							// control, so each control starts with the filter that is already
							// applied.
							String mSearchValue = rowIndexMap.getLabels()[i];

							int type = mType;
							Theme mTheme = dataSource.getKey(); 
						    PropertyAccessor mPropertyAccessor = dataSource.getSpec();
						    
						    switch (type) {
						      case 6:
						        TableSearchDropDown dropDown = new TableSearchDropDown(ctx, mFieldName, mAlign, mColour,
						            mSearchValue, mAnswers, true, mWeight, mDefault, activityHelper.getScreenSize(), mTheme);
						        dropDown.setBackgroundDrawable(DrawableFactory.createBackground(ctx, mTheme, false, -1, true));
						
						        view = dropDown;
						        break;
						      case 11:
						        TableSearchCheckBox checkBox = new TableSearchCheckBox(ctx, mFieldName, mAlign, mColour,
						            mSearchValue, mWeight, mDefault, activityHelper.getScreenSize(), mTheme, mPropertyAccessor,
						            activityHelper.getStringMapper());
						        checkBox.setBackgroundDrawable(DrawableFactory.createBackground(ctx, mTheme, false, -1, true));
						        view = checkBox;
						        break;
						      case 12:
						        view = new LinearLayout(ctx);
						        break;
						     case 65:
						     case 66:
						     case 67:
						        // Types 65 to 67 share one date-time control; the current search
						        // text is parsed into its initial Date, with the column type
						        // passed to the parser.
						        Date date = DateParser.parseDate(mSearchValue, type, errorListener);
						        TableSearchDateTime textItem = new TableSearchDateTime(ctx, activityHelper, type, date,
						            DateTimeUtils.DEFAULT_TIME_ZONE, true, mFieldName, mAlign, mColour, mWeight, mDefault, mTheme);
						
						        textItem.setBackgroundDrawable(DrawableFactory.createBackground(ctx, mTheme, false, -1, true));
						        view = textItem;
						        break;
						      default:
						        StateListDrawable drawable = DrawableFactory.createBackground(ctx,
						        		mTheme, false, -1, true);
                            	TableSearchEditText editTextView = new TableSearchEditText(ctx);
	                            editTextView.setBackgroundDrawable(drawable);
	                            editTextView.setup(type, mSearchValue);
	                            
	                            int color = ViewStyles.stripAlpha(mTheme.getColor10());
	                            editTextView.setHighlightColor(color);
	                            ViewStyles.styleEditTextAligned(editTextView, mWeight, mDefault, mTheme);
						        view = editTextView;		                                                        
						        break;
						    }

							// Text-based controls get 5 dp of left and right padding and keep
							// their vertical padding.
							if (view instanceof TextView) {
								int pad = (int) DensityUtils.dpToPx(5, ctx);
								((TextView) view).setPadding(pad, ((TextView) view).getPaddingTop(), pad, ((TextView) view).getPaddingBottom());
							}
								// Registering this list as the value listener routes every search
								// edit to bind. The Integer tag set below is not a
								// TableCellCoordinate, so bind takes its filtering branch.
								if (view instanceof TableSearchEditText) {
									((TableSearchEditText)view).setValueChangeListener(this);
								} else if (view instanceof TableSearchCheckBox) {
									((TableSearchCheckBox)view).setValueChangeListener(this);
								} else if (view instanceof TableSearchDropDown) {
									((TableSearchDropDown)view).setValueChangeListener(this);
								} else if (view instanceof TableSearchDateTime) {
									((TableSearchDateTime)view).setValueChangeListener(this);
								}
						} else {
							view = new LinearLayout(getContext());
						}

						view.setTag(i);
						cellViews[i] = view;
					}
					// Width 0 with weight columnWidths[i] splits the row in proportion to the
					// measured widths; for example, widths 100 and 50 get two thirds and one
					// third. The border-sized right and bottom margins leave gaps between cells.
					TableRow.LayoutParams tblLP = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT,
							columnWidths[i]);
					tblLP.setMargins(0, 0, borderWidth, borderWidth);
					cellViews[i].setLayoutParams(tblLP);
					// Hidden columns keep their view and layout params but are not added, so a
					// later resize can show them again.
					if (cellViews[i] != null && visibleColumns[i])
						searchRow.addView(cellViews[i]);

					if (!update) {
						TableColumnHeader hdr;

						BytePair mMetric = dataSource.getZone(i);
						byte mStyle = dataSource.getLabelAlignment(i);
						String headerLabel = dataSource.getHeaderAt(i);

						byte mType = dataSource.getColType(i);
						columnType = (mType & ~0x7f) != 0 ? mType & 0x7f : mType;

						LayoutInflater inflater = LayoutInflater.from(getContext());
						hdr = (TableColumnHeader) inflater.inflate(R.layout.table_column_header,null);
						hdr.setBackgroundColor(ViewStyles
								.stripAlpha(dataSource.getKey().getColor5()));

						ViewStyles.styleTextFromSettings(hdr.getLabel(),
								mMetric, mStyle, dataSource.getKey()
										);

						hdr.getLabel().setGravity(
								hdr.getLabel().getGravity()
										| Gravity.CENTER_VERTICAL);
						// Only the column matching getDepth starts sorted, and setSortingAsc
						// receives the inverse of isFlaggedAt.
						hdr.setSorted(i == dataSource.getDepth());
						hdr.setSortingAsc(!dataSource.isFlaggedAt(i));
						hdr.setLabel(headerLabel);
						hdr.setColumnIndex(i);
						hdr.setSortable(columnType != 12);

						hdr.addSortListener(this);

						headers[i] = hdr;
					}
					tblLP = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT,
							columnWidths[i]);
					tblLP.setMargins(0, 0, borderWidth, borderWidth);
					headers[i].setLayoutParams(tblLP);
					if (headers[i] != null && visibleColumns[i]) {
						headerRow.addView(headers[i]);
					}
				}
			} catch (PositionException e) {
				Log
						.e(
								"TABLELIST",
								"Error initializing Table header. Table cell (" + e.describe()
										+ ") is not initialized.");
			}
		}

		// Disabled rows are emptied only after building, so cellViews still hold the controls that
		// collectSearchValues reads.
		if (!columnVisibility.getShowSearchFields()) {
			searchRow.removeAllViewsInLayout();
		}
		if (!columnVisibility.getShowColumnHeaders()) {
			headerRow.removeAllViewsInLayout();
		}
	}
	
	/**
	 * Data cells carry a TableCellCoordinate tag and search controls carry an Integer, so this
	 * test separates editing from filtering.
	 */
	private static boolean isCellView(View currentView) {
		if (currentView.getTag() != null && currentView.getTag() instanceof TableCellCoordinate) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds one filter value per data column from the search controls: the chosen answer's value
	 * for dropdowns, the filter code for checkboxes, and the text or value for text and date
	 * fields. Columns without a control, and dropdowns with no selection (index below zero), give
	 * null. With reset true each control is cleared first, so the result reflects the cleared
	 * state.
	 */
	private String[] collectSearchValues(boolean reset) {
		String[] searchColumnValues = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			if (cellViews[i] != null) {
				if (cellViews[i] instanceof DropDownEditText) {
					// Dropdown entities
					if (reset) {
						((TableSearchDropDown) cellViews[i]).resetSelection();
					}
					int selectedIdx = ((TableSearchDropDown) cellViews[i]).getSelectedIndex();
					if (selectedIdx >= 0) {
						AnswerItem[] mAnswers = this.dataSource.getRanges(i);
						searchColumnValues[i] = mAnswers[selectedIdx].getValue();
					} else {
						searchColumnValues[i] = null;
					}
				} else if (cellViews[i] instanceof TableSearchCheckBox) {
					if (reset) {
					    ((TableSearchCheckBox) cellViews[i]).reset();
					}
                    searchColumnValues[i] = ((TableSearchCheckBox) cellViews[i]).getFilterCode();
				} else if (cellViews[i] instanceof TableSearchEditText) {
					if (reset) {
                        ((TableSearchEditText) cellViews[i]).clearText();
                    }
					searchColumnValues[i] = ((TableSearchEditText) cellViews[i]).getText().toString();
				} else if (cellViews[i] instanceof TableSearchDateTime) {
					if (reset) {
	                    ((TableSearchDateTime) cellViews[i]).clearText();
	                }
					searchColumnValues[i] = ((DateTimeEditText) cellViews[i]).getValue();
				}
			}
		}
		if (DebugFlags.enabled) {
			for (int i = 0; i < searchColumnValues.length; i++) {
				Log.d("TABLESEARCH", "searchColumnValue[" + i + "]="
						+ searchColumnValues[i]);
			}
		}
		return searchColumnValues;
	}
	
	/**
	 * Looks for the enclosing MovilizerTableRow by testing the direct parent, then stepping two
	 * levels up and repeating, so it tests ancestors at distances one, three, five and so on. It
	 * returns null once a parent is not a View or no row is found.
	 */
	private static MovilizerTableRow findRow(View editText) {
		while (editText != null) {
			ViewParent parent = editText.getParent();
			if (!(parent instanceof View)) {
				return null;
			}
			if (parent instanceof MovilizerTableRow) {
				return (MovilizerTableRow) parent;
			}
			if (parent.getParent() instanceof View) {
				editText = (View) parent.getParent();
			} else {
				break;
			}
		}
		return null;
	}
	
	/**
	 * Returns len copies of 'X', a sample whose measured width estimates len characters; for len 3
	 * it returns "XXX".
	 */
	private static String buildPlaceholder(int len) {
		char[] chrs = new char[len];
		for (int k = 0; k < chrs.length; k++) {
			chrs[k] = 'X';
		}
		return new String(chrs);
	}
	
	/**
	 * Estimates a pixel width for each column and decides visibility by filling availableWidth in
	 * the priority order from getIndices. The highest-priority column is always visible, and every
	 * later column is visible only if it still fits. The first column that does not fit ends the
	 * loop, so all columns after it stay hidden even if they are narrower. Example: availableWidth
	 * 300 and widths 120, 150, 50 in priority order show the first two (total 270), while the
	 * third would reach 320 and stays hidden.
	 */
	private void measureColumns() {
		if(DebugFlags.enabled)
		Log.d("MEASURECOL", "no of columns: "+columnCount);
		for(int i=0;i<columnCount; i++){
			if(DebugFlags.enabled)
			Log.d("MEASURECOL", "column: "+ dataSource.getHeaderAt(i)+ " columnPrio: "+ dataSource.getColPriority(i)+" colIndex: "+ i );
		}	

		int totalWidth = 0;
		visibleColumns = new boolean[columnCount];
		columnWidths = new int[columnCount];
		for (int i = 0; i < columnCount; i++) {
			visibleColumns[i] = false;
		}
		// Read for idx from 0 to columnCount-1, so it must hold at least columnCount entries.
		final int[] columnsByPriority =  dataSource.getIndices();
		if(DebugFlags.enabled) 
			 for(int i=0;i<columnCount; i++){
				Log.d("MEASURECOL", "column(sorted): "+ dataSource.getHeaderAt(columnsByPriority[i])+ " colPrio: "+ dataSource.getColPriority(columnsByPriority[i])+" colIndex: "+ columnsByPriority[i]);
			 }
		for (int idx = 0; idx < columnCount; idx++) {
			int i = columnsByPriority[idx];
			byte mWidth = dataSource.getColWidth(i);
			byte mType = dataSource.getColType(i);
			int t = (mType & ~0x7f) != 0 ? mType & 0x7f : mType;
			boolean useSort = t != 12;
			String headerLabel = dataSource.getHeaderAt(i);
			String text = dataSource.getQualifier(i);
			if (DebugFlags.enabled) {
				Log.d("MEASURECOL: ", headerLabel + " , " + mWidth);
			}

			BytePair m = dataSource.getZone(i);
			TextView tv = new TextView(getContext());
			ViewStyles.styleTextDefault(tv, m, dataSource.getKey());

			// An explicit width wins, measured as mWidth 'X' characters. Otherwise a non-blank
			// qualifier sets the width, and with neither the width stays 0.
			int colWd = 0;

			// estimate column width
			if (mWidth > 0) {
				colWd = (int) tv.getPaint().measureText(buildPlaceholder(mWidth));
				
			} else if (!StringUtils.isBlank(text)) {
				colWd = (int) tv.getPaint().measureText(text) + cellPadding + cellPadding + cellPadding;

				
				// Sortable columns grow to fit the header label, the sort icon and two paddings
				// when that is wider.
				if (useSort) {
					int sortImgWd = 0;
					Bitmap sortImage = BitmapFactory.decodeResource(getResources(), R.drawable.table_sort_down);
					if (sortImage != null) {
						sortImgWd = sortImage.getWidth();
						sortImage.recycle();
					}
					int columnHeaderWd =
							sortImgWd + (int) tv.getPaint().measureText(headerLabel)+ cellPadding+ cellPadding;
					if (columnHeaderWd > colWd) {
						colWd = columnHeaderWd ;
					}
				}
				
				Bitmap sortImage = BitmapFactory.decodeResource(getResources(),
						R.drawable.textitem_dropdown);
				int sortImgWd = 0;
				if (sortImage != null) {
					sortImgWd = sortImage.getWidth();
					sortImage.recycle();
				}
				// Date-time types replace the earlier estimate, even a header-based one, with the
				// dropdown icon plus 16, 6 or 10 'X' characters and two paddings.
				switch (t) {
				case 67:
					colWd = sortImgWd + (int) tv.getPaint().measureText(buildPlaceholder(16)) + cellPadding + cellPadding;
					break;
				case 66:
					colWd = sortImgWd + (int) tv.getPaint().measureText(buildPlaceholder(6)) + cellPadding + cellPadding;
					break;
				case 65:
					colWd = sortImgWd + (int) tv.getPaint().measureText(buildPlaceholder(10)) + cellPadding + cellPadding;
					break;
				}
			}

		  columnWidths[i] = colWd;

		  // Types 11 and 12 are made at least as wide as the icondummy image.
		  if (t == 11 || t == 12) {
		    int imageColumn = BitmapFactory.decodeResource(getResources(),
		    												R.drawable.icondummy).getWidth();
		    if (imageColumn > colWd) {
		      columnWidths[i] = imageColumn;
		    }
		  }
		  visibleColumns[i] = (availableWidth >= totalWidth + columnWidths[i]) || (idx == 0);
		  if (availableWidth >= totalWidth + columnWidths[i]) {
		    totalWidth += columnWidths[i];
		  } else {
		    break;
		  }
		}
	}

	public final TableRow getHeaderRow() {
		return headerRow;
	}

	public final String getValueAt(int row, int column) {
		return screenModel.getScreenValue(row, column);
	}

	/**
	 * Runs after a header tap. Sorts rowIndexMap by the tapped column using the current screen
	 * values, marks only that header as sorted (which also refreshes its icon), redraws the rows
	 * and scrolls the selected data row back into view at its new position.
	 */
	@Override
	public final void onIndexSelected(int columnIndex) {
		focusAnchor.requestFocus();
		for (int i = 0; i < headers.length; i++) {
			// Image columns (type 32) have no header.
			if (headers[i] == null) continue;
			if (columnIndex == i) {
				rowIndexMap.setSortColumn(columnIndex,
						screenModel.getScreenValues(), true);
				headers[i].setSorted(true);
			} else {
				headers[i].setSorted(false);
			}

		}
		adapter.notifyDataSetChanged();

		restoreSelection();
	}

	/**
	 * Reacts to a cell getting focus. When the cell differs from focusedView, the old view loses
	 * focus if it was a TableEditText. The focus anchor takes focus only when neither view is a
	 * TableEditText, so a new edit field keeps its focus. The new row is then selected without
	 * toggling. focusedView must not be null here.
	 */
	@Override
	public final void onViewAction(View newView) {
		if (isCellView(newView)) {
			boolean isOldEditText = this.focusedView instanceof TableEditText;
			boolean isNewEditText = newView instanceof TableEditText;

			if (!this.focusedView.equals(newView)) {
				if (!isOldEditText && !isNewEditText) {
					this.focusedView = newView;
					MovilizerTableRow newRow = findRow(newView);
					focusAnchor.requestFocus();
					updateRowSelection(newRow, true);
				} else if (!isOldEditText && isNewEditText) {
					this.focusedView = newView;
					MovilizerTableRow newRow = findRow(newView);
					updateRowSelection(newRow, true);
				} else if (isOldEditText && !isNewEditText) {
					this.focusedView.clearFocus();
					this.focusedView = newView;
					MovilizerTableRow newRow = findRow(newView);
					updateRowSelection(newRow, true);
				} else if (isOldEditText && isNewEditText) {
					this.focusedView.clearFocus();
					this.focusedView = newView;

					MovilizerTableRow newRow = findRow(newView);
					updateRowSelection(newRow, true);
				}
			}
		}
	}
	
	/**
	 * Handles value changes from two sources. A tagged cell writes its String into the screen
	 * model at its row and column. Any other view, such as a search control, re-filters with the
	 * current search values and refreshes the adapter.
	 */
	@Override
	public final void bind(View view, Object selectedValue) {
		if (view != null && isCellView(view)) {
			int rowIdx = ((TableCellCoordinate) view.getTag()).getRow();
			int colIdx = ((TableCellCoordinate) view.getTag()).getColumn();
			
			if (DebugFlags.enabled) {
			  Log.d("TABLELIST", "onValueChanged(rowIdx: " + rowIdx + ", colIdx: " + colIdx + ")"
			  		 + "   value " + ((String) selectedValue));
			}
			setValue(rowIdx, colIdx, (String) selectedValue);
		} else {
			this.rowIndexMap.applyFilter(collectSearchValues(false), screenModel.getScreenValues(), true);
			this.adapter.notifyDataSetChanged();
		}
	}
	
	public final TableRow getSearchRow() {
		return searchRow;
	}

	/**
	 * Recomputes widths and visibility for the new width and rebuilds the header and search rows
	 * from the existing views. measureColumns allocates new arrays, so a new adapter is created to
	 * receive them; the old adapter is detached first, and the selection is scrolled back into
	 * view afterwards.
	 */
	public final void resize(int listWidth) {
		this.setAdapter(null);
		this.listWidth = listWidth;
		this.availableWidth = listWidth - headerPadding;
		measureColumns();
		buildColumns(true);
		invalidate();
		adapter = new TableRowAdapter(getContext(), this.activityHelper, dataSource,
				rowIndexMap, this, visibleColumns, columnWidths, this.errorListener);
		setAdapter(adapter);
		restoreSelection();
	}

	/**
	 * Makes the anchor both focused and focusedView, so the next cell reported to onViewAction
	 * counts as a change.
	 */
	public final void resetFocus() {
		focusAnchor.requestFocus();
	    focusedView = focusAnchor;
	}
	
	/**
	 * rowIndex is a data row; indexOfVisible maps it to its position among the filtered rows, and
	 * one is added for the dummy header. A -1 result, which restoreSelection guards against, lands
	 * on position 0.
	 */
	public final void scrollToRow(int rowIndex) {
		setSelection(rowIndexMap.indexOfVisible(rowIndex) + 1);
	}

	/**
	 * Does nothing when no row is selected (negative offset) or when the selected row is filtered
	 * out.
	 */
	public final void restoreSelection() {
		if (this.dataSource.getOffset() >= 0) {
			int i = rowIndexMap.indexOfVisible(this.dataSource.getOffset());
			if (i != -1) {
				setSelection(i + 1);
			}
		}
	}
	
	/**
	 * Clears every search control, applies the resulting filter and refreshes the rows.
	 */
	public final void refreshSearch() {
		rowIndexMap.applyFilter(collectSearchValues(true), screenModel.getScreenValues(), true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Drops this field's adapter reference and closes any dropdown list or dialog still open from
	 * a search control.
	 */
	public final void releaseEditors() {
		adapter = null;
		if (cellViews != null) {
			for (int i = 0; i < cellViews.length; i++) {
				View view = cellViews[i];
				if (view instanceof DropDownEditText) {
					((DropDownEditText) view).hideDropDown();
				} else if (view instanceof DateTimeEditText) {
					((DateTimeEditText) view).dismissDialog();
				} else if (view instanceof TableSearchCheckBox) {
					((TableSearchCheckBox) view).dismissDialog();
				}
			}
		}
	}

	/**
	 * A tap on a cell moves focus to the anchor, selects the cell's row without toggling and
	 * records the cell as focusedView.
	 */
	@Override
	public void onClick(View currentView) {
		if (currentView != null && isCellView(currentView)) {
			focusAnchor.requestFocus();
			if (DebugFlags.enabled) {
			    Log.d(TAG, "onClick:" + currentView.getTag().toString());
			}
			MovilizerTableRow newRow = findRow(currentView);
			updateRowSelection(newRow, true);
			this.focusedView = currentView;
		}
	}
	
	/**
	 * A long press clears the focused view's focus and passes scrolling false, so long-pressing
	 * the selected row deselects it. It returns true only for cell views, which consumes the
	 * event.
	 */
	@Override
	public boolean onLongClick(View clickedView) {
		boolean result = false;
		if (isCellView(clickedView)) {
			focusAnchor.requestFocus();
			if (this.focusedView != null) {
              this.focusedView.clearFocus();
            }
			MovilizerTableRow newRow = findRow(clickedView);
			updateRowSelection(newRow, false);
			this.focusedView = clickedView;
			result = true;
		}
		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Reads the cell view's value through TableCellViewFactory, then stores it in the screen model
	 * that getValueAt reads.
	 */
	public void setValue(int rowIdx, int colIdx, View view) {
		setValue(rowIdx, colIdx,
				TableCellViewFactory.getCellValue(dataSource, view, rowIdx, colIdx));
	}

	public void setValue(int rowIdx, int colIdx, String value) {
		screenModel.setScreenValue(rowIdx, colIdx, value);
	}
}
