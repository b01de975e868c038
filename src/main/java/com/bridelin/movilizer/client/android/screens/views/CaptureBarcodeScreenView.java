/*
 * Shows a barcode or RFID capture question: a label naming the code type, an illustration, and a
 * read-only field for the captured value. The action button starts a background thread running
 * BarcodeViewRunnable, and launchScanner starts the scanner in the mode that matches the record's
 * kind. Scan results arrive through ScanCallback, fill the field and swap the illustration for the
 * scanned image. The answer is the field's text.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.activities.callbacks.ScanCallback;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.complex.ComplexScreenViewToolBar;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonControl;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapCodec;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ShortRecord;
import com.bridelin.util.StringUtils;

public class CaptureBarcodeScreenView extends QuestionScreenView
        implements ScanCallback, ActionButtonListener {

    /**
     * Its kind selects the type label, the illustration and the scanner mode.
     */
    final ShortRecord barcodeData;

    private ActionButtonControl actionFooter;

    private EditText valueInput;
    private ImageView barcodeImage;
    private TextView typeLabel;

    public CaptureBarcodeScreenView(View parentView, ActivityHelper activity, Record data, int type, ErrorListener errorListener) {
        super(parentView, activity, data, type, errorListener);
        this.barcodeData = (ShortRecord) data;

        ViewGroup contentContainer = null;

        // Mode 10 builds a toolbar with scan icons that is added at the bottom of the content;
        // other modes put the scan button on the footer bar.
        switch (displayMode) {
            case 10:
                contentContainer = DrawableFactory.createVerticalLinearLayout(getContext());
                addView(contentContainer);
                addTitleBar(barcodeData, contentContainer);
                actionFooter = createToolBar((Bitmap) questionImages.getScanImage(false), (Bitmap) questionImages.getScanImage(true), this);
                actionFooter.setActionButtonEnabled(true);
                break;
            default:
                createHeaderBar(barcodeData);
                ScrollView view = DrawableFactory.createSimpleContentScrollView(layoutInflater);
                addView(view);
                contentContainer = (ViewGroup) view.findViewById(R.id.MoveletScreenContent);
                actionFooter = getFooterBar();
                actionFooter.setActionButtonImages((Bitmap) questionImages.getScanImage(false), (Bitmap) questionImages.getScanImage(true));
                actionFooter.setActionButtonListener(this);
                break;
        }

        addQuestionText(
                barcodeData.getLabelText(),
                contentContainer,
                questionStyle);

        typeLabel = DrawableFactory.createStandardTextView(layoutInflater);
        ViewStyles.styleTextDefault(typeLabel, BytePair.DEFAULT, questionStyle);
        contentContainer.addView(typeLabel);
        // Kinds 21 to 24 each set a label; any other kind leaves it empty. Kind 21 gets a label
        // but no illustration below.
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

        barcodeImage = (ImageView) layoutInflater.inflate(R.layout.movelet_screens_standard_imageview, null);
        switch (barcodeData.getKind()) {
            case 22:
                barcodeImage.setImageResource(R.drawable.barcode1d);
                break;
            case 23:
                barcodeImage.setImageResource(R.drawable.barcodedatamatrix);
                break;
            case 24:
                barcodeImage.setImageResource(R.drawable.barcodeqrcode);
                break;
        }
        contentContainer.addView(barcodeImage);

        valueInput = DrawableFactory.createEditText(getContext(), layoutInflater, questionStyle, false);
        // Holds at most 1023 characters and shows up to 15 lines; disabled and unfocusable, so the
        // user cannot type into it and only the preset text or a scan fills it.
        ViewStyles.setMaxLength(valueInput, 1023);
        ViewStyles.styleEditTextDefault(valueInput, BytePair.DEFAULT, questionStyle);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) DensityUtils.dpToPx(10.0F, getContext()), 0, 0);
        valueInput.setLayoutParams(params);
        valueInput.setMaxLines(15);
        valueInput.setClickable(false);
        valueInput.setEnabled(false);
        valueInput.setFocusable(false);

        contentContainer.addView(valueInput);

        // A non-blank preset value is shown; otherwise the field is INVISIBLE, which keeps its
        // space in the layout, until onScanImage makes it visible.
        String defaultResult = barcodeData.getLabel();
        if (!StringUtils.isBlank(defaultResult)) {
            valueInput.setText(defaultResult);
        } else {
            valueInput.setVisibility(View.INVISIBLE);
        }

        if (displayMode == 10) {
            contentContainer.addView((ComplexScreenViewToolBar) actionFooter);
        }
    }

    // Starts the scanner in the mode matching the capture type; null for other types.
    static void launchScanner(CaptureBarcodeScreenView view) {
        // Kinds other than 22 to 24, RFID included, leave the scan mode null.
        String scanMode = null;
        switch (view.barcodeData.getKind()) {
            case 22:
                scanMode = "ONE_D_MODE";
                break;
            case 23:
                scanMode = "DATA_MATRIX_MODE";
                break;
            case 24:
                scanMode = "QR_CODE_MODE";
                break;
            default:
                break;
        }
        view.activity.startBarcodeScan(view, scanMode);
    }

    @Override
    public final Object getAnswer() {
        return valueInput.getText().toString();
    }

    @Override
    public final void onOptionsChanged(Size style) {

    }

    @Override
    public final void onScanText(String result) {
        // A text-only result goes through onScanImage with no format or image, so only the field
        // changes.
        onScanImage(result, null, null);
    }

    @Override
    public final void onScanImage(String code, String format, byte[] imageData) {
        // A null code changes nothing, so the earlier value and image stay.
        if (code != null) {
            valueInput.setText(code);
            valueInput.setVisibility(View.VISIBLE);

            if (imageData != null) {
                try {
                    // Cuts 5 pixels from each edge: a 200x100 bitmap becomes 190x90 starting at
                    // (5,5). If either side is 10 pixels or less, createBitmap throws
                    // IllegalArgumentException, the generic catch ignores it, and the old image
                    // stays.
                    Bitmap bitmap = BitmapCodec.decodeRgb565(imageData, 1);

                    // cut a 5 pixel border off the scanned image
                    Bitmap cropped = Bitmap.createBitmap(bitmap,
                            5, 5, bitmap.getWidth() - 10, bitmap.getHeight() - 10);
                    // The uncropped bitmap is freed once the cropped copy exists.
                    bitmap.recycle();

                    barcodeImage.setImageBitmap(cropped);
                    barcodeImage.setVisibility(View.VISIBLE);

                } catch (OutOfMemoryError e) {
                    // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                    // show the memory message.
                    ActivityHelper.showMemoryError("Image data too large", activity.getActivity());
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public final void refreshContent() {
        // Clears activity request 4 and deletes the temporary barcode image from the app's private
        // files.
        activity.clearRequest(4);
        getContext().deleteFile("BarcodeTempImage.jpg");
    }

    @Override
    public final boolean isAnswerable() {
        return true;
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onActionPressed() {
        // Started on a new thread so this UI callback returns at once.
        new Thread(new BarcodeViewRunnable(this)).start();
    }
}
