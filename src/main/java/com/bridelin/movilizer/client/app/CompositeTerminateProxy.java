package com.bridelin.movilizer.client.app;

import java.util.Stack;

/**
 * Chained lifecycle handler.
 * Notifies registered handlers in LIFO order.
 */
public final class CompositeTerminateProxy implements Lifecycle {

    /**
     * Raw Stack; the most recently added handler is notified first.
     */
    private final Stack listeners = new Stack();

    /**
     * Register lifecycle provider.
     * Providers are notified in reverse order of registration.
     * @param _exitHandler the Lifecycle provider instance
     */
    public final void add(final Lifecycle _exitHandler) {
        listeners.addElement(_exitHandler);
    }

    /**
     * Calls exit() on all registered handlers, most recently added first, and removes them.
     */
    @Override
    public final void exit() {
        // Popping empties the stack, so each handler receives at most one of exit and restart
        // and must be added again to be notified later.
        for (; !listeners.isEmpty(); ) {
            ((Lifecycle) listeners.pop()).exit();
        }
    }

    /**
     * Calls restart() on all registered handlers, most recently added first, and removes them.
     */
    @Override
    public final void restart() {
        for (; !listeners.isEmpty(); ) {
            ((Lifecycle) listeners.pop()).restart();
        }
    }
}
