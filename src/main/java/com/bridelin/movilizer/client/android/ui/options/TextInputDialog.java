/*
 * Asks for free text for one entry. The title, label and button captions come from the entry, and
 * OK stores the typed text on the entry with setText, then passes the entry to the listener.
 * Either button closes the dialog.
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
import com.bridelin.movilizer.client.e.entries.EditableEntry;

public final class TextInputDialog extends OptionDialog
{
  private final EditableEntry item;
  private final Button okButton;
  private final EditText inputField;

  public TextInputDialog(Context context, EditableEntry item)
  {
    super(context);

    this.item = item;

    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View content = inflater.inflate(R.layout.option_screen_textinput_dialog, null);

    setupTitle(content, R.drawable.dialog_conf, item.getCaption());

    TextView label = (TextView)content.findViewById(R.id.OptionScreenTextInputDialogText);
    styleText(label, new BytePair((byte)0, (byte)0));
    label.setText(item.getLabelText());

    // Nothing here fills the field from the entry, so the entry's current text is not shown for
    // editing.
    this.inputField = ((EditText)content.findViewById(R.id.OptionScreenTextInputValue));
    styleEditText(this.inputField);

    this.okButton = ((Button)content.findViewById(R.id.OptionScreenTextInputOkButton));
    styleButton(this.okButton);
    this.okButton.setText(item.getHint());
    this.okButton.setOnClickListener(this);

    Button cancelButton = (Button)content.findViewById(R.id.OptionScreenTextInputBackButton);
    styleButton(cancelButton);
    cancelButton.setText(item.getTag());
    cancelButton.setOnClickListener(this);

    setContentView(content);
  }

  @Override
  public final void onClick(View view) {
    // Without a listener, OK acts like cancel: the typed text is dropped and the entry is left
    // unchanged.
    if ((view.equals(this.okButton)) && (this.listener != null))
    {
      this.item.setText(this.inputField.getText().toString());
      this.listener.onResult(this.item);
    }
    dismiss();
  }
}
