/*
 * Shows one server validation message at a time from a shared list and steps through that list by
 * events. prepare takes the first Validation from the Vector, or leaves for emptyState when there
 * is none. Confirming a warning removes it from that same Vector and builds a fresh state over it,
 * whose prepare then shows the next entry or exits. The state is its own status record: getCode,
 * getTitle and getLevel describe the current validation, and getTimeouts lets a warning expire
 * after the delay.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.cycle.MoveletState;
import com.bridelin.movilizer.client.data.CodedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.model.Validation;
import com.bridelin.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This state displays validation values as returned from the server.
 */
public final class MoveletValidationState extends AbstractMoveletState implements State, CodedRecord
{
//---- INSTANCE ATTRIBUTES -----------------------------------------------------------------------

    private final Vector moveletList;
    private final State emptyState;
    private final State cancelState;
    /**
     * Seconds; zero or less means a warning never times out, see getTimeouts.
     */
    private final int delaySeconds;
    private final Object payload;

    /**
     * Both fields stay null until prepare finds a non-empty list. After that, getTitle, getCode,
     * getLevel and getTimeouts read them without further checks.
     */
    private StringMapper stringMapper;
    private Validation currentValidation;

//---- CONSTRUCTOR -------------------------------------------------------------------------------

    /**
     * Constructs a new instance of ControllerStateMoveletValidationState.
     * @param controller The controller for this state.
     * @param moveletList The pending validations; the first one is shown
     * @param cancelState The next state if the user cancels validation
     * @param emptyState The next state if no more validations are present
     * @param delaySeconds The delay in seconds before a warning times out
     * @param payload The payload object to include in the resulting state
     */
    public MoveletValidationState(
         final MoveletState controller,
         final Vector moveletList, final State cancelState, final State emptyState,
         final int delaySeconds, final Object payload)
    {
        super(controller);

        this.moveletList = moveletList;
        this.emptyState = emptyState;
        this.cancelState = cancelState;
        this.delaySeconds = delaySeconds;
        this.payload = payload;
    }

//---- ControllerState INTERFACE -----------------------------------------------------------------

    @Override
    public final State prepare()
    {
        State nextState;

        // A null list and an empty list are both treated as nothing left to show.
        if (moveletList == null || moveletList.size() <= 0)
        {
            nextState = emptyState;
        }
        else
        {
            nextState = this;
            stringMapper = context.getStringMapper();
            // Entries are shown in list order, and the shown one stays at index 0 until it is
            // removed.
            currentValidation = (Validation) moveletList.elementAt(0);
        }

        return nextState;
    }

    @Override
    public final Object getValue(final int ordinal)
    {
        // Custom options are looked up through the inherited cycleRegistry.
        return cycleRegistry.getCustomOption(ordinal);
    }

    @Override
    public final int getId()
    {
        return 21;
    }

    @Override
    public final State createChildState(final int eventType, final EventData dataFlag)
    {
        State eventState = this;

        switch (eventType)
        {
            case 230:
            case 240:
                // Only warnings can be confirmed; errors fall through to the cancel state
                if (currentValidation.getType() == 0)
                {
                    // This changes the Vector shared with the caller and with the new state, so
                    // the next state sees the shortened list with the following entry now at index
                    // 0.
                    moveletList.removeElement(currentValidation);
                    eventState = new MoveletValidationState(controller,
                        moveletList, cancelState, emptyState, delaySeconds, payload);
                    break;
                }
                // fall through

            case 241:
                // Reached by 241 and also by 230 or 240 on an error, because only warnings can be
                // confirmed.
                eventState = cancelState;
                break;

            case 242:
                // Event 242 finalizes the movelet and passes false.
                eventState = new FinalizedMoveletState(controller, false);
                break;

            // Any other event keeps this state unchanged.
            default:
                break;
        }

        return eventState;
    }

    @Override
    public final Integer[] getTimeouts()
    {
        // Only a warning (type 0) with a positive delay gets a timeout, in milliseconds. A
        // delaySeconds of 5 yields a single entry of 5000; an error or a delay of 0 yields null.
        return delaySeconds > 0 && currentValidation.getType() == 0
                    ? new Integer[] { new Integer(delaySeconds * 1000) }
                    : null;
    }

    @Override
    public final Boolean getRunFlag()
    {
        return Boolean.TRUE;
    }

    @Override
    public final Boolean getStopFlag()
    {
        return Boolean.TRUE;
    }

    @Override
    public final Record getStatus()
    {
        return this;
    }

    @Override
    public final String getCode()
    {
        // Each key of the validation's extras is replaced in the text through
        // StringUtils.replaceAll, with its value first passed through StringUtils.nullToEmpty.
        // Hashtable keys come in no fixed order, so if one value contains another key, the result
        // depends on that order.
        String message = currentValidation.getText();
        final Hashtable replacements = currentValidation.getExtras();
        if (replacements != null)
        {
            final Enumeration keys = replacements.keys();
            while (keys.hasMoreElements())
            {
                final String key = keys.nextElement().toString();
                final String newValue = StringUtils.nullToEmpty(replacements.get(key));
                message = StringUtils.replaceAll(message, key, newValue);
            }
        }

        return message;
    }

    @Override
    public final int getLevel()
    {
        // Type 0 is a warning and 1 is an error, matching the titles chosen in getTitle.
        return currentValidation.getType();
    }

    @Override
    public final Theme getKey()
    {
        return sessionStore.getTheme();
    }

    @Override
    public final PropertyAccessor getSpec()
    {
        return sessionStore.getPropertyAccessor();
    }

    @Override
    public final Object getExtra()
    {
        return payload;
    }

    @Override
    public final String getTitle()
    {
        final byte type = currentValidation.getType();
        final String title;

        switch (type)
        {
            case 0:
                title = stringMapper.localize("validation-warning");
                break;

            case 1:
                title = stringMapper.localize("validation-error");
                break;

            default:
                // An unknown type throws only when the app config has a logger; otherwise the
                // title falls back to the empty string.
                if (context.getAppConfig().getLogger() != null) throw new IllegalStateException("" + type);

                title = "";
        }

        return title;
    }

    @Override
    public final boolean isValid()
    {
        // Depends only on the ringtone setting, not on the validation itself.
        return context.getSettings().isRingtoneEnabled();
    }

    @Override
    public final String toString()
    {
        return "ControllerStateMoveletValidation=[_managerFactory=" + context +
            "; _currentValidation=" + currentValidation + "]";
    }
}
