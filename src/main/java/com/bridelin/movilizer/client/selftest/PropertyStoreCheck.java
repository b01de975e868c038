/*
 * Checks a RecordStore's long properties by round trips. The static method writes values under
 * computed keys, reads them back with a default of -999 and throws a RuntimeException on the first
 * mismatch. Three passes run in order: an initial write, an overwrite of the same keys, and a
 * write to new keys.
 */
package com.bridelin.movilizer.client.selftest;

import com.bridelin.movilizer.client.core.store.RecordStore;

public final class PropertyStoreCheck {

	// Writes property values to the store and reads them back, throwing on any mismatch.
	public static void verifyProperties(final RecordStore store) {
		for (int j = 0; j < 4; j++) {
			// Keys are 1 + 38 * j, so j from 0 to 3 gives keys 1, 39, 77 and 115.
			store.putLong(1 + j * 25 + j * 13, j);
		}
		int i;
		for (i = 0; i < 4; i++) {
			// With the -999 default, a missing key also fails the check; the long is narrowed to
			// int before the comparison.
			final int testValue = (int) store.getLong(1 + i * 25 + i * 13, -999L);
			if (testValue != i) {
				throw new RuntimeException("Illegal Property value: " + testValue + " expected " + i);
			}
		}
		for (i = 0; i < 4; i++) {
			// This pass overwrites the same four keys, so it checks that a later put replaces the
			// earlier value.
			store.putLong(1 + i * 25 + i * 13, i + 100);
		}
		for (i = 0; i < 4; i++) {
			final int testValue = (int) store.getLong(1 + i * 25 + i * 13, -999L);
			if (testValue != i + 100) {
				throw new RuntimeException("Illegal Property value: " + testValue + " expected " + (i += 100));
			}
		}
		// i from 200 to 203 gives keys 7601 to 7715, far from the keys of the first two passes.
		for (i = 200; i < 204; i++) {
			store.putLong(1 + i * 25 + i * 13, i);
		}
		for (i = 200; i < 204; i++) {
			final int testValue = (int) store.getLong(1 + i * 25 + i * 13, -999L);
			if (testValue != i) {
				throw new RuntimeException("Illegal Property value: " + testValue + " expected " + i);
			}
		}
	}
}
