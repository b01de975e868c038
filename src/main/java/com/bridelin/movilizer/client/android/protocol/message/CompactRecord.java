package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.ReplySet;

public final class CompactRecord extends ReplySet
{
    /**
     * Adds no state; arguments pass unchanged and in order to ReplySet.
     */
    public CompactRecord(long muid, short mcnt, short queryNum, short entryCnt,
            short pageNum, short pageCnt, byte errorCode, byte[] digest)
    {
        super(muid, mcnt, queryNum, entryCnt, pageNum, pageCnt, errorCode, digest);
    }

    public CompactRecord(ReplySet replySet)
    {
        super(replySet);
    }
}
