/*
 * Single-choice question screen. The constructor builds one radio item or spacer per record entry
 * inside a RadioButtonContainer, selecting the last granted selectable entry, or else the first
 * selectable one. itemViews keeps each built view by record index, so onSearchTextChanged can
 * clear the container and refill it with the views matching a SelectScreenHelper search. getAnswer
 * reads the container's selected ID and maps it back through the helper when search is on. With
 * anchoring on, onDraw scrolls the enclosing ScrollView to the anchored item once scrollRequested
 * is set.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.selection.RadioButtonContainer;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionType;
import com.bridelin.movilizer.client.android.ui.commons.spacer.Spacer;
import com.bridelin.movilizer.client.android.ui.searchbar.SearchBarListener;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.search.SelectScreenHelper;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.data.KeyedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ResultValue;

public class SingleSelectScreenView extends QuestionScreenView implements SearchBarListener {

	private final String logTag = SingleSelectScreenView.class.getSimpleName();
	private final KeyedRecord question;
	/**
	 * Holds selection flags and search results; its originalIndex maps a position in the current
	 * list back to a record index, as getAnswer and onSearchTextChanged both use it.
	 */
	private SelectScreenHelper selectionState;
	private final boolean searchEnabled;
	private final boolean anchored;
	private boolean hasSelectableItem = false;
	/**
	 * Package-private; onDraw scrolls only while this is true and scrollDone is still false.
	 */
	boolean scrollRequested = false;
	private boolean scrollDone = false;
	/**
	 * Gap kept above the anchored item when scrolling: 6 dp, converted to pixels once for this
	 * display.
	 */
	private final int scrollMargin;
	private View anchoredView;
	private SingleSelectPreDrawListener anchorListener;
	/**
	 * Indexed by record position; entries stay null for type 68 entries, which get no view.
	 */
	private View[] itemViews;
	private RadioButtonContainer radioContainer;

	public SingleSelectScreenView(View view, ActivityHelper activityHelper, Record question, int displayMode,
			ErrorListener errorListener, boolean cacheEnabled, boolean useAnchors) {
		super(view, activityHelper, question, displayMode, errorListener);
		this.question = (KeyedRecord)question;
		// Search needs both the cache and a searchable question. Anchoring follows the caller's
		// anchor flag alone.
		this.searchEnabled = cacheEnabled && this.question.isFilterable();
		this.anchored = useAnchors;
		this.scrollMargin = (int) DensityUtils.dpToPx(6.0f, this.getContext());
		
		// A LinearLayout skips onDraw by default; clearing the flag lets onDraw run so the anchor
		// scroll can happen.
		this.setWillNotDraw(false);

		this.selectionState = new SelectScreenHelper(this.question, false);
		
		boolean handwriting = readBooleanFlag(this.question);
		ViewGroup contentContainer;
		
		// Mode 10 builds its title and search bar in a new vertical container; other modes fill
		// the header bar found in rootView, add the search bar above a scroll view and put content
		// in its MoveletScreenContent child.
		switch (this.displayMode) {
		case 10:
			contentContainer = DrawableFactory.createVerticalLinearLayout(this.getContext());
			this.addView(contentContainer);
			addTitleBar(this.question, contentContainer);
			if (searchEnabled) {
				addSearchBar(this.activity.getActivity(), contentContainer, this, handwriting);
			}
			break;
		default:
			createHeaderBar(this.question);
			if (searchEnabled) {
				this.addView(createSearchBar(this.activity.getActivity(), this, handwriting));
			}
			final View commonLayout = DrawableFactory.createSimpleContentScrollView(this.layoutInflater);
			this.addView(commonLayout);
			contentContainer = (ViewGroup) commonLayout.findViewById(R.id.MoveletScreenContent);
			break;
		}
		contentContainer.addView(DrawableFactory.createDummyLayout(this.layoutInflater));
		addQuestionText(this.question.getLabelText(), contentContainer, questionStyle);

		int itemCount = this.question.getLength();

		itemViews = new View[itemCount];
		radioContainer = new RadioButtonContainer(this.getContext());
		// hasSelectableItem ends up true once any item is neither a spacer nor hidden. Only then does
		// getAnswer return a value; otherwise it returns null.
		if (itemCount > 0) {
			for (int i = 0; i < itemCount; i++) {
				if (isNonSelectable(i)) {
					continue;
				}
				this.hasSelectableItem = true;
				break;
			}
			boolean hasPreselected = false;
			// Starting value only matters if no entry is preselected, and then it is never read.
			// Granted selectable entries at 1 and 3 leave it at 3, so only entry 3 starts
			// selected.
			int lastPreSelectedIndex = radioContainer.getSelectedId();
			for (int i = 0; i < itemCount; i++) {
				if (this.question.isGranted(i) && (!isNonSelectable(i))) {
					hasPreselected = true;
					lastPreSelectedIndex = i;
				}
			}
			
			boolean firstItemSelected = false;
			// Without preselection only the first built item is selected; e.g. with a spacer at 0,
			// item 1 is selected and later items keep their default state.
			for (int i = 0; i < itemCount; i++) {
				if (this.question.getNumberAt(i) == 9) {
					Spacer spacer = new Spacer(this.getContext(), this.question.getKindAt(i), this.question
							.getStringAt(i), (Bitmap)this.question.getObjectAt(i), this.question.getPart(i), this.question
							.getByteAt(i), this.questionStyle);
					radioContainer.addSpacer(spacer);
					itemViews[i] = spacer;
				} else if (this.question.getNumberAt(i) != 68) {
					final Context selItemContext = this.getContext();
					final PropertyAccessor accessor = this.questionImages;

					// A StateListDrawable uses the first state that matches, so the empty state
					// set must come last to act as the default.
					final StateListDrawable buttonDrawable = new StateListDrawable();
					final Resources r = selItemContext.getResources();
					final Bitmap buttonNormal = (Bitmap) accessor.getStateImage(false);
					final Bitmap buttonPressed = (Bitmap) accessor.getStateImage(true);
					final Bitmap buttonSelected = (Bitmap) accessor.getDefaultBitmap();
					final BitmapDrawable drawableNormal = new BitmapDrawable(r, buttonNormal);
					final BitmapDrawable drawablePressed = new BitmapDrawable(r, buttonPressed);
					final BitmapDrawable drawableSelected = new BitmapDrawable(r, buttonSelected);
					buttonDrawable.addState(new int[] {android.R.attr.state_pressed}, drawablePressed);
					buttonDrawable.addState(new int[] {android.R.attr.state_selected}, drawableSelected);
					buttonDrawable.addState(new int[] {}, drawableNormal);
					
					// i is passed as the item's index; getAnswer without search uses the
					// container's selected ID directly as a record index.
					final SelectionItem selectionItem = new SelectionItem(this.getContext(),
							SelectionType.RADIO_BUTTON, i, this.question.getStringAt(i), this.question.isGranted(i),
							(Bitmap)this.question.getObjectAt(i), buttonDrawable, true, null);
					selectionItem.setFocusable(true);
					ViewStyles.styleTextFromSettings(selectionItem.getLabel(), this.question.getPart(i), this.question
							.getByteAt(i), this.questionStyle);
					if (hasPreselected) {
						if (i == lastPreSelectedIndex) {
							selectionItem.setSelected(true);
							// last preselected item gets selected
						} else {
							selectionItem.setSelected(false);
						}
					} else if (!firstItemSelected){
						// choose first Item
						selectionItem.setSelected(true);
						firstItemSelected = true;
					}
					radioContainer.addItem(selectionItem);
					itemViews[i] = selectionItem;
				}
				// anchoredView keeps the last item with a column, and only its pre-draw listener
				// stays registered.
				if (this.anchored) {
					// With entries 2 and 5 both having a column, entry 2's listener is removed
					// when entry 5 becomes the anchor.
					if (this.question.hasColumn(i) && itemViews[i] != null) {	
						if (anchorListener != null) {
							anchoredView.getViewTreeObserver().removeOnPreDrawListener(anchorListener);
						}
						anchoredView = itemViews[i];
						if (DebugFlags.logging) {
							Log.d(logTag, "anchoredAnswer At index: " + i);
						}
						anchorListener = new SingleSelectPreDrawListener(this);
						anchoredView.getViewTreeObserver().addOnPreDrawListener(anchorListener);
					}
				}
			}
		}

		contentContainer.addView(radioContainer);
		// With nothing selectable, OK is enabled at once and getAnswer returns null.
		if (!this.hasSelectableItem) {
			this.getFooterBar().enableOkButton();
		}
	}

	// type 9 is shown as a spacer, type 68 is not shown at all
	private boolean isNonSelectable(int i) {
		return (this.question.getNumberAt(i) == 9) || (this.question.getNumberAt(i) == 68);
	}
	
	/**
	 * Flags are built by child position in the container's current, possibly filtered, order;
	 * spacers and any other non-item children count as unselected.
	 */
	private void syncSelectionState() {
		int numberOfItems = this.radioContainer.getChildCount();
		boolean[] set = new boolean[numberOfItems];
		for (int i = 0; i < numberOfItems; i++) {
			if (radioContainer.getChildAt(i) instanceof SelectionItem) {
				if (((SelectionItem)radioContainer.getChildAt(i)).isSelected()) {
					set[i] = true;
				} else {
					set[i] = false;
				}
			} else {
				set[i] = false;
			}
		}
		selectionState.setSelectedFlags(set, true);
	}
	
	@Override
	public final Object getAnswer() {
		ResultValue selected = null;
		if (this.hasSelectableItem) {
			int intValue;
			short kind;
			String value;
			String text;
			// With search on, the selection is synced first, and the selected ID, which
			// onSearchTextChanged sets to a filtered position, is mapped back to a record index
			// through originalIndex.
			if (this.searchEnabled) {
				this.syncSelectionState();
				intValue = this.radioContainer.getSelectedId();
				kind = this.question.getShortOf(this.selectionState.originalIndex(intValue));
				value = this.question.getTextOf(this.selectionState.originalIndex(intValue));
				text = this.question.getStringAt(this.selectionState.originalIndex(intValue));
				selected = new ResultValue(kind, value, text);
			} else {
				intValue = this.radioContainer.getSelectedId();
				kind = this.question.getShortOf(intValue);
				value = this.question.getTextOf(intValue);
				text = this.question.getStringAt(intValue);
				selected = new ResultValue(kind, value, text);
			}
		}
		return selected;
	}

	@Override
	public final void onResume() {
	}

	@Override
	public final boolean isAnswerable() {
		return true;
	}

	@Override
	public final void onOptionsChanged(Size locicalImageContainerSize) {
	}

	@Override
	public final void refreshContent() {
		// Only clears request 4 on the activity, and only when search is on; otherwise nothing
		// happens.
		if (this.searchEnabled) {
			this.activity.clearRequest(4);
		}
	}

	/**
	 * Order matters: the current selection is saved before the container is cleared.
	 */
	@Override
	public final void onSearchTextChanged(String text) {
		this.syncSelectionState();
		this.radioContainer.clear();
		// Only the length of the result is used; each position j is mapped to a record index, and
		// the cached views from itemViews are reused rather than rebuilt.
		String[] result = this.selectionState.search(text);
		for (int j = 0; j < result.length; j++) {
			Spacer spacer;
			if (this.question.getNumberAt(this.selectionState.originalIndex(j)) == 9) {
				spacer = (Spacer) this.itemViews[this.selectionState.originalIndex(j)];
				this.radioContainer.addSpacer(spacer);
			} else if (this.question.getNumberAt(this.selectionState.originalIndex(j)) != 68) {
				final SelectionItem selectionItem =
						(SelectionItem)this.itemViews[this.selectionState.originalIndex(j)];
				// The item's ID becomes its filtered position j, which getAnswer later maps back
				// through originalIndex.
				selectionItem.setId(j);
				this.radioContainer.addItem(selectionItem);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (anchoredView != null) {
			// scrollRequested is set by SingleSelectPreDrawListener. Any failure while locating or
			// scrolling is ignored and scrollDone is still set, so at most one attempt is made.
			if (scrollRequested && !scrollDone) {
				try {
					View parentView = (View) anchoredView.getParent();
					// The item's top is relative to its parent, so the parent's top is added; a
					// parent at 200 and an item at 40 give 240, and with a 6 px margin the view
					// scrolls to 234. Positions under the margin scroll to the position itself.
					int anchoredPosition = parentView.getTop() + anchoredView.getTop();
					ScrollView scrollView = findScrollView(anchoredView);
					if (anchoredPosition >= scrollMargin) {
						scrollView.scrollTo(0, anchoredPosition - scrollMargin);
					} else {
						scrollView.scrollTo(0, anchoredPosition);
					}
				} catch (Exception e) {
				} finally {
					scrollDone = true;
					// The listener is removed even when scrolling failed, so it is not left
					// registered on the anchored view.
					anchoredView.getViewTreeObserver().removeOnPreDrawListener(anchorListener);
				}
			}
		}
	}
}
