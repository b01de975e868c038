package com.bridelin.movilizer.client.app;

/**
 * Generic event data model.
 * Simple values can be passed with the EventDataValue wrapper.
 * @see EventDataValue
 */
public interface EventData {
    /**
     * Gets the value.
     * @return the event data value
     */
    Object getValue();
}
