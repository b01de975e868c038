/*
 * One-shot state whose prepare performs a back navigation on the QuestionControllerState that
 * built it, by returning the result of that state's goBack.
 * QuestionControllerState.buildTransition creates it for a single-screen question of type 41,
 * where it is the state to move to instead of staying on the question. It takes no part in events:
 * handleEvent returns null, and it has no timeouts or status.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.data.Record;

final class BackNavigationState implements State {
    private QuestionControllerState parent;

    BackNavigationState(QuestionControllerState parent) {
        this.parent = parent;
    }

    @Override
    public final State prepare() {
        // goBack commits the screens' MEL and sets up the transition, so this runs only when the
        // engine prepares this state.
        return parent.goBack();
    }

    @Override
    public final State handleEvent(int eventId, EventData data) {
        return null;
    }

    @Override
    public final int getId() {
        return 0;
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
        return Boolean.FALSE;
    }

    @Override
    public final Record getStatus() {
        return null;
    }

}
