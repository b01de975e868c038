/*
 * Prompts for a password for one entry. The caption texts come from the entry and the input field
 * starts empty. OK copies the typed text into the entry with setValue, then passes the entry to
 * the listener. Either button closes the dialog.
 */
package com.bridelin.movilizer.client.android.ui.options;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.e.entries.StatefulEntry;

public final class PasswordDialog extends OptionDialog
{
  private final StatefulEntry item;
  private final Button okButton;
  private final EditText passwordField;

  public PasswordDialog(Context context, StatefulEntry item)
  {
    super(context);

    this.item = item;

    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View content = inflater.inflate(R.layout.option_screen_password_dialog, null);

    setupTitle(content, R.drawable.dialog_conf, item.getDisplayLabel());

    TextView label = (TextView)content.findViewById(R.id.OptionScreenPasswordDialogText);
    styleText(label, new BytePair((byte)0, (byte)0));
    label.setText(item.getPrimary());

    this.passwordField = ((EditText)content.findViewById(R.id.OptionScreenPasswordDialogEditText));
    styleEditText(this.passwordField);

    this.okButton = ((Button)content.findViewById(R.id.OptionScreenPasswordDialogOkButton));
    styleButton(this.okButton);
    this.okButton.setText(item.getSecondary());
    this.okButton.setOnClickListener(this);

    Button cancelButton = (Button)content.findViewById(R.id.OptionScreenPasswordDialogBackButton);
    styleButton(cancelButton);
    cancelButton.setText(item.getDetail());
    cancelButton.setOnClickListener(this);

    setContentView(content);
  }

  @Override
  public final void onClick(View view) {
    // The entry is updated only when a listener is set. Without one, OK drops the typed text and
    // the entry keeps its previous value.
    if ((view.equals(this.okButton)) && (this.listener != null))
    {
      // The value is stored before onResult so that the listener sees the entered text on the
      // entry it receives.
      this.item.setValue(this.passwordField.getText().toString());

      this.listener.onResult(this.item);
    }
    dismiss();
  }
}
