/*
 * Drives one synchronization run through repeated prepare calls. The first prepare starts the sync
 * manager with the mode, timeout and parameters, and later calls poll it. Once the manager is
 * idle, prepare picks newMoveletsState when conflicts were counted, cancelState when the state is
 * 276, and noChangeState otherwise, wrapping that choice in a SyncDoneState unless the mode skips
 * the done screen. Events never leave the state directly: each returns a copy that keeps the
 * targets and the firstRun flag, and may cancel the manager or clear the fast-network flag. Mode 0
 * starts nothing and goes straight to noChangeState.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.data.NamedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.sync.SyncManager;

/**
 * This state maintains an ongoing synchronization process.
 */
public final class SyncState implements State, NamedRecord
{
//---- INSTANCE ATTRIBUTES -----------------------------------------------------------------------

    private final State newMoveletsState;
    private final State noChangeState;
    private final State cancelState;

    private final ManagerFactory managerFactory;
    private final CustomizationManager statusProvider;
    private final StringMapper strings;
    private final SyncManager syncEngine;
    private final StringResolver settings2;
    private final AppSettings stateSource;

    /**
     * The sync type handed to the manager; 0 means no sync is run, see prepare.
     */
    private final byte mode;
    /**
     * Passed to SyncManager.start; only the public timeout constructor supplies it, and the other
     * constructors use 0.
     */
    private final long timeout;
    private final DataaccessManager syncParams;
    private final boolean fastMode;
    /**
     * Set false after the first start, so later prepare calls poll instead of starting again.
     */
    private boolean firstRun;
    private final boolean wrapDone;

    private int lastStatus = 0;

//---- CONSTRUCTOR -------------------------------------------------------------------------------

    /*
     * Constructs a new instance of the screen shown during synchronization.
     */
    public SyncState(
        final ManagerFactory managerFactory, final State newMoveletsState,
        final State noChangeState, final State cancelState,
        final byte mode, final long timeout)
    {
        // This form never uses fast network or extra parameters.
        this(managerFactory, newMoveletsState, noChangeState, cancelState, mode, false, timeout, null);
    }

    /*
     * Constructs a new instance of the screen shown during synchronization.
     */
    private SyncState(
        final ManagerFactory factory, final State newMoveletsState,
        final State noChangeState, final State cancelState,
        final byte syncType, final boolean fastNetwork, final long timeout, final DataaccessManager syncParams)
    {
        this.managerFactory     = factory;
        this.stateSource        = factory.getSettings();
        this.statusProvider     = factory.getAuthProtocol();
        this.strings            = factory.getStringMapper();
        this.settings2          = factory.getValueSource();
        this.syncEngine         = factory.getSyncEngine();
        this.newMoveletsState   = newMoveletsState;
        this.noChangeState      = noChangeState;
        this.cancelState        = cancelState;
        this.firstRun           = true;
        this.fastMode           = fastNetwork;
        this.mode               = syncType;
        this.timeout            = timeout;
        this.syncParams         = syncParams;

        // These sync types are not followed by the sync done screen
        switch (syncType)
        {
            case 17:
            case 18:
            case 19:
            case 20:
            case 49:
                this.wrapDone = false;
                break;

            default:
                this.wrapDone = true;
        }
    }

    public SyncState(
        final ManagerFactory factory, final State newMoveletsState,
        final State noChangeState, final State cancelState,
        final byte syncType, final boolean fastNetwork, final DataaccessManager syncParams)
    {
        // This form always starts with a timeout of 0.
        this(factory, newMoveletsState, noChangeState, cancelState, syncType, fastNetwork, 0L, syncParams);
    }

    /**
     * Each event builds a new instance through this copy. It keeps the targets, the firstRun flag
     * and the last sampled status, and only the fast-network flag can change.
     */
    private SyncState(final SyncState stateMemento, final boolean fastNetwork)
    {
        this.managerFactory     = stateMemento.managerFactory;
        this.stateSource        = stateMemento.stateSource;
        this.statusProvider     = stateMemento.statusProvider;
        this.strings            = stateMemento.strings;
        this.settings2          = stateMemento.settings2;
        this.syncEngine         = stateMemento.syncEngine;
        this.newMoveletsState   = stateMemento.newMoveletsState;
        this.noChangeState      = stateMemento.noChangeState;
        this.cancelState        = stateMemento.cancelState;
        // Copying firstRun means a copy taken after the first prepare does not call start again.
        this.firstRun           = stateMemento.firstRun;
        this.wrapDone           = stateMemento.wrapDone;
        this.fastMode           = fastNetwork;
        this.mode               = stateMemento.mode;
        this.timeout            = stateMemento.timeout;
        this.syncParams         = stateMemento.syncParams;
        this.lastStatus         = stateMemento.lastStatus;
    }

//---- ControllerState INTERFACE -----------------------------------------------------------------

