/*
 * Combines PartProvider with BaseRecord, adding a length and per-index string, number, kind,
 * object and byte getters.
 */
package com.bridelin.movilizer.client.data;

public interface IndexedValues extends PartProvider, BaseRecord {
	String getStringAt(final int p0);

	int getNumberAt(final int p0);

	byte getKindAt(final int p0);

	Object getObjectAt(final int p0);
	
	int getLength();

	byte getByteAt(final int p0);

}
