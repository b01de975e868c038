/*
 * Passes data through: both directions return the very array given, and a block size of 0 asks for
 * no alignment.
 */
package com.bridelin.movilizer.client.core.crypto;

public final class IdentityCodec implements Codec {

	@Override
	public final int getBlockSize() {
		// do not need any block alignment
		return 0;
	}

	@Override
	public final byte[] encrypt(byte[] data) {
		return data;
	}

	@Override
	public final byte[] decrypt(byte[] data) {
		return data;
	}
}
