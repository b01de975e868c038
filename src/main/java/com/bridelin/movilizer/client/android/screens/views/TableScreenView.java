/*
 * Shows a table question as a scrollable list of rows, and can switch to a form that edits the
 * selected row one column per line. The constructor copies every cell of the MutableRecord into
 * the cellValues string grid, reformatting date-like types in the default time zone, then builds
 * the list through rebuildLayout. onSwitchViewClicked flips the editing flag and swaps the list
 * for a TableLayout that refreshForm fills for the row at tableData.getOffset(). cellValues is the
 * shared state: the TableDataModel methods expose it, saveFormValues writes form edits back into
 * it, and isAnswerable and getAnswer validate and export it. Form edits must go through
 * saveFormValues before navigating, switching views or answering, or they are lost.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.CustomToast;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;
import com.bridelin.movilizer.client.android.ui.commons.edittext.VerifiableEditText;
import com.bridelin.movilizer.client.android.ui.complex.ComplexScreenViewTitleBar;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonControl;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;
import com.bridelin.movilizer.client.android.ui.footer.NavigationListener;
import com.bridelin.movilizer.client.android.ui.header.HeaderSwitchControl;
import com.bridelin.movilizer.client.android.ui.header.SwitchViewListener;
import com.bridelin.movilizer.client.android.ui.table.OnToggleListener;
import com.bridelin.movilizer.client.android.ui.table.OptionsListener;
import com.bridelin.movilizer.client.android.ui.table.TableCellViewFactory;
import com.bridelin.movilizer.client.android.ui.table.TableDataModel;
import com.bridelin.movilizer.client.android.ui.table.TableListView;
import com.bridelin.movilizer.client.android.ui.table.TableOptions;
import com.bridelin.movilizer.client.android.ui.table.TableOptionsDialog;
import com.bridelin.movilizer.client.android.ui.util.Counter;
import com.bridelin.movilizer.client.android.ui.util.DateParser;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.InputValidator;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.common.SelectionFilter;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.MutableRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ResultValue;
import com.bridelin.movilizer.client.layout.grid.PositionException;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.util.DateTimeUtils;
import com.bridelin.util.StringUtils;

import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The header, footer, options dialog, row buttons and TableListView all call back into this one
 * object through the listener interfaces it implements.
 */
