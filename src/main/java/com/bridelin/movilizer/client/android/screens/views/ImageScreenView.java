/*
 * Builds a vertical list of caption-and-image blocks from a ValueRecord; each entry's kind places
 * the image at the bottom (default), top (2), left (3) or right (4) of its caption. Before any
 * decoding, the byte lengths of all images are summed; above 3,840,000 one error is reported and
 * every block keeps only its caption. Each image is decoded to fit the screen width, or half of it
 * for side placements, and decode failures are reported per status through the error listener.
 * Each decoded image view gets its entry index as its id, which onClick uses to find the image
 * bytes.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.activities.callbacks.ActivityResultTag;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapResult;
import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ValueRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Question screen that lists images with captions. It collects no answer, so getAnswer always
 * returns null, and tapping an image opens its full data through the helper's showFullSizeImage.
 */
public class ImageScreenView extends QuestionScreenView implements View.OnClickListener, ActivityResultTag {
    /**
     * Wraps each successfully decoded bitmap in a ViewAction.
     */
    final List viewActions;
    ViewGroup contentView;
    private final ValueRecord record;
    private final Size size;
    private Handler handler;
    /**
     * Set to false once the total size limit is exceeded; this skips decoding for every entry.
     */
    private boolean imagesValid;

    /**
     * record and size are assigned before applyLayout, which reads both.
     */
    public ImageScreenView(View context, ActivityHelper activityHelper, Record record, int displayMode, ErrorListener errorListener, Size size) {
        super(context, activityHelper, record, displayMode, errorListener);
        this.imagesValid = true;
        this.viewActions = new ArrayList();
        this.record = (ValueRecord) record;
        this.size = size;
        handler = new ImageScreenHandler(this);
        applyLayout();
    }

