/*
 * Base for the controller states that belong to one MoveletState, the per-movelet controller. The
 * constructor reads the controller's collaborators once and keeps them in protected final fields,
 * so subclasses use those fields rather than calling the controller again. The final overrides fix
 * two behaviours for every subclass: late events are refused, and the selection is the data access
 * manager's variable names. getPrevState and getBackState let subclasses pick where a movelet
 * returns to when it ends.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.cycle.MoveletState;

public abstract class AbstractMoveletState extends AbstractControllerState {
    protected final MoveletState controller;
    protected final AppConfig config;
    protected final Logger logger;
    protected final boolean debugEnabled;
    protected final DataaccessManager dataAccess;
    protected final ErrorListener settings;
    protected final CoreContext resources;
    protected final AppSettings cycleRegistry;
    protected final CustomizationManager sessionStore;

    /**
     * super runs first with the controller's context, and the inherited context is then read for
     * sessionStore. debugEnabled holds the controller's log flag as it was at construction, so a
     * later change to that flag on the controller is not seen by this state.
     */
    protected AbstractMoveletState(MoveletState controller) {
        super(controller.getContext());
        this.controller = controller;
        this.config = controller.getConfig();
        this.logger = config.getLogger();
        this.debugEnabled = controller.isLog();
        this.dataAccess = controller.getCycleStore();
        this.settings = controller.getFlow();
        this.resources = controller.getStateCache();
        this.cycleRegistry = controller.getContext().getSettings();
        this.sessionStore = context.getAuthProtocol();
    }

    /**
     * Final, so no movelet state can choose to accept late events.
     */
    @Override
    public final boolean acceptsLateEvents() {
        return false;
    }

    @Override
    protected final String[] getSelection() {
        return dataAccess.getVariableNames();
    }

    /**
     * Returns the controller's previous state. FinalizedMoveletState uses it when no back-stack
     * entry is kept.
     */
    public final State getPrevState() {
        return controller.getPrevState();
    }

    /**
     * Returns the controller's parent-next state. FinalizedMoveletState uses it when the back
     * stack is kept, and SyncMoveletState uses it when it is built with a null next state.
     */
    public final State getBackState() {
        return controller.getParentStateNext();
    }

}
