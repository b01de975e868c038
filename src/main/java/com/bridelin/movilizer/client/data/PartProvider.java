/*
 * Declares a single lookup that returns the BytePair for a given index.
 */
package com.bridelin.movilizer.client.data;

public interface PartProvider {
	BytePair getPart(final int p0);
}
