/*
 * Final step before leaving a movelet step. It goes to the given next state, or to the
 * controller's back state when the next state is null. For sync types 1 to 4 and 17 to 20 it first
 * closes the controller's cycle store and wraps that target in a MenuStartSyncState. Every other
 * type passes straight through: for example, ForwardTransitionState passes 0 for a non-root
 * controller, so no sync runs.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.cycle.MoveletState;

public final class SyncMoveletState extends DefaultControllerState {
    private final byte syncType;
    private final State nextState;

    public SyncMoveletState(MoveletState controller, byte syncType,
                            State nextState) {
        super(controller);
        this.syncType = syncType;
        this.nextState = nextState;
    }

    @Override
    public final State prepare() {
        State state;
        if (nextState == null) {
            state = getBackState();
        } else {
            state = nextState;
        }
        switch (syncType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 17:
            case 18:
            case 19:
            case 20:
                // The cycle store is closed before the sync state is built, so the sync starts
                // with it closed.
                controller.getCycleStore().close();
                state = new MenuStartSyncState(context, state, syncType, null);
                break;
        }
        return state;
    }

    @Override
    public final Boolean getRunFlag() {
        return null;
    }

    @Override
    public final Boolean getStopFlag() {
        return null;
    }

    @Override
    public final String toString() {
        StringBuffer text = new StringBuffer();
        text.append("MoveletStateSync");
        text.append("=[");
        text.append("_syncType=");
        text.append((int) syncType);
        text.append("; ");
        text.append("_nextState=");
        text.append(nextState);
        text.append("]");
        return text.toString();
    }

}
