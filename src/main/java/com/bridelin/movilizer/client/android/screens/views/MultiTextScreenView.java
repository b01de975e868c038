/*
 * Builds a form screen from a MultiRecord: each model index gets a label and an input widget laid
 * into a table, and grouped entries are collected into collapsible group layouts keyed by their
 * priority byte. The constructor creates every view once and keeps them in arrays indexed like the
 * model. onSearchTextChanged later detaches and reattaches those same views in filtered order,
 * onClick attaches or removes a group's table, and getAnswer reads the widgets back into results.
 * When scroll anchoring is on, a pre-draw listener and onDraw scroll once to the anchor item, and
 * isAnswerable moves focus to the first invalid field.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.searchbar.SearchBarListener;
import com.bridelin.movilizer.client.android.ui.textitem.TextItemViewFactory;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.ui.commons.checkbox.CheckboxItem;
import com.bridelin.movilizer.client.android.ui.commons.datetime.DateTimeEditText;
import com.bridelin.movilizer.client.android.ui.commons.dropdown.DropDownEditText;
import com.bridelin.movilizer.client.android.ui.commons.spacer.Spacer;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.textitem.GroupHeader;
import com.bridelin.movilizer.client.android.ui.textitem.widget.TextItemEditText;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.MultiRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ResultValue;
import com.bridelin.movilizer.client.search.MoveletScreenHelper;
import com.bridelin.util.StringUtils;

import java.util.Vector;

/**
 * Receives clicks from group headers and text changes from the search bar; the search bar is added
 * only when searchEnabled is true.
 */
public class MultiTextScreenView extends QuestionScreenView implements View.OnClickListener, SearchBarListener {

	private final String logTag = MultiTextScreenView.class.getSimpleName();
	
	private final MultiRecord screenModel;
	/**
	 * True only when caching is enabled and the model reports itself filterable; it decides
	 * whether a search bar is added.
	 */
	private final boolean searchEnabled;
	private final boolean anchorEnabled;
	/**
	 * Pixel sizes converted from dp and truncated to int; scrollMargin is the gap left above the
	 * anchor when onDraw scrolls.
	 */
	private final int paddingSmall;
	private final int paddingMedium;
	private final int scrollMargin;

	/**
	 * Holds the question text and the item table; in display mode 10 it is a vertical layout added
	 * directly, otherwise it is the MoveletScreenContent view inside a scroll view.
	 */
	private ViewGroup contentContainer;

	/**
	 * Top-level table of ungrouped rows, spacers and whole group layouts in model order;
	 * onSearchTextChanged empties and refills it.
	 */
	private TableLayout itemTable;

	/**
	 * labels[i] and items[i] hold the views for model entry i. A group header entry gets no label,
	 * and its items slot holds the whole group layout.
	 */
	private TextView[] labels;
	private View[] items;
	/**
	 * Each group array has 128 slots indexed by the group's priority byte, one per non-negative
	 * byte value; slots of unused priorities stay null.
	 */
	private LinearLayout[] groupLayouts;
	private GroupHeader[] groupHeaders;
	private TableLayout[] groupTables;
	private LinearLayout[] groupDummyLayouts;
	/**
	 * Filter over the model: it returns the matches for a text, maps a match position back to a
	 * model index and tells whether an index is currently visible.
	 */
	private MoveletScreenHelper searchFilter;

	/**
	 * -1 means no anchor; otherwise this is the model index onDraw scrolls to, and anchorView is
	 * its widget.
	 */
	private int anchorIndex = -1;
	private View anchorView;
	
	/**
	 * to enable scrolling at the beginning of the drawing pipeline, i register
	 * a predraw listener, which sets this value
	 */
	boolean scrollPending = false;
	
	/**
	 * Set in onDraw's finally block, so the anchor scroll is attempted at most once, even if it
	 * throws.
	 */
	private boolean scrollDone = false;
	/**
	 * Kept so that onDraw can unregister this same listener instance after scrolling.
	 */
	private MultiTextPreDrawListener anchorListener;

