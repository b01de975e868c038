package com.bridelin.movilizer.client.app;

import com.bridelin.movilizer.client.data.ErrorInfo;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.core.store.RecordStore;

/**
 * Controller state machine.
 * Moves between State objects, opens their views through the screen manager, runs their timeouts and reports errors.
 * @see AppConfig
 * @see ErrorListener
 * @see Lifecycle
 * @see State
 */
public final class AppController implements EventDispatcher {

    private final Lifecycle terminateProxy;
    private final ErrorListener errorListener;
    private final boolean asyncEvents;

    private final StringMapper stringMapper;
    private final Controller screenManager;
    private final long fastEventWindow;
    private final Logger logger;
    private final RecordStore progressMonitor;
    /**
     * True while the progress indicator is shown.
     */
    private boolean busy = false;

    /**
     * Current state.
     */
    private State currentState;
    /**
     * Advanced on every state change, terminate and restart; events carrying an older value are
     * dropped unless the state accepts late events or the event is 250 or above.
     */
    private int trackId = 0;
    private EventTimer pendingTimer;
    /**
     * Volatile because postFastEvent reads and writes it without holding the lock.
     */
    private volatile long lastEventTime = 0;
    /**
     * While set, any event other than 253 and, with a logger, 250 ends up calling
     * terminateProxy.exit().
     */
    private boolean terminated = false;

    /**
     * Constructs the controller.
     * @param _terminateProxy  the handler notified on termination and restart
     * @param _stringMapper    the mapper for localized error texts
     * @param _screenManager   the service that opens the views of states
     * @param _errorListener   the error listener or null
     * @param _settings        the app configuration
     * @param _asyncFastEvent  true to post fast events through a timer thread instead of dispatching them directly
     * @param _fastEventGap    the number of milli seconds after an event during which fast events are dropped
     * @param _progressMonitor the progress indicator handler
     */
    public AppController(final Lifecycle _terminateProxy, final StringMapper _stringMapper, final Controller _screenManager, final ErrorListener _errorListener, final AppConfig _settings, final boolean _asyncFastEvent, final long _fastEventGap, final RecordStore _progressMonitor) {
        asyncEvents = _asyncFastEvent;
        fastEventWindow = _fastEventGap;
        logger = _settings.getLogger();
        progressMonitor = _progressMonitor;
        terminateProxy = _terminateProxy;
        stringMapper = _stringMapper;
        screenManager = _screenManager;
        errorListener = _errorListener;

        // The null checks run only when a logger is configured.
        if (logger != null) {
            if (_screenManager == null) {
                throw new ProtocolException((short) 1, "ScreenManager", (byte) 4);
            }
            if (_terminateProxy == null) {
                throw new ProtocolException(
                        (short) 1, "TerminateProxy", (byte) 4);
            }
        }
    }

    /**
     * Callers pass the event ID, or 251 from setState, as _eventId; it is reported as evtID.
     */
    private final void handleError(final int _eventId, final Object _data, final Exception _error) {
        try {
            // Failures while resetting the progress indicator are swallowed so the error report
            // still goes out.
            if (busy) {
                progressMonitor.reset();
                busy = false;
            }
        } catch (final Exception _suppressStop) {
        }

        if (logger != null) {
            logger.logException("Controller", _error);
        }

        if (errorListener != null) {
            errorListener.onError(new ProtocolException((short) 2, "State: " + currentState, _error, (byte) 4));
        }

        cancelTimer();

        // A further error after the first terminates directly; only the first opens the error
        // screen.
        if (terminated) {
            terminateProxy.exit();
        } else {
            terminated = true;

            ErrorInfo errorInfo;

            if (_error instanceof ProtocolException) {
                errorInfo = new ErrorInfo((ProtocolException) _error);
            } else {
                // Other exceptions are reported under the fixed code ERR000 with their class and
                // message.
                errorInfo = new ErrorInfo("ERR000", _error.getClass().toString(), _error.getMessage());
            }

            errorInfo.setTitle(stringMapper.localize("error-title"));
            errorInfo.setCategoryAndDetail(stringMapper.localize("error-line1"), stringMapper.localize("error-line2"));
            errorInfo.addInfo("state=" + currentState + " " + (currentState == null ? null : currentState.getClass().toString()));
            errorInfo.addInfo("evtID=" + _eventId);

            if (_data != null) {
                errorInfo.addInfo("data=" + _data.getClass().getName());
            }

            screenManager.dispatch(errorInfo, this);
        }
    }

