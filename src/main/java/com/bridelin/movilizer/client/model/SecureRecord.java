/*
 * Common view of records carrying a format byte, IV and MAC.
 */
package com.bridelin.movilizer.client.model;

/**
 * Interface for secure records.
 * */
public interface SecureRecord
{
	public byte[] wrapPayload(final byte[] payload);
	public byte getFormat();
	public byte[] getIv();
	public byte[] getMac();
}