	/**
	 * The order of steps matters: the header, search bar and content container come first, then
	 * the dummy layout and question text, then all rows are built into itemTable before the table
	 * is attached, and the anchor listener is registered once the anchor widget exists.
	 */
	public MultiTextScreenView(View inflater, ActivityHelper activityHelper, Record screenModel, int displayMode, ErrorListener errorListener, boolean cacheEnabled, boolean enableScrollAnchor) {
		super(inflater, activityHelper, screenModel, displayMode, errorListener);
		// A Record that is not a MultiRecord makes the constructor throw ClassCastException here.
		this.screenModel = (MultiRecord)screenModel;
		this.searchEnabled = cacheEnabled && this.screenModel.isFilterable();
		this.anchorEnabled = enableScrollAnchor;
		
		this.paddingSmall = (int)DensityUtils.dpToPx(2.0f, this.getContext());
		this.paddingMedium = (int)DensityUtils.dpToPx(3.0f, this.getContext());
		this.scrollMargin = (int)DensityUtils.dpToPx(6.0f, this.getContext());

		// ViewGroups skip onDraw by default; clearing this flag lets onDraw run the anchor scroll.
		this.setWillNotDraw(false);	
		
		this.searchFilter = new MoveletScreenHelper(this.screenModel);
		
		boolean handwriting = readBooleanFlag(this.screenModel);
		
		// Display mode 10 builds its own vertical container holding the title bar and optional
		// search bar. Every other mode uses the header bar, puts the search bar directly in this
		// view and fills the content area of a scroll view.
		switch(this.displayMode) {
		case 10: {
			this.contentContainer = DrawableFactory.createVerticalLinearLayout(this.getContext());
			addTitleBar(this.screenModel, this.contentContainer);
			if(this.searchEnabled) {
				addSearchBar(this.activity.getActivity(), this.contentContainer, this, handwriting);
			}
			this.addView(this.contentContainer);
			break;
		}
		default: {
			createHeaderBar(this.screenModel);
			if(this.searchEnabled) {
				this.addView(createSearchBar(this.activity.getActivity(), this, handwriting));
			}
			View content = DrawableFactory.createSimpleContentScrollView(this.layoutInflater);
			this.addView(content);
			this.contentContainer = (ViewGroup)content.findViewById(R.id.MoveletScreenContent);
			break;
		}
		}
		
		this.contentContainer.addView(DrawableFactory.createDummyLayout(this.layoutInflater));
		addQuestionText(this.screenModel.getLabelText(), this.contentContainer, questionStyle);

		this.itemTable = DrawableFactory.createTableLayout(this.layoutInflater); 

		int count = this.screenModel.getLength();
		this.labels = new TextView[count];
		this.items = new View[count];
		
		// The arrays are sized for any byte priority rather than for the number of entries,
		// because groups are looked up by priority.
		this.groupLayouts = new LinearLayout[128];
		this.groupHeaders = new GroupHeader[128];
		this.groupTables = new TableLayout[128];
		this.groupDummyLayouts = new LinearLayout[128];
		
		// Entries that belong to a group are skipped by this loop's first branch and built when
		// their group header (value 33) is reached, using the header's list of member indexes.
		for(int i = 0; i < count; i++) {
			int itemValue = this.screenModel.getNumberAt(i);
			byte priority = this.screenModel.getPriority(i);
			if (!isGroupEntry(itemValue, priority)) {
				this.labels[i] = DrawableFactory.createTextView(this.getContext(), this.layoutInflater, this.screenModel.getStringAt(i), this.screenModel.getPart(i), this.screenModel.getByteAt(i), questionStyle);
				// Keeps only the low seven bits of the type code: 0x89 (137) becomes 9, while
				// values up to 127 pass unchanged. The same reduction is repeated wherever a type
				// code is read.
				boolean isRawValue = (itemValue & ~0x7f) == 0;
				if (!isRawValue) {
					itemValue = itemValue & 0x7f;
				}

				// Type 9 gets a Spacer instead of a row; the label view made above is kept in
				// labels but not added.
				if (itemValue == 9) {

					View spacer = new Spacer(this.getContext(), 
							this.screenModel.getKindAt(i), 
							this.screenModel.getStringAt(i),
							(Bitmap)this.screenModel.getObjectAt(i),
							this.screenModel.getPart(i),
							this.screenModel.getByteAt(i),
							questionStyle);

					this.items[i] = spacer;
					this.itemTable.addView(spacer);
				} else {
					// Every other type gets a widget from TextItemViewFactory, and layoutRow adds
					// the label and widget as a row of itemTable.
					this.items[i] = TextItemViewFactory.createTextItem(this.getContext(), this.activity, this.screenModel, i, this.errorListener);
					TextItemViewFactory.layoutRow(this.getContext(), this.paddingMedium, this.paddingSmall, this.screenModel.getKindAt(i), this.itemTable, this.labels[i], this.items[i], itemValue, false, this.screenModel.getIntAt(i));
				}
				// Each later entry with a column replaces the anchor, so the last such entry in
				// model order wins.
				if (this.anchorEnabled && this.screenModel.hasColumn(i)) {
					this.anchorIndex = i;
					this.anchorView = items[i];
				}
			} else {
				// Only the group header builds anything here; a member entry reaching this branch
				// creates no view of its own.
				if (isGroupType(itemValue)) {

					LinearLayout groupedLayout = (LinearLayout)this.layoutInflater.inflate(R.layout.movelet_multitext_group_layout, null);
					// onSearchTextChanged checks this tag to tell group layouts apart from plain
					// rows among itemTable's children.
					groupedLayout.setTag("GROUP");

					LinearLayout groupTitleLayout = (LinearLayout)groupedLayout.findViewById(R.id.MultiTextScreenGroupTitleLayout);

					TableLayout tableLayout = (TableLayout)groupedLayout.findViewById(R.id.MultiTextScreenGroupItemsTable);
					tableLayout.setPadding(paddingMedium * 2, paddingMedium, paddingMedium * 2, paddingMedium); 
					tableLayout.setBackgroundDrawable(ViewStyles.createStrokeDrawable(this.getContext(), questionStyle.getBorderColor()));
					
					LinearLayout dummyLayout = (LinearLayout)groupedLayout.findViewById(R.id.DummyLinearLayout);
					
					// The expanded state lives in the model flag for this priority, and onClick
					// updates it.
					boolean expanded = this.screenModel.isFlagSet(priority);
					GroupHeader header = new GroupHeader(
							this.getContext(),
							this.screenModel.getStringAt(i),
							this.screenModel.getPart(i),
							this.screenModel.getByteAt(i),
							(Bitmap)this.screenModel.getObjectAt(i), 
							expanded,
							questionImages,
							questionStyle);

					header.setClickable(true);
					header.setOnClickListener(this);
					// onClick reads this Byte back to find the group's entries in the
					// priority-indexed arrays.
					header.setTag(Byte.valueOf(priority));
					groupTitleLayout.addView(header);

					int[] indexes = this.screenModel.getIntsFor(priority);
					// Members go into the group's own table, not into itemTable; their indexes
					// come from the model's list for this priority.
					for (int member = 0; member < indexes.length; member++) {
						int memberIndex = indexes[member];
						this.labels[memberIndex] = DrawableFactory.createTextView(this.getContext(), this.layoutInflater, this.screenModel.getStringAt(memberIndex), this.screenModel.getPart(memberIndex), this.screenModel.getByteAt(memberIndex), questionStyle);
						int rawItemValue = this.screenModel.getNumberAt(memberIndex);
						boolean isInnerRawValue = (rawItemValue & ~0x7f) == 0;
						if (!isInnerRawValue) {
							rawItemValue = rawItemValue & 0x7f;
						}

						if (rawItemValue == 9) {

							View spacer = new Spacer(this.getContext(), 
									this.screenModel.getKindAt(memberIndex), 
									this.screenModel.getStringAt(memberIndex),
									(Bitmap)this.screenModel.getObjectAt(memberIndex),
									this.screenModel.getPart(memberIndex),
									this.screenModel.getByteAt(memberIndex),
									questionStyle);

							this.items[memberIndex] = spacer;
							tableLayout.addView(spacer);
						}
						else {
							this.items[memberIndex] = TextItemViewFactory.createTextItem(this.getContext(), this.activity, this.screenModel, memberIndex, this.errorListener);
							TextItemViewFactory.layoutRow(this.getContext(), this.paddingMedium, this.paddingSmall, this.screenModel.getKindAt(memberIndex), tableLayout, this.labels[memberIndex], this.items[memberIndex], rawItemValue, false, this.screenModel.getIntAt(memberIndex));
						}
						// A member becomes the anchor only when its group starts expanded and the
						// filter shows it, since otherwise it has no on-screen position to scroll
						// to.
						if (expanded && searchFilter.isVisible(memberIndex) && this.anchorEnabled && this.screenModel.hasColumn(memberIndex)) {
							if (DebugFlags.DEBUG) {
								Log.d(this.logTag, "anchor at index: " + memberIndex + " itemText: " +  this.screenModel.getStringAt(memberIndex));
							}
							this.anchorIndex = memberIndex;
							this.anchorView = items[memberIndex];
						}
					}
					// Member views are still created for a collapsed group, so getAnswer can
					// read every item. Only the table is detached.
					if (!expanded) {
						groupedLayout.removeView(tableLayout);
					}
					
					this.items[i] = groupedLayout;
					// The layout, header, table and dummy layout are stored by priority, which is
					// how clicks and search reach the group later.
					this.groupLayouts[priority] = groupedLayout;
					this.groupHeaders[priority] = header;
					this.groupTables[priority] = tableLayout;
					this.groupDummyLayouts[priority] = dummyLayout;
					this.itemTable.addView(groupedLayout);
				}
			}
		}
		
		// see comment at scrollPending
		if (this.anchorView != null) {
			// The listener holds this view; onDraw removes it from the anchor's tree observer
			// after its single scroll attempt.
			this.anchorListener = new MultiTextPreDrawListener(this);
			this.anchorView.getViewTreeObserver().addOnPreDrawListener(this.anchorListener);
		}

		// The table is attached only after all its rows exist.
		this.contentContainer.addView(this.itemTable);

		// Validation runs once the widgets exist, so the first invalid field shows its error or
		// receives focus when the screen is first built.
		this.isAnswerable();
	}