    /**
     * Update busy app status.
     * Shows the progress indicator for true and hides it for false; null changes nothing.
     * @param _enableState   the update flag
     */
    private void updateProgress(final Boolean _enableState) {
        if (_enableState != null) {
            if (_enableState.booleanValue()) {
                // busy keeps the indicator from being opened twice.
                if (!busy) {
                    progressMonitor.open();
                    busy = true;
                }
            } else {
                hideProgress();
            }
        }
    }

    /**
     * Hide busy app status.
     */
    private void hideProgress() {
        if (busy) {
            progressMonitor.close();
            busy = false;
        }
    }

    private final void enterState(final State _state) {
        try {
            if (_state != null) {
                // Entering the current state again does nothing: no prepare, no new track, and the
                // timer is kept.
                if (_state != currentState) {
                    currentState = _state;
                    // The old timer is cancelled and trackId advanced before prepare, so its
                    // events and those of the old view count as late.
                    cancelTimer();
                    trackId++;
                    updateProgress(_state.getRunFlag());

                    State initialState = _state.prepare();  // returns this state to open its view, or another state to enter instead

                    if (logger != null) {
                        if (initialState == null) {
                            logger.logMessage("Controller", _state + ".prepare() returned null state!");
                        }
                    }

                    // If prepare returns another state, that one is entered recursively; null
                    // leaves _state current with no view opened and no timeout scheduled.
                    if (initialState == _state) {
                        // open the view of the state
                        int viewState = _state.getId();
                        Record passivateData = _state.getStatus();
                        // The store is closed before the view opens: the main thread binds the
                        // previous screen under the screen manager's lock and reads the store.
                        hideProgress();

                        try {
                            screenManager.openView(trackId, viewState, passivateData, this);
                        } catch (final Exception _exception) {
                            throw new ProtocolException(
                                    (short) 3, viewState + "/" + passivateData, _exception, (byte) 4);
                        }

                        // schedule the earliest timeout
                        Integer[] timeSlots = _state.getTimeouts();

                        if (timeSlots != null) {
                            // find smallest time slot
                            int idx = -1, slot = Integer.MAX_VALUE;

                            // The strict comparison keeps the first of equal timeouts. Example:
                            // {null, 5000, 3000} picks index 2, so event 232 fires after 3000 ms.
                            for (int i = 0; i < timeSlots.length; i++) {
                                Integer timeSlot = timeSlots[i];
                                if (timeSlot != null) {
                                    int t = timeSlot.intValue();
                                    if (t < slot) {
                                        slot = t;
                                        idx = i;
                                    }
                                }
                            }

                            if (idx >= 0) {
                                // timeout events start at 230
                                int timerID = idx + 230;

                                // delegate state event after time out expired
                                if (slot > 0) {
                                    pendingTimer = new EventTimer(trackId, this, slot, timerID, null, logger);
                                } else {
                                    // A zero or negative timeout is handled at once on this
                                    // thread, re-entering the lock already held.
                                    postEvent(trackId, timerID);
                                }
                            }
                        }
                    } else {
                        // replace state
                        enterState(initialState);
                    }
                }
            }
        } catch (final Exception _exceptionStackTraceRecording) {
            // Every failure here is wrapped, so a failure in a nested enterState arrives wrapped
            // twice.
            throw new ProtocolException(
                    (short) 2, _state + "/" + currentState, _exceptionStackTraceRecording, (byte) 4);
        }
    }

    private final void cancelTimer() {
        if (pendingTimer != null) {
            pendingTimer.cancel();
            pendingTimer = null;
        }
    }

    /**
     * Gets the most recently allocated view related event processing context ID.
     * @return the last track identifier
     */
    @Override
    public final synchronized int getTrackId() {
        return trackId;
    }

    /**
     * Dispatch an event with the current screen as data.
     * @param _trackID the current track counter value
     * @param _event    the event to forward to the state, ignored if zero
     */
    @Override
    public final synchronized void postEvent(final int _trackID, final int _event) {
        if (_event != 0) {
            try {
                // The current screen becomes the event data for plain posts.
                dispatchEvent(_trackID, _event, screenManager.getScreen());
            } catch (final Exception _runtimeError) {
                handleError(_event, null, _runtimeError);
            }
        }
    }

