/*
 * Edits the proxy endpoint held by one entry. The constructor reads the entry's ServerEndpoint
 * into four text fields and a checkbox. Through onSelectionChanged, the checkbox enables or
 * disables the fields, and OK writes all five values back with setAction before handing the entry
 * to the listener. Any click that reaches onClick closes the dialog.
 */
package com.bridelin.movilizer.client.android.ui.options;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener2;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionType;
import com.bridelin.movilizer.client.connection.ServerEndpoint;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.e.entries.ActionEntry;

public final class ProxySettingsDialog extends OptionDialog
        implements SelectionListener2
{
  private final ActionEntry proxyItem;
  private final EditText hostField;
  private final EditText portField;
  private final EditText usernameField;
  private final EditText passwordField;
  private final Button okButton;
  private final SelectionItem useProxyCheckBox;

  public ProxySettingsDialog(Context context, ActionEntry proxyItem, PropertyAccessor props)
  {
    super(context);

    this.proxyItem = proxyItem;

    ServerEndpoint ep = proxyItem.getAction();
    // Whether the endpoint is usable decides both the checkbox's starting state and whether the
    // four fields start enabled.
    boolean useProxy = ep.isUsable();

    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View content = inflater.inflate(R.layout.option_screen_proxysettings_dialog, null);

    setupTitle(content, R.drawable.dialog_conf, proxyItem.getName());

    TextView proxyLabel = (TextView)content.findViewById(R.id.OptionScreenProxyDialogProxyLabel);
    styleText(proxyLabel, new BytePair((byte)0, (byte)0));
    proxyLabel.setText(proxyItem.getSecond());

    this.hostField = ((EditText)content.findViewById(R.id.OptionScreenProxyDialogProxyValue));
    styleEditText(this.hostField);
    this.hostField.setText(ep.getHost());
    this.hostField.setEnabled(useProxy);
    this.hostField.setSelectAllOnFocus(true);

    TextView portLabel = (TextView)content.findViewById(R.id.OptionScreenProxyDialogPortLabel);
    styleText(portLabel, new BytePair((byte)0, (byte)0));
    portLabel.setText(proxyItem.getFourth());

    this.portField = ((EditText)content.findViewById(R.id.OptionScreenProxyDialogPortValue));
    styleEditText(this.portField);
    this.portField.setEnabled(useProxy);
    this.portField.setSelectAllOnFocus(true);
    int port = ep.getPort();
    // A port of -1 means none is set and is shown as an empty field. onClick maps an empty or
    // unparsable field back to -1, so an unset port survives the round trip.
    if (port != -1)
      this.portField.setText("" + port);
    else {
      this.portField.setText("");
    }
    TextView usernameLabel = (TextView)content.findViewById(R.id.OptionScreenProxyDialogUsernameLabel);
    styleText(usernameLabel, new BytePair((byte)0, (byte)0));
    usernameLabel.setText(proxyItem.getFifth());

    this.usernameField = ((EditText)content.findViewById(R.id.OptionScreenProxyDialogUsernameValue));
    styleEditText(this.usernameField);
    // The field named for the username is filled from the endpoint's path, and on OK its text
    // becomes setAction's third argument.
    this.usernameField.setText(ep.getPath());
    this.usernameField.setEnabled(useProxy);
    this.usernameField.setSelectAllOnFocus(true);

    TextView passwordLabel = (TextView)content.findViewById(R.id.OptionScreenProxyDialogPasswordLabel);
    styleText(passwordLabel, new BytePair((byte)0, (byte)0));
    passwordLabel.setText(proxyItem.getSixth());

    this.passwordField = ((EditText)content.findViewById(R.id.OptionScreenProxyDialogPasswordValue));
    styleEditText(this.passwordField);
    // Likewise filled from getProxy, and written back as setAction's fourth argument.
    this.passwordField.setText(ep.getProxy());
    this.passwordField.setEnabled(useProxy);
    this.passwordField.setSelectAllOnFocus(true);

    LinearLayout layout = (LinearLayout)content.findViewById(R.id.OptionScreenProxyDialogCheckBoxLayout);
    StateListDrawable checkBoxDrawable = DrawableFactory.createStateDrawable(context, props);
    // Passing this as the listener sends checkbox toggles to onSelectionChanged. The id -1 is
    // never examined there, because this is the only selection item that reports to this dialog.
    this.useProxyCheckBox = new SelectionItem(context, SelectionType.CHECKBOX_WITHTEXT,
                                              -1, proxyItem.getSeventh(), useProxy, null, checkBoxDrawable, true, this);

    styleText(this.useProxyCheckBox.getLabel(), BytePair.DEFAULT);

    this.useProxyCheckBox.requestFocus();
    this.useProxyCheckBox.requestFocusFromTouch();
    layout.addView(this.useProxyCheckBox);

    this.okButton = ((Button)content.findViewById(R.id.OptionScreenProxyDialogOkButton));
    styleButton(this.okButton);
    this.okButton.setText(proxyItem.getFirst());
    this.okButton.setOnClickListener(this);

    setContentView(content);
  }

  @Override
  public final void onSelectionChanged(int id, boolean selected)
  {
    // Keeps the four fields' enabled state in step with the checkbox, matching the starting state
    // the constructor takes from isUsable.
    this.hostField.setEnabled(selected);
    this.portField.setEnabled(selected);
    this.usernameField.setEnabled(selected);
    this.passwordField.setEnabled(selected);
  }

  @Override
  public final void onClick(View view) {
    // Clicks from anything other than OK, or OK without a listener, only dismiss the dialog and
    // leave the entry untouched.
    if ((view.equals(this.okButton)) && (this.listener != null))
    {
      String host = this.hostField.getText().toString();
      int port = -1;
      try
      {
        // Integer.parseInt throws on empty text, non-digits or values beyond int range, for
        // example "", "80a" or "99999999999". The exception is swallowed and port stays -1, while
        // a value like 70000 parses and passes through as is.
        port = Integer.parseInt(this.portField.getText().toString());
      }
      catch (Exception e) {
      }
      String username = this.usernameField.getText().toString();
      String password = this.passwordField.getText().toString();
      // All four field values are passed even when the checkbox is cleared and the fields are
      // disabled; the checkbox state travels as the last argument.
      this.proxyItem.setAction(host, port, username, password, this.useProxyCheckBox.isSelected());
      this.listener.onResult(this.proxyItem);
    }
    dismiss();
  }
}
