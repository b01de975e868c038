/*
 * Builds a footer bar with back, action and ok buttons, inflating footer_bar into itself once its
 * own XML inflation finishes. Callers then fill the buttons through setBackButton, setOkButton and
 * setActionButtonImages, which attach normal/pressed drawables and enable the buttons;
 * hideOkButton and enableOkButton toggle the ok label and button. onClick handles clicks on a
 * button or its label: if that button is enabled, it is marked pressed and the navigation or
 * action listener, when set, is notified. Every child view field stays null until onFinishInflate
 * runs, so the other methods need it to have run first.
 */
package com.bridelin.movilizer.client.android.ui.footer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

public class FooterBar extends LinearLayout implements View.OnClickListener, FooterControl {

  /**
   * Class name for debug messages.
   */
  private static final String TAG = FooterBar.class.getSimpleName();

  private MovilizerCompoundButton backButton;
  private MovilizerCompoundButton actionButton;
  private MovilizerCompoundButton okButton;

  private NavigationListener navigationListener;
  private ActionButtonListener actionButtonListener;

  private TextView backButtonText;
  private TextView okButtonText;

  public FooterBar(final Context context) {
    super(context);
  }

  public FooterBar(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public final void hideOkButton() {
    // INVISIBLE rather than GONE keeps the label's space, so the rest of the bar does not shift.
    okButtonText.setVisibility(View.INVISIBLE);
    okButton.setButtonEnabled(false, this);
  }

  /**
   * Shows the ok label and enables the ok button, the reverse of hideOkButton.
   */
  public final void enableOkButton() {
    okButtonText.setVisibility(View.VISIBLE);
    okButton.setButtonEnabled(true, this);
  }

  /**
   * Redraws the bar after its screen has been built.
   */
  public final void update() {
    invalidate();
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void setBackButton(final String text, final Bitmap image, final Bitmap pressedImage) {
    // The label is shown and made clickable even when the images are missing. In that case the
    // back button's enabled state is left as it was, and label clicks only act while that button
    // is enabled.
    backButtonText.setText(text);
    backButtonText.setVisibility(View.VISIBLE);
    backButtonText.setOnClickListener(this);

    if (image != null && pressedImage != null) {
      final StateListDrawable d = DrawableFactory.createStateListDrawable(getContext(), image, pressedImage);
      backButton.setBackgroundDrawable(d);
      backButton.setButtonEnabled(true, this);

    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void setActionButtonImages(final Bitmap image, final Bitmap pressedImage) {
    // Unlike the back and ok setters, this one does not check the bitmaps, and the action button
    // is always enabled afterwards.
    final StateListDrawable d = DrawableFactory.createStateListDrawable(getContext(), image, pressedImage);
    actionButton.setBackgroundDrawable(d);

    actionButton.setButtonEnabled(true, this);
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void setOkButton(final String text, final Bitmap image, final Bitmap pressedImage) {
    okButtonText.setText(text);
    okButtonText.setVisibility(View.VISIBLE);
    okButtonText.setOnClickListener(this);

    if (image != null && pressedImage != null) {
      final StateListDrawable d = DrawableFactory.createStateListDrawable(getContext(), image, pressedImage);
      okButton.setBackgroundDrawable(d);

      okButton.setButtonEnabled(true, this);
    }
  }

  @Override
  public void onClick(final View v) {
    // Clicks on the label and on the button take the same path, and the button's enabled state
    // governs both.
    if (v.equals(backButtonText) || v.equals(backButton)) {

      if (backButton.isEnabled()) {
        // The button is set pressed before the listener runs and is not reset here. In this class
        // only a call to the matching Pressed setter with false clears it.
        setBackButtonPressed(true);
        if (navigationListener != null) {
          navigationListener.onBackPressed();
        }
      }

    }
    else if (v.equals(okButtonText) || v.equals(okButton)) {
      if (okButton.isEnabled()) {
        setOkButtonPressed(true);
        if (navigationListener != null) {
          navigationListener.onOkPressed();
        }
      }
    }
    else if (v.equals(actionButton)) {
      if (actionButton.isEnabled()) {
        setActionButtonPressed(true);
        if (actionButtonListener != null) {
          actionButtonListener.onActionPressed();
        }
      }
    }

  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    ((Activity) getContext()).getLayoutInflater().inflate(R.layout.footer_bar, this);

    backButton = (MovilizerCompoundButton) findViewById(R.id.FooterBarBackButton);
    // The back, action and ok buttons and the back label start invisible. The ok label is styled,
    // but its visibility is left as the layout sets it.
    backButton.setVisibility(View.INVISIBLE);

    backButtonText = (TextView) findViewById(R.id.FooterBarBackButtonText);
    backButtonText.setMaxLines(2);
    ViewStyles.applyTextStyle(backButtonText, BytePair.DEFAULT);
    backButtonText.setVisibility(View.INVISIBLE);

    actionButton = (MovilizerCompoundButton) findViewById(R.id.FooterBarActionButton);
    actionButton.setVisibility(View.INVISIBLE);

    okButton = (MovilizerCompoundButton) findViewById(R.id.FooterBarOkButton);
    okButtonText = (TextView) findViewById(R.id.FooterBarOkButtonText);
    okButtonText.setMaxLines(2);
    ViewStyles.applyTextStyle(okButtonText, BytePair.DEFAULT);
    okButton.setVisibility(View.INVISIBLE);

  }

  @Override
  public void setActionButtonEnabled(final boolean enabled) {
    actionButton.setButtonEnabled(enabled, this);
  }

  @Override
  public void setActionButtonListener(final ActionButtonListener l) {
    actionButtonListener = l;
  }

  public void setActionButtonPressed(final boolean pressed) {
    actionButton.setPressed(pressed);
  }

  public void setBackButtonPressed(final boolean pressed) {
    backButton.setPressed(pressed);
  }

  /**
   * Sets the text color of the back and ok button labels.
   *
   * @param theme
   *          the theme providing the text color.
   */
  public void setFooterTextColor(final Theme theme) {
    // Both labels take theme color7 with stripAlpha applied; the action button has no label and is
    // left unchanged.
    backButtonText.setTextColor(ViewStyles.stripAlpha(theme.getColor7()));
    okButtonText.setTextColor(ViewStyles.stripAlpha(theme.getColor7()));
  }

  @Override
  public void setNavigationListener(final NavigationListener l) {
    navigationListener = l;
  }

  public void setOkButtonPressed(final boolean pressed) {
    okButton.setPressed(pressed);
  }
}
