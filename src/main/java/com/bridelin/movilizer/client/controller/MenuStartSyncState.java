package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.list.ListManager;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.settings.ManagerFactory;

/** Control state to start a movelet synchronization upon entering the movelet menu. */
public final class MenuStartSyncState implements State
{
//---- INSTANCE ATTRIBUTES -----------------------------------------------------------------------

    private final State nextState;

    private final ManagerFactory managerFactory;
    private final ListManager syncQueue;
    private final int queueKind;

    private final int startKind;
    private final DataaccessManager params;

//---- CONSTRUCTOR -------------------------------------------------------------------------------

    /**
     * Constructs a new instance of MenuStartSyncState.
     *
     * @param managerFactory The manager factory
     * @param nextState The state to transition to after the synchronization is done (or if none is needed)
     */
    public MenuStartSyncState(final ManagerFactory managerFactory, final State nextState)
    {
        this(managerFactory, nextState, 0, null);
    }

    /**
     * Constructs a new instance of MenuStartSyncState.
     *
     * @param managerFactory The manager factory
     * @param nextState The state to transition to after the synchronization is done (or if none is needed)
     * @param syncKind The synchronization kind
     * @param syncParams The optional one-time synchronization parameters
     */
    public MenuStartSyncState(final ManagerFactory managerFactory, final State nextState,
            final int syncKind, final DataaccessManager syncParams)
    {
        this.managerFactory = managerFactory;
        this.nextState = nextState;
        this.syncQueue = managerFactory.getListManager();
        this.queueKind = syncQueue.getMode();
        this.startKind = syncKind;
        this.params = syncParams;
    }

//---- ControllerState INTERFACE -----------------------------------------------------------------

    @Override
    public final State prepare()
    {
        // Kind 49 skips the status reset and the queue handling, and is started as a plain sync
        // further below.
        if (startKind != 49)
        {
            syncQueue.resetStatus();

            switch (queueKind)
            {
                // Queue mode 4 with no explicit kind syncs the pending muid first, as type 20,
                // passing the id in the timeout argument.
                case 4:
                    if (startKind <= 0)
                    {
                        final Long nextMuid = syncQueue.getPendingMuid();
                        if (nextMuid != null)
                        {
                            // All three targets are the same state, so the sync outcome never
                            // changes where control goes next.
                            return new SyncState(managerFactory, this.nextState,
                                this.nextState, this.nextState,
                                        (byte) 20, nextMuid.longValue());
                        }
                    }
                    // fall through

                case 5:
                    return new SyncState(managerFactory, this.nextState,
                        this.nextState, this.nextState,
                                (byte) 17, false, null);

                default:
                    break;
            }
        }

        final State nextState;

        // A kind of zero or below, when no queue sync was started, goes straight to the next
        // state.
        if (startKind > 0)
        {
            nextState = new SyncState(managerFactory, this.nextState,
                this.nextState, this.nextState,
                        (byte) startKind, false, params);
        }
        else
        {
            nextState = this.nextState;
        }

        return nextState;
    }

    @Override
    public final State handleEvent(final int eventType, final EventData dataFlag)
    {
        return this;
    }

    @Override
    public final int getId()
    {
        return 1;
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
        return "ControllerStateMenuStartSync";
    }
}
