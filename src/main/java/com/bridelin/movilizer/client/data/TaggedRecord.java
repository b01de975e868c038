/*
 * Combines BaseRecord with ZSource, adding an indexed byte and a label.
 */
package com.bridelin.movilizer.client.data;

public interface TaggedRecord extends BaseRecord, ZSource{
	byte getByteAtIndex(final int p0);
	String getLabel();
}
