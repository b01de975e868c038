/*
 * A Movelet subtype that fills its fields directly and stores the retry count in the inherited
 * flag field; the key and data arrays are kept by reference.
 */
package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.Movelet;

public final class TimedPayload extends Movelet
{
    public TimedPayload() { }

    public TimedPayload(long muid, short mcnt, byte[] key, byte retryCnt, byte[] data)
    {
        this.muid = muid;
        this.mcnt = mcnt;
        this.key = key;
        flag = retryCnt;
        this.data = data;
    }

    public TimedPayload(Movelet movelet)
    {
        super(movelet);
    }
}
