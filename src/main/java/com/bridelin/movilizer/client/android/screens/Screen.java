package com.bridelin.movilizer.client.android.screens;

import android.view.View;

import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.EventDispatcher;
import com.bridelin.movilizer.client.data.Record;

/**
 * A screen as {@link ScreenManager} and {@link ScreenFactory} see it. {@link BaseScreen} does the
 * work under its own member names; the members here forward to them, and the hooks named here
 * chain to each other, so a screen overrides whichever name it is written against.
 */
public abstract class Screen {

    /**
     * Sets the request id every event of this screen is tagged with.
     *
     * @param id
     *          the request id of the open view.
     */
    final void setRequestId(final int id) {
        setScreenId(id);
    }

    /**
     * Sets the dispatcher the events of this screen go to.
     *
     * @param dispatcher
     *          {@link EventDispatcher} of the open view.
     */
    final void setDispatcher(final EventDispatcher dispatcher) {
        setEventDispatcher(dispatcher);
    }

    /**
     * Binds the screen to its data; by default {@link #bindScreen(Record)}.
     *
     * @param data
     *          the screen data.
     */
    protected void setScreenData(final Record data) {
        bindScreen(data);
    }

    /**
     * Returns the view to show, or <code>null</code> when the screen shows none.
     *
     * @return the result of {@link #createView()}.
     */
    public final View getView() {
        return createView();
    }

    /**
     * Supplies the view of {@link #getView()}; by default the inflated root view.
     *
     * @return the view to show, or <code>null</code>.
     */
    protected View createView() {
        return getRootView();
    }

    /**
     * Closes the screen through {@link #onClose()}.
     */
    final void close() {
        onClose();
    }

    /**
     * Called when the screen is closed; by default {@link #onDestroy()}.
     */
    public void onClose() {
        onDestroy();
    }

    /**
     * Releases the screen; does nothing by default.
     */
    public void onDestroy() {
        // nothing
    }

    /**
     * Passes a new content size to {@link #onSizeChanged(Size)}.
     *
     * @param size
     *          the new content size.
     */
    public final void setContentSize(final Size size) {
        onSizeChanged(size);
    }

    /**
     * Called when the content size changes; by default {@link #onViewDimensionChanged(Size)}.
     *
     * @param size
     *          the new content size.
     */
    public void onSizeChanged(final Size size) {
        onViewDimensionChanged(size);
    }

    /**
     * Called when the content size changes; by default {@link #onStateChanged(Size)}.
     *
     * @param size
     *          the new content size.
     */
    public void onViewDimensionChanged(final Size size) {
        onStateChanged(size);
    }

    /**
     * Called when the content size changes; does nothing by default.
     *
     * @param size
     *          the new content size.
     */
    public void onStateChanged(final Size size) {
        // nothing
    }

    /**
     * Called when the activity showing the screen leaves the foreground; by default
     * {@link #onPaused()}.
     */
    public void onPause() {
        onPaused();
    }

    /**
     * Called when the activity showing the screen leaves the foreground; does nothing by default.
     */
    public void onPaused() {
        // nothing
    }

    /**
     * Called when the activity showing the screen returns to the foreground; does nothing by
     * default.
     */
    public void onResume() {
        // nothing
    }

    /**
     * Returns the value this screen sends back; by default {@link #getDataSource()}.
     *
     * @return {@link EventData} of the screen, or <code>null</code>.
     */
    protected EventData getEventData() {
        return getDataSource();
    }

    /**
     * Simulates an OK event from the native user interface (testing).
     */
    public void sendOk() {
        triggerOkEvent();
    }

    /**
     * Simulates a back event from the native user interface (testing).
     */
    public void sendBack() {
        triggerBackEvent();
    }

    /**
     * Retrieves a sub-view through {@link #findViewOfType(int, Class)}.
     *
     * @param id
     *          the id of the view.
     * @param type
     *          the type of view expected.
     * @return {@link View} of the given type.
     */
    protected final View findView(final int id, @SuppressWarnings("rawtypes") final Class type) {
        return findViewOfType(id, type);
    }

    /**
     * Sends an event without data.
     *
     * @param eventId
     *          the event to send.
     */
    protected final void sendSimpleEvent(final int eventId) {
        sendEvent(eventId);
    }

    /**
     * Sends an event with data.
     *
     * @param eventId
     *          the event to send.
     * @param value
     *          the data of the event, or <code>null</code>.
     */
    protected final void sendEvent(final int eventId, final EventData value) {
        dispatchEvent(eventId, value);
    }

    /**
     * Reports an exception to the error listener.
     *
     * @param exc
     *          the exception.
     */
    protected final void onError(final Exception exc) {
        reportException(exc);
    }

    // BaseScreen's members, which the ones above forward to.

    abstract void setScreenId(int id);

    abstract void setEventDispatcher(EventDispatcher hub);

    protected abstract void bindScreen(Record raw);

    protected abstract View getRootView();

    protected abstract EventData getDataSource();

    protected abstract View findViewOfType(int id, @SuppressWarnings("rawtypes") Class type);

    protected abstract void sendEvent(int eventId);

    protected abstract void dispatchEvent(int eventId, EventData value);

    protected abstract void reportException(Exception exc);

    /**
     * Simulates an OK event (testing).
     */
    public abstract void triggerOkEvent();

    /**
     * Simulates a back event (testing).
     */
    public abstract void triggerBackEvent();
}
