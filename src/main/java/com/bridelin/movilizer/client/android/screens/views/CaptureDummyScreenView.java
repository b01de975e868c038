/*
 * Shows a code-capture question with no scanner: a label naming the code type (RFID, 1D,
 * DataMatrix or QR) and a text field where the user types the code, whose text is the answer.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ShortRecord;

public class CaptureDummyScreenView extends QuestionScreenView {

    private final ShortRecord barcodeData;
    private EditText valueInput;

    public CaptureDummyScreenView(View parentView, ActivityHelper activity, Record data, int type, ErrorListener errorListener) {
        super(parentView, activity, data, type, errorListener);
        this.barcodeData = (ShortRecord) data;

        ViewGroup contentContainer = null;

        // Mode 10 places the title bar inside a vertical layout; other modes use the header bar
        // and put the content in a scroll view.
        switch (displayMode) {
            case 10:
                contentContainer = DrawableFactory.createVerticalLinearLayout(getContext());
                addView(contentContainer);
                addTitleBar(barcodeData, contentContainer);
                break;
            default:
                createHeaderBar(barcodeData);
                ScrollView view = DrawableFactory.createSimpleContentScrollView(layoutInflater);
                addView(view);
                contentContainer = (ViewGroup) view.findViewById(R.id.MoveletScreenContent);
                break;
        }

        addQuestionText(
                barcodeData.getLabelText(),
                contentContainer,
                questionStyle);

        TextView typeLabel = DrawableFactory.createStandardTextView(layoutInflater);
        ViewStyles.styleTextDefault(typeLabel, BytePair.DEFAULT, questionStyle);
        contentContainer.addView(typeLabel);
        // Kinds 21 to 24 each set a label; any other kind leaves it empty.
        switch (barcodeData.getKind()) {
            case 21:
                typeLabel.setText("RFID Code");
                break;
            case 22:
                typeLabel.setText("1D Barcode");
                break;
            case 23:
                typeLabel.setText("2D DataMatrix");
                break;
            case 24:
                typeLabel.setText("2D QRCode");
                break;
        }

        // Starts empty, and unlike the barcode screen it stays enabled, so typing is the only way
        // to enter the code.
        valueInput = DrawableFactory.createEditText(getContext(), layoutInflater, questionStyle, true);
        ViewStyles.styleEditTextDefault(valueInput, BytePair.DEFAULT, questionStyle);
        contentContainer.addView(valueInput);
    }

    @Override
    public final Object getAnswer() {
        // Returns the typed text as is, which may be empty.
        return valueInput.getText().toString();
    }

    @Override
    public final void onOptionsChanged(Size style) {

    }


    @Override
    public final void refreshContent() {

    }

    @Override
    public final boolean isAnswerable() {
        // Returns true whatever the field holds, including an empty field.
        return true;
    }

    @Override
    public final void onResume() {

    }
}
