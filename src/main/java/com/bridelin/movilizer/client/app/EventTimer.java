package com.bridelin.movilizer.client.app;

import com.bridelin.movilizer.client.common.Logger;

/**
 * Scheduled event trigger.
 * Wakes up after a defined period of time and delegates an event to the handler.
 */
public final class EventTimer implements Runnable {

    private final long delayMillis;
    private int remainingTicks;
    private final EventData eventData;
    private volatile boolean running = true;
    private final Logger logger;
    private final EventDispatcher handler;
    private final int trackId;
    private final int eventId;
    private Thread thread = null;
    private Exception creationError;

    /**
     * Instantiates an event timer and starts its thread.
     * @param _trackID    the id of the track that is assigned to the current state
     * @param _handler    the event handler
     * @param _millis     the timeout in milli seconds or 0
     * @param _dispatchID the event id
     * @param _eventData  the event data value or null
     * @param _logger     the logger or null
     */
    public EventTimer(final int _trackID, final EventDispatcher _handler, final int _millis, final int _dispatchID, final EventData _eventData, final Logger _logger) {
        logger = _logger;
        handler = _handler;

        // long delays are slept in one second ticks so that cancellation is checked in between
        if (_millis > 2000) {
            delayMillis = 1000;
            // Example: 5500 ms gives five 1000 ms ticks, so the sub-second remainder is not slept;
            // 2000 ms or less is one single sleep.
            remainingTicks = _millis / 1000;
        } else {
            delayMillis = _millis;
            remainingTicks = 1;
        }

        trackId = _trackID;
        eventId = _dispatchID;
        eventData = _eventData;

        if (logger != null) {
            // records where the timer was created, logged if the timer fails
            try {
                // Creating the exception captures the constructing thread's stack, which run()
                // logs next to any failure.
                throw new Exception("EventTimer(trackID=" + _trackID + ",handler=" + _handler + ",time=" + _millis + ",event=" + _dispatchID + ",data=" + _eventData + ",debug=" + _logger + ")");
            } catch (final Exception ex) {
                creationError = ex;
            }
        }

        thread = new Thread(this);
        // The thread starts from the constructor, so the timer runs as soon as it exists.
        thread.start();   // Start the timer thread
    }

    /**
     * Stop thread execution.
     */
    final void cancel() {
        // running is volatile, so the timer thread sees the change at its next check.
        running = false;
    }

    /**
     * Handle timeout or event delivery.
     */
    @Override
    public final void run() {
        try {
            // A delay of 0 or less skips sleeping and delivers at once on the timer thread.
            if (delayMillis > 0) {
                try {
                    while (remainingTicks > 0) {
                        if (!running) {

                            return;
                        }
                        remainingTicks--;

                        Thread.sleep(delayMillis);
                    }
                } catch (java.lang.InterruptedException _displayError) {

                    // An interrupt ends the timer without delivering the event.
                    return;
                }
            }

            // the timer may have been cancelled during the last tick
            if (running) {
                // Without data the event goes through postEvent, with data through dispatchEvent.
                if (eventData == null) {
                    handler.postEvent(trackId, eventId);
                } else {
                    handler.dispatchEvent(trackId, eventId, eventData);
                }
            }
        } catch (final Exception _abortRuntime) {
            if (logger != null) {
                logger.logException("EventTimer", _abortRuntime);
                if (creationError != null) {
                    logger.logException("EventTimer", creationError);
                }
            }
        }
    }

}
