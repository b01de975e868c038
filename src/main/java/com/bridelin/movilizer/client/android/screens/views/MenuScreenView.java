/*
 * Builds a menu screen from a keyed record: each entry becomes a full-width button, a spacer, or
 * no view at all, stacked in one vertical container beneath the title and question text. The
 * constructor lays out all views and records which entry starts as selected. A button tap stores
 * that entry's index and reports to the screen callback, and getAnswer turns the stored index into
 * a result value. When search is enabled, onSearchTextChanged rebuilds the container from the
 * views kept in items, using the search helper to map filtered positions back to entry indexes.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.screens.ScreenCallback;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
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

public class MenuScreenView extends QuestionScreenView implements
        View.OnClickListener, SearchBarListener {
    private static final String tag = MenuScreenView.class.getSimpleName();

    private final KeyedRecord sm;
    private final ScreenCallback callback;
    /**
     * Entry index the answer is built from: it starts at 0, the constructor moves it to the last
     * granted entry, and each button tap overwrites it.
     */
    private int selectedIndex = 0;
    /**
     * Becomes true once any entry is neither 9 nor 68; while false, getAnswer returns null.
     */
    private boolean hasButtons = false;
    private ViewGroup buttonContainer = null;
    private final int itemMargin;
    /**
     * Views indexed by entry number; slots for entries of 68 stay null, which is why the search
     * rebuild must skip them.
     */
    private View[] items;
    private boolean withHeader = false;
    private SelectScreenHelper indexMapper;

    public MenuScreenView(View root, ActivityHelper context, Record screen,
            int displayMode, ErrorListener errorListener, boolean withHeader,
            ScreenCallback callback) {
        super(root, context, screen, displayMode, errorListener);
        this.sm = (KeyedRecord) screen;
        // The search header appears only when the caller asks for it and the record also enables
        // search. refreshContent uses the same flag to decide whether to clear the scan request.
        this.withHeader = withHeader && sm.isFilterable();
        this.callback = callback;

        // 8dp gap below each button, converted to pixels for the device density, e.g. 16 px at a
        // density of 2.
        itemMargin = (int) DensityUtils.dpToPx(8, context.getActivity());
        indexMapper = new SelectScreenHelper(sm, false);
        boolean showSearchBar = readBooleanFlag(screen);

        ViewGroup contentContainer;
        // Mode 10 puts the title bar and optional search bar inside a vertical layout added
        // straight to this view; any other mode puts the header and search bar above a scroll view
        // and fills the view found under MoveletScreenContent.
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
            View v = DrawableFactory.createSimpleContentScrollView(layoutInflater);
            addView(v);

            contentContainer = (ViewGroup) v.findViewById(R.id.MoveletScreenContent);
            break;
        }

        contentContainer.addView(DrawableFactory.createDummyLayout(layoutInflater));

        addQuestionText(sm.getLabelText(), contentContainer, questionStyle);

        /*
         * Buttons
         */
        LinearLayout linearLayout = new LinearLayout(getContext());
        android.widget.LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        buttonContainer = linearLayout;
        contentContainer.addView(buttonContainer);
        // entstehende items merken
        final int count = sm.getLength();
        items = new View[count];
        if (count > 0) {
            // an answer exists only if at least one entry is neither a spacer nor type 68
            boolean spacerExists = false;
            // Stops at the first entry that would yield a button: types 9, 68, 3 set hasButtons at
            // j = 2, while 9 and 68 alone leave it false.
            for (int j = 0; j < count; ++j) {

                spacerExists = sm.getNumberAt(j) == 9
                        || sm.getNumberAt(j) == 68;
                if (!spacerExists) {
                    hasButtons = true;
                    break;
                }
            }
            for (int i = 0; i < count; ++i) {
                // If several entries are granted, the last one wins, because later iterations
                // overwrite selectedIndex.
                if (sm.isGranted(i)) {
                    selectedIndex = i;
                }
                if (sm.getNumberAt(i) == 9) {
                    Spacer spacer = new Spacer(getContext(), sm.getKindAt(i), sm.getStringAt(i), (Bitmap)sm.getObjectAt(i), sm.getPart(i), sm.getByteAt(i), questionStyle);
                    buttonContainer.addView(spacer);
                    items[i] = spacer;
                } else {
                    final boolean isCollection = sm.getNumberAt(i) == 68;
                    if(!isCollection) { //if 68 -> don't create a button at all
                        Button b = (Button) layoutInflater.inflate(R.layout.movelet_screens_standard_button, null);
                        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        buttonParams.setMargins(0, 0, 0, itemMargin);
                        b.setLayoutParams(buttonParams);
                        b.setBackgroundDrawable(DrawableFactory.createButtonBackground(getContext(), questionStyle));
                        ViewStyles.styleTextFromSettings(b, sm.getPart(i),sm.getByteAt(i), questionStyle);
                        // The view id is the entry index, which onClick reads back as
                        // selectedIndex.
                        b.setId(i);
                        b.setText(sm.getStringAt(i));
                        b.setOnClickListener(this);
                        Bitmap buttonImage = (Bitmap)sm.getObjectAt(i);
                        if(null!=buttonImage) {
                            b.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), buttonImage), null, null, null);
                            b.setCompoundDrawablePadding((int)DensityUtils.dpToPx(3, getContext()));
                        }

                        items[i] = b;
                        buttonContainer.addView(b);
                    }
                }
            }
        }
        getFooterBar().update();
    }

    @Override
    public final Object getAnswer() {
        // A screen made only of spacers and 68 entries gives no answer, so null is returned rather
        // than a value built from entry 0.
        if (!hasButtons)
            return null;

        // Built from the stored index: a tap on the button of entry 3 yields the short, text and
        // string values of entry 3.
        return new ResultValue(sm.getShortOf(selectedIndex), sm.getTextOf(selectedIndex), sm.getStringAt(selectedIndex));
    }

    @Override
    public final boolean isAnswerable() {
        return true;
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onOptionsChanged(Size displaySize) {
    }

    @Override
    public final void refreshContent() {
        // Only screens that show the search header clear request 4; the others leave it untouched.
        if(withHeader)
            activity.clearRequest(4);
    }

    @Override
    public final void onSearchTextChanged(String newText) {
        // Views removed here are still held in items, so they can be added back unchanged on the
        // next search.
        buttonContainer.removeAllViews();
        String[] matches = indexMapper.search(newText);
        for (int i = 0; i < matches.length; i++) {
            // i is a position in the filtered list, and originalIndex maps it back to the entry
            // index. Entries of 68 have no view and are left out.
            if (sm.getNumberAt(indexMapper.originalIndex(i)) != 68)
                buttonContainer.addView(items[indexMapper.originalIndex(i)]);
        }
        buttonContainer.invalidate();
    }

    @Override
    public void onClick(View button) {
        // Only Button views change the selection; the index is stored before the callback runs, so
        // getAnswer already reflects the tap.
        if (button instanceof Button) {
            selectedIndex = button.getId();
            callback.onCancel();
        }
    }
}
