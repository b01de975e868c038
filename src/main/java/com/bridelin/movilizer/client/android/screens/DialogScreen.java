/*
 * Shows screen data as a modal dialog instead of a view of its own, so createView yields null and
 * the base gets layout id -1. setScreenData builds the dialog from a coded record, registers this
 * screen as its listener and shows it. The dialog's OK and back buttons dismiss it and send event
 * 240 or 241. onClose cancels the dialog if it is still showing.
 */
package com.bridelin.movilizer.client.android.screens;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.ui.commons.DialogActionListener;
import com.bridelin.movilizer.client.android.ui.commons.ValidationDialog;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.CodedRecord;
import com.bridelin.movilizer.client.data.Record;

public class DialogScreen extends BaseScreen implements DialogActionListener {

	private ValidationDialog dialog;
	
	public DialogScreen(ActivityHelper appUtil, AppConfig appConfig, ErrorListener eventListener) {
		super(appUtil, -1, appConfig, eventListener);
	}

	@Override
	public final void onSizeChanged(final Size size) {
		// do nothing
	}

	@Override
    protected final void setScreenData(Record data) {
        // Any record other than a coded one, including null, fails at once with a RuntimeException
        // whose cause carries the class name or "null".
        if (!(data instanceof CodedRecord)) {
            String className = data == null ? "null" : data.getClass().getName();
            Exception e = new Exception(className);
            throw new RuntimeException("Invalid Screen Data", e);
        }
        CodedRecord dialogData = (CodedRecord)data;
        String backLabel = session.localize("command-back");
        String okLabel = session.localize("command-ok");
        // Level 1 passes null for the OK label, so the dialog offers only back; every other level
        // gets both labels.
        switch (dialogData.getLevel()) {
        case 1: {
            // only a back button on this level
            Activity activity = host.getActivity();
            String title = dialogData.getTitle();
            String code = dialogData.getCode();
            dialog = new ValidationDialog(activity, title, code, backLabel, null);
            break;
        }
        default: {
            Activity activity = host.getActivity();
            String title = dialogData.getTitle();
            String code = dialogData.getCode();
            dialog = new ValidationDialog(activity, title, code, backLabel, okLabel);
            break;
        }
        }
        if (dialog != null) {
            dialog.setListener(this);
            // The width follows the screen size; the height wraps the content.
            dialog.getWindow().setLayout(host.getScreenSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the dialog closes only through its buttons or onClose, and each
            // close by a button sends an event.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

	@Override
	public final void onOkClicked() {
		dialog.dismiss();
		sendSimpleEvent(240);
	}

	@Override
	public final void onBackClicked() {
		dialog.dismiss();
		sendSimpleEvent(241);
	}

    @Override
    protected final View createView() {
        return null;
    }

    @Override
	public final void onClose() {
		if (dialog!=null && dialog.isShowing()) {
			dialog.cancel();
		}
	}
	
}
