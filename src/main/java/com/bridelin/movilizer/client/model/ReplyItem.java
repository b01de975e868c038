/*
 * Holds one reply entry whose check key, reply text and value are each transformed under their own
 * key: the caller's key extended by the item index and a per-field byte, so each item and field
 * gets a distinct key. The encrypting constructor and the decrypt methods derive the same key for
 * each field. writeTo and readFrom handle the same fields in the same order, but replyValue is not
 * part of that stream and comes in through setReplyValue.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ReplyItem {  

    private short answerId;
    private short itemIndex;
    private byte[] checkKey;
    private byte[] replyText;
    private byte[] replyValue;

    private byte answerType;

    public ReplyItem() {
        // nop
    }

    /**
     * A null answer gives id 0 and index 0 and leaves answerType at 0. The index must be set
     * before the three transforms, since each derived key contains it.
     */
    public ReplyItem(Answer answer, String checkKey, String replyText, byte[] replyValue, CipherBase cipher, byte[] key) {
        if( answer != null ) {
            this.answerId = answer.getAnswerId();
            this.itemIndex = answer.getPosition();
        } else {
            this.answerId = 0;
            this.itemIndex = 0;
        }

        this.checkKey = cipher.transformText( checkKey, deriveKey(key, this.itemIndex, (byte)4) );
        this.replyText = cipher.transformText( replyText, deriveKey(key, this.itemIndex, (byte)5) );
        this.replyValue = cipher.transform( replyValue, deriveKey(key, this.itemIndex, (byte)2) );

        if( answer != null ) {
            this.answerType = answer.getAttributeType();
        }
    }

    // key + 'a' + item index (big endian) + field id
    private static byte[] deriveKey(byte[] key, short index, byte id) {
        // E.g. index 0x0102 with byte 5 appends 'a', 0x01, 0x02, 0x05 to key, so the result is
        // four bytes longer than key.
        return ArrayUtils.concat(key, new byte[] { (byte) 'a',
                (byte) (index >> 8), (byte) (index >> 0), id });
    }

    public final short getAnswerId() {
        return answerId;
    }


    /**
     * Mirrors writeTo field for field; replyValue keeps whatever it held, since the stream does
     * not carry it.
     */
    protected final void readFrom(DataInput in) throws IOException {
        this.answerId = in.readShort();
        this.itemIndex = in.readShort();
        this.checkKey = Serializer.readNullableBytes(in); // CKEY
        this.answerType = in.readByte();
        this.replyText = Serializer.readBytes(in);
    }


    public final void writeTo(DataOutput out) throws IOException {
        out.writeShort( this.answerId );
        out.writeShort( this.itemIndex );
        Serializer.writeNullableBytes(this.checkKey, out); // CKEY
        out.writeByte( this.answerType );
        Serializer.writeBytes(this.replyText, out);
    }


    protected final void setReplyValue(byte[] replyValue) {
        this.replyValue = replyValue;
    }


    /**
     * Uses the same derived key as the constructor did for this field, byte 2 at this item's
     * index; decryptReplyText and decryptCheckKey match bytes 5 and 4 the same way.
     */
    public final byte[] decryptValue(CipherBase cipher, byte[] key) {
        return cipher.transform( this.replyValue, deriveKey(key, this.itemIndex, (byte)2) );
    }


    public final String decryptReplyText(CipherBase cipher, byte[] key) {
        return cipher.transformToText( this.replyText, deriveKey(key, this.itemIndex, (byte)5) );
    }

    public final byte[] getReplyValue() {
        return this.replyValue;
    }


    public final String decryptCheckKey(CipherBase cipher, byte[] key) {
        return cipher.transformToText( this.checkKey, deriveKey(key, this.itemIndex, (byte)4) );
    }

    public final byte[] getCheckKey() {
        return this.checkKey;
    }

    @Override
    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append( "replyitem=[" );
        buffer.append( "ASID=" ).append( this.answerId );
        buffer.append( "; CKEY=" ).append(StringUtils.bytesToString(this.checkKey));
        buffer.append( "; ATYP=" ).append( String.valueOf(this.answerType) );
        buffer.append( "; RTXT=" ).append( StringUtils.bytesToString( this.replyText ) ).append( ']' );

        return buffer.toString();
    }
}
