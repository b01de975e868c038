package com.bridelin.movilizer.client.android.ui.commons;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Maps the hardware back key on a ValidationDialog to its onBackClicked callback.
 */
final class BackKeyListener implements DialogInterface.OnKeyListener {
	private ValidationDialog dialog;
	
	BackKeyListener(ValidationDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
		
		boolean keyProcessed = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// the "Back" key was pressed, act as the "Back" button was pressed
			if (dialog.listener!=null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
				dialog.listener.onBackClicked();
			}
			// The back key is consumed even with no listener, so the dialog's default cancel never
			// runs.
			keyProcessed = true;
		} else {
			keyProcessed = false; // allow other keys to bubble up
		}
		
		return keyProcessed;
	}

}
