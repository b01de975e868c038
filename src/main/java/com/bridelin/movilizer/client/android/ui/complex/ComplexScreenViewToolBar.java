/*
 * Builds a toolbar with one action button, inflated from movelet_complex_screen_toolbar into this
 * view. The constructor's bitmaps decide whether the button gets a normal/pressed drawable and is
 * enabled. onClick passes clicks to the action listener only when one is set and the button is
 * enabled.
 */
package com.bridelin.movilizer.client.android.ui.complex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonControl;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;

public class ComplexScreenViewToolBar extends LinearLayout implements View.OnClickListener, ActionButtonControl {

  private final MovilizerCompoundButton actionButton;
  private ActionButtonListener actionListener;

  public ComplexScreenViewToolBar(final Context context, final Bitmap image, final Bitmap pressedImage) {

    super(context);

    ((Activity) getContext()).getLayoutInflater().inflate(R.layout.movelet_complex_screen_toolbar, this);

    actionButton = (MovilizerCompoundButton) findViewById(R.id.ComplexScreenViewActionButton);
    // actionButton is assigned first because setActionButtonImages reads it. If either bitmap is
    // null, the layout's background stays and the button is disabled.
    setActionButtonImages(image, pressedImage);

  }

  @Override
  @SuppressWarnings("deprecation")
  public final void setActionButtonImages(final Bitmap image, final Bitmap pressedImage) {
    if (image != null && pressedImage != null) {
      final StateListDrawable d = DrawableFactory.createStateListDrawable(getContext(), image, pressedImage);
      actionButton.setBackgroundDrawable(d);

      setActionButtonEnabled(true);
    }
    else {
      setActionButtonEnabled(false);
    }
  }

  @Override
  public void onClick(final View v) {
    // A click on the button is dropped while the button is disabled or while no listener is set;
    // the listener may be set after construction.
    if (v.equals(actionButton)) {
      if (actionListener != null && actionButton.isEnabled()) {
        actionListener.onActionPressed();
      }
    }
  }

  @Override
  public void setActionButtonEnabled(final boolean enabled) {
    actionButton.setButtonEnabled(enabled, this);
  }

  @Override
  public void setActionButtonListener(final ActionButtonListener l) {
    actionListener = l;
  }

}