public class TableScreenView extends QuestionScreenView implements View.OnClickListener, ActionButtonListener,
		NavigationListener, SwitchViewListener, TableDataModel, OptionsListener, OnToggleListener {

	/**
	 * Null until onActionPressed runs; kept so refreshContent can dismiss the dialog if it is
	 * still showing.
	 */
	private TableOptionsDialog tableDialog;

	/**
	 * Only a scratch copy of the offset during previous/next navigation; the current row itself is
	 * the record's offset.
	 */
	private int selectedRow;

	// Layout components
	private TableLayout tableLayout;
	/**
	 * Inflated on the first form refresh and reused afterwards, so it is detached from its old
	 * parent before each re-add.
	 */
	private LinearLayout navigationLayout;
	/**
	 * Replaced on every layout rebuild or view switch.
	 */
	private ViewGroup contentContainer;

	/**
	 * Null while the form is shown or after refreshContent; rebuildLayout creates a new one.
	 */
	private TableListView tableListView;
	private MovilizerCompoundButton prevRowImageButton;
	private TextView prevRowText;
	private MovilizerCompoundButton nextRowImageButton;
	private TextView nextRowText;

	/**
	 * True while the single-row form is shown instead of the list; refreshForm, saveFormValues,
	 * onClick and isAnswerable branch on it.
	 */
	private boolean editing = false;

	/**
	 * Last row found with an isBetween cell during parsing; rebuildLayout scrolls to it once and
	 * resets it to -1, so later rebuilds keep their own scroll.
	 */
	private int anchorRow = -1;

	// Data to display
	private final MutableRecord tableData;
	/**
	 * Width passed to TableListView and to resize; replaced by onOptionsChanged(Size).
	 */
	private Size screenState;

	// View to focus for loosing focus from EditText
	private final View focusView;

	// Paddings and margins
	private final int margin;
	private final int cellPadding;
	private final int rowPadding;
	private final int rightPadding;

	/**
	 * Built over tableData and shared with TableListView; answers selection and previous/next-row
	 * queries by row index.
	 */
	private final SelectionFilter rowNavigator;

	// Size
	private final int rowCount;
	private final int columnCount;

	/**
	 * Display strings of size rowCount by columnCount; this edited copy, not the record, is what
	 * getAnswer reports.
	 */
	private final String[][] cellValues;
	/**
	 * Editor views for the current form row only, one per column, replaced on each refreshForm.
	 */
	private final View[] cellViews;

	private TableOptions tableState;

	private HeaderSwitchControl header;
	private ActionButtonControl footer;
	private ComplexScreenViewTitleBar titleBar;

	public TableScreenView(View parentView, ActivityHelper application, Record data, int displayStyle, ErrorListener dataManager, Size viewDimensions) {

		super(parentView, application, data, displayStyle, dataManager);

		// Callers must pass a MutableRecord; any other Record makes this cast throw
		// ClassCastException.
		tableData = (MutableRecord) data;

		screenState = viewDimensions;

		// Focusable dummy view used to pull focus out of edit fields; it is the first child of
		// every list layout.
		focusView = DrawableFactory.createDummyLayout(layoutInflater);
		focusView.setFocusable(true);

		// Converted from dp once, so for example 3 dp becomes 9 px at density 3.
		margin = (int) DensityUtils.dpToPx(1, getContext());
		cellPadding = (int) DensityUtils.dpToPx(1, getContext());
		rowPadding = (int) DensityUtils.dpToPx(3, getContext());
		rightPadding = (int) DensityUtils.dpToPx(6, getContext());

		// Create row navigator
		rowNavigator = new SelectionFilter(tableData);

		rowCount = tableData.getHeight();
		columnCount = tableData.getWidth();

		// Parse table data
		cellValues = new String[rowCount][columnCount];
		cellViews = new View[columnCount];

		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < columnCount; j++) {
				try {
					int type = tableData.getDiffAt(i, j);
					// Types with bits above 0x7F set are masked back to their low seven bits; for
					// example 0xC1 becomes 0x41, which is 65, and is then formatted like a plain
					// 65.
					boolean basicType = (type & (~0x7F)) == 0;
					if (!basicType) {
						type &= 0x7F;
					}
					switch (type) {
					case 65:
					case 66:
					case 67: {
						// Types 65, 66 and 67 are parsed from the raw text and reformatted as
						// date, time or date-time; if parsing yields null, the cell stays null.
						Date date = DateParser.parseDate(tableData.getRangeText(i, j), type, dataManager);
						if (date != null) {
							TimeZone timeZone = TimeZone.getDefault();
							switch (type) {
							case 65:
								cellValues[i][j] = DateTimeUtils.formatDate(date, timeZone, false);
								break;
							case 66:
								cellValues[i][j] = DateTimeUtils.formatTime(date, timeZone, false);
								break;
							case 67:
								cellValues[i][j] = DateTimeUtils.formatDateTime(date, timeZone, false);
								break;
							}
						}
						break;
					}

					default:
						// Every other type keeps the record's raw text unchanged.
						cellValues[i][j] = tableData.getRangeText(i, j);
						break;
					}

					// Save anchor row for scroll
					if (tableData.isBetween(i, j)) {
						// With several such cells the last one scanned wins, since rows are
						// visited in order.
						anchorRow = i;
						if (DebugFlags.enabled)
							Log.d("TABLE", "foundAnchro at item: " + i + "," + j);
					}
				} catch (PositionException e) {
					// A failing cell keeps a null value and the scan goes on with the next column.
					if (DebugFlags.enabled)
						Log.e("TABLE", "Error fetching value for row:" + i + " column:" + j);
				}
			}
		}

		tableState = new TableOptions(tableData.isFilterable(), true);

		// Header and footer
		switch (displayMode) {
		// In display mode 10 a single title bar serves as both header and footer; other modes get
		// separate bars.
		case 10:
			titleBar = createTitleBarWithActions(tableData, (Bitmap) questionImages.getSwitchToFormIcon(false), (Bitmap) questionImages.getSwitchToFormIcon(true),
					(Bitmap) questionImages.getActionIcon(false), (Bitmap) questionImages.getActionIcon(true), this, this);
			header = titleBar;
			// The switch button starts disabled; onToggled enables it once a row is selected.
			header.setSwitchViewButtonEnabled(false);
			footer = titleBar;

			break;

		default:
			// Header with the switch view button
			header = createHeaderBar(tableData);
			header.setSwitchViewImages((Bitmap) questionImages.getSwitchToFormIcon(false), (Bitmap) questionImages.getSwitchToFormIcon(true));
			header.setSwitchViewButtonEnabled(false);
			header.setSwitchViewButtonListener(this);

			// Footer
			footer = getFooterBar();
			footer.setActionButtonImages((Bitmap) questionImages.getActionIcon(false), (Bitmap) questionImages.getActionIcon(true));
			footer.setActionButtonListener(this);

			break;
		}

		// All ready. Let's build the layout.
		rebuildLayout();

	}

	/**
	 * In form mode, rebuilds the whole TableLayout for the row at the record's offset: the
	 * navigation bar first, then a label and editor for each column. In list mode it only resizes
	 * the list to the current width. Callers run saveFormValues first, because the editors in
	 * cellViews are replaced here.
	 */
	private void refreshForm() {
		// Display form with data from selected row
		if (editing) {
			// Remove all views
			tableLayout.removeAllViewsInLayout();

			if (navigationLayout == null) {
				LinearLayout nl = (LinearLayout) layoutInflater.inflate(R.layout.table_form_navigation_linear_layout, null);
				prevRowText = (TextView) nl.findViewById(R.id.TablePrevRowText);
				ViewStyles.styleTextDefault(prevRowText, new BytePair((byte) 0x01, (byte) 0x00), questionStyle);
				prevRowText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				prevRowText.setText(appSettings.localize("command-previous-row"));
				prevRowText.setLines(2);
				prevRowText.setEllipsize(TextUtils.TruncateAt.END);
				prevRowText.setOnClickListener(this);

				nextRowText = (TextView) nl.findViewById(R.id.TableNextRowText);
				ViewStyles.styleTextDefault(nextRowText, new BytePair((byte) 0x01, (byte) 0x00), questionStyle);
				nextRowText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				nextRowText.setText(appSettings.localize("command-next-row"));
				nextRowText.setLines(2);
				nextRowText.setEllipsize(TextUtils.TruncateAt.END);
				nextRowText.setOnClickListener(this);

				prevRowImageButton = (MovilizerCompoundButton) nl.findViewById(R.id.TablePrevRowImageButton);
				StateListDrawable sld = DrawableFactory.createStateListDrawable(getContext(), (Bitmap) questionImages.getPreviousRowIcon(false), (Bitmap) questionImages.getPreviousRowIcon(true));
				prevRowImageButton.setBackgroundDrawable(sld);

				nextRowImageButton = (MovilizerCompoundButton) nl.findViewById(R.id.TableNextRowImageButton);
				sld = DrawableFactory.createStateListDrawable(getContext(), (Bitmap) questionImages.getNextRowIcon(false), (Bitmap) questionImages.getNextRowIcon(true));
				nextRowImageButton.setBackgroundDrawable(sld);

				navigationLayout = nl;
			} else {
				// Remove from parent if added previously
				if (navigationLayout.getParent() != null) {
					((ViewGroup) navigationLayout.getParent()).removeView(navigationLayout);
				}
			}

			final int offset = tableData.getOffset();

			// A button is enabled only when rowNavigator reports a tied neighbour of the current
			// offset; the labels turn INVISIBLE rather than GONE so the bar keeps its shape.
			if (rowNavigator.isTiedWithPrevious(offset)) {
				prevRowImageButton.setButtonEnabled(true, this);
				prevRowImageButton.setPressed(false);
				prevRowText.setVisibility(View.VISIBLE);
			} else {
				prevRowImageButton.setButtonEnabled(false, this);
				prevRowText.setVisibility(View.INVISIBLE);
			}

			if (rowNavigator.isTiedWithNext(offset)) {
				nextRowImageButton.setButtonEnabled(true, this);
				nextRowImageButton.setPressed(false);
				nextRowText.setVisibility(View.VISIBLE);
			} else {
				nextRowImageButton.setButtonEnabled(false, this);
				nextRowText.setVisibility(View.INVISIBLE);
			}

			tableLayout.addView(navigationLayout);

			// Type 9 cells are inserted at index count plus column rather than appended; for
			// example, column 2 after one counted label row goes to index 3.
			Counter offsetToTrack = new Counter();
			for (int i = 0; i < columnCount; i++) {
				try {
					TextView text = DrawableFactory.createTextView(getContext(), layoutInflater, tableData.getHeaderAt(i), tableData.getZoneAt(offset, i),
							tableData.getEdgeAt(offset, i), questionStyle);

					int type = tableData.getDiffAt(offset, i);
					boolean basicType = (type & (~0x7F)) == 0;
					if (!basicType) {
						type &= 0x7F;
					}

					cellViews[i] = TableCellViewFactory.createTextItem(getContext(), activity, cellValues[offset][i], tableData, offset, i, errorListener);

					if (type == 9) {
						tableLayout.addView(cellViews[i], offsetToTrack.getCount() + i);
					} else {
						// Layout 2 stacks a label row above an editor row; 3 and 4 place them side
						// by side with 25/75 and 75/25 weights; any other value splits the width
						// evenly.
						byte layoutType = tableData.getCodeAtPair(offset, i);
						View textItem = cellViews[i];
						tableData.getPairIndex(offset, i);

						boolean addToLayout = true;

						TableRow tableRowItem = new TableRow(getContext());
						tableRowItem.setPadding(0, rowPadding, 0, rowPadding * 2);

						LinearLayout linearLayout = new LinearLayout(getContext());
						switch (layoutType) {
						case 2:
							TableRow.LayoutParams textParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
							text.setLayoutParams(textParams);
							textParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
							textItem.setLayoutParams(textParams);
							tableRowItem.setPadding(0, rowPadding, 0, 0);

							// A type 8 cell whose TextView text is blank gets no editor row and is
							// not counted in offsetToTrack, though its label row is still added.
							boolean showRow = true;
							if (type == 8 && textItem instanceof TextView
									&& StringUtils.isBlank(((TextView) textItem).getText().toString())) {
								showRow = false;
							}

							// A blank label adds no label row at all.
							if (!StringUtils.isBlank(text.getText().toString())) {
								tableRowItem.addView(text);
								tableLayout.addView(tableRowItem);
								if (showRow) {
									offsetToTrack.increment();
								}
							}

							tableRowItem = new TableRow(getContext());
							tableRowItem.setPadding(0, cellPadding, 0, cellPadding);
							tableRowItem.setPadding(0, 0, 0, rowPadding * 2);
							tableRowItem.addView(textItem);
							if (showRow) {
								tableLayout.addView(tableRowItem);
							}

							// This branch has already added its rows, so the shared append below
							// is skipped.
							addToLayout = false;
							break;

						case 4:
							// Weights 7.5 to 2.5 give the label 75% of the row and the wrapped
							// editor 25%.
							textParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 7.5f);
							text.setLayoutParams(textParams);
							LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.5f);
							textItem.setLayoutParams(itemParams);
							itemParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.5f);
							itemParams.setMargins(margin, 0, 0, margin);
							linearLayout.setLayoutParams(itemParams);
							break;

						case 3:
							textParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.5f);
							text.setLayoutParams(textParams);
							itemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 7.5f);
							textItem.setLayoutParams(itemParams);
							itemParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 7.5f);
							itemParams.setMargins(margin, 0, 0, margin);
							linearLayout.setLayoutParams(itemParams);
							break;

						default:
							textParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
							text.setLayoutParams(textParams);
							itemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							textItem.setLayoutParams(itemParams);
							itemParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
							itemParams.setMargins(margin, 0, 0, margin);
							linearLayout.setLayoutParams(itemParams);
							break;
						}

						if (addToLayout) {
							linearLayout.addView(textItem);
							tableRowItem.addView(text);
							tableRowItem.addView(linearLayout);

							tableLayout.addView(tableRowItem);
						}
					}
				} catch (PositionException e) {
					// The failing column is logged and skipped; the remaining columns are still
					// laid out.
					Log.e("TABLE", "Error adding form row. Table cell (" + e.describe() + ") is not initialized.");
				}
			}

			tableLayout.invalidate();
		} else {
			tableListView.resize(screenState.getWidth());
		}
	}

	/**
	 * Clears all children and builds the list screen: focusView, content container, title bar in
	 * mode 10, question text, an optional search row, a header row and a new TableListView in the
	 * remaining height.
	 */
	private void rebuildLayout() {
		if (tableLayout != null) {
			// Release resources from previous layout
			tableLayout.removeAllViewsInLayout();
		}

		removeAllViewsInLayout();
		addView(focusView);

		TextView question = createQuestionText(tableData.getLabelText(), questionStyle);

		switch (displayMode) {
		case 10:
			contentContainer = DrawableFactory.createCellLayoutNoPadding(layoutInflater);
			contentContainer.setPadding(0, 0, rightPadding, 0);
			addView(contentContainer);

			// titleBar is reused across rebuilds, and Android lets a view have only one parent, so
			// it is detached from the old one first.
			ViewParent parent = titleBar.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(titleBar);
			}

			contentContainer.addView(titleBar);

			if (question != null) {
				contentContainer.addView(question);
			}
			break;

		default:
			contentContainer = DrawableFactory.createSimpleContentLayout(layoutInflater);
			addView(contentContainer);
			if (question != null) {
				contentContainer.addView(question);
			}
			break;
		}

		tableListView = new TableListView(getContext(), activity, tableData, rowNavigator, screenState.getWidth(), tableState, this, this, errorListener, focusView);
		// Height 0 with weight 1 makes the list take whatever height is left below the question
		// and header rows.
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
		tableListView.setLayoutParams(listParams);

		if (tableState.getShowSearchFields()) {
			contentContainer.addView(tableListView.getSearchRow());
		}

		contentContainer.addView(tableListView.getHeaderRow());
		contentContainer.addView(tableListView);

		// Selected row
		if (tableData.getOffset() != -1) {
			// Allow switching to the form view
			onToggled(true);
			// When the record already has a selected row, switching to the form is allowed and the
			// list selection is restored.
			tableListView.restoreSelection();
		}

		// Anchor row
		if (anchorRow >= 0) {
			Log.d("TABLE", "A  *** ANCHOR ROW IDX: " + anchorRow);
			tableListView.scrollToRow(anchorRow);
			anchorRow = -1;
		}
	}

	/**
	 * Copies each column editor's current value into cellValues for the current row, skipping
	 * columns without a view; it does nothing in list mode.
	 */
	private void saveFormValues() {
		if (editing) {
			final int offset = tableData.getOffset();
			for (int col = 0; col < columnCount; col++) {
				if (cellViews[col] != null) {
					cellValues[offset][col] = TableCellViewFactory.getCellValue(tableData, cellViews[col], offset, col);
				}
			}
		}
	}

	/**
	 * Returns a Vector of ResultValue objects, one per cell in row-major order, keyed by the
	 * cell's short pair and pair label. For type 6 the stored value is matched against the
	 * sub-ranges and the matching item's display text is reported; a cell with no match is left
	 * out. Cells that throw PositionException are also left out.
	 */
	@Override
	public final Object getAnswer() {
		if (editing) {
			saveFormValues();
		}
		Vector structure = new Vector();

		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < columnCount; j++) {
				try {
					int type = tableData.getDiffAt(i, j);
					boolean basicType = (type & (~0x7F)) == 0;
					if (!basicType) {
						type &= 0x7F;
					}
					if (type == 6) {
						AnswerItem[] subItems = tableData.getSubRanges(i, j);
						String value = cellValues[i][j];
						for (AnswerItem item : subItems) {
							if (item.getValue().equals(value)) {
								structure.add(new ResultValue(tableData.getShortPair(i, j), tableData.getPairLabel(i, j), item.getDisplayText()));
								break;
							}

						}
					} else {
						structure.add(new ResultValue(tableData.getShortPair(i, j), tableData.getPairLabel(i, j), cellValues[i][j]));
					}
				} catch (PositionException e) {
					Log.e("TABLE", "Error obtaining answer data. Table cell (" + e.describe() + ") is not initialized.");
					continue;
				}

			}
		}

		return structure;
	}

	/**
	 * May return null for a cell whose date parse or lookup failed in the constructor.
	 */
	@Override
	public final String getScreenValue(int row, int col) {
		return cellValues[row][col];
	}

	/**
	 * In list mode the first visible position and its child's top are captured before the resize
	 * and reapplied after, so a row shown 40 px above the top stays there.
	 */
	@Override
	public final void onOptionsChanged(Size newDimensions) {
		this.screenState = newDimensions;
		if (!editing) {
			saveFormValues();

			// Save current scroll
			final int pos = tableListView.getFirstVisiblePosition();
			final View view = tableListView.getChildAt(0);
			final int top = (view != null) ? view.getTop() : 0;

			// Update list
			refreshForm();

			// Restore scroll
			tableListView.setSelectionFromTop(pos, top);

		} else {
			saveFormValues();
			refreshForm();
		}
	}

	/**
	 * Stores the options for the next TableListView that rebuildLayout creates, then refreshes the
	 * current view.
	 */
	@Override
	public final void onOptionsChanged(TableOptions newOptions) {
		this.tableState = newOptions;
		refreshForm();
	}

	/**
	 * Callers pass true once a row is selected, which lets the user switch to the form.
	 */
	@Override
	public final void onToggled(boolean enabled) {
		header.setSwitchViewButtonEnabled(enabled);
	}

	/**
	 * Dismisses an open options dialog and releases the list's editors, leaving tableListView null
	 * until rebuildLayout runs again.
	 */
	@Override
	public final void refreshContent() {
		if (tableDialog != null && tableDialog.isShowing()) {
			tableDialog.dismiss();
		}
		if (tableListView != null) {
			tableListView.releaseEditors();
			tableListView = null;
		}
	}

	/**
	 * Moving focus to focusView first pulls focus out of any edit field before views are torn
	 * down. List to form happens only when the offset is a selected row; form to list saves
	 * values, rebuilds the list and restores its selection.
	 */
	@Override
	public final void onSwitchViewClicked() {
		focusView.requestFocus();

		// Edit / list screen view-switch toggle
		if (!editing && tableData.getOffset() >= 0 && rowNavigator.isSelected(tableData.getOffset())) {
			editing = !editing;

			// The list is released and dropped here; a new TableLayout inside a scroll view
			// replaces it, and refreshForm fills it.
			removeAllViewsInLayout();
			tableListView.releaseEditors();
			tableListView = null;

			tableLayout = DrawableFactory.createTableLayout(layoutInflater);

			ScrollView scrollView;
			switch (displayMode) {
			case 10:
				scrollView = DrawableFactory.createNoPaddingScrollView(layoutInflater);
				addView(scrollView);
				contentContainer = (ViewGroup) scrollView.findViewById(R.id.MoveletScreenContent);
				contentContainer.setPadding(0, 0, rightPadding, 0);

				ComplexScreenViewTitleBar cScreenBar = createTitleBarWithSwitch(tableData, (Bitmap) questionImages.getSwitchToFormIcon(false), (Bitmap) questionImages.getSwitchToFormIcon(true), this);
				contentContainer.addView(cScreenBar);
				break;

			default:
				scrollView = DrawableFactory.createSimpleContentScrollView(layoutInflater);
				addView(scrollView);
				contentContainer = (ViewGroup) scrollView.findViewById(R.id.MoveletScreenContent);
				break;
			}

			addQuestionText(tableData.getLabelText(), contentContainer, questionStyle);
			contentContainer.addView(tableLayout);

			invalidate();

			header.setSwitchViewImages((Bitmap) questionImages.getSwitchToListIcon(false), (Bitmap) questionImages.getSwitchToListIcon(true));
			// The action button, which opens the options dialog, stays disabled while the form is
			// shown.
			footer.setActionButtonEnabled(false);
			refreshForm();
		} else if (editing) {
			saveFormValues();
			editing = !editing;
			header.setSwitchViewImages((Bitmap) questionImages.getSwitchToFormIcon(false), (Bitmap) questionImages.getSwitchToFormIcon(true));
			footer.setActionButtonEnabled(true);

			// Ensamble layout
			rebuildLayout();
			refreshForm();
			if (tableListView != null) {
				tableListView.restoreSelection();
				// Set focus to dummy object for releasing focus from
				// VerifiableEditText field if any
				tableListView.resetFocus();
			}
		}
	}

	@Override
	public final void onOkPressed() {
	}

	/**
	 * Works in two passes. In form mode the current row is checked first, stopping at the first
	 * invalid column, which either shows its error if focused or receives focus. If that passes,
	 * every row is checked; the first invalid one sends the view back to the list, becomes
	 * selected, and a toast is shown.
	 */
	@Override
	public final boolean isAnswerable() {
		boolean valid = true;

		// In form view the current row is checked first
		if (editing) {
			saveFormValues();
			int firstOffset = tableData.getOffset();

			for (int col = 0; col < columnCount; col++) {
				try {
					int type = tableData.getDiffAt(firstOffset, col);
					boolean basicType = (type & (~0x7F)) == 0;
					if (!basicType) {
						type &= 0x7F;
					}
					if (!InputValidator.isValid(cellValues[firstOffset][col], type, basicType)) {
						valid = false;

						if (cellViews[col] != null && cellViews[col] instanceof VerifiableEditText) {
							VerifiableEditText vCellValue = (VerifiableEditText) cellViews[col];
							if (vCellValue.hasFocus()) {
								vCellValue.showValidationError();
							} else {
								vCellValue.requestFocus();
							}
						}
						break;
					}
				} catch (PositionException e) {
					Log.e("VALIDATION", "Error obtaining answer data. Table cell (" + e.describe() + ") is not initialized.");
					continue;
				}
			}
		}

		// Then all rows of the table are checked
		if (valid) {
			contentContainer.requestFocus();
			if (!editing) {
				tableListView.resetFocus();
			}

			int offset = -1;
			valid = true;
			// The outer loop stops once valid is false, so offset ends up as the first invalid row
			// in row-major order.
			for (int row = 0; row < rowCount && valid; row++) {
				for (int col = 0; col < columnCount; col++) {
					try {
						int type = tableData.getDiffAt(row, col);
						boolean basicType = (type & (~0x7F)) == 0;
						if (!basicType) {
							type &= 0x7F;
						}
						if (!InputValidator.isValid(cellValues[row][col], type, basicType)) {
							offset = row;
							valid = false;
							break;
						}
					} catch (PositionException e) {
						Log.e("VALIDATION", "Error obtaining answer data. Table cell (" + e.describe() + ") is not initialized.");
						continue;
					}
				}
			}

			if (!valid) {
				if (editing) {
					// Switching back rebuilds tableListView, which the lines below rely on.
					onSwitchViewClicked();
				}

				tableListView.refreshSearch();
				if (tableListView != null) {
					// As in onClick, clearAt makes the failing row the record's offset; for
					// example, if row 4 fails, restoreSelection highlights row 4.
					tableData.clearAt(offset);
					tableListView.restoreSelection();
					onToggled(true);
				}

				CustomToast.showMessage(getContext(), appSettings.localize("table-invalid-fields"), Toast.LENGTH_LONG);
			}
		}

		return valid;
	}

	@Override
	public final void onResume() {
	}

	/**
	 * Creates a new options dialog on each press from the current tableState and filterability,
	 * with this view as its listener, sized to the activity's screen width.
	 */
	@Override
	public final void onActionPressed() {

		boolean filterable = tableData.isFilterable();

		tableDialog = new TableOptionsDialog(activity.getActivity(), appSettings, tableState, this, questionImages, filterable);

		tableDialog.getWindow().setLayout(activity.getScreenSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
		tableDialog.show();
	}

	@Override
	public final void onBackPressed() {
		// Nothing to do
	}

	/**
	 * Returns the array itself, so a caller's writes change what getAnswer reports.
	 */
	@Override
	public final String[][] getScreenValues() {
		return cellValues;
	}

	/**
	 * In form mode, the previous and next controls save the editors, ask rowNavigator for the tied
	 * row before or after the current one, and, if it differs, make it current with clearAt and
	 * redraw. In list mode, only a click from the footer is handled, by opening the options
	 * dialog.
	 */
	@Override
	public void onClick(View v) {
		int offset;
		if (editing) {
			// Prev or Next row commands
			if ((v != null) && (v == prevRowImageButton || v == prevRowText)) {
				prevRowImageButton.setPressed(true);

				saveFormValues();

				selectedRow = tableData.getOffset();

				offset = rowNavigator.firstTiedIndex(selectedRow);
				if (offset != selectedRow) {
					selectedRow = offset;

					tableData.clearAt(selectedRow);

					// Show the newly selected row
					refreshForm();
				}
			} else if ((v != null) && (v == nextRowImageButton || v == nextRowText)) {
				nextRowImageButton.setPressed(true);

				saveFormValues();

				selectedRow = tableData.getOffset();

				offset = rowNavigator.lastTiedIndex(selectedRow);
				if (offset != selectedRow) {
					selectedRow = offset;

					tableData.clearAt(selectedRow);

					// Show the newly selected row
					refreshForm();
				}
			}
		} else {
			// Footer
			if (v != null && v == footer) {
				onActionPressed();
			}
		}
	}

	/**
	 * Writes straight into cellValues without validation; isAnswerable checks it later.
	 */
	@Override
	public void setScreenValue(int row, int col, String value) {
		cellValues[row][col] = value;
	}
}
