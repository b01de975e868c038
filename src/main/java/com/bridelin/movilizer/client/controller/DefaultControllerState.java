/*
 * Shared base for the states that only do work in prepare, such as FinalizedMoveletState,
 * ForwardTransitionState and SyncMoveletState. It fixes their id at 0 and gives them no child
 * states, no timeouts and no status record.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.cycle.MoveletState;

public abstract class DefaultControllerState extends AbstractMoveletState {
    protected DefaultControllerState(MoveletState controller) {
        super(controller);
    }

    @Override
    public final int getId() {
        return 0x00000000;
    }

    /**
     * These states react to no event, so no child state is ever built from one.
     */
    @Override
    public final State createChildState(int evType, EventData data) {
        return null;
    }

    @Override
    public final Integer[] getTimeouts() {
        return null;
    }

    @Override
    public final Record getStatus() {
        return null;
    }

}
