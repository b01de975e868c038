/*
 * Combines PartProvider and BaseRecord, adding a length and per-index strings, bytes, byte arrays
 * and kinds.
 */
package com.bridelin.movilizer.client.data;

public interface ValueRecord extends PartProvider, BaseRecord {
	String getStringAt(final int p0);
	byte getByteAt(final int p0);
	int getLength();
	byte[] getBytesAt(final int p0);
	byte getKindAt(final int p0);
}
