/*
 * Shows a read-only message screen: each entry of the indexed values becomes either a spacer or a
 * trimmed, styled text view, stacked under the title and question text. All the work happens in
 * the constructor. The screen offers no answer, since getAnswer returns null while isAnswerable
 * returns true, and its refresh, resume and options hooks do nothing.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.spacer.Spacer;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.IndexedValues;
import com.bridelin.movilizer.client.data.Record;

public class MessageScreenView extends QuestionScreenView {
    private final IndexedValues sm;
    private final int itemSpacing;

    public MessageScreenView(View root, ActivityHelper context, Record screen,
            int displayMode, ErrorListener errorListener) {
        super(root, context, screen, displayMode, errorListener);
        this.sm = (IndexedValues) screen;
        // 6dp gap below each text entry, in pixels for the device density, e.g. 12 px at a density
        // of 2.
        itemSpacing = (int) DensityUtils.dpToPx(6, context.getActivity());

        ViewGroup contentContainer;
        // Mode 10 places the title bar in a vertical layout added directly to this view; other
        // modes use a header bar and fill the content area of a scroll view.
        switch (this.displayMode) {
        case 10:
            contentContainer = DrawableFactory.createVerticalLinearLayout(getContext());
            addView(contentContainer);

            addTitleBar(sm, contentContainer);
            break;
        default:
            createHeaderBar(sm);

            View v = DrawableFactory.createSimpleContentScrollView(layoutInflater);
            addView(v);
            contentContainer = (ViewGroup) v.findViewById(R.id.MoveletScreenContent);
            break;
        }

        addQuestionText(sm.getLabelText(), contentContainer, questionStyle);

        int count = sm.getLength();
        TextView textView;
        for (int i = 0; i < count; ++i) {
            // Entries of 9 become spacers built from the entry's kind, string, image and style
            // settings; every other entry becomes a text view.
            if(sm.getNumberAt(i) == 9) {
            Spacer spacer = new Spacer(contentContainer.getContext(), sm.getKindAt(i), sm.getStringAt(i), (Bitmap)sm.getObjectAt(i), sm.getPart(i), sm.getByteAt(i), questionStyle);
            contentContainer.addView(spacer);
            }
            else {

            final String text = sm.getStringAt(i).trim();
            textView = DrawableFactory.createStandardTextView(layoutInflater);


            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only text entries get this bottom margin, so spacers sit directly against their
            // neighbours.
            textViewParams.setMargins(0, 0, 0, itemSpacing);

            textView.setLayoutParams(textViewParams);

            ViewStyles.styleTextFromSettings(textView, sm.getPart(i), sm.getByteAt(i), questionStyle);

            textView.setText(text);
            contentContainer.addView(textView);
           }
        }
    }

    @Override
    public final Object getAnswer() {
        return null;
    }

    @Override
    public final void onOptionsChanged(Size displaySize) {
    }

    @Override
    public final void refreshContent() {
    }

    @Override
    public final boolean isAnswerable() {
        return true;
    }

    @Override
    public final void onResume() {
    }
}
