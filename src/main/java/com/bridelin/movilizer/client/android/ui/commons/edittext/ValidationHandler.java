/*
 * Runs the delayed validation of its VerifiableEditText: a VALIDATE message calls validate on the
 * field, and other message codes are ignored.
 */
package com.bridelin.movilizer.client.android.ui.commons.edittext;

import android.os.Handler;
import android.os.Message;

final class ValidationHandler extends Handler {

	public static final int VALIDATE = 1;

	private VerifiableEditText editText;

	ValidationHandler(VerifiableEditText editText) {
		this.editText = editText;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == VALIDATE)
			editText.validate();
	}
}
