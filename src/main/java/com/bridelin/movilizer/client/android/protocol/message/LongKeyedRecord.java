package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.MasterdataEntry;

public final class LongKeyedRecord extends MasterdataEntry
{
    /**
     * Adds no state; all eleven arguments pass unchanged, in order, to MasterdataEntry.
     */
    public LongKeyedRecord(long num, String id, String f1, String f2, String f3, String f4, String f5,
        byte alg, byte[] keyiv, byte[] data, byte[] mac)
    {
        super(num, id, f1, f2, f3, f4, f5, alg, keyiv, data, mac);
    }
}
