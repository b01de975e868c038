package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.data.Record;

/**
 * State that hands a stored event to the next state when prepared.
 */
public final class DeferredControllerState implements State {
    /**
     * State that replays one stored event on the next state during prepare.
     */
    private final State next;
    private final int index;
    private final EventData event;

    /**
     * @param next the State to continue with
     * @param index the event id passed to the next state
     * @param event the EventData associated with this event
     */
    public DeferredControllerState(State next, int index,
            EventData event) {
        this.next = next;
        this.index = index;
        this.event = event;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#prepare()
     */
    public final State prepare() {
        // The event reaches the next state only when this state is prepared, and the state that
        // returns replaces this one.
        return this.next.handleEvent(this.index, this.event);
    }

    /**
     * {@inheritDoc}
     *
     * @see State#handleEvent(int, EventData)
     */
    public final State handleEvent(int eventId, EventData data) {
        // Events arriving before prepare are ignored; returning this keeps the state unchanged.
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getId()
     */
    public final int getId() {
        // Id 0, null timeouts and null status are the same values the other pass-through states
        // here return.
        return 0;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getTimeouts()
     */
    public final Integer[] getTimeouts() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#acceptsLateEvents()
     */
    public final boolean acceptsLateEvents() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getRunFlag()
     */
    public final Boolean getRunFlag() {
        return Boolean.TRUE;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getStopFlag()
     */
    public final Boolean getStopFlag() {
        return Boolean.TRUE;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#toString()
     */
    public final String toString() {
        return super.toString();
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getStatus()
     */
    public final Record getStatus() {
        return null;
    }
}
