/*
 * Warning dialog with a title, an optional message and up to two buttons, OK and back, each
 * present only when its label is non-null. Button clicks and the hardware back key report to one
 * DialogActionListener: onClick routes the two buttons, and an installed BackKeyListener calls
 * onBackClicked when the key is released. The listener can be set at any time through setListener,
 * and while it is null every action does nothing. Neither action dismisses the dialog here, so the
 * listener is responsible for closing it.
 */
package com.bridelin.movilizer.client.android.ui.commons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.ui.commons.dialog.StyledDialog;
import com.bridelin.movilizer.client.data.BytePair;

public final class ValidationDialog extends StyledDialog implements android.view.View.OnClickListener {
	
	/**
	 * Package-private so that BackKeyListener can read it directly; it is null until setListener
	 * is called.
	 */
	DialogActionListener listener;
	
	private final Button backButton;
	private final Button okButton;
	
	public ValidationDialog(Context context, String title, String message, String back, String ok) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View glueView = inflater.inflate(
				com.bridelin.movilizer.client.android.demo.app.R.layout.movelet_screens_validation_dialog, null);
		
		ImageView ivLogo = (ImageView) glueView.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.OptionDialogLogo);
		ivLogo.setImageResource(com.bridelin.movilizer.client.android.demo.app.R.drawable.dialog_warning);
		
		TextView titleText = (TextView) glueView.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.OptionDialogTitle);
		titleText.setText(title);
		styleText(titleText, new BytePair((byte) 1, (byte) 2));
		
		this.setContentView(glueView);
		
		TextView messageText = (TextView) glueView.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.ValidationDialogText);
		styleText(messageText, BytePair.DEFAULT);
		// A null message leaves whatever text the layout already holds.
		if (message != null) {
			messageText.setText(message);
		}
		
		LinearLayout buttonContainer = (LinearLayout)glueView.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.ValidationDialogButtonLayout);
		
		okButton = (Button)glueView.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.ValidationDialogOkButton);
		styleButton(okButton);
		// A null label removes the button from the container, so null means the action is absent,
		// while an empty string still shows a blank button.
		if (ok!=null) {
			okButton.setText(ok);
			okButton.setOnClickListener(this);
		} else {
			buttonContainer.removeView(okButton);
		}
		
		backButton = (Button)glueView.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.ValidationDialogBackButton);
		styleButton(backButton);
		if (back!=null) {
			backButton.setText(back);
			backButton.setOnClickListener(this);
		} else {
			buttonContainer.removeView(backButton);
		}
		
		// This key listener consumes every back key event, so the back key never cancels the
		// dialog on its own; only the key release is passed on to the listener.
		this.setOnKeyListener(new BackKeyListener(this));
		
		
	}

	
	public final void setListener(DialogActionListener newListener) {
		this.listener = newListener;
	}
	
	@Override
	public final void onClick(View view) {
		// Only buttons that were kept get this click handler, so a removed button never reaches
		// either branch.
		if (view.equals(backButton)) {
			if (listener!=null) {
				listener.onBackClicked();
			}
		} else if (view.equals(okButton)) {
			if (listener!=null) {
				listener.onOkClicked();
			}
		}
	}
}
