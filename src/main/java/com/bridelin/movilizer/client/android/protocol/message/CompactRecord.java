/*
 * A ReplySet subtype whose constructors only forward either the eight raw fields or an existing
 * ReplySet to the matching superclass constructor.
 */
package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.ReplySet;

public final class CompactRecord extends ReplySet
{
    public CompactRecord(long muid, short mcnt, short qnum, short pnum,
            short qctn, short qcta, byte flags, byte[] payload)
    {
        super(muid, mcnt, qnum, pnum, qctn, qcta, flags, payload);
    }

    public CompactRecord(ReplySet replySet)
    {
        super(replySet);
    }
}
