/*
 * Combines Record and FlaggedRecord with completion, activity and timestamp queries.
 */
package com.bridelin.movilizer.client.data;

public interface ExtendedBase extends Record, FlaggedRecord {
	boolean isComplete();
	long getTimestamp();
	boolean isActive();
}
