/*
 * Builds a multi-select screen: each entry of a keyed record becomes either a spacer or a checkbox
 * item in one CheckBoxContainer, and getAnswer collects a result value for every checked item.
 * Entries of type 10 act as exclusive choices: checking one clears every other item, and checking
 * any other item clears all type-10 entries. onSelectionChanged enforces this on each check, and
 * the constructor applies it to granted type-10 entries. With anchors on, the last anchored entry
 * gets a pre-draw listener, and onDraw scrolls the surrounding ScrollView to it once. Search
 * rebuilds the container from the views kept in items, after handing the current selection to the
 * search helper.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.selection.CheckBoxContainer;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener2;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionType;
import com.bridelin.movilizer.client.android.ui.commons.spacer.Spacer;
import com.bridelin.movilizer.client.android.ui.searchbar.SearchBarListener;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.KeyedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ResultValue;
import com.bridelin.movilizer.client.search.SelectScreenHelper;

import java.util.Vector;

public class MultiSelectScreenView extends QuestionScreenView  implements SelectionListener2, SearchBarListener {
	private final String tag = MultiSelectScreenView.class.getSimpleName();


    private final KeyedRecord sm;
    private final boolean withHeader;
    private final boolean anchored;
    private View anchorView;
    /**
     * Package-visible and never set to true within this class; onDraw scrolls only after it
     * becomes true.
     */
    boolean anchorReady = false;
    /**
     * Set in the finally block of onDraw, so the scroll is attempted at most once.
     */
    private boolean anchorScrolled = false;
    private MultiSelectPreDrawListener anchorListener;
    /**
     * 6dp gap left above the anchor after scrolling, in pixels for the device density.
     */
    private final int topPadding;

    private SelectScreenHelper indexMapper;
    private CheckBoxContainer container;
    /**
     * Views indexed by entry number, with one view for every entry; the search rebuild re-adds
     * them from here.
     */
    private View[] items;



	public MultiSelectScreenView(View root, ActivityHelper context,
            Record screen, int displayMode, ErrorListener errorListener, boolean withHeader, boolean useAnchors) {
		super(root, context, screen, displayMode, errorListener);
        this.sm = (KeyedRecord) screen;
        this.withHeader = withHeader && sm.isFilterable();
        this.anchored = useAnchors;
        topPadding = (int) DensityUtils.dpToPx(6, getContext());
        // A ViewGroup skips onDraw by default, so without this the anchor scroll in onDraw would
        // never run.
        setWillNotDraw(false);

		indexMapper = new SelectScreenHelper(sm, true);
		boolean showSearchBar = readBooleanFlag(screen);

        ViewGroup contentContainer;
        switch (this.displayMode) {
    case 10:
        contentContainer = DrawableFactory.createVerticalLinearLayout(getContext());
        addView(contentContainer);

        addTitleBar(sm, contentContainer);
        if(this.withHeader)
            addSearchBar(activity.getActivity(), contentContainer, this, showSearchBar);
        break;
    default:
        createHeaderBar(sm);
        if(this.withHeader)
            addView(createSearchBar(activity.getActivity(), this, showSearchBar));
        ScrollView v = DrawableFactory.createSimpleContentScrollView(layoutInflater);
        addView(v);

        contentContainer = (ViewGroup) v.findViewById(R.id.MoveletScreenContent);
        break;
    }

    contentContainer.addView(DrawableFactory.createDummyLayout(layoutInflater));

        addQuestionText(sm.getLabelText(), contentContainer, questionStyle);


        container = new CheckBoxContainer(getContext());

        int count = sm.getLength();
        items = new View[count];


        for (int i = 0; i < items.length; ++i) {
            if(sm.getNumberAt(i) == 9) {
                Spacer spacer = new Spacer(contentContainer.getContext(), sm.getKindAt(i), sm.getStringAt(i), (Bitmap)sm.getObjectAt(i), sm.getPart(i), sm.getByteAt(i), questionStyle);
                container.addSpacer(spacer);
                items[i] = spacer;
            }
            else {
                StateListDrawable drawable = DrawableFactory.createStateDrawable(getContext(), questionImages);
                // The item's identifier is the entry index i, which onSelectionChanged receives
                // back and uses to index both items and sm.
                SelectionItem cb = new SelectionItem(getContext(), SelectionType.CHECKBOX_WITHTEXT, i, sm.getStringAt(i), sm.isGranted(i), (Bitmap) (sm.getObjectAt(i)), drawable, true, this);
                cb.setFocusable(true);
                ViewStyles.styleTextFromSettings(cb.getLabel(), sm.getPart(i), sm.getByteAt(i), questionStyle);

                container.addItem(cb);
                items[i] = cb;
            }
            // When several entries are anchored, anchorView ends up as the last one, and only its
            // pre-draw listener stays registered.
            if(anchored &&
                    sm.hasColumn(i)) {
                if(anchorListener != null) {
                    anchorView.getViewTreeObserver().removeOnPreDrawListener(anchorListener);
                }
                anchorView = items[i];

                if(DebugFlags.enabled) {
                    Log.d(tag, "anchoredAnswer At index: " + i);
                }

                // scrolling to the anchor happens in onDraw once the listener has fired
                anchorListener = new MultiSelectPreDrawListener(this);
                anchorView.getViewTreeObserver().addOnPreDrawListener(anchorListener);
            }
        }


        // Applies the exclusive rule to the initial state: for each granted type-10 entry, that
        // item is checked and every other SelectionItem unchecked. With entries 0 to 3 where entry
        // 2 is type 10 and granted, items 0, 1 and 3 end unchecked whatever their own granted
        // flag; if two such entries exist, the later one wins.
        for(int j = 0; j < count; ++j) {
            if(items[j] instanceof SelectionItem && sm.getNumberAt(j) == 10 && sm.isGranted(j)) {
                for(int k = 0; k < count; ++k) {
                    if(items[k] instanceof SelectionItem && (j != k)) {
                        ((SelectionItem)items[k]).setSelected(false);
                    }
                    else if(items[k] instanceof SelectionItem) {
                        ((SelectionItem)items[k]).setSelected(true);
                    }
                }
            }
        }


        contentContainer.addView(container);
	}

    @Override
    public final Object getAnswer() {
        // Returns an empty vector, never null, when nothing is checked; spacers are skipped by the
        // instanceof test.
        Vector<ResultValue> answers = new Vector<>();

        if(items.length > 0) {
            int itemCount = items.length;
            for(int i = 0; i < itemCount; ++i) {
                if(items[i] instanceof SelectionItem && ((SelectionItem)items[i]).isSelected()) {
                    answers.addElement(new ResultValue(sm.getShortOf(i), sm.getTextOf(i), sm.getStringAt(i)));
                }
            }
        }

        return answers;
    }

    /**
     * Acts only when an item becomes checked; unchecking changes nothing else. Checking type-10
     * entry 4 unchecks every other item, while checking an ordinary entry 1 unchecks only the
     * type-10 entries.
     */
    @Override
    public final void onSelectionChanged(int identifier, boolean updatedState) {
        int count = items.length;
        for(int index = 0; index < count; ++index) {
            if(items[index] instanceof SelectionItem && updatedState) {
                if(sm.getNumberAt(identifier) == 10) {
                    if(index != identifier) {
                        ((SelectionItem)items[index]).setSelected(false);
                    }
                }
                else {
                    if (sm.getNumberAt(index) == 10) {
                        ((SelectionItem) items[index]).setSelected(false);
                    }
                }
            }
        }
    }

    @Override
    public final void onOptionsChanged(Size displaySize) {
    }


    @Override
    public final void onSearchTextChanged(String newText) {
    	SelectionItem item;
        int itemCount = container.getChildCount();
        // Indexed by position in the container, not by entry number, because the container may
        // hold a filtered subset.
        boolean selectedArray[] = new boolean[itemCount];

    	// first backup selected items
    	for (int i = 0; i < itemCount; i++) {
    		// cast to make sure it's a selection item, and not a spacer.
            View child = container.getChildAt(i);
    		if(child instanceof SelectionItem) {
    			SelectionItem currentItem = (SelectionItem) child;
    		    if (currentItem.isSelected()) {
    		        selectedArray[i] = true;
    		    } else {
    		        selectedArray[i] = false;
    		    }
    		}
            else
            {
                selectedArray[i] = false;
            }
        }

        // Handed to the helper before the container is cleared, while child positions still match
        // the array.
        indexMapper.setSelectedFlags(selectedArray, false);
    	
    	// now clean up layout
    	container.clear();

        // Each filtered position is mapped back to an entry index; spacers are re-added as spacers
        // and every other entry as the same SelectionItem object built in the constructor.
        String[] matches = indexMapper.search(newText);
    	for (int i = 0; i < matches.length; i++) {
    	    if (sm.getNumberAt(indexMapper.originalIndex(i)) == 9) {
                container.addSpacer((Spacer) items[indexMapper.originalIndex(i)]);
            }
    	    else {
        		item = (SelectionItem) items[indexMapper.originalIndex(i)];
        		container.addItem(item);
    		}
    	}

    	container.invalidate();
    }

	@Override
	public final void refreshContent() {
		// Request 4 is cleared only when the search header is shown.
		if(withHeader)
			activity.clearRequest(4);
	}

	@Override
	public final boolean isAnswerable() {
		return true;
	}

	@Override
	public final void onResume() {
	}


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs at most once per screen: only after the anchor is ready and only until the first
        // attempt has been made.
        if(anchorView != null && anchorReady && !anchorScrolled)
        {
            try {
                // The anchor's position is its parent's top plus its own top, e.g. 120 + 300 = 420
                // px. The scroll leaves topPadding above it, so with 12 px of padding it scrolls
                // to 408, and a position smaller than the padding scrolls to the position itself
                // instead of a negative offset.
                int new_pos_y = ((View) anchorView.getParent()).getTop() + anchorView.getTop();
                ScrollView parentView = findScrollView(anchorView);
                if(new_pos_y < topPadding)
                {
                    parentView.scrollTo(0, new_pos_y);
                }
                else
                {
                    parentView.scrollTo(0, new_pos_y-topPadding);
                }
            } catch (Exception e) {
                return;
            }
            finally {
                anchorScrolled = true;
                anchorView.getViewTreeObserver().removeOnPreDrawListener(anchorListener);
            }
        }
    }
}
