/*
 * Shows an error record as one block of text with a localized OK button, and sends event 240 when
 * that button is clicked. The hardware back key is consumed without any action, so OK is the only
 * way this screen sends anything.
 */
package com.bridelin.movilizer.client.android.screens;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.ErrorInfo;
import com.bridelin.movilizer.client.data.Record;

public class ErrorScreen extends BaseScreen implements View.OnClickListener {

	private Button okButton;

	public ErrorScreen(ActivityHelper appUtil, AppConfig appConfig, ErrorListener eventListener) {
		super(appUtil, R.layout.error_screen, appConfig, eventListener);
	}

	@Override
	public final void onSizeChanged(final Size size) {
		// do nothing
	}

	@Override
    protected final void setScreenData(Record data) {
	    // The cast fails with a ClassCastException for any record that is not an ErrorInfo.
	    ErrorInfo record = (ErrorInfo)data;
        this.findView(R.id.ErrorScreen, LinearLayout.class);
        final LinearLayout contentLayout = (LinearLayout) this.findView(R.id.ErrorScreenContentLayout, LinearLayout.class);

        // Text order: category, detail, a blank line, "Code: " with the code, the message, a blank
        // line, then one line per info entry; with two infos the text ends with their two lines.
        StringBuilder s = new StringBuilder();

        s.append(record.getCategory()+"\n");
        s.append(record.getDetail()+"\n\n");
        s.append("Code: "+record.getCode()+"\n");
        s.append(record.getMessage()+"\n\n");
        for(int i=0; i<record.getInfoCount(); ++i) {
            s.append(record.getInfo(i)+"\n");
        }

        TextView t = new TextView(this.getContext());
        t.setText(s.toString());
        contentLayout.addView(t);

        this.okButton = (Button) this.findView(R.id.ErrorScreenOkButton, Button.class);
        okButton.setText(session.localize("command-ok"));
		okButton.setOnClickListener(this);
	}


	/**
	 * BACK EVENT HANDLER
	 */
	@Override
	public final boolean onKeyEvent(final int keyCode) {
		// Back returns true so the key counts as handled, yet no event is sent; other keys return
		// false.
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			result = true;
			break;
		}
		return result;
	}

	@Override
	public final void onClose() {
		// do nothing
	}

	
	@Override
	public void onClick(View view) {
		// Clicks on any other view are ignored.
		if (view == this.okButton) {
		view.requestFocus();
        view.requestFocusFromTouch();
        this.sendSimpleEvent(240);
		}
	}
}
