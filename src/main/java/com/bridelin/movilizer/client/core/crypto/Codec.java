/*
 * Transforms byte arrays both ways and reports the block size it needs.
 */
package com.bridelin.movilizer.client.core.crypto;

public interface Codec {

	int getBlockSize();
	
	byte[] encrypt(final byte[] data);
	
	byte[] decrypt(final byte[] data);
}
