package com.bridelin.movilizer.client.app;

import com.bridelin.movilizer.client.data.Record;

/**
 * Controller state abstraction.
 * The application controller enters states, opens their views and passes events to them in a serial, thread safe way.
 */
public interface State {

	/**
	 * Enter the current state.
	 * Prepare the state and get ready for event processing.
	 * @return this state to open its view, or another state to enter instead
	 */
	State prepare();

	/**
	 * Handle an event.
	 * @param _event the event ID
	 * @param _data the event data, or null
	 * @return the next state; null keeps the current state
	 */
	State handleEvent( int _event, EventData _data);

	/**
	 * State identifier.
	 * @return the state ID, used as the view ID
	 */
	int getId();

	/**
	 * Event timeouts.
	 * Null entries are ignored. The smallest timeout fires event 230 plus its index; a value of 0 or less fires it at once.
	 * @return the timeouts in milli seconds, or null for none
	 */
	Integer[] getTimeouts();

	/**
	 * Late event support.
	 * @return true if the state accepts posted events without checking the track ID
	 */
	boolean acceptsLateEvents();

	/**
	 * Progress indicator change applied when the state is entered.
	 * @return either: null -> no change, true -> show progress, false -> hide progress
	 */
	Boolean getRunFlag();

	/**
	 * Progress indicator change applied before an event is handled.
	 * @return either: null -> no change, true -> show progress, false -> hide progress
	 */
	Boolean getStopFlag();

	/**
	 * Data passed to the view when it is opened.
	 * @return the state's data object used for display rendering
	 */
	Record getStatus();

}
