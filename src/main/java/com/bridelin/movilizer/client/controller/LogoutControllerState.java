package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.settings.ManagerFactory;

/**
 * This state logs out through the context and continues with the next state.
 */
public final class LogoutControllerState implements State {
    private final ManagerFactory context;
    private final State next;

    /**
     * @param context context
     * @param next the next state to process
     */
    public LogoutControllerState(ManagerFactory context, State next) {
        this.context = context;
        this.next = next;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#prepare()
     */
    public final State prepare() {
        // Logout runs once, when this state is entered, and the next state follows without waiting
        // for an event.
        this.context.logout();
        return this.next;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#handleEvent(int, EventData)
     */
    public final State handleEvent(int eventId, EventData data) {
        // Events are ignored; this state only acts in prepare.
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getId()
     */
    public final int getId() {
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
     * @see State#getStatus()
     */
    public final Record getStatus() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#toString()
     */
    public final String toString() {
        // The descriptive name is returned only when the config has a logger, otherwise the
        // default object string.
        return this.context.getAppConfig().getLogger() != null ? "ControllerStateDoLogout" : super.toString();
    }
}
