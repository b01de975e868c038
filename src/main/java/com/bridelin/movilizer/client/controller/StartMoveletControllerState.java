/*
 * Opens a movelet by its id. While the list manager reports the movelet as pending, prepare runs a
 * sync of type 18 that returns to this state, up to three times. The retry count goes up on every
 * prepare: counts 1 to 3 sync, and count 4 falls back. Once the movelet is no longer pending, it
 * is started and a QuestionControllerState runs on the result. A failure while starting is
 * reported to the error listener as error 51 with the movelet id, and control goes to the fallback
 * state. Events are ignored, and the state stays current until it is prepared.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.cycle.MoveletState;
import com.bridelin.movilizer.client.list.ListManager;

public final class StartMoveletControllerState implements State {
    private final ManagerFactory managers;
    private final State fallbackState;
    private final long moveletId;
    private final ListManager listManager;
    private int retryCount = 0;

    public StartMoveletControllerState(ManagerFactory managers,
                                       State prevState,
                                       long muid) {
        this.managers = managers;
        this.fallbackState = prevState;
        this.moveletId = muid;
        listManager = managers.getListManager();
    }

    public StartMoveletControllerState(ManagerFactory managers,
                                       State prevState,
                                       Long muid) {
        this(managers, prevState, muid.longValue());
    }

    @Override
    public final State prepare() {
        State state = this;
        ++retryCount;
        if (listManager.isPending(moveletId)) {
            if (3 < retryCount) {
                state = fallbackState;
            } else {
                // The sync returns to this same instance, so the next prepare counts another
                // attempt.
                state = new SyncState(managers, this, fallbackState, fallbackState, (byte) 18, moveletId);
            }
        } else {
            try {
                MoveletState coreState =
                        listManager.startMovelet(moveletId, fallbackState);
                state = new QuestionControllerState(coreState, false);
            } catch (Exception e) {
                managers.getErrorListener().onError(new ProtocolException((short) 51, e, (byte) 3, new Long(moveletId)));
                state = fallbackState;
            }
        }
        return state;
    }

    @Override
    public final State handleEvent(int eventId, EventData data) {
        return this;
    }

    @Override
    public final int getId() {
        return 0x00000001;
    }

    @Override
    public final Integer[] getTimeouts() {
        return null;
    }

    @Override
    public final boolean acceptsLateEvents() {
        return false;
    }

    @Override
    public final Boolean getRunFlag() {
        return Boolean.TRUE;
    }

    @Override
    public final Boolean getStopFlag() {
        return null;
    }

    @Override
    public final Record getStatus() {
        return null;
    }

    @Override
    public final String toString() {
        return "ControllerStateMenuStartMovelet";
    }

}
