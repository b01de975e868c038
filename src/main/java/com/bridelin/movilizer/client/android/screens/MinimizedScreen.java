package com.bridelin.movilizer.client.android.screens;

import android.view.View;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.Record;

/**
 * Screen of type 20: the client minimized, and the fast sync that runs meanwhile. It has no view;
 * it sends the activity to the background, and when the activity returns to the foreground it
 * sends event 255, which brings the menu back.
 */
public class MinimizedScreen extends BaseScreen {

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
    public MinimizedScreen(ActivityHelper host, AppConfig appConfig, ErrorListener eventListener) {
        super(host, -1, appConfig, eventListener);
    }

    @Override
    protected final void bindScreen(final Record raw) {
        host.getActivity().moveTaskToBack(true);
    }

    @Override
    protected final View createView() {
        return null;
    }

    @Override
    public final void onResume() {
        sendEvent(255);
    }
}
