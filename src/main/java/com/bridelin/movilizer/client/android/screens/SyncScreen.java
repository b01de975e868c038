/*
 * Shows the current sync status as an icon and a text; the only footer button is a back button
 * labelled as cancel. bindScreen fills the views from a NamedRecord. The footer button and the
 * back key both go to onBackPressed, which sends event 242, and OK does nothing.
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
import com.bridelin.movilizer.client.data.NamedRecord;
import com.bridelin.movilizer.client.data.Record;

/**
 * Screen showing the sync status with its icon and a cancel button.
 */
public class SyncScreen extends BaseScreen implements NavigationListener {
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
    public SyncScreen(ActivityHelper host, AppConfig appConfig, ErrorListener eventListener) {
        super(host, R.layout.sync_screen, appConfig, eventListener);
    }

    @Override
    public final void onStateChanged(Size currentState) {
        // nothing
    }

    @Override
    protected final void bindScreen(final Record raw) {
        // The record must be a NamedRecord; any other type fails this cast.
        NamedRecord source = (NamedRecord) raw;

        // Header
        ViewStyles.setupHeaderBar(rootView, raw, R.id.SyncScreenHeaderBar);

        LinearLayout rootLayout = (LinearLayout) findViewOfType(R.id.SyncScreen, LinearLayout.class);
        ViewStyles.applyBackground(source.getKey().getGradient1(), rootLayout);

        ImageView syncIconImageView = (ImageView) findViewOfType(R.id.SyncScreenSyncIcon, ImageView.class);
        // getSelection() is cast directly, so it must return a Bitmap or null.
        syncIconImageView.setImageBitmap((Bitmap) source.getSelection());


        TextView view = (TextView) findViewOfType(R.id.SyncScreenSyncStatusTextView, TextView.class);
        view.setText(source.getName());
        ViewStyles.styleTextFromSettings(view, BytePair.DEFAULT, (byte) 2, raw.getKey());

        footerBar = (FooterBar) findViewOfType(R.id.SyncScreenFooterBar, FooterBar.class);
        footerBar.setNavigationListener(this);
        // The back slot is labelled with the localized command-cancel string instead of
        // command-back, and it is the only footer button added.
        footerBar.setBackButton(session.localize("command-cancel"),
                (Bitmap) raw.getSpec().getBackIcon(false), (Bitmap) raw.getSpec().getBackIcon(true));
        ViewStyles.setupFooterBar(source.getKey(), footerBar);
    }

    @Override
    public final boolean onKeyEvent(int keyCode) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key is routed through onBackPressed, so it sends 242 rather than the
                // 241 that BaseScreen would dispatch.
                onBackPressed();
                handled = true;
                break;

            default:
                // nothing
        }
        return handled;
    }

    @Override
    public final void onOkPressed() {
        // NOTHING
    }

    @Override
    public final void onBackPressed() {
        if (logger != null)
            logger.logMessage("AndroidScreen", "Back button clicked. -> Send EVT_BACK");
        // Sent with no data. The id differs from the 241 that BaseScreen and OptionsScreen
        // dispatch for back.
        sendEvent(242);
    }

    @Override
    public final void onDestroy() {
        // nothing
    }
}
