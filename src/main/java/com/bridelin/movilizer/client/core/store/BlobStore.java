/*
 * Writes and reads byte arrays keyed by a short id.
 */
package com.bridelin.movilizer.client.core.store;

public interface BlobStore {

	void writeBlob(byte[] contents, short id);

	byte[] readBlob(short id);
}