	/**
	 * Empties the row containers that hold each member's widget and label, then clears the group's
	 * table, so the same views can be added again; a view that still has a parent cannot be added
	 * elsewhere. Clearing a container removes all its children, so the whole row goes, not just
	 * the one view.
	 */
	private void detachItems(TableLayout viewGroup, int[] groupMembers) {
		for (int group = 0; group < groupMembers.length; group++) {
			int index = groupMembers[group];
			ViewParent viewParent = items[index].getParent();

			if (viewParent != null && (viewParent instanceof LinearLayout)) {
				((LinearLayout)viewParent).removeAllViews();
			} else if (viewParent != null && (viewParent instanceof TableRow)) {
				((TableRow)viewParent).removeAllViews();
			}

			viewParent = labels[index].getParent();
			if (viewParent != null && (viewParent instanceof LinearLayout)) {
				((LinearLayout)viewParent).removeAllViews();
			} else if (viewParent != null && (viewParent instanceof TableRow)) {
				((TableRow)viewParent).removeAllViews();
			}
		}
		viewGroup.removeAllViews();
	}

	/**
	 * Type 33 marks a group header.
	 */
	private static boolean isGroupType(int value) {
		return value == 33;
	}

	/**
	 * An entry counts as grouped if it is a header or has a priority other than -1; -1 means
	 * ungrouped.
	 */
	private static boolean isGroupEntry(int value, byte priority) {
		return value == 33 || priority != -1;
	}

