/*
 * A Reply subtype that can be built from its parts, unpacking a packed block of entries into
 * separate byte arrays. It can also pack those entries back into one byte array.
 */
package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.serial.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import lombok.val;

public final class ChunkedRecord extends Reply
{
    public ChunkedRecord(Reply dataBlock)
    {
        super(dataBlock);
    }

    public ChunkedRecord(short queryNum, short queryCtn, int entryCnt,
        byte[][] pidBlocks, byte[] entryRefs, Long invalidId, byte[] encodedValue)
    {
        this.queryNum = queryNum;
        this.queryCtn = queryCtn;
        this.entryCount = entryCnt;

        // Copies into the existing this.pidBlocks array, which must be non-null and at least as
        // long as pidBlocks or arraycopy throws; the inner arrays are shared, not copied.
        System.arraycopy(pidBlocks, 0, this.pidBlocks, 0, pidBlocks.length);

        this.entryBytes = new byte[this.entryCount][];
        val iStream = new ByteArrayInputStream(entryRefs);
        val iDStream = new DataInputStream(iStream);

        // Reads exactly entryCnt blocks in stream order, using the Serializer format that
        // serializeChunks writes.
        for (int i = 0; i < entryCount; i++)
            entryBytes[i] = Serializer.readIntBytes(iDStream);

        this.invalidId = invalidId;
        encoded = encodedValue;
    }

    public final byte[] serializeChunks() throws IOException
    {
        val oStream = new ByteArrayOutputStream();
        val oDStream = new DataOutputStream(oStream);

        // Writes each entry with writeIntBytes in index order, mirroring the constructor's read.
        for (int i = 0; i < entryBytes.length; i++)
            Serializer.writeIntBytes(entryBytes[i], oDStream);

        return oStream.toByteArray();
    }

    public final int getChunkCount()
    {
        return entryCount;
    }

    @Override
    public final Long getInvalidId()
    {
        return invalidId;
    }
}
