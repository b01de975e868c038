/*
 * Builds a title bar inflated from movelet_complex_screen_titlebar, with a themed background, a
 * single-line ellipsized title, a switch-view button and an optional action button. Each button
 * gets a normal/pressed StateListDrawable and is enabled only when both of its bitmaps are given;
 * otherwise it is disabled. Clicks arrive in onClick, which passes them to the switch or action
 * listener only when that listener is set and its button is enabled. Listeners can be set or
 * replaced at any time, and a null listener makes clicks on that button do nothing.
 */
package com.bridelin.movilizer.client.android.ui.complex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonControl;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;
import com.bridelin.movilizer.client.android.ui.header.HeaderSwitchControl;
import com.bridelin.movilizer.client.android.ui.header.SwitchViewListener;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapCodec;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

public class ComplexScreenViewTitleBar extends LinearLayout implements View.OnClickListener, ActionButtonControl, HeaderSwitchControl {
  private SwitchViewListener  switchViewListener;
  private ActionButtonListener actionButtonListener;
  private final MovilizerCompoundButton switchViewButton;
  private final MovilizerCompoundButton actionButton;

  public ComplexScreenViewTitleBar(final Context context, final String title, final Bitmap switchViewImage, final Bitmap switchViewPressedImage, final Bitmap actionImage,
                                   final Bitmap actionPressedImage, final Theme theme) {

    super(context);

    ((Activity) getContext()).getLayoutInflater().inflate(R.layout.movelet_complex_screen_titlebar, this);

    actionButton = (MovilizerCompoundButton) findViewById(R.id.ComplexScreenViewTitlebarActionButton);
    // The action button is dropped from the layout only when both bitmaps are null. If just one of
    // them is present, the button stays and setActionButtonImages disables it.
    if ((actionImage == null) && (actionPressedImage == null)) {
      removeView(actionButton);
    }
    else {
      setActionButtonImages(actionImage, actionPressedImage);
    }

    final LinearLayout main = (LinearLayout) findViewById(R.id.ComplexScreenViewTitleBarMainLayout);
    main.setBackgroundColor(ViewStyles.stripAlpha(theme.getColor4()));

    // With inJustDecodeBounds set, the decode only reads the dimensions of dialog_conf into
    // options and builds no bitmap, so outHeight can size the bar cheaply.
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), R.drawable.dialog_conf, options);
    final int conf_height = options.outHeight;
    // The bar height is conf_height run through pxToDp, plus 1.0, then run back through dpToPx and
    // truncated to int. For example, if pxToDp gives 48.0, the height is dpToPx(49.0).
    final int screenTitleBarSize = (int) DensityUtils.dpToPx(DensityUtils.pxToDp(conf_height, getContext()) + 1.0F, getContext());

    main.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenTitleBarSize));

    final TextView screenTitleTextView = (TextView) findViewById(R.id.ComplexScreenViewScreenTitle);
    screenTitleTextView.setSingleLine(true);
    screenTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
    ViewStyles.styleTextColor(screenTitleTextView, BytePair.DEFAULT, ViewStyles.stripAlpha(theme.getGradient1().blend()));

    screenTitleTextView.setText(title);

    // switchViewButton must be assigned before setSwitchViewImages, which reads it. The
    // three-argument constructor passes null images, so there the switch button ends up disabled.
    switchViewButton = (MovilizerCompoundButton) findViewById(R.id.ComplexScreenViewTitlebarButton);
    setSwitchViewImages(switchViewImage, switchViewPressedImage);

  }

  /**
   * Delegates with all four bitmaps null, so the action button is removed and the switch-view
   * button is disabled.
   */
  public ComplexScreenViewTitleBar(final Context context, final String title, final Theme theme) {
    this(context, title, null, null, null, null, theme);

  }

  @Override
  @SuppressWarnings("deprecation")
  public final void setSwitchViewImages(final Bitmap image, final Bitmap pressedImage) {

    if (image != null && pressedImage != null) {
      final StateListDrawable d = DrawableFactory.createStateListDrawable(getContext(), image, pressedImage);
      switchViewButton.setBackgroundDrawable(d);

      setSwitchViewButtonEnabled(true);
    }
    else {
      setSwitchViewButtonEnabled(false);
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void setActionButtonImages(final Bitmap image, final Bitmap pressedImage) {
    if (actionButton != null) {
      if (image != null && pressedImage != null) {
        // action button has fixed icon size therefore we automatically scale up and down images to match with
        // button resource image size.
        final float scaleFactor = (float) BitmapLoader.getResourceSize(this.getContext(), R.drawable.i60).getWidth() / image.getWidth();
        final Bitmap scaledImage = BitmapCodec.scaleByFactor(image, scaleFactor);
        final Bitmap scaledPressedImage = BitmapCodec.scaleByFactor(pressedImage, scaleFactor);

        final StateListDrawable d = DrawableFactory.createStateListDrawable(getContext(), scaledImage, scaledPressedImage);
        actionButton.setBackgroundDrawable(d);

        setActionButtonEnabled(true);
      }
      else {
        setActionButtonEnabled(false);
      }
    }
  }

  @Override
  public void onClick(final View v) {
    // Only the two buttons are handled; any other view or a null view is ignored. A disabled
    // button does not notify, even when its listener is set.
    if (v != null) {
      if (v.equals(switchViewButton)) {
        if (switchViewListener != null && switchViewButton.isEnabled()) {
          switchViewListener.onSwitchViewClicked();
        }
      }
      else if (v.equals(actionButton)) {
        if (actionButtonListener != null && actionButton.isEnabled()) {
          actionButtonListener.onActionPressed();
        }
      }
    }
  }

  @Override
  public void setActionButtonEnabled(final boolean enabled) {
    if (actionButton != null) {
      actionButton.setButtonEnabled(enabled, this);
    }
  }

  @Override
  public void setActionButtonListener(final ActionButtonListener l) {
    actionButtonListener = l;
  }

  @Override
  public void setSwitchViewButtonEnabled(final boolean enabled) {
    switchViewButton.setButtonEnabled(enabled, this);
  }

  @Override
  public void setSwitchViewButtonListener(final SwitchViewListener l) {
    switchViewListener = l;
  }
}