    /**
     * Dispatch a rapid event.
     * The event is dropped if it arrives within the fast event window after the last event.
     * @param _trackID    the last track number
     * @param _event       the event to dispatch
     * @param _event_data  the event data, or null
     */
    @Override
    public final void postFastEvent(final int _trackID, final int _event, final EventData _event_data) {
        // Example with a 500 ms window: an event at 1000 sets the limit to 1500; one at 1400 is
        // dropped and still moves the limit to 1900.
        final boolean discard = lastEventTime >= System.currentTimeMillis();
        lastEventTime = System.currentTimeMillis() + fastEventWindow;

        if (discard) {
            if (logger != null) {
                logger.logMessage("Controller", "Dropping fast event early: " + _event);
            }
        } else if (asyncEvents) {
            // Async mode runs the event on a timer thread with no delay, replacing any pending
            // timer.
            postDelayedEvent(_trackID, _event, _event_data, 0);
        } else {
            dispatchEvent(_trackID, _event, _event_data);
        }
    }

    /**
     * Dispatch a delayed event.
     * Cancels a pending timer and schedules the event after the delay.
     * @param _trackID    the current track
     * @param _event       the event to forward to state handler, ignored if zero
     * @param _event_data  the event data, or null
     * @param _delay       the milli second dispatch delay, or 0 for instant posting
     */
    @Override
    public final synchronized void postDelayedEvent(final int _trackID, final int _event, final EventData _event_data, final int _delay) {
        if (_event != 0) {
            // Only one timer is pending at a time, so a delayed event also cancels a state
            // timeout.
            cancelTimer();
            pendingTimer = new EventTimer(_trackID, this, _delay, _event, _event_data, logger);
        }
    }

    /**
     * Enter a forced state.
     * @param _state the new state to set
     */
    public final synchronized void setState(final State _state) {
        try { //enter state
            enterState(_state);
            // The progress indicator is hidden after a forced state change even if the state's run
            // flag showed it.
            hideProgress();
        } catch (final Exception _runtimeError) {
            handleError(251, _state, _runtimeError);
        }
    }

    @Override
    public final synchronized void dispatchEvent(final int _trackID, final int _event, final EventData _event_data) {
        if (_event == 0) {
            // Event 0 is no event; it only restarts the fast-event window.
            lastEventTime = System.currentTimeMillis() + fastEventWindow;

        } else {
            try {
                // Any non-zero event cancels the pending timeout, even one dropped as late below.
                cancelTimer();

                // Without a logger, 250 takes the normal path, since events of 250 and above skip
                // the track check.
                if (_event == 250 && logger != null) {
                    // manual crash event
                    if (errorListener != null) {
                        errorListener.onError(new ProtocolException((short) 4, "Manual application crash", (byte) 1));
                    }

                    return;
                } else if (_event == 252) {
                    // terminate
                    trackId++;
                    // Terminate is passed on whether or not an error already terminated the
                    // controller.
                    terminateProxy.exit();
                } else if (_event == 253) {
                    // restart
                    trackId++;
                    // Restart clears terminated so that events reach states again.
                    terminated = false;
                    terminateProxy.restart();
                } else if (terminated) {
                    trackId++;
                    terminateProxy.exit();
                } else if (currentState == null) {
                    // Without a current state, events are ignored.
                    return;
                } else if (_event >= 250 || trackId == _trackID || currentState.acceptsLateEvents()) {
                    // normal event occurred
                    updateProgress(currentState.getStopFlag());

                    State nextState = currentState.handleEvent(_event, _event_data);

                    if (logger != null) {
                        if (nextState == null) {
                            logger.logMessage("Controller", currentState + ".handleEvent(" + _event + ") returned null state!");
                        }
                    }

                    // A null next state keeps the current state; progress is hidden either way.
                    enterState(nextState);
                    hideProgress();

                } else {
                    // event of an old track
                    if (logger != null) {
                        logger.logMessage("Controller", "Dropping event : " + _event + ", expected: _trackID=" + trackId + "  trkID=" + _trackID);

                        // Error is not an Exception, so it bypasses handleError and reaches the
                        // caller while the finally block still runs; without a logger, late events
                        // are dropped silently.
                        throw new Error("Dropping event : " + _event + ", expected: _trackID=" + trackId + "  trkID=" + _trackID);
                    }
                }
            } catch (final Exception _runtimeError) {
                handleError(_event, _event_data, _runtimeError);
            } finally {

                // Every handled event, including failed ones, restarts the fast-event window.
                lastEventTime = System.currentTimeMillis() + fastEventWindow;
            }
        }
    }

}
