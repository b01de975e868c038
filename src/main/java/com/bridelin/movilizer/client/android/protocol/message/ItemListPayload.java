/*
 * A Question subtype that unpacks a packed list of answer references into ByteBlock entries and
 * can pack them back. The no-argument constructor sets nothing itself.
 */
package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.Question;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ByteBlock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import lombok.val;

public final class ItemListPayload extends Question
{
    public ItemListPayload()
    {
    }

    public ItemListPayload(Question question)
    {
        super(question);
    }

    public ItemListPayload(short questionNum, int itemCnt, byte[] itemRefs, byte[] rawData)
    {
        questionNumber = questionNum;
        answerCount = itemCnt;
        // The array is sized by itemCnt, so exactly that many blocks are read from itemRefs, and
        // each one is wrapped in its own ByteBlock.
        answerRefs = new ByteBlock[answerCount];

        val iStream = new ByteArrayInputStream(itemRefs);
        val iDStream = new DataInputStream(iStream);

        for (int i = 0; i < answerCount; i++)
            answerRefs[i] = new ByteBlock(Serializer.readIntBytes(iDStream));

        this.rawData = rawData;
    }

    public final int getCount()
    {
        return answerCount;
    }

    public final byte[] serialize() throws IOException
    {
        val oStream = new ByteArrayOutputStream();
        val oDStream = new DataOutputStream(oStream);

        for (int i = 0; i < answerRefs.length; i++)
            Serializer.writeIntBytes(answerRefs[i].getBytes(), oDStream);

        return oStream.toByteArray();
    }
}