    private void applyLayout() {
        // The default mode puts the content inside a scroll view under a header bar. Mode 10 adds
        // a plain vertical layout directly, with the title bar placed inside it.
        switch (displayMode) {
            default:
                createHeaderBar(record);
                View scrollView = DrawableFactory.createSimpleContentScrollView(layoutInflater);
                this.addView(scrollView);
                contentView = (ViewGroup) scrollView.findViewById(R.id.MoveletScreenContent);
                break;
            case 10:
                contentView = DrawableFactory.createVerticalLinearLayout(this.getContext());
                this.addView(contentView);
                addTitleBar(record, contentView);
        }

        int imageCount = record.getLength();

        // Null byte entries add nothing. Worked example: three images of 1,500,000 bytes each
        // total 4,500,000, which is over 3,840,000, so a single error is reported and no image is
        // decoded.
        int totalImageSize = 0;
        for (int imageIndex = 0; imageIndex < record.getLength(); ++imageIndex) {
            if (record.getBytesAt(imageIndex) != null) {
                totalImageSize += record.getBytesAt(imageIndex).length;
            }
        }

        if (totalImageSize > 3840000) {
            imagesValid = false;
            ProtocolException exception = new ProtocolException((short) 291, "Max. data size limit (3840KB) for all images per question is exceeded", (byte) 2);
            errorListener.onError(exception);
        }

        addQuestionText(record.getLabelText(), contentView, questionStyle);
        LinearLayout imageLayout = new LinearLayout(getContext());
        imageLayout.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(imageLayout);

        for (int imageIndex = 0; imageIndex < imageCount; ++imageIndex) {
            byte imagePosition = record.getKindAt(imageIndex);
            LinearLayout positionLayout;
            // Any kind other than 2, 3 or 4 uses the bottom layout.
            switch (imagePosition) {
                default:
                    positionLayout = (LinearLayout) layoutInflater.inflate(R.layout.movelet_image_screen_image_bottom, null);
                    break;
                case 2:
                    positionLayout = (LinearLayout) layoutInflater.inflate(R.layout.movelet_image_screen_image_top, null);
                    break;
                case 3:
                    positionLayout = (LinearLayout) layoutInflater.inflate(R.layout.movelet_image_screen_image_left, null);
                    break;
                case 4:
                    positionLayout = (LinearLayout) layoutInflater.inflate(R.layout.movelet_image_screen_image_right, null);
            }

            BytePair imageStyle = record.getPart(imageIndex);
            byte alignment = record.getByteAt(imageIndex);
            String caption = record.getStringAt(imageIndex);
            TextView captionView = (TextView) positionLayout.findViewById(R.id.ImageItemTextView);
            ViewStyles.styleTextFromSettings(captionView, imageStyle, alignment, questionStyle);
            captionView.setText(caption);
            // setVisibility must follow the view lookup, because each block starts from a freshly
            // inflated layout.
            final ImageView imageView = (ImageView) positionLayout.findViewById(R.id.ImageItemImageView);
            // The view stays invisible unless decoding succeeds. Status 6 leaves it in the layout
            // but invisible.
            imageView.setVisibility(View.INVISIBLE);
            // Images beside the caption get half the width; for example, a width of 720 gives 360.
            int screenWidth = size.getWidth();
            if (imagePosition == 3 || imagePosition == 4) {
                screenWidth /= 2;
            }

            if (imagesValid) {
                BitmapResult decodeResult = BitmapLoader.decodeScaled(record.getBytesAt(imageIndex), 2, screenWidth);
                Bitmap decodedBitmap;
                switch (decodeResult.getStatus()) {
                    case 0:
                        decodedBitmap = decodeResult.getBitmap();
                        viewActions.add(new ViewAction(decodedBitmap));
                        imageView.setImageBitmap(decodedBitmap);
                        // The entry index becomes the view id so that onClick can read it back.
                        imageView.setId(imageIndex);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setOnClickListener(this);
                        // A side image narrower than half the screen gets wrap-content parameters
                        // with a 6 dp margin: a right margin for kind 3 and a left margin for kind
                        // 4.
                        if (imagePosition == 3 || imagePosition == 4) {
                            int imageWidth = decodedBitmap.getWidth();
                            if (size.getWidth() / 2 > imageWidth) {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                int margin = (int) DensityUtils.dpToPx(6.0F, getContext());
                                if (imagePosition == 3) {
                                    layoutParams.setMargins(0, 0, margin, 0);
                                } else {
                                    layoutParams.setMargins(margin, 0, 0, 0);
                                }

                                imageView.setLayoutParams(layoutParams);
                            }
                        }
                        break;
                    // Statuses 1 and 2 remove the image and report the size or dimension limit
                    // error.
                    case 1:
                    case 2:
                        positionLayout.removeView(imageView);
                        ProtocolException protocolException = new ProtocolException((short) 291, "The image provided exceeds the data size (750kB) or the dimension limit (10.000.000 pixels) per image", (byte) 2);
                        errorListener.onError(protocolException);
                        break;
                    default:
                        positionLayout.removeView(imageView);
                        ProtocolException protocolException2 = new ProtocolException((short) 291, "The provided image data was corrupt and could not be loaded", (byte) 2);
                        errorListener.onError(protocolException2);
                        break;
                    // Status 4 removes the image without reporting anything.
                    case 4:
                        positionLayout.removeView(imageView);
                        break;
                    case 6:
                        ActivityHelper.showMemoryError("Image data too large", activity.getActivity());
                }
            } else {
                // After the total size limit is exceeded, every image view is removed and only the
                // captions remain.
                positionLayout.removeView(imageView);
            }

            imageLayout.addView(positionLayout);
        }


    }

    @Override
    public final Object getAnswer() {
        return null;
    }

    /**
     * Does nothing, so the layout built with the constructor's size is kept when the size changes.
     */
    @Override
    public final void onOptionsChanged(Size size) {
    }

    /**
     * Besides sending a message to the handler, this also clears the helper's full-size image request.
     */
    @Override
    public final void refreshContent() {
        Message handlerMessage = new Message();
        handler.sendMessage(handlerMessage);
        activity.clearRequest(1);
    }

    @Override
    public final boolean isAnswerable() {
        return true;
    }

    @Override
    public final void onResume() {
    }

    /**
     * Only decoded images have this listener, and their ids are entry indices. An entry with no
     * bytes opens nothing.
     */
    @Override
    public void onClick(View source) {
        if (source != null) {
            int imageIndex = source.getId();
            if (record.getBytesAt(imageIndex) != null) {
                activity.showFullSizeImage(record.getBytesAt(imageIndex), this);
            }
        }

    }
}
