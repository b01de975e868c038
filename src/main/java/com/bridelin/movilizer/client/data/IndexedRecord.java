/*
 * Adds an index, a text, indexed labels and a raw object to Record.
 */
package com.bridelin.movilizer.client.data;

public interface IndexedRecord extends Record{
	int getIndex();
	String getText();
	String getLabel(final int p0);
	Object getRaw();
}
