/*
 * Hands each delayed DELAY_TEXT_CHANGED message's String payload to the edit text's
 * notifyTextChanged; other message codes are ignored.
 */
package com.bridelin.movilizer.client.android.ui.searchbar;

import android.os.Handler;
import android.os.Message;

final class TextChangeHandler extends Handler {
	private SearchBarEditText editText;
	protected static final int DELAY_TEXT_CHANGED = 1;

	static final int MAX_TEXT_LENGTH = 255;
	/**
	 * Doubled while the text is a single character.
	 */
	protected static final int DELAY_TIME = 750; // in ms

	TextChangeHandler(SearchBarEditText view) {
		editText = view;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case DELAY_TEXT_CHANGED:
			editText.notifyTextChanged((String) msg.obj);
			break;
		}
	}

}
