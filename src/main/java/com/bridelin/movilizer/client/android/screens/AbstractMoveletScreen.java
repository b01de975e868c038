/*
 * Base for movelet screens that hold a header and footer and answer footer buttons and the
 * hardware back key by sending events through the base screen. OK sends code 240 with the
 * subclass's getEventData(), and back sends 241 with no data; the listener paths and
 * sendOk/sendBack use these same codes. The listener paths first log when a logger is present and
 * hide the keyboard, then route any exception to onError, while sendOk and sendBack do neither and
 * let exceptions reach the caller.
 */
package com.bridelin.movilizer.client.android.screens;

import android.view.KeyEvent;
import android.view.View;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.screens.views.NotSupportedScreenView;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;
import com.bridelin.movilizer.client.android.ui.footer.FooterControl;
import com.bridelin.movilizer.client.android.ui.footer.NavigationListener;
import com.bridelin.movilizer.client.android.ui.header.HeaderView;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.data.BaseRecord;
import com.bridelin.movilizer.client.common.ProtocolException;

public abstract class AbstractMoveletScreen extends BaseScreen implements ActionButtonListener,
		NavigationListener {

    protected HeaderView header;
    protected FooterControl footer;
	protected boolean finished = false;
    
	public AbstractMoveletScreen(ActivityHelper act, int layoutId, AppConfig config, ErrorListener errorListener) {
		super(act, layoutId, config, errorListener);
    }

	
    @Override
    protected abstract EventData getEventData();

    /**
     * Reports only when the component is the not-supported placeholder view; any other view, or
     * null, returns without a report. The message names the record's kind and timestamp and goes
     * to reportError as a ProtocolException.
     */
    protected final void reportUnsupported(View component, BaseRecord criteria) {
        if (component==null || !(component instanceof NotSupportedScreenView) ) {
            return;
        }
        StringBuffer message = new StringBuffer();
        message.append("Encountered question type: " + criteria.getKind());
        message.append(" in MoveletID: " + criteria.getTimestamp());
        message.append(", which is not supported by this client");
        reportError(new ProtocolException((short) 293, message.toString(),
                (byte) 3));
    }
    
	/**
	 * BACK EVENT HANDLER
	 */
	@Override
	public final boolean onKeyEvent(final int keyCode) {
        // Only the back key is consumed: it returns true and runs onBackPressed, while every other
        // key returns false and is left to other handlers.
        boolean result = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            result = true;
            onBackPressed();
            break;
        }
        return result;
    }

    @Override
    public void onOkPressed() {
        if (logger != null) {
            logger.logMessage("AndroidScreen", "OK button clicked. -> Send OK");
        }
        this.hideKeyboard();
        try {
            // 240: OK event
            this.sendEvent(240, getEventData());
        } catch (Exception e) {
            onError(e);
        }
    }
 
    /**
     * Empty, so pressing the action button does nothing unless a subclass overrides this.
     */
    @Override
    public void onActionPressed() {}
    
    /**
     * BACK EVENT HANDLER
     */
    @Override
    public final void onBackPressed() {
        if (logger != null) {
            logger.logMessage("AndroidScreen", "Back button clicked. -> Send EVT_BACK");
        }
        this.hideKeyboard();
        try {
            // 241: back event
            this.sendEvent(241, (EventData)null);
        } catch (Exception e) {
            onError(e);
        }
    }
    
	@Override
	public final void sendOk() {
		sendEvent(240, getEventData());
	}
	
    @Override
    public final void sendBack() {
        sendEvent(241, (EventData)null);
    }

}
