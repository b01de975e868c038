/*
 * Confirmation dialog for one entry. The title, message and both button captions come from the
 * entry, and pressing OK hands that same entry, unchanged, to the listener set through
 * setListener. Either button closes the dialog.
 */
package com.bridelin.movilizer.client.android.ui.options;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.e.entries.SuffixedEntry;

public final class ActionDialog extends OptionDialog
{
  private final Button okButton;
  private final SuffixedEntry item;

  public ActionDialog(Context context, SuffixedEntry item)
  {
    super(context);

    this.item = item;

    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent; the view becomes the dialog's content only at the final
    // setContentView call.
    final View content = inflater.inflate(R.layout.option_screen_action_dialog, null);

    setupTitle(content, R.drawable.dialog_conf, item.getTitle());

    TextView label = (TextView)content.findViewById(R.id.OptionScreenActionText);
    styleText(label, new BytePair((byte)0, (byte)0));
    label.setText(item.getSubtitle());

    okButton = (Button)content.findViewById(R.id.OptionScreenActionDialogOkButton);
    styleButton(okButton);
    okButton.setText(item.getSummary());
    okButton.setOnClickListener(this);

    Button cancelButton = (Button)content.findViewById(R.id.OptionScreenActionDialogBackButton);
    styleButton(cancelButton);
    cancelButton.setText(item.getNote());
    cancelButton.setOnClickListener(this);

    setContentView(content);
  }

  @Override
  public final void onClick(View view) {
    // A click on the cancel button, or on OK with no listener set, just falls through to dismiss
    // without notifying anyone.
    if ((view.equals(this.okButton)) && (this.listener != null))
    {
      this.listener.onResult(this.item);
    }
    dismiss();
  }
}
