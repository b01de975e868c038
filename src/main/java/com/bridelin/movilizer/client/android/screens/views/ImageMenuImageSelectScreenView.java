/*
 * Shows one large image, decoded from the record's extra bytes, together with selectable menu
 * items, and turns the chosen item into the screen's answer. setupLayout picks between two
 * layouts. The basic layout puts an ImageMenuBasicModeView scaled to the screen width. The preview
 * layout shows a width-scaled snapshot of an ImageMenuPreviewModeView; tapping the snapshot or the
 * header switch swaps in the full preview view, and the switch swaps back. loadItems fills the
 * shared items list and the initial selection before either view is built. The item callbacks
 * update selectedIndex, which getAnswer reads. onOptionsChanged recycles all bitmaps and runs
 * setupLayout again for a new size.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.header.HeaderSwitchControl;
import com.bridelin.movilizer.client.android.ui.header.SwitchViewListener;
import com.bridelin.movilizer.client.android.ui.header.TitleBarListener;
import com.bridelin.movilizer.client.android.ui.imagemenu.ImageMenuBasicModeView;
import com.bridelin.movilizer.client.android.ui.imagemenu.ImageMenuItem;
import com.bridelin.movilizer.client.android.ui.imagemenu.ImageMenuListener;
import com.bridelin.movilizer.client.android.ui.imagemenu.ImageMenuPreviewModeView;
import com.bridelin.movilizer.client.android.ui.imagemenu.effects.ImageMenuBitmaps;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.screens.ScreenCallback;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapCodec;
import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.DetailRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ResultValue;
import com.bridelin.util.ImageDecoder;
import com.bridelin.util.ImageSize;
import com.bridelin.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageMenuImageSelectScreenView extends QuestionScreenView implements View.OnTouchListener, TitleBarListener, SwitchViewListener, ImageMenuListener {
    /**
     * Holds a ViewAction for each snapshot bitmap made from the preview view; onOptionsChanged
     * recycles every entry before rebuilding.
     */
    final List viewActions;
    private final String TAG = ImageMenuImageSelectScreenView.class.getSimpleName();
    ImageMenuBasicModeView basicModeView;
    ImageMenuPreviewModeView previewModeView;
    /**
     * Used in place of an option's image whenever detail.getObjectAt returns null for that option;
     * placeholderSelected is its selected form.
     */
    private final Bitmap placeholderBitmap;
    private final Bitmap placeholderSelected;
    private int previewMaxSize;
    private TextView questionText;
    private TextView imageMenuText;
    private LinearLayout scrollLayout;
    private HeaderSwitchControl headerControl;
    private ViewGroup contentGroup;
    private ImageView touchView;
    private ImageSize imageSize;
    /**
     * Shared by whichever mode view is built. loadItems appends to it and clears it only when
     * asked, which is the case on a rebuild through onOptionsChanged.
     */
    final ArrayList items;
    /**
     * After setupLayout, true means the preview layout is up with the snapshot showing.
     * onSwitchViewClicked and onTouch flip it on each swap, so false then means the full preview
     * view is showing.
     */
    private boolean previewMode;
    /**
     * Option index into detail, or -1 while nothing is selected; getAnswer builds a result only
     * when it is 0 or more.
     */
    private int selectedIndex;
    private final int drawablePadding;
    /**
     * True once at least one option has a number other than 68 and 9, the same test
     * isNonSelectable negates.
     */
    private boolean hasValidOptions;
    private Size size;
    private final DetailRecord detail;
    private final ScreenCallback callback;
    private Bitmap previewBitmap;
    private Handler handler;

    /**
     * The placeholders, drawablePadding, size and detail must all be assigned before setupLayout
     * runs, because setupLayout and loadItems read them during construction.
     */
    public ImageMenuImageSelectScreenView(View context, ActivityHelper activityHelper, Record record, int displayMode,
                                          ErrorListener errorListener, ScreenCallback callback,
                                          Size size) {
        super(context, activityHelper, record, displayMode, errorListener);
        this.items = new ArrayList();
        this.previewMode = false;
        this.selectedIndex = -1;
        this.hasValidOptions = false;
        this.viewActions = new ArrayList();
        this.detail = (DetailRecord) record;
        this.callback = callback;
        this.size = size;
        this.placeholderBitmap = (Bitmap) questionImages.getPlaceholderImage(false);
        this.placeholderSelected = (Bitmap) questionImages.getSelectedPlaceholderImage();
        this.drawablePadding = (int) DensityUtils.dpToPx(3F, getContext());
        handler = new ImageMenuImageSelectHandler(this);
        setupLayout(false);
    }

    private void bindQuestionText(ViewGroup contentView) {
        this.questionText = (TextView) contentView.findViewById(R.id.MoveletScreensQuestionTextView);
        ViewStyles.styleTextView(questionText, super.questionStyle);
    }

    /**
     * contentRefresh is passed on to loadItems as clearItems, so only a rebuild empties the items
     * list before refilling it.
     */
    private void setupLayout(boolean contentRefresh) {
        // In the default display mode the header switch is created disabled. In mode 10 a header
        // exists only when the title is non-blank. Mode 10 also forces previewMode off further
        // down, so the preview branch never reaches a missing headerControl.
        switch (displayMode) {
            default:
                headerControl = createHeaderBar(detail);
                headerControl.setSwitchViewImages((Bitmap) questionImages.getPreviewIcon(false), (Bitmap) questionImages.getPreviewIcon(true));
                headerControl.setSwitchViewButtonEnabled(false);
                headerControl.setSwitchViewButtonListener(this);
                break;
            case 10:
                this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                this.setOrientation(LinearLayout.VERTICAL);
                if (!StringUtils.isBlank(detail.getTitle())) {
                    headerControl = addTitleBarWithSwitch(detail, this, (Bitmap) questionImages.getPreviewIcon(false), (Bitmap) questionImages.getPreviewIcon(true), this);
                    headerControl.setSwitchViewButtonEnabled(false);
                }
        }

        byte[] detailBytes = detail.getExtraBytes();
        // Worked example: a screen width of 480 gives a threshold of 600. An 800-pixel-wide image
        // selects preview mode, while one exactly 600 wide does not, because the comparison is
        // strict.
        int previewThreshold = (int) (1.25F * (float) size.getWidth());
        Bitmap.Config imageFormat = Bitmap.Config.ARGB_8888;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = imageFormat;
        bitmapOptions.inSampleSize = 1;
        // With inJustDecodeBounds set, the decode fills only outWidth and outHeight and allocates
        // no pixels, so the width test stays cheap even for large images.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(detailBytes, 0, detailBytes.length, bitmapOptions);
        previewMode = bitmapOptions.outWidth > previewThreshold;
        // The size read here, not the bounds decode above, is what createBasicModeView and
        // createPreviewModeView use to choose their sample sizes.
        imageSize = ImageDecoder.readSize(detail.getExtraBytes());
        String questionTextString = detail.getLabelText();
        int optionsCount = detail.getLength();

        // The loop stops at the first selectable option; one is enough to keep the OK button.
        for (int optionIndex = 0; optionIndex < optionsCount; ++optionIndex) {
            if (detail.getNumberAt(optionIndex) != 68 && detail.getNumberAt(optionIndex) != 9) {
                hasValidOptions = true;
                break;
            }
        }

        // With no selectable option the OK button is hidden, and getAnswer will return null.
        if (!hasValidOptions) {
            hideFooter();
        }

        if (displayMode == 10) {
            previewMode = false;
        }

        // Preview branch: the switch is enabled here and nowhere in the basic branch, so switch
        // clicks only arrive when scrollLayout, touchView and previewModeView exist.
        if (previewMode) {
            headerControl.setSwitchViewImages((Bitmap) questionImages.getPreviewIcon(false), (Bitmap) questionImages.getPreviewIcon(true));
            headerControl.setSwitchViewButtonEnabled(true);
            // A height of 0 with weight 1 makes scrollLayout fill the height left under the
            // header.
            scrollLayout = (LinearLayout) layoutInflater.inflate(R.layout.movelet_image_menu_screen_scrollview, null);
            scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
            bindQuestionText(scrollLayout);
            if (!StringUtils.isBlank(questionTextString)) {
                questionText.setText(questionTextString);
            } else {
                scrollLayout.removeView(questionText);
            }

            // For kind 7 the selection text must be bound before the mode view is built, because
            // loadItems writes the initial selection into imageMenuText.
            if (detail.getKind() == 13) {
                LinearLayout imageMenuLayout = (LinearLayout) scrollLayout.findViewById(R.id.ImageMenuScreenSelection);
                scrollLayout.removeView(imageMenuLayout);
                hideFooter();
            } else if (detail.getKind() == 7) {
                bindImageMenuText(scrollLayout);
            }

            previewModeView = createPreviewModeView(contentRefresh);
            if (hasValidOptions) {
                // The view's own selected item id replaces whatever loadItems stored.
                selectedIndex = previewModeView.getSelectedItemId();
                if (DebugFlags.enabled) {
                    Log.d(TAG, "init preview mode: currentSelectedIndex = " + selectedIndex + " - " + detail.getStringAt(selectedIndex));
                }
            }

            // The snapshot is the preview view's rendered bitmap scaled to the screen width. It is
            // tracked for recycling and shown in touchView, whose touch listener opens the full
            // preview.
            previewBitmap = BitmapCodec.scaleToWidth(previewModeView.getRenderedBitmap(), size.getWidth());
            viewActions.add(new ViewAction(previewBitmap));
            touchView = new ImageView(getContext());
            touchView.setOnTouchListener(this);
            touchView.setImageBitmap(previewBitmap);
            scrollLayout.addView(touchView);
            addView(scrollLayout);
        } else {
            View scrollView = DrawableFactory.createNoPaddingScrollView(layoutInflater);
            this.addView(scrollView);
            contentGroup = (ViewGroup) scrollView.findViewById(R.id.MoveletScreenContent);

            // Basic branch: the same scroll-view layout is inflated, but it is only attached under
            // the conditions described below.
            LinearLayout mainLayout = (LinearLayout) layoutInflater.inflate(R.layout.movelet_image_menu_screen_scrollview, null);
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
            bindQuestionText(mainLayout);

            // mainLayout, which holds the question text and the selection text, is attached when
            // the question text is non-blank or when selection kind 7 shows the selection text.
            if (!StringUtils.isBlank(questionTextString)) {
                questionText.setText(questionTextString);
                contentGroup.addView(mainLayout);
            } else if (detail.getKind() == 7) {
                mainLayout.removeView(questionText);
                contentGroup.addView(mainLayout);
            }

            // For kind 13 the selection strip is removed from mainLayout even when mainLayout was
            // never attached.
            if (detail.getKind() == 13) {
                LinearLayout imageMenuLayout = (LinearLayout) mainLayout.findViewById(R.id.ImageMenuScreenSelection);
                mainLayout.removeView(imageMenuLayout);
                hideFooter();
            } else if (detail.getKind() == 7) {
                this.bindImageMenuText(mainLayout);
            }

            // As in the preview branch, imageMenuText must already be bound for kind 7 before this
            // call.
            this.basicModeView = createBasicModeView(contentRefresh);
            if (hasValidOptions) {
                selectedIndex = basicModeView.getSelectedItemId();
            }

            // Centers the basic view horizontally, with 6 dp of padding on the left, right and
            // bottom.
            LinearLayout contentLayout = new LinearLayout(getContext());
            contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = (int) DensityUtils.dpToPx(6.0F, getContext());
            contentLayout.setPadding(padding, 0, padding, padding);
            contentLayout.addView(basicModeView);
            contentGroup.addView(contentLayout);
        }

    }

    /**
     * Options numbered 9 or 68 get no menu item and are never taken as the initial selection.
     */
    private boolean isNonSelectable(int position) {
        return detail.getNumberAt(position) == 9 || detail.getNumberAt(position) == 68;
    }

    private void bindImageMenuText(ViewGroup contentView) {
        imageMenuText = (TextView) contentView.findViewById(R.id.ImageMenuScreenTextView);
    }

    /**
     * Runs two passes. The first sets selectedIndex to the last granted selectable option; for
     * example, if options 1 and 3 are granted, 3 wins. If none is granted, selectedIndex keeps its
     * earlier value. The second pass adds one item per selectable option and stores the option
     * index, so item ids map back to detail indices.
     */
    private void loadItems(boolean clearItems) {
        if (clearItems) {
            this.items.clear();
        }

        int optionsCount = detail.getLength();

        int index;
        int imageSource;
        for (index = 0; index < optionsCount; ++index) {
            if (detail.isGranted(index) && !isNonSelectable(index)) {
                selectedIndex = index;
            }
        }

        for (index = 0; index < optionsCount; ++index) {
            if (!isNonSelectable(index)) {
                boolean useDefaultImages = false;
                // A null option object falls back to the placeholder pair. Otherwise the option
                // bitmap is the normal image and ImageMenuBitmaps.withRoundedFrame of it is the
                // selected image.
                if (detail.getObjectAt(index) == null) {
                    useDefaultImages = true;
                }

                Bitmap normalImage = placeholderBitmap;
                Bitmap selectedImage = placeholderSelected;


                if (!useDefaultImages) {
                    normalImage = (Bitmap) detail.getObjectAt(index);
                    selectedImage = ImageMenuBitmaps.withRoundedFrame(normalImage, questionStyle);
                }

                int windowIndex = detail.getMinAt(index);
                imageSource = detail.getMaxAt(index);
                int itemWidth = normalImage.getWidth();
                boolean isSelected = index == selectedIndex;
                // For kind 7 the initially selected option sets the selection text and its left
                // drawable. That drawable is placeholderSelected for default images, and the
                // unframed option bitmap otherwise.
                if (isSelected && detail.getKind() == 7) {
                    imageMenuText.setText(detail.getStringAt(index));

                    if (useDefaultImages) {
                        BitmapDrawable defaultDrawable = new BitmapDrawable(getResources(), placeholderSelected);
                        imageMenuText.setCompoundDrawablesWithIntrinsicBounds(defaultDrawable, null, null, null);
                    } else {
                        BitmapDrawable customDrawable = new BitmapDrawable(getResources(), normalImage);
                        imageMenuText.setCompoundDrawablesWithIntrinsicBounds(customDrawable, null, null, null);
                    }

                    imageMenuText.setCompoundDrawablePadding(drawablePadding);
                    ViewStyles.styleTextFromSettings(imageMenuText, detail.getPart(index), detail.getByteAt(index), questionStyle);
                }

                // The final ImageMenuItem argument is true only for kind 13.
                if (detail.getKind() == 13) {
                    items.add(new ImageMenuItem(normalImage, selectedImage, windowIndex, imageSource, itemWidth, index, isSelected, true));
                } else {
                    items.add(new ImageMenuItem(normalImage, selectedImage, windowIndex, imageSource, itemWidth, index, isSelected, false));
                }
            }
        }

    }

    /**
     * Decodes the image with an integer sample size. For example, a 1500-wide image on a 480-wide
     * screen gives 1500/480 = 3, so the decode is about 500 wide. That is still wider than 480, so
     * it is scaled to 480 and the intermediate bitmap is recycled. A decode that is already narrow
     * enough is used as is.
     */
    private ImageMenuBasicModeView createBasicModeView(boolean clearItems) {
        Bitmap basicModeBitmap = null;
        ImageMenuBasicModeView basicModeView = null;
        int sizeWidth = size.getWidth();
        int sampleSize = 1;
        if (imageSize.getWidth() > sizeWidth) {
            sampleSize = imageSize.getWidth() / sizeWidth;
        }

        Bitmap bitmap;

        try {
            Bitmap decodedBitmap = BitmapCodec.decodeArgb4444(detail.getExtraBytes(), sampleSize);
            if (decodedBitmap.getWidth() > size.getWidth()) {
                bitmap = BitmapCodec.scaleToWidth(decodedBitmap, size.getWidth());
                decodedBitmap.recycle();
            } else {
                bitmap = null;
                basicModeBitmap = decodedBitmap;
            }

        } catch (OutOfMemoryError error) {
            ActivityHelper.showMemoryError("Image data too large", activity.getActivity());
            return basicModeView;
        }

        this.loadItems(clearItems);
        if (basicModeBitmap == null) {
            basicModeView = new ImageMenuBasicModeView(this.getContext(), bitmap, this.items, this);
        } else {
            basicModeView = new ImageMenuBasicModeView(this.getContext(), basicModeBitmap, this.items, this);
        }

        return basicModeView;
    }

    /**
     * Caps the image's longer side by screen density: 600 for low, 800 for medium, 1000 for high
     * and 1200 for any other density. For example, a 3000x2000 image on a high-density screen
     * decodes with a sample size of 3000/1000 = 3. Because of integer division, a 2500-pixel side
     * gives 2. No further scaling is done.
     */
    private ImageMenuPreviewModeView createPreviewModeView(boolean clearItems) {
        Bitmap previewImage;
        int imageDimension = imageSize.getWidth() > imageSize.getHeight() ? imageSize.getWidth() : imageSize.getHeight();
        int densityDpi = activity.getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                previewMaxSize = 600;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                previewMaxSize = 800;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                previewMaxSize = 1000;
                break;
            default:
                previewMaxSize = 1200;
        }

        int previewSampleSize = imageDimension <= previewMaxSize ? 1 : imageDimension / previewMaxSize;

        try {
            previewImage = BitmapCodec.decodeArgb4444(detail.getExtraBytes(), previewSampleSize);
        } catch (OutOfMemoryError error) {
            ActivityHelper.showMemoryError("Image data too large", activity.getActivity());
            return null;
        }

        loadItems(clearItems);
        return new ImageMenuPreviewModeView(getContext(), previewImage, items, this);
    }

    /**
     * Replaces the question text and snapshot with the full preview view and recycles the snapshot
     * bitmap. Callers flip previewMode afterwards.
     */
    private void showPreview() {
        scrollLayout.removeView(questionText);
        scrollLayout.removeView(touchView);
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        scrollLayout.addView(previewModeView);
        scrollLayout.invalidate();
        // The switch now shows the overview icons, which signal the way back to the snapshot.
        headerControl.setSwitchViewImages((Bitmap) questionImages.getOverviewIcon(false), (Bitmap) questionImages.getOverviewIcon(true));
        headerControl.setSwitchViewButtonEnabled(true);
    }

    /**
     * Does nothing when the footer bar is not available.
     */
    private void hideFooter() {
        FooterBar footerBar = getFooterBar();
        if (footerBar != null) {
            footerBar.hideOkButton();
        }

    }

    /**
     * Returns null when no option is selectable or nothing is selected. Otherwise it builds the
     * result from the selected option's short value, text and string.
     */
    @Override
    public final Object getAnswer() {
        ResultValue result = null;

        if (!hasValidOptions) {
            if (DebugFlags.enabled) {
                Log.d(TAG, "getEventData(): no valid options -> return null");
            }
        } else {
            if (DebugFlags.enabled) {
                Log.d(TAG, "getEventData(): basic mode / preview mode - currentSelectedIndex=" + selectedIndex + " - " + detail.getStringAt(selectedIndex));
            }

            if (selectedIndex >= 0) {
                result = new ResultValue(detail.getShortOf(selectedIndex), detail.getTextOf(selectedIndex), detail.getStringAt(selectedIndex));
            }
        }
        return result;
    }

    /**
     * The new size must be stored before setupLayout, whose preview threshold and scaling read it.
     * Rebuilding with true clears items, so entries from the old layout are not duplicated.
     */
    @Override
    public final void onOptionsChanged(Size size) {
        this.size = size;
        removeAllViewsInLayout();
        if (previewModeView != null) {
            previewModeView.recycleBitmaps();
        }

        if (basicModeView != null) {
            basicModeView.recycleBitmaps();
        }

        Iterator viewActionIterator = viewActions.iterator();

        while (viewActionIterator.hasNext()) {
            ViewAction viewAction = (ViewAction) viewActionIterator.next();
            if (viewAction != null) {
                viewAction.recycle();
            }
        }

        setupLayout(true);
    }

    /**
     * Every selection plays the click sound. Kind 7 updates the selection text and its drawable; a
     * null option bitmap falls back to placeholderSelected. Kind 13 records the index and calls
     * callback.onCancel. Any other kind only plays the sound.
     */
    @Override
    public final void onItemSelected(ImageMenuItem imageMenuItem) {
        playSoundEffect(SoundEffectConstants.CLICK);
        switch (detail.getKind()) {
            case 7:
                selectedIndex = imageMenuItem.getItemId();
                imageMenuText.setText(detail.getStringAt(selectedIndex));
                ViewStyles.styleTextFromSettings(imageMenuText, detail.getPart(selectedIndex), detail.getByteAt(selectedIndex), questionStyle);
                Bitmap itemBitmap = (Bitmap) detail.getObjectAt(selectedIndex);
                if (itemBitmap == null) {
                    itemBitmap = placeholderSelected;
                }

                BitmapDrawable selectedDrawable = new BitmapDrawable(getResources(), itemBitmap);
                imageMenuText.setCompoundDrawablesWithIntrinsicBounds(selectedDrawable, null, null, null);
                imageMenuText.setCompoundDrawablePadding(drawablePadding);
                imageMenuText.invalidate();
                break;
            case 13:
                selectedIndex = imageMenuItem.getItemId();
                callback.onCancel();
        }

    }

    @Override
    public final void refreshContent() {
        // Sends an empty Message to the ImageMenuImageSelectHandler created in the constructor.
        Message handlerMessage = new Message();
        handler.sendMessage(handlerMessage);
    }

    /**
     * Only kind 13 reacts to reselecting an item, in the same way as onItemSelected.
     */
    @Override
    public final void onItemReselected(ImageMenuItem imageMenuItem) {
        playSoundEffect(SoundEffectConstants.CLICK);
        if (detail.getKind() == 13) {
            selectedIndex = imageMenuItem.getItemId();
            callback.onCancel();
        }

    }

    /**
     * While the snapshot shows, the preview view's position is reset to 0,0 and the full view is
     * shown. Otherwise a fresh snapshot is rendered from the preview view's current state, so
     * changes made there appear in it, and the question text is restored at index 0 when the label
     * is non-blank.
     */
    @Override
    public final void onSwitchViewClicked() {
        if (previewMode) {
            previewModeView.setXY(0, 0);
            showPreview();
        } else {
            scrollLayout.removeView(previewModeView);
            if (!StringUtils.isBlank(detail.getLabelText())) {
                scrollLayout.addView(questionText, 0);
            }

            previewBitmap = BitmapCodec.scaleToWidth(previewModeView.getRenderedBitmap(), size.getWidth());
            viewActions.add(new ViewAction(previewBitmap));
            touchView.setImageBitmap(previewBitmap);
            scrollLayout.addView(touchView);
            scrollLayout.invalidate();
            headerControl.setSwitchViewImages((Bitmap) questionImages.getPreviewIcon(false), (Bitmap) questionImages.getPreviewIcon(true));
            headerControl.setSwitchViewButtonEnabled(true);
        }

        previewMode = !previewMode;
    }

    /**
     * Always answerable, even when getAnswer would return null.
     */
    @Override
    public final boolean isAnswerable() {
        return true;
    }

    @Override
    public final void onResume() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Maps the touch from touchView's displayed size to the rendered bitmap. For example, with
        // a rendered width of 1000 and a view width of 500 the scale is 2.0, so a touch at (100,
        // 40) becomes (200, 80). Returning false leaves the event unconsumed.
        if (v.equals(touchView)) {
            Point touchPoint = new Point((int) event.getX(), (int) event.getY());
            float scale = (float) previewModeView.getRenderedBitmap().getWidth() / (float) touchView.getWidth();
            int scaledX = (int) ((float) touchPoint.x * scale);
            int scaledY = (int) ((float) touchPoint.y * scale);
            previewModeView.setXY(scaledX, scaledY);
            showPreview();
            previewMode = !previewMode;
        }
        return false;
    }
}
