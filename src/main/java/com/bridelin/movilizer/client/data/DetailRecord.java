/*
 * Narrows KeyedRecord with per-index minimum and maximum values and an extra byte array,
 * redeclaring several inherited indexed getters.
 */
package com.bridelin.movilizer.client.data;

public interface DetailRecord extends KeyedRecord {
	@Override
	int getNumberAt(final int p0);

	int getMinAt(final int p0);

	int getMaxAt(final int p0);

	@Override
	String getStringAt(final int p0);

	byte[] getExtraBytes();

	@Override
	byte getByteAt(final int p0);

	@Override
	int getLength();
}
