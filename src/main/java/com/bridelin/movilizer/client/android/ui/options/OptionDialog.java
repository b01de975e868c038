/*
 * Base for option dialogs. It holds an optional result listener, null until setListener is called,
 * which subclasses invoke on confirmation; its default click handler ignores clicks.
 */
package com.bridelin.movilizer.client.android.ui.options;

import android.content.Context;
import android.view.View;

import com.bridelin.movilizer.client.android.ui.commons.dialog.StyledDialog;

public abstract class OptionDialog extends StyledDialog
        implements View.OnClickListener
{
  protected OnResultListener listener;

  public OptionDialog(Context context)
  {
    super(context);
  }

  public final void setListener(OnResultListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view)
  {
  }
}
