package com.bridelin.movilizer.client.app;

/**
 * Wrapper for simple event data.
 * Used to encapsulate primitives or data objects that are not event data themselves.
 */
public final class EventDataValue implements EventData {

	private final Object value;

	/**
	 * Construct an event data object from a value object.
	 * Do not pass event data objects.
	 * @param _value the object to store
	 */
	public EventDataValue( final Object _value) {
		// Rejects wrapping another EventData, so getValue never returns event data; null is
		// allowed.
		if ( _value instanceof EventData) {
			throw new IllegalArgumentException( "Illegal type: " + _value);
		}

		value = _value;
	}

	/**
	 * Gets the data object.
	 * @return the event data value
	 */
	@Override
	public final Object getValue() {
		return value;
	}

	/**
	 * String form of the value.
	 * @return the value as text
	 */
	@Override
	public final String toString() {
		// Concatenation yields "null" for a null value instead of throwing.
		return "" + value;
	}

}
