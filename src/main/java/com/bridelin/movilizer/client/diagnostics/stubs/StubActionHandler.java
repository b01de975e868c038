/*
 * Implements EventDispatcher without any state: getTrackId returns 0, dispatchEvent and postEvent
 * throw a RuntimeException on every call, and postFastEvent and postDelayedEvent return at once,
 * so only those two posting methods can be called without failing.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.EventDispatcher;

/**
 * Stub action handler; immediate performs throw, posted events are ignored.
 */
public final class StubActionHandler implements EventDispatcher
{

    @Override
    public int getTrackId()
    {
        return 0;
    }

    @Override
    public void dispatchEvent(final int id, final int eventCode, final EventData data)
    {
        throw new RuntimeException("performInternal() should not be called!");
    }

    @Override
    public void postEvent(final int eventCode, final int fromId)
    {
        throw new RuntimeException("performInternal() should not be called!");
    }

    @Override
    public void postFastEvent(final int eventCode, final int fromId, final EventData data)
    {
    }

    /**
     * Like postFastEvent, the event, data and delay are dropped and nothing is scheduled.
     */
    @Override
    public void postDelayedEvent(final int eventCode, final int fromId, final EventData data, final int inMillis)
    {
    }

}
