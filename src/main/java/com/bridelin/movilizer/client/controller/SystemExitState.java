package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.settings.ManagerFactory;

/** This coded "state" represents an exit from the Movilizer application. */
public final class SystemExitState implements State
{
//---- INSTANCE ATTRIBUTES -----------------------------------------------------------------------

    private final int exitCode;
    private ManagerFactory managerFactory;

//---- CONSTRUCTOR -------------------------------------------------------------------------------

    /** Construct a new SystemExitState. */
    public SystemExitState(final int exitCode, final ManagerFactory managerFactory)
    {
        this.exitCode = exitCode;
        this.managerFactory = managerFactory;
    }

//---- ControllerState INTERFACE -----------------------------------------------------------------

    @Override
    public final State prepare()
    {
        // The terminate handlers are told first (the last one is the activity, whose exit()
        // finishes it), then the factory releases its own session.
        managerFactory.getErrorDelegate().exit();
        managerFactory.exit();

        // Null is returned as the next state, both here and from handleEvent, so no further state
        // follows this one.
        return null;
    }

    @Override
    public final State handleEvent(final int eventType, final EventData dataFlag)
    {
        return null;
    }

    @Override
    public final int getId()
    {
        return 0;
    }

    @Override
    public final Integer[] getTimeouts()
    {
        return null;
    }

    @Override
    public final boolean acceptsLateEvents()
    {
        return false;
    }

    @Override
    public final Boolean getRunFlag()
    {
        return Boolean.FALSE;
    }

    @Override
    public final Boolean getStopFlag()
    {
        return Boolean.FALSE;
    }

    @Override
    public final Record getStatus()
    {
        return null;
    }

    @Override
    public final String toString()
    {
        return "ControllerStateSystemExit" + exitCode;
    }
}
