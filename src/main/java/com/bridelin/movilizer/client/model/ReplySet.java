/*
 * Holds one reply set as a plain header (muid, mcnt) plus an encrypted payload, and converts
 * between that payload and its decoded fields. The encoding constructor fills the fields, computes
 * a tag with wrapPayload and then builds the payload through a Codec; parsePayload decrypts a
 * payload and restores the same fields in the same order. Up to 64 page entries travel in fixed
 * slots, each written and read even when null. qnum, pnum, qctn, qcta and flags are kept only in
 * memory and change through setters.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.mac.DefaultHmac;
import com.bridelin.mac.Mac;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.serial.Serializer;
import com.bridelin.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class ReplySet implements SecureRecord {

    /**
     * Always 64 slots; buildPayload and parsePayload both walk all of them, so the slot count is
     * part of the payload layout.
     */
    private byte[][] pages = new byte[64][];
    private long muid;
    private short mcnt;
    private short qnum;
    private short pnum;
    private short qctn;
    private short qcta;
    private byte flags;
    private byte[] payload;

    private byte type;
    private byte[] seed;
    private byte[] authTag;
    private int gcnt;
    private Date cdat;
    private long pmid;
    private short pmc;

    public ReplySet() {
        // nop
    }

    /**
     * Takes an already built payload; type, seed, authTag and the other decoded fields stay at
     * their defaults until parsePayload runs.
     */
    public ReplySet(long muid, short replySetCount, short qnum, short pnum, short qctn, short qcta, byte flags, byte[] payload) {
        this.muid = muid;
        this.mcnt = replySetCount;
        this.qnum = qnum;
        this.pnum = pnum;
        this.qctn = qctn;
        this.qcta = qcta;
        this.flags = flags;
        this.payload = payload;
    }


    /**
     * Fields are assigned before wrapPayload because the tag covers seed and mcnt. The payload is
     * built last so it includes the tag. If paramValues has more than 64 entries, arraycopy throws.
     */
    public ReplySet(Codec codec, long muid, short mCount, int gCount, Date createdDate,
                    long nonce, short sessionId, byte[][] paramValues, CipherBase cipher, byte format, byte[] deviceId) throws IOException {

        this.muid = muid;
        this.mcnt = mCount;
        this.flags = 0;
        this.qnum = -2;
        this.pnum = -2;
        this.qcta = 0;
        this.qctn = 0;

        this.type =  format;
        // Format 0 carries an empty seed and tag; any other format uses deviceId as seed and
        // computes the tag with the cipher's IV as HMAC key, which gives a null tag when that IV
        // is null.
        if( this.type == 0 ) {
            this.seed = new byte[0];
            this.authTag = new byte[0];
        } else {
            this.seed = deviceId;
            this.authTag = wrapPayload( cipher.getIv() );
        }

        this.gcnt = gCount;
        this.cdat = createdDate;
        this.pmid = nonce;
        this.pmc = sessionId;
        System.arraycopy( paramValues, 0, this.pages, 0, paramValues.length );

        buildPayload(codec);
    }


    /**
     * Copies every field; pages gets its own 64-slot array, but the page arrays inside it, the
     * payload and the Date are shared references.
     */
    public ReplySet(ReplySet record) {
        this.muid = record.muid;
        this.mcnt = record.mcnt;
        this.qnum = record.qnum;
        this.pnum = record.pnum;
        this.qcta = record.qcta;
        this.qctn = record.qctn;
        this.flags = record.flags;
        this.payload = record.payload;

        this.type = record.type;
        this.seed = record.seed;
        this.authTag = record.authTag;
        this.gcnt = record.gcnt;
        this.cdat = record.cdat;
        this.pmid = record.pmid;
        this.pmc = record.pmc;

        System.arraycopy( record.pages, 0, this.pages, 0, record.pages.length );

    }


    /**
     * Layout is type, seed, tag, gcnt, nullable date, pmid, pmc, then 64 nullable page slots;
     * parsePayload reads them back in this exact order. The whole block is encrypted by the codec
     * before it replaces payload.
     */
    private void buildPayload(Codec codec) throws IOException {
        final ByteArrayOutputStream pout = new ByteArrayOutputStream();
        final DataOutput out = new DataOutputStream(pout);

        out.writeByte(this.type);
        Serializer.writeBytes(this.seed, out);
        Serializer.writeBytes(this.authTag, out);
        out.writeInt(this.gcnt);

        Serializer.writeNullableDate(this.cdat, out);
        out.writeLong(this.pmid);
        out.writeShort(this.pmc);
        for( int i = 0; i < 64; i++ ) {
            Serializer.writeNullableBytes(this.pages[i], out);
        }

        final byte[] bytes = codec.encrypt(pout.toByteArray());
        this.payload = bytes;

    }


    /**
     * Writes only muid, mcnt and the encrypted payload, and returns the payload length in bytes;
     * payload must already be set by a constructor.
     */
    public final int writeTo(DataOutput out) throws IOException {
        out.writeLong( this.muid ); // MUID
        out.writeShort( this.mcnt ); // MCNT
        Serializer.writeBytes(this.payload, out);

        return this.payload.length;
    }


    public final long getMuid() {
        return this.muid;
    }


    public final void markFlag(byte flag) {
        this.flags = flag;
    }


    /**
     * Restores the fields written by buildPayload; any failure is wrapped in a ProtocolException
     * with code 14, and fields read before it keep their new values.
     */
    public final void parsePayload(Codec codec) {

        try {
            final byte[] bytes = codec.decrypt(this.payload);

            final ByteArrayInputStream pin = new ByteArrayInputStream( bytes );
            final DataInput in = new DataInputStream( pin );
            this.type = in.readByte();
            this.seed = Serializer.readBytes(in);
            this.authTag = Serializer.readBytes(in);
            this.gcnt = in.readInt();

            this.cdat = Serializer.readNullableDate(in);
            this.pmid = in.readLong();
            this.pmc = in.readShort();
            for( int i = 0; i < 64; i++ ) {
                this.pages[i] = Serializer.readNullableBytes(in);
            }
        } catch (Exception exception) {
            throw new ProtocolException( (short) 14, codec, exception, (byte) 3 );
        }
    }

    public final void setQnum(short qnum) {
        this.qnum = qnum;
    }


    /**
     * HMAC over seed, then mcnt as two big-endian bytes; e.g. mcnt 258 adds 0x01, 0x02 and mcnt -1
     * adds 0xFF, 0xFF. A null key gives a null tag without touching the Mac.
     */
    @Override
    public final byte[] wrapPayload( byte[] key ) {
        final byte[] result;

        if( key == null ) {
            result = null;
        } else {
            final Mac mac = new DefaultHmac();
            mac.init(key);

            mac.update(this.seed);                                // IV
            mac.update( new byte[] {(byte)(this.mcnt >>> 8), (byte)this.mcnt} ); // MCNT

            result = mac.doFinal();
        }
        return result;
    }


    public final short getMcnt() {
        return mcnt;
    }

    public final void setPnum(short pnum) {
        this.pnum = pnum;
    }

    public final short getQnum() {
        return qnum;
    }

    public final void setQctn(short qctn) {
        this.qctn = qctn;
    }

    @Override
    public final byte getFormat() {
        return this.type;
    }


    public final void setQcta(short qcta) {
        this.qcta = qcta;
    }

    @Override
    public final byte[] getIv() {
        return this.seed;
    }

    @Override
    public final byte[] getMac() {
        return this.authTag;
    }

    public final short getPnum() {
        return pnum;
    }

    public final short getQctn() {
        return qctn;
    }

    public final short getQcta() {
        return qcta;
    }

    public final byte getFlags() {
        return flags;
    }

    public final byte[] getPayload() {
        return payload;
    }

    /**
     * Lists only non-null pages, each as hex with its slot index.
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer( 256 );
        buffer.append( "replyset=[" ).append( "MUID=" ).append( this.muid );
        buffer.append( "; MCNT=" ).append( this.mcnt );
        buffer.append( "; QNUM=" ).append( this.qnum );
        buffer.append( "; PNUM=" ).append( this.pnum );
        buffer.append( "; QCTN=" ).append( this.qctn );
        buffer.append( "; QCTA=" ).append( this.qcta );
        buffer.append( "; FLAG=" ).append( this.flags );

        buffer.append( "; GCNT=" ).append( this.gcnt );
        buffer.append( "; CDAT=" ).append( this.cdat != null ? this.cdat.getTime() : 0L );
        buffer.append( "; PMID=" ).append( this.pmid );
        buffer.append( "; PMC=" ).append( this.pmc );

        if( this.pages != null) {
            for( int i = 0; i < 64; i++ ) {
                if( this.pages[i] != null )
                    buffer.append( "; PPID" + i + "=" ).append( StringUtils.toHexString( this.pages[i] ) );
            }
            buffer.append( ']' );
        }
        return buffer.toString();
    }
}
