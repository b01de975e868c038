/*
 * State held while the application is minimized. prepare keeps it current, and it asks for one
 * timeout of the settings' minimized interval while accepting late events. Event 230 returns to
 * the fallback state, through a SyncState of type 1 first when auto-save is on. Event 255 returns
 * to it directly. Every other event is passed to the fallback state's own handleEvent, and
 * whatever that returns becomes the next state.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.settings.ManagerFactory;

public final class MinimizedControllerState implements State {
    private final ManagerFactory context;
    private final State fallbackState;

    public MinimizedControllerState(ManagerFactory manager, State fallbackState) {
        this.context = manager;
        this.fallbackState = fallbackState;
    }

    @Override
    public final State prepare() {
        return this;
    }

    @Override
    public final State handleEvent(int eventId, EventData data) {
        State nextState;
        switch (eventId) {
            case 230:
                // With auto-save, SyncState gets the fallback as its next state and this state as
                // another argument, so the sync runs before control returns to the fallback.
                nextState = context.getAppConfig().isAutoSave() ?
                            new SyncState(context, fallbackState, this, fallbackState, (byte)1, true, null) :
                            fallbackState;
                break;
            case 255:
                nextState = fallbackState;
                break;
            default:
                // The fallback state chooses the result, so other events behave as though the
                // fallback state received them, even while minimized.
                nextState = fallbackState.handleEvent(eventId, data);
        }
        return nextState;
    }

    @Override
    public final int getId() {
        return 20;
    }

    @Override
    public final Integer[] getTimeouts() {
        // The only timeout is the settings' minimized interval.
        return new Integer[]{new Integer((int) context.getSettings().getMinimizedInterval())};
    }

    @Override
    public final boolean acceptsLateEvents() {
        return true;
    }

    @Override
    public final Boolean getRunFlag() {
        return Boolean.FALSE;
    }

    @Override
    public final Boolean getStopFlag() {
        return Boolean.FALSE;
    }

    @Override
    public final Record getStatus() {
        return null;
    }

    @Override
    public final String toString() {
        return "ControllerStateMinimized=[]";
    }

}
