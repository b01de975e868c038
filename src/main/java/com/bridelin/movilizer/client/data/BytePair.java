/*
 * Holds an immutable pair of bytes read through two getters; the shared DEFAULT instance, created
 * in the static initializer, pairs first 0 with second 1.
 */
package com.bridelin.movilizer.client.data;

public final class BytePair {
	public static final BytePair DEFAULT;
	private final byte first;
	private final byte second;

	public BytePair(byte theFirst, byte theSecond) {
		this.first = theFirst;
		this.second = theSecond;
	}

	public final byte getFirst() {
		return this.first;
	}

	public final byte getSecond() {
		return this.second;
	}

	static {
		DEFAULT = new BytePair((byte) 0, (byte) 1);
	}
}