    @Override
    public final State prepare()
    {
        State nextState;

        // With mode 0 nothing is started, and no done screen is shown even though wrapDone is true
        // for that mode.
        if (mode == 0)
        {
            nextState = noChangeState;
        }
        else
        {
            nextState = this;

            // The manager's monitor is held across start, and across the idle check together with
            // the reads of conflict count and state.
            synchronized (syncEngine)
            {
                if (firstRun)
                {
                    // After starting, this state is returned, so the next prepare begins polling.
                    syncEngine.start(mode, timeout, syncParams);
                    firstRun = false;
                }
                else if (syncEngine.isIdle())
                {
                    // Sync is done
                    if (syncEngine.getConflictCount() > 0)
                    {
                        // Conflicts take precedence: a run with conflicts goes to newMoveletsState
                        // even when the state is 276.
                        nextState = newMoveletsState;
                    }
                    else if (syncEngine.getState() == 276)
                    {
                        nextState = cancelState;
                    }
                    else
                    {
                        nextState = noChangeState;
                    }

                    if (wrapDone)
                    {
                        // fastMode is passed as finishAfterDelay, so a fast run skips the done
                        // screen's confirmation and moves on to the chosen target at once.
                        nextState = new SyncDoneState(managerFactory, nextState, fastMode);
                    }

                    // Returning here skips the lastStatus sample below.
                    return nextState;
                }
            }

            // The status is sampled after the idle check; a finished sync is judged by the
            // status read when the manager reports idle.
            lastStatus = syncEngine.getState();
        }

        return nextState;
    }

    @Override
    public final State handleEvent(final int eventType, final EventData eventData)
    {
        SyncState nextState;

        switch (eventType)
        {
            // Cancelling only asks the manager to stop. The copy stays on this state, and the
            // outcome is still decided by a later prepare once the manager is idle.
            case 242:
                // Tell the SyncManager to leave its polling loop
                syncEngine.requestCancel();
                // fall through

            default:
                // Each event yields a fresh copy even when nothing changes, keeping fastMode as it
                // was.
                nextState = new SyncState(this, fastMode);
                break;

            // Case order does not matter to the switch: 255 is matched even though it follows
            // default. It clears the fast-network flag, which also changes getId from 20 to 4.
            case 255:
                nextState = new SyncState(this, false);
        }

        return nextState;
    }

    @Override
    public final Object getValue(final int ordinal)
    {
        return stateSource.getCustomOption(ordinal);
    }

    @Override
    public final int getId()
    {
        return fastMode ? 20 : 4;
    }

    @Override
    public final Integer[] getTimeouts()
    {
        // Asks for one timeout of 500, or 20 when the app config uses mock time.
        return managerFactory.getAppConfig().isMockTime()
                ? new Integer[] { new Integer(20) }
                : new Integer[] { new Integer(500) };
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
        return this;
    }

    @Override
    public final Object getSelection()
    {
        // A fixed icon, 450, is shown throughout the run, whatever the manager's state.
        return statusProvider.getIcon((short) 450);
    }

    @Override
    public final String getName()
    {
        // The status text is read from the manager on each call, so it follows the running sync.
        return syncEngine.getStatusText();
    }

    @Override
    public final Theme getKey()
    {
        return statusProvider.getTheme();
    }

    @Override
    public final PropertyAccessor getSpec()
    {
        return statusProvider.getPropertyAccessor();
    }

    @Override
    public final Object getExtra()
    {
        return statusProvider.isReady()
                ? statusProvider.getIcon((short) 54)
                : null;
    }

    @Override
    public final String getTitle()
    {
        return strings.localize("sync-title");
    }

    @Override
    public final boolean isValid()
    {
        return false;
    }

    @Override
    public final String toString()
    {
        return "ControllerStateSync=[_managerFactory=" + managerFactory +
            ";_targetStateNewMovelets=" + newMoveletsState +
            "; _targetStateNoChange=" + noChangeState +
            "; _targetStateCancel=" + cancelState + "]";
    }
}
