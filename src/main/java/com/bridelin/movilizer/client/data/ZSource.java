/*
 * Declares one lookup that returns the BytePair for an index.
 */
package com.bridelin.movilizer.client.data;

public interface ZSource {
	BytePair getBytePair(final int p0);
}
