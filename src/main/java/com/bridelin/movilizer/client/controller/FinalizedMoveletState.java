/*
 * Ends a movelet and picks the state that follows it. With the back stack, a root controller
 * persists its state, or a child controller registers itself with its parent, and the movelet then
 * returns to the back state. Without the back stack it returns to the previous state. In both
 * cases it cleans up the list entries, closes data access and, for the root controller, routes the
 * result through SyncMoveletState.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.cycle.MoveletState;
import com.bridelin.movilizer.client.list.ListManager;

public final class FinalizedMoveletState extends DefaultControllerState {
    private final boolean useBackStack;

    public FinalizedMoveletState(MoveletState controller, boolean useBackStack) {
        super(controller);
        this.useBackStack = useBackStack;
    }

    /**
     * The back-stack work: without a parent, the controller persists its own state; with a parent,
     * it is added as the parent's child state. When useBackStack is false, neither step runs.
     */
    @Override
    public final State prepare() {
        try {
            MoveletState parent = controller.getParent();
            if (null == parent) {
                if (useBackStack) {
                    controller.persistState();
                }
            } else if (useBackStack) {
                parent.addChildState(controller);
            }
            State nextState;
            if (useBackStack) {
                nextState = getBackState();
            } else {
                nextState = getPrevState();
            }

            // The movelet is read before dataAccess.close(). An entry is expired only when the
            // movelet's max count is non-zero, but the opened-movelet entry is always popped.
            ListManager listManager = context.getListManager();
            Movelet movelet = dataAccess.getMovelet();
            if (null != movelet &&
                0 != movelet.getMaxCount()) {
                long muid = movelet.getMuid();
                listManager.expire(new Long(muid));
            }
            listManager.popOpenedMovelet(new Long(movelet.getMuid()));
            dataAccess.close();
            // A root controller's reply state, if set (for example a StartMoveletControllerState),
            // replaces the normal next state. The pending sync type is taken here, so
            // SyncMoveletState can start a sync before moving on.
            if (controller.isRoot()) {
                State target = controller.getReplyStateValue() == null ? nextState : controller.getReplyStateValue();
                nextState = new SyncMoveletState(controller, controller.takePendingType(), target);
            }
            return nextState;
        } catch (Exception e) {
            throw new ProtocolException((short) 266, this, e);
        }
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
    public final String toString() {
        StringBuffer text = new StringBuffer();
        text.append("MoveletStateFinalized");
        text.append("=[");
        text.append("_dataAccessManager=");
        text.append(dataAccess);
        text.append("]");
        return text.toString();
    }
}
