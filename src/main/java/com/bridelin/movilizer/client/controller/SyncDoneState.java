/*
 * Shows the outcome of a finished synchronization and waits to be dismissed. prepare samples the
 * sync manager's final state and conflict count into fields. It then returns doneState at once
 * when finishAfter is set, or stays on this state until event 240 or 241. As its own
 * IndexedRecord, it exposes a status icon chosen from the sampled state, the manager's status
 * text, and the manager's warning list as indexed labels.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.IndexedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.sync.SyncManager;

import java.util.Vector;

/**
 * This state marks the end of the synchronization process proper. It displays the fact
 * that the synchronization was deemed complete and the results.
 * */
public final class SyncDoneState implements State, IndexedRecord
{
//---- INSTANCE ATTRIBUTES -----------------------------------------------------------------------

    private final State doneState;
    /**
     * When true, prepare skips the screen and returns doneState directly.
     */
    private final boolean finishAfter;

    private final SyncManager syncEngine;
    private final AppSettings settings;
    private final CustomizationManager statusProvider;
    private final StringMapper strings;

    /**
     * Both fields are filled by prepare. numMoveletsSynced stays -1 until then, which keeps
     * isValid false.
     */
    private int status = 0;
    private int numMoveletsSynced = -1;

//---- CONSTRUCTOR -------------------------------------------------------------------------------

    /**
     * Constructs a new instance of the screen shown after synchronizing.
     * @param managerFactory The manager factory
     * @param doneState The return state once the confirmation is dismissed
     * @param finishAfterDelay Whether to move on to the done state right away
     *    (else wait for the next event)
     */
    public SyncDoneState(final ManagerFactory managerFactory, final State doneState,
            final boolean finishAfterDelay)
    {
        this.settings           = managerFactory.getSettings();
        this.statusProvider     = managerFactory.getAuthProtocol();
        this.strings            = managerFactory.getStringMapper();
        this.syncEngine         = managerFactory.getSyncEngine();

        this.doneState    = doneState;
        this.finishAfter = finishAfterDelay;
    }


//---- ControllerState INTERFACE -----------------------------------------------------------------

    @Override
    public final State prepare()
    {
        final State nextState;

        // The values are read once here, so later changes in the manager do not alter the icon or
        // isValid.
        status = syncEngine.getState();
        numMoveletsSynced = syncEngine.getConflictCount();
        if (finishAfter)
        {
            nextState = doneState;
        }
        else
        {
            nextState = this;
        }

        return nextState;
    }

    @Override
    public final State handleEvent(final int eventType, final EventData eventData)
    {
        final State nextState;

        switch (eventType)
        {
            case 240:
            case 241:
                // Both dismissal events go to doneState; any other event keeps the screen.
                nextState = doneState;
                break;

            default:
                nextState = this;
        }

        return nextState;
    }

    @Override
    public final Object getValue(final int ordinal)
    {
        return settings.getCustomOption(ordinal);
    }

    @Override
    public final int getId()
    {
        return 5;
    }

    @Override
    public final String getLabel(final int index)
    {
        // The index runs from 0 to getIndex() - 1 over the manager's warnings Vector, which is
        // read anew on each call.
        return (String) syncEngine.getWarnings().elementAt(index);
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
        return this;
    }

    @Override
    public final Object getRaw()
    {
        // This local shadows the status field, hence the explicit this.status in the switch.
        final short status;

        // Picture depending on the final sync status
        switch (this.status)
        {
            case 266:
                status = 451;
                break;

            case 276:
                status = 454;
                break;

            case 799:
            case 800:
                status = 453;
                break;

            // Any state other than 266, 276, 799 and 800, including the initial 0, maps to icon
            // 452. States 799 and 800 share icon 453.
            default:
                status = 452;
                break;
        }

        return statusProvider.getIcon(status);
    }

    @Override
    public final String getText()
    {
        return syncEngine.getStatusText();
    }

    @Override
    public final int getIndex()
    {
        final Vector warnings = syncEngine.getWarnings();
        // A null warning list counts as zero labels.
        return warnings == null ? 0 : warnings.size();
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
        // Icon 54 is offered only once the customization manager reports ready; otherwise there is
        // no extra.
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
        // True only when the ringtone is enabled and prepare counted at least one conflict. A
        // count of 3 gives true, while 0 or the initial -1 gives false.
        return settings.isRingtoneEnabled() && numMoveletsSynced > 0;
    }

    @Override
    public final String toString()
    {
        return "ControllerStateSyncDone=[_syncManager=" + syncEngine + " _status=" + status +
            "; _numMoveletsSynced=" + numMoveletsSynced + "]";
    }
}
