package com.bridelin.movilizer.client.android.screens;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.ScreenListener;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.EventDispatcher;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.data.Record;

/**
 * Abstract base class for all screens. Handles common housekeeping tasks.
 */
public abstract class BaseScreen extends Screen implements ScreenListener, KeyEventListener {
    /** Inflater to construct the current view. */
    protected LayoutInflater inflater;

    /** Root {@link View} of the current screen. */
    protected View rootView;

    /** {@link ErrorListener} interface to the application */
    protected final ErrorListener eventListener;

    /** {@link Logger} optional debug feature */
    protected final Logger logger;

    /** {@link StringMapper} contains localized strings */
    protected StringMapper session;

    protected final ActivityHelper host;

    private int screenId;
    private EventDispatcher coreBridge;
    private int layoutId;


    /**
     * Constructs a new instance of the class.
     *
     * @param host
     *          {@link ActivityHelper} this screen can use to access its host environment.
     * @param layoutId
     *          Integer specifying the layout to use for this screen, or -1 for none.
     * @param appConfig
     *          {@link AppConfig} providing the {@link Logger}.
     * @param eventListener
     *          {@link ErrorListener} this screen should report exceptions or error messages to.
     */
    public BaseScreen(ActivityHelper host, int layoutId, AppConfig appConfig, ErrorListener eventListener) {
        this.host = host;
        this.session = host.getStringMapper();
        this.layoutId = layoutId;
        this.logger = appConfig.getLogger();
        this.eventListener = eventListener;
        // With layoutId -1, rootView stays null and findViewOfType cannot be used. Inflating with
        // a null parent means the root element's layout parameters from the XML are not applied.
        inflater = LayoutInflater.from(this.host.getActivity());
        if (this.layoutId != -1)
            rootView = inflater.inflate(layoutId, null);
    }

    /**
     * Retrieves a sub-view with a specific id and type.<br>
     * If the view can't be found or is not of the specified type, a {@link RuntimeException} will be thrown.
     *
     * @param id
     *          The id of the view as specified in the xml.
     * @param type
     *          The type of view expected.
     * @return {@link View} of the specified type.
     */
    protected final View findViewOfType(int id, @SuppressWarnings("rawtypes") Class type) {
        // The search covers rootView only, so the id must belong to this screen's layout.
        View view = rootView.findViewById(id);

        if (view == null)
            throw new RuntimeException("Can't find View with ID " + id);
        else if (!type.isAssignableFrom(view.getClass()))
            throw new RuntimeException("The Type of the given Id isn't a " + type.getName());

        return view;
    }

    /**
     * Returns the {@link EventData} which will be used for binding.
     *
     * @return {@link EventData} which will be used for binding.
     */
    protected EventData getDataSource() {
        // Screens that return null here have no bound data. The movelet screens return themselves.
        return null;
    }

    /**
     * Wraps the given {@link Exception} in a {@link ProtocolException} and passes it to
     * {@link #reportError(ProtocolException)}.
     *
     * @param exc
     *          {@link Exception} to handle.
     */
    protected final void reportException(Exception exc) {
        // Wrapped exceptions always carry code 0.
        reportError(new ProtocolException((short) 0, exc));
    }

    /**
     * If the given {@link ErrorListener} is not <code>null</code> the given {@link ProtocolException}
     * will be passed to it.
     *
     * @param exc
     *          {@link ProtocolException} to handle.
     */
    protected final void reportError(ProtocolException exc) {
        // Without a listener, errors are silently dropped.
        if (eventListener != null)
            eventListener.onError(exc);
    }

    /**
     * Initializes the screen from its data.
     *
     * @param raw
     *          Raw screen data.
     */
    protected void bindScreen(Record raw) {
        // Do nothing.
    }

    /**
     * Handles the system key event {@link KeyEvent#KEYCODE_BACK}.
     * May be called from the presentation layer.
     *
     * @param keyCode
     *          {@link KeyEvent} code to process.
     * @return <code>True</code> if the event was handled, <code>false</code> otherwise to delegate
     *         the event
     *         back to the activity.
     */
    @Override
    public boolean onKeyEvent(int keyCode) {
        // Only back is handled by default. It sends event 241 without data, and every other key
        // returns false so the activity handles it.
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (logger != null)
                    logger.logMessage("AndroidScreen", "Back button clicked. -> Send EVT_BACK");
                dispatchEvent(241, null);
                handled = true;
                break;
            default:
                // nothing
        }

        return handled;
    }

    protected final void sendEvent(int eventId) {
        dispatchEvent(eventId, null);
    }

    /**
     * Internal method to set the id of the owner.
     *
     * @param id
     *          Integer indicating the owner.
     */
    final void setScreenId(final int id) {
        // Until this is called the screen id is 0. Every dispatched event is tagged with this id.
        screenId = id;
    }

    final void setEventDispatcher(final EventDispatcher hub) {
        // Must be set before any event is sent, or dispatchEvent throws.
        coreBridge = hub;
    }

    protected final void dispatchEvent(final int eventId, EventData value) {
        coreBridge.postFastEvent(screenId, eventId, value);
    }

    /**
     * Used for testing. Simulates an OK event from the native user interface.
     */
    public void triggerOkEvent() {
        throw new RuntimeException("__test_triggerOKEvent not implemented");
    }

    /**
     * Used for testing. Simulates a back event from the native user interface.
     */
    public void triggerBackEvent() {
        throw new RuntimeException("__test_triggerOKEvent not implemented");
    }

    /**
     * Access to the {@link Context} of the activity.
     */
    protected final Context getContext() {
        return this.host.getContext();
    }

    /**
     * Access to the {@link View} for the currently shown screen.
     */
    protected View getRootView() {
        return this.rootView;
    }

    protected final void hideKeyboard(){
        Activity activity = host.getActivity();
        InputMethodManager iMM = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when an input method is active and some view has focus,
        // since getCurrentFocus may return null.
        if(iMM.isActive() && activity.getCurrentFocus() != null) {
            iMM.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
