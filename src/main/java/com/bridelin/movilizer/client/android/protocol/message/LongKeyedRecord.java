/*
 * A MasterdataEntry subtype whose constructor forwards the pool, key, three filters, description,
 * encryption settings and data to the superclass in the same order.
 */
package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.MasterdataEntry;

public final class LongKeyedRecord extends MasterdataEntry
{
    public LongKeyedRecord(long poolId, String poolGroup, String key, String filter1, String filter2, String filter3, String description,
        byte encryptionAlgorithm, byte[] encryptionIv, byte[] encryptionHmac, byte[] data)
    {
        super(poolId, poolGroup, key, filter1, filter2, filter3, description, encryptionAlgorithm, encryptionIv, encryptionHmac, data);
    }
}
