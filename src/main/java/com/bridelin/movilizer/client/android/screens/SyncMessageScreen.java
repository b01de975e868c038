/*
 * Shows a sync message made of a text, a list of labels and an icon, with only an OK button in the
 * footer. bindScreen fills the views from an IndexedRecord. The footer's OK button and the back
 * key both end in onOkPressed, which sends event 240, while onBackPressed does nothing.
 */
package com.bridelin.movilizer.client.android.screens;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.footer.NavigationListener;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.IndexedRecord;
import com.bridelin.movilizer.client.data.Record;

/**
 * Screen showing a sync message with its icon and an OK button.
 */
public class SyncMessageScreen extends BaseScreen implements NavigationListener {
    private FooterBar footerBar;

    /**
     * Constructs a new instance of the class.
     *
     * @param host
     *          {@link ActivityHelper} this screen can use to access its host environment.
     * @param appConfig
     *          {@link AppConfig} providing the logger.
     * @param eventListener
     *          {@link ErrorListener} this screen should report exceptions or error messages to.
     */
    public SyncMessageScreen(ActivityHelper host, AppConfig appConfig, ErrorListener eventListener) {
        super(host, R.layout.sync_message_screen, appConfig, eventListener);
    }

    @Override
    public final void onStateChanged(Size currentState) {
        // nothing
    }

    @Override
    protected final void bindScreen(final Record raw) {
        // The record must be an IndexedRecord; any other type fails this cast.
        IndexedRecord source = (IndexedRecord) raw;
        // Header
        ViewStyles.setupHeaderBar(rootView, raw, R.id.SyncMessageScreenHeaderBar);

        LinearLayout rootLayout = (LinearLayout) findViewOfType(R.id.SyncMessageScreen, LinearLayout.class);
        ViewStyles.applyBackground(raw.getKey().getGradient1(), rootLayout);

        // The text is followed by a blank line and then one line per label, for getIndex() labels.
        // For example, text "Done" with labels "A" and "B" gives "Done\n\nA\nB\n". A count of zero
        // leaves just the text and the blank line.
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(source.getText() + "\n\n");
        int size = source.getIndex();
        for (int i = 0; i < size; i++) {
            strBuffer.append(source.getLabel(i) + "\n");
        }

        ImageView syncIconImageView = (ImageView) findViewOfType(R.id.SyncMessageScreenSyncIcon, ImageView.class);
        // The record's getRaw() value is cast directly, so it must be a Bitmap or null.
        syncIconImageView.setImageBitmap((Bitmap) source.getRaw());

        TextView view = (TextView) findViewOfType(R.id.SyncMessageScreenTextView, TextView.class);
        view.setText(strBuffer.toString());
        ViewStyles.styleTextFromSettings(view, BytePair.DEFAULT, (byte) 2, raw.getKey());

        footerBar = (FooterBar) findViewOfType(R.id.SyncMessageScreenFooterBar, FooterBar.class);
        footerBar.setNavigationListener(this);
        // Only an OK button is added to the footer.
        footerBar.setOkButton(session.localize("command-ok"), (Bitmap) raw.getSpec().getOkIcon(false),
                (Bitmap) raw.getSpec().getOkIcon(true));

        ViewStyles.setupFooterBar(source.getKey(), footerBar);
    }

    @Override
    public final boolean onKeyEvent(int keyCode) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key is treated as OK and sends event 240 rather than BaseScreen's back
                // event 241.
                onOkPressed();
                handled = true;
                break;

            default:
                // nothing
        }
        return handled;
    }

    @Override
    public final void onOkPressed() {
        if (logger != null)
            logger.logMessage("AndroidScreen", "OK button clicked. -> Send EVT_OK");
        // sendEvent dispatches with no data, so the event carries no payload.
        sendEvent(240);
    }

    @Override
    public final void onBackPressed() {
        // nothing
    }

    @Override
    public final void onDestroy() {
        // nothing
    }
}