	/**
	 * Returns a Vector with exactly one ResultValue per model index, in index order, chosen by the
	 * reduced type code. Each case casts items[i] to the widget type expected for that code, so a
	 * mismatched widget throws ClassCastException. Codes without a case, including spacers (9),
	 * report a null value.
	 */
	@Override
	public final Object getAnswer() {
		Vector resultValues = new Vector();
		for(int i = 0; i < this.items.length; i++) {
			int itemValue = this.screenModel.getNumberAt(i);
			boolean isRawValue = (itemValue & ~0x7f) == 0;
			if (!isRawValue) { 
				itemValue = itemValue & 0x7f;
			}
			String value;
			switch(itemValue) {
			case 0:
			case 1:
			case 3:
			case 4:
				value = ((EditText)this.items[i]).getText().toString();
				// Blank text is kept as typed, so "  " stays "  ", while " ab " becomes "ab".
				if (!StringUtils.isBlank(value)) {
					value = value.trim();
				}
				resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				break;
			case 2:
				value = ((EditText)this.items[i]).getText().toString();
				resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				break;
			case 5:
				// Commas become dots, so "3,5" is reported as "3.5".
				value = ((EditText)this.items[i]).getText().toString().replace(",", ".");
				resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				break;
			case 6:
				DropDownEditText dropDown = (DropDownEditText)this.items[i];
				int dropDownSelectedItem = dropDown.getSelectedIndex();
				// The selection index picks one of the entry's option parts; -1, meaning nothing
				// chosen, reports null.
				if(dropDownSelectedItem >= 0) {
					value = this.screenModel.getParts(i)[dropDownSelectedItem].getValue();
					resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				}
				else {
					resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), null));
				}
				break;
			case 7:
				value = ((EditText)this.items[i]).getText().toString();
				resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				break;
			case 8:
				value = ((TextView)this.items[i]).getText().toString().trim();
				resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				break;
			case 11:
				CheckboxItem checkbox = (CheckboxItem)this.items[i];
				// Reports "X" when the checkbox is selected and an empty string otherwise.
				value = checkbox.isSelected() ? "X" : "";
				resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				break;
			case 33: {
				// A group header reports "X" when its model flag (its expanded state) is set and
				// "" otherwise.
				boolean checked = this.screenModel.isFlagSet(this.screenModel.getPriority(i));
				value = checked ? "X" : "";
				if (checked) {
					resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				} else {
					resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				}
				break;
			}
			case 65:
			case 66:
			case 67:
				DateTimeEditText item = (DateTimeEditText)this.items[i];
				value = item.getValue();
				resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), value));
				break;
			default:
				resultValues.add(new ResultValue(this.screenModel.getShortOf(i), this.screenModel.getTextOf(i), null));
				break;
			}
		}
		return resultValues;
	}

	@Override
	public final void onOptionsChanged(Size size) {
	}

	/**
	 * Rebuilds itemTable from the filter's matches, reusing the labels and widgets made in the
	 * constructor. The views must lose their parents first, so the method clears every row
	 * container outside a TableLayout, then every non-group child of itemTable, then itemTable
	 * itself, and only then adds rows again in match order.
	 */
	@Override
	public final void onSearchTextChanged(String toMatch) {
		String[] matches = searchFilter.search(toMatch);
		// Read before the loop; the loop below only clears children, so the count stays valid
		// until removeAllViews.
		int childCount = this.itemTable.getChildCount();

		// Group layouts sit directly in itemTable, which is a TableLayout, so they are skipped
		// here and keep their inner structure.
		for(int i = 0; i < this.screenModel.getLength(); i++) {
			ViewParent viewParent = this.items[i].getParent();
			if (!(viewParent instanceof TableLayout)) {
				if (viewParent != null && (viewParent instanceof LinearLayout)) {
					((LinearLayout)viewParent).removeAllViews();
				} else if (viewParent != null && (viewParent instanceof TableRow)) {
					((TableRow)viewParent).removeAllViews();
				}
			}
		}

		for(int i = 0; i < childCount; i++) {
			View child = this.itemTable.getChildAt(i); 
			// Plain rows and spacers are emptied so their labels and widgets become free; children
			// tagged GROUP are left intact.
			if (child.getTag() == null || 
				!child.getTag().equals("GROUP")) {
				if (child instanceof TableRow) {
					((TableRow)this.itemTable.getChildAt(i)).removeAllViews();
				}
				else if (child instanceof LinearLayout) {
					((LinearLayout)child).removeAllViews();
				}
			}
		}
		
		this.itemTable.removeAllViews();
		
		// Only the number of matches is used; each position is turned into a model index through
		// originalIndex.
		for(int i = 0; i < matches.length; i++) {
			int originalIndex = searchFilter.originalIndex(i);

			if (DebugFlags.DEBUG) {
				Log.d("TEXTITEM_SEARCH", "TEXTITEM searchAndUpdate() - convertedIndex: " + originalIndex + " Label: " + this.screenModel.getStringAt(originalIndex));
			}

			int modelItemValue = this.screenModel.getNumberAt(originalIndex);
			boolean isRawValue = (modelItemValue & ~0x7f) == 0;
			if (!isRawValue) { 
				modelItemValue = modelItemValue & 0x7f;
			}
			byte priority = this.screenModel.getPriority(originalIndex);
			// For ungrouped entries, spacers are created anew as Spacer views, while other entries
			// re-lay their existing label and widget as a row.
			if (!isGroupEntry(modelItemValue, priority)) {
				if (DebugFlags.DEBUG) {
					Log.d("TEXTITEM_SEARCH", "is not group member after search and update: convertedIndex: " + originalIndex + " Label: " +  this.screenModel.getStringAt(originalIndex));
				}
				if (modelItemValue == 9) {
					Spacer spacer = new Spacer(
							this.getContext(), 
							this.screenModel.getKindAt(originalIndex), 
							this.screenModel.getStringAt(originalIndex),
							(Bitmap)this.screenModel.getObjectAt(originalIndex),
							this.screenModel.getPart(originalIndex),
							this.screenModel.getByteAt(originalIndex),
							questionStyle);
					this.itemTable.addView(spacer);
				}
				else {
					TextItemViewFactory.layoutRow(this.getContext(), this.paddingMedium, this.paddingSmall, this.screenModel.getKindAt(originalIndex), this.itemTable, this.labels[originalIndex], this.items[originalIndex], modelItemValue, false, this.screenModel.getIntAt(originalIndex));
				}
			} else if (isGroupEntry(modelItemValue, priority) && this.screenModel.getModeA() == 0 && !StringUtils.isBlank(toMatch)) {
				if (isGroupType(modelItemValue)) {
					continue;
				}
				if (DebugFlags.DEBUG) {
					Log.d("TEXTITEM_SEARCH", "(NO_SPACER_SEARCH - is group member after search and update: convertedIndex: " + originalIndex + " Label: " +  this.screenModel.getStringAt(originalIndex));
				}
				// The member may still sit in its group's table or in a previous row; emptying
				// those containers frees both its label and its widget.
				ViewParent itemParent = items[originalIndex].getParent();
				if (itemParent != null && (itemParent instanceof LinearLayout)) {
					((LinearLayout)itemParent).removeAllViews();
				} else if (itemParent != null && (itemParent instanceof TableRow)) {
					((TableRow)itemParent).removeAllViews();
				}
				ViewParent labelParent = labels[originalIndex].getParent(); 
				if (labelParent != null && (labelParent instanceof LinearLayout)) {
					((LinearLayout)labelParent).removeAllViews();
				} else if (labelParent != null && (labelParent instanceof TableRow)) {
					((TableRow)labelParent).removeAllViews();
				}

				if (modelItemValue == 9) {
					Spacer spacer = new Spacer(
							this.getContext(), 
							this.screenModel.getKindAt(originalIndex), 
							this.screenModel.getStringAt(originalIndex),
							(Bitmap)this.screenModel.getObjectAt(originalIndex),
							this.screenModel.getPart(originalIndex),
							this.screenModel.getByteAt(originalIndex),
							questionStyle);
					this.itemTable.addView(spacer);
				}
				else {
					TextItemViewFactory.layoutRow(this.getContext(), this.paddingMedium, this.paddingSmall, this.screenModel.getKindAt(originalIndex), this.itemTable, this.labels[originalIndex], this.items[originalIndex], modelItemValue, false, this.screenModel.getIntAt(originalIndex));
				}
			} else if (isGroupType(modelItemValue)) {
				if (DebugFlags.DEBUG) {
					Log.d("TEXTITEM_SEARCH", "(is group after search and update: convertedIndex: " + originalIndex + " Label: " +  this.screenModel.getStringAt(originalIndex));
				}
				int[] groupMembers = this.screenModel.getIntsFor(priority);
				LinearLayout parentLayout = this.groupLayouts[priority];
				TableLayout viewGroup = this.groupTables[priority]; 
				detachItems(viewGroup, groupMembers);

				for (int group = 0; group < groupMembers.length; group++) {
					int index = groupMembers[group];

					if (this.searchFilter.isVisible(index)) {
						int itemValue = this.screenModel.getNumberAt(index);
						boolean isInnerRawValue = (itemValue & ~0x7f) == 0;
						if (!isInnerRawValue) { 
							itemValue = itemValue & 0x7f;
						}
						if (itemValue == 9) {
							Spacer spacer = new Spacer(this.getContext(), 
									this.screenModel.getKindAt(index), 
									this.screenModel.getStringAt(index),
									(Bitmap)this.screenModel.getObjectAt(index),
									this.screenModel.getPart(index),
									this.screenModel.getByteAt(index),
									questionStyle);
							viewGroup.addView(spacer);
						}
						else {
							TextItemViewFactory.layoutRow(this.getContext(), this.paddingMedium, this.paddingSmall, this.screenModel.getKindAt(index), viewGroup, this.labels[index], this.items[index], itemValue, false, this.screenModel.getIntAt(index));
						}
					}
				}

				// The group layout returns to itemTable only when the header itself is visible;
				// its table stays attached or detached as the expanded state left it.
				if (this.searchFilter.isVisible(originalIndex)) {
					this.itemTable.addView(parentLayout);
				}
			}
		}

		this.itemTable.invalidate();
	}

	/**
	 * Closes popups owned by the widgets: it hides drop-down lists and dismisses the dialogs of
	 * date/time and text item editors.
	 */
	@Override
	public final void refreshContent() {
		// Only screens with a search bar clear the scan request (4).
		if(this.searchEnabled) {
			this.activity.clearRequest(4);
		}
		for(int i = 0; i < this.items.length; i++) {
			if(this.items[i] instanceof DropDownEditText) {
				DropDownEditText dropDown = (DropDownEditText)this.items[i];
				dropDown.hideDropDown();
			}
			if (this.items[i] instanceof DateTimeEditText) {
                DateTimeEditText ed = (DateTimeEditText) this.items[i];
                ed.dismissDialog();
			}
			if (this.items[i] instanceof TextItemEditText) {
				TextItemEditText ed = (TextItemEditText) this.items[i];
                ed.dismissDialog();
			}
		}
	}

	/**
	 * Validates the TextItemEditText widgets in index order and stops at the first invalid one: if
	 * that field has focus its error is shown, otherwise it only receives focus. An invalid field
	 * also resets the footer's OK button pressed state. Returns true when items is null or empty,
	 * or when all fields pass; other widget types are not checked.
	 */
	@Override
	public final boolean isAnswerable() {

		boolean valid = true;

		// evaluate real validation result on all edittexts and show
		// validation popup on current focused view.
		if (this.items != null && this.items.length > 0) {
			for (View v : this.items) {
				if (v instanceof TextItemEditText) {
					TextItemEditText et = (TextItemEditText) v;
					et.validate();

					if (!et.isValid()) {
						if (et.hasFocus()) {
							et.showValidationError();
						}
						else {
							et.requestFocus();
						}
						valid = false;
						break;
					}
				}
			}
			if (!valid) {
				FooterBar footerBar = getFooterBar();
				if (footerBar != null) {
					footerBar.setOkButtonPressed(false);
				}
			}
		}
		return valid;
	}

	@Override
	public final void onResume() {

	}

	/**
	 * Toggles the clicked group: the header's Byte tag is the priority that indexes the group
	 * arrays, and the group's table is added back to or removed from the group layout to match the
	 * new state.
	 */
	@Override
	public void onClick(View view) {
		if (view instanceof GroupHeader) {
			Byte index = (Byte)view.getTag();
			LinearLayout viewGroup = groupLayouts[index];
			TableLayout group = groupTables[index];
			GroupHeader header = groupHeaders[index];
			header.toggleExpanded();
			// The new state is stored in the model so getAnswer reports it.
			screenModel.setFlag(index, header.isExpanded());
			if (header.isExpanded()) {
				viewGroup.addView(group);
			} else {
				viewGroup.removeView(group);
			}

			groupDummyLayouts[index].requestFocus();
		}
	}

	/**
	 * Runs the one-time anchor scroll once scrollPending is set and an anchor exists. It adds up
	 * the top offsets of the anchor's ancestors, scrolls the enclosing ScrollView to that position
	 * and focuses the anchor if it is an EditText. Any exception abandons the scroll, but the
	 * finally block still marks it done and unregisters the listener.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (this.anchorView != null && this.scrollPending && !this.scrollDone && anchorIndex != -1) {
			try {
				boolean isRawValue;
				View anchorView = this.anchorView;
				int anchorIndex = this.anchorIndex;
				int itemValue = this.screenModel.getNumberAt(anchorIndex);
				isRawValue = (itemValue & ~0x7f) == 0;
				if (!isRawValue) {
					itemValue = itemValue & 0x7f;
				}
				byte anchorPriority = this.screenModel.getPriority(anchorIndex);
				int totalTop = 0;

				// The chain of ancestors depends on placement: group members sit inside an extra
				// group layout, spacers are direct children of their table, and other widgets sit
				// two levels under a table row.
				if (anchorPriority != -1) { 
					// is group type, so the anchoredview is inside a group layout
					if (itemValue == 9) {
						View dummyImmediateLayout = (View)anchorView.getParent();
						View dummyIntermediateLayout = (View)dummyImmediateLayout.getParent();
						View contentContainer = (View)dummyIntermediateLayout.getParent();
						totalTop += contentContainer.getTop();
						totalTop += dummyIntermediateLayout.getTop();
						totalTop += dummyImmediateLayout.getTop();
						totalTop += anchorView.getTop();
					}
					else {
						View tableRow = (View)((View)anchorView.getParent()).getParent();
						View tableLayout = (View)tableRow.getParent();
						View dummyImmediateLayout = (View)tableLayout.getParent();
						View dummyIntermediateLayout = (View)dummyImmediateLayout.getParent();
						totalTop += dummyIntermediateLayout.getTop();
						totalTop += dummyImmediateLayout.getTop();
						totalTop += tableLayout.getTop();
						totalTop += tableRow.getTop();
					}
				}
				else {
					if (itemValue == 9) {
						View dummyImmediateLayout = (View)anchorView.getParent();
						totalTop += dummyImmediateLayout.getTop();
						totalTop += anchorView.getTop();
					}
					else {
						View tableRow = (View)((View)anchorView.getParent()).getParent();
						View tableLayout = (View)tableRow.getParent();
						totalTop += tableLayout.getTop();
						totalTop += tableRow.getTop();
					}					
				}

				ScrollView sv = this.findScrollView(this.anchorView);

				// Leaves scrollMargin pixels above the anchor: with totalTop 160 and a margin of
				// 12 it scrolls to 148. A top smaller than the margin is used as it is, so the
				// scroll position is never negative.
				if (totalTop >= this.scrollMargin) {
					sv.scrollTo(0, totalTop - this.scrollMargin);
				} else {
					sv.scrollTo(0, totalTop);
				}
				
				// Only text fields take focus; other anchors are just scrolled into view.
				if (this.anchorView instanceof EditText) {
					this.anchorView.requestFocus();
				}
			} catch (Exception e) {
				return;
			} finally {
				this.scrollDone = true;
				this.anchorView.getViewTreeObserver().removeOnPreDrawListener(this.anchorListener);
			}
		}
	}    
    
}
