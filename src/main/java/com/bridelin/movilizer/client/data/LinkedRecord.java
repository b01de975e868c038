/*
 * Adds a size and indexed access to Entry objects to the Record contract.
 */
package com.bridelin.movilizer.client.data;

import com.bridelin.movilizer.client.e.entries.Entry;

public interface LinkedRecord extends Record {
	Entry getEntry(final int p0);

	int getSize();
}
