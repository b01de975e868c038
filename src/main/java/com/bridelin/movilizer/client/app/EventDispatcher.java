package com.bridelin.movilizer.client.app;

/**
 * Callback interface for event timers and event listeners to deliver events to the controller.
 */
public interface EventDispatcher {

	/**
	 * Gets the most recently allocated view related event processing context ID.
	 * @return the last track identifier
	 */
	int getTrackId();

	/**
	 * Dispatch an event.
	 * May drop events which were received late.
	 * @param _trackID  the last track number
	 * @param _event     the dispatch event to forward to a state controller
	 */
	void postEvent( int _trackID, int _event);

	/**
	 * Dispatch a rapid event.
	 * May drop events which arrive too soon after the last event.
	 * @param _trackID    the last track number
	 * @param _event       the dispatch event to forward to a state controller
	 * @param _event_data  the event data, or null
	 */
	void postFastEvent( int _trackID, int _event, EventData _event_data);

	/**
	 * Dispatch an event after a delay.
	 * @param _trackID    the current track
	 * @param _event       the event to forward to state controller
	 * @param _event_data  the event data, or null
	 * @param _delay       the milli second dispatch delay, or 0 for instant posting
	 */
	void postDelayedEvent( int _trackID, int _event, EventData _event_data, int _delay);

	/**
	 * Dispatch an event.
	 * @param _trackID    the current track
	 * @param _event       the event to forward to the state
	 * @param _event_data  the event data, or null
	 */
	void dispatchEvent( int _trackID, int _event, EventData _event_data);

}
