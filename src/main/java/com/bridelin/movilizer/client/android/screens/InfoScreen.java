/*
 * Lists a text record as a header line followed by label and value rows, styled from the record's
 * key, with a footer bar that offers only a back button. The footer's back button and the hardware
 * back key both end in onBackPressed, which logs when a logger is set and sends event 241. OK does
 * nothing. setScreenData must run before the footer can report presses, because that is where this
 * screen registers as the footer's navigation listener.
 */
package com.bridelin.movilizer.client.android.screens;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.footer.NavigationListener;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.TextRecord;
import com.bridelin.util.StringUtils;

public class InfoScreen extends BaseScreen implements NavigationListener {

	private FooterBar footerBar;

	public InfoScreen(ActivityHelper appUtil, AppConfig appConfig, ErrorListener eventListener) {
		super(appUtil, R.layout.info_screen, appConfig, eventListener);
	}

	@Override
	public final void onSizeChanged(final Size size) {
		// do nothing
	}

	@Override
    protected final void setScreenData(Record data) {
	    // Any record that is not a TextRecord fails here with a ClassCastException.
	    TextRecord record = (TextRecord)data;
        ViewStyles.setupHeaderBar(this.rootView, data, R.id.InfoScreenHeaderBar);
        // let control fill the whole "background" 
        final LinearLayout layout = (LinearLayout) this.findView(R.id.InfoScreen, LinearLayout.class);
        ViewStyles.applyBackground(data.getKey().getGradient1(), layout);

        final LinearLayout contentLayout = (LinearLayout) this.findView(R.id.InfoScreenContentLayout, LinearLayout.class);

        TextView headerView = new TextView(this.getContext());
        ViewStyles.styleTextView(headerView, record.getKey());
        ViewStyles.applyTextStyle(headerView, new BytePair((byte) 1, (byte) 1));
        headerView.setText(record.getHeader());
        contentLayout.addView(headerView);
        
        // Each column index gives one row: getText(i) is the label and getHint(i) is the value
        // shown beside it.
        int columnCount = record.getColumnCount();
        for (int i = 0; i < columnCount; ++i) {
            // A row is inflated for every index but attached only if it passes the check below;
            // skipped rows are discarded.
            View itemLayout = this.inflater.inflate(R.layout.info_screen_item, null);

            // try to prevent "empty" values
            if (!StringUtils.isBlank(record.getHint(i)) && !record.getText(i).contains("Memory")) {
                TextView labelView = (TextView) itemLayout.findViewById(R.id.InfoScreenItemLabel);
                labelView.setText(record.getText(i));
                ViewStyles.styleTextView(labelView, record.getKey());
                ViewStyles.applyTextStyle(labelView, new BytePair((byte) 1, (byte) 1));
                TextView textView = (TextView) itemLayout.findViewById(R.id.InfoScreenItemText);
                textView.setText(record.getHint(i) );
                ViewStyles.styleTextDefault(textView, BytePair.DEFAULT, record.getKey());
                contentLayout.addView(itemLayout);
            }
        }
        footerBar = (FooterBar) this.findView(R.id.InfoScreenFooterBar, FooterBar.class);
        footerBar.setNavigationListener(this);
        // The back button gets the localized label plus two icons from the record's spec,
        // requested once with false and once with true.
        footerBar.setBackButton(session.localize("command-back"), (Bitmap) data.getSpec().getBackIcon(false), (Bitmap) data.getSpec().getBackIcon(true));
        ViewStyles.setupFooterBar(record.getKey(), footerBar);
    }

	@Override
	public final boolean onKeyEvent(final int keyCode) {
		// Back is consumed and handled the same way as the footer's back button; other keys return
		// false.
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
	public final void onOkPressed() {
		// no action
    }

    @Override
	public final void onBackPressed() {
        if (logger != null) {
            logger.logMessage("AndroidScreen", "Back button clicked. -> Send EVT_BACK");
        }
        this.sendSimpleEvent(241);
	}
	
    @Override
    public final void onClose() {
        // do nothing
    }

}
