/*
 * Holds one movelet record in two stages. First, readFrom fills a header (muid, mcnt, key, params
 * and an encrypted data block). Later, decodeBody decrypts that block through a Codec and fills
 * the remaining body fields from it. Once the body is present, decodeTitle and decodeStrings turn
 * the encrypted title and strings into text with a CipherBase, and wrapPayload computes an HMAC
 * over salt, strings and title. The SecureRecord accessors expose type, salt and nonce as format,
 * IV and MAC, and a flag of 1 makes getMaxCount report 0.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.mac.DefaultHmac;
import com.bridelin.mac.Mac;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class Movelet implements SecureRecord {

    /**
     * Header fields, set by readFrom or the constructors; the copy constructor carries only these
     * plus params and data.
     */
    protected long muid;
    protected short mcnt;
    protected byte[] key;
    protected byte flag;

    /**
     * Encrypted body as read by readFrom; decodeBody decrypts it but leaves this array itself
     * unchanged.
     */
    protected byte[] data;
    private byte[] params;

    private short number;
    private short maxCount;

    private byte type;
    private byte[] salt;
    private byte[] nonce;

    private boolean compressed;
    private boolean locked;
    private byte[] kinds;
    private byte[] titleBytes;
    private byte[][] encryptedStrings;

    private String name;

    private byte level;
    private boolean extra;

    private short questionCount;
    private byte[] keysA;
    private byte[] keysB;

    private byte[] textA;
    private byte[] textB;
    private byte[] textC;

    private byte[] extraA;
    private byte[] extraB;

    public Movelet() {
        // nop
    }

    /**
     * Copies only the header state (muid, mcnt, key, params, data, flag); array fields are shared
     * references, and every body field keeps its default until decodeBody runs on the copy.
     */
    public Movelet(Movelet lite) {
        muid = lite.muid;
        mcnt = lite.mcnt;
        key = lite.key;
        params = lite.params;
        data = lite.data;
        flag = lite.flag;
    }

    /**
     * Builds a record with its body given directly; data stays null, so decodeBody returns at once
     * for such an instance, and extra and maxCount keep their defaults false and 0.
     */
    public Movelet(long muid, short number, short mcnt, short questionCount, byte marks, boolean compressed,
            byte[] titleBytes, byte[] keysA, byte level, byte[] keysB, byte[][] encryptedStrings, byte[] kinds,
            byte[] crypto_key, byte type, byte[] salt, byte[] nonce, boolean locked, String name, byte[] textA,
            byte[] textB, byte[] params, byte[] textC, byte[] extraA, byte[] extraB) {
        this.muid = muid;
        this.mcnt = mcnt;
        this.key = crypto_key;
        this.flag = 0;
        this.params = params;

        this.number = number;
        this.questionCount = questionCount;

        this.compressed = compressed;
        this.titleBytes = titleBytes;
        this.keysA = keysA;
        this.level = level;
        this.keysB = keysB;
        this.encryptedStrings = encryptedStrings;
        this.kinds = kinds;
        this.type = type;
        this.salt = salt;
        this.nonce = nonce;
        this.locked = locked;
        this.name = name;
        this.textA = textA;
        this.textB = textB;
        this.textC = textC;
        this.extraA = extraA;
        this.extraB = extraB;
    }

    public final long getMuid() {
        return this.muid;
    }

    /**
     * The IV is salt with one zero byte appended, e.g. an 8-byte salt gives a 9-byte IV ending in
     * 0; decodeStrings appends 1 instead, so title and strings use different IVs. Needs salt and
     * titleBytes from decodeBody or the full constructor.
     */
    public final String decodeTitle(CipherBase cipher) {
        final byte[] iv_ = ArrayUtils.concat(this.salt, new byte[] { 0 });
        return cipher.transformToText(this.titleBytes, iv_);
    }

    public final void markFlag(byte value_) {
        this.flag = value_;
    }

    /**
     * Fields carry no tags, so the reads below must keep exactly this order; one misplaced read
     * shifts every later field. Any failure, including a decrypt error or a short stream, is
     * wrapped in a ProtocolException with code 12, and fields read before the failure keep their
     * new values.
     */
    public final void decodeBody(Codec codec) {
        try {
            // decode only once, and only if there is a body
            if (this.extraB != null || this.data == null)
                return;

            final DataInput in = new DataInputStream( new ByteArrayInputStream(codec.decrypt( this.data )) );

            this.number = in.readShort();
            this.compressed = in.readBoolean();

            this.questionCount = in.readShort();

            this.titleBytes = Serializer.readBytes(in);
            // Strings and kinds share one count and are interleaved per entry, so both arrays end
            // up the same length; a count of 0 gives two empty arrays, and a negative count makes
            // the allocation throw, which ends in the ProtocolException below.
            int size = in.readShort();
            this.encryptedStrings = new byte[size][];
            this.kinds = new byte[size];
            for( int i = 0; i < size; i++ ) {
                this.encryptedStrings[i] = Serializer.readBytes(in);

                this.kinds[i] = in.readByte();
            }

            this.type =  in.readByte();
            this.salt = Serializer.readBytes(in);
            this.nonce = Serializer.readBytes(in);

            this.locked = in.readBoolean();

            this.level =  in.readByte();
            this.extra = in.readBoolean();


            this.name = Serializer.readNullableString(in);
            this.keysA = Serializer.readBytes(in);
            this.keysB = Serializer.readBytes(in);
            this.textA = Serializer.readBytes(in);
            this.textB = Serializer.readBytes(in);
            this.textC = Serializer.readBytes(in);
            this.extraA = Serializer.readBytes(in);
            // Once this read yields a non-null array, later calls stop at the guard at the top and
            // do not decode again.
            this.extraB = Serializer.readBytes(in);

            this.maxCount = in.readShort();

        } catch (Exception exception) {
            throw new ProtocolException( (short) 12, codec, exception, (byte) 3 );
        }
    }


    /**
     * Reads the header only and resets flag to 0 so a reused instance does not keep an earlier
     * flag. An IOException is rethrown unchecked through sneakyThrow. Body fields from an earlier
     * decode are not cleared, and decodeBody skips the new data while extraB is still set.
     */
    public final void readFrom(DataInput in) {
        try {
            this.muid = in.readLong(); // MUID
            this.mcnt = in.readShort(); // MCNT
            this.key = Serializer.readNullableBytes(in);
            this.params = Serializer.readBytes(in);
            this.data = Serializer.readIntBytes(in);

            this.flag = 0;

        } catch (IOException io_) {
            throw sneakyThrow( io_ );
        }
    }


    /**
     * HMAC over salt, then each encrypted string in array order, then titleBytes; changing this
     * order changes the tag. Reading encryptedStrings.length needs the body decoded or constructed
     * first, otherwise a NullPointerException is thrown.
     */
    @Override
    public final byte[] wrapPayload(byte[] key) {

        final Mac mac = new DefaultHmac();
        mac.init(key);

        mac.update(this.salt);                                        // IV
        for( int i = 0; i < this.encryptedStrings.length; i++ ) {
            mac.update(this.encryptedStrings[i]);
        }
        mac.update(this.titleBytes);

        return mac.doFinal();
    }


    public final short getNumber() {
        return this.number;
    }


    public final void setKey(byte[] key) {
        this.key = key;
    }


    /**
     * Every string is transformed under the same IV, salt plus a trailing 1; the result has one
     * entry per encrypted string, index-aligned with kinds.
     */
    public final String[] decodeStrings(CipherBase cipher) {
        final byte[] iv_ = ArrayUtils.concat(this.salt, new byte[] { 1 });

        final String[] decodedStrings = new String[this.encryptedStrings.length];
        for( int i = 0; i < this.encryptedStrings.length; i++ ) {
            decodedStrings[i] = cipher.transformToText(this.encryptedStrings[i], iv_);
        }
        return decodedStrings;
    }


    public final short getMcnt() {
        return mcnt;
    }

    @Override
    public final byte getFormat() {
        return this.type;
    }


    @Override
    public final byte[] getIv() {
        return salt;
    }

    @Override
    public final byte[] getMac() {
        return nonce;
    }

    public final boolean isCompressed() {
        return compressed;
    }

    public final boolean isExtra() {
        return extra;
    }


    public final byte[] getKinds() {
        return kinds;
    }

    public final boolean isLocked() {
        return locked;
    }


    /**
     * Increments first and returns the new value; as a short it wraps from 32767 to -32768.
     */
    public final short nextMcnt() {
        return ++mcnt;
    }


    public final byte getFlag() {
        return this.flag;
    }


    public final short getQuestionCount() {
        return questionCount;
    }


    public final byte getLevel() {
        return level;
    }

    public final byte[] getKeysB() {
        return keysB;
    }

    public final byte[] getKeysA() {
        return keysA;
    }


    public final byte[] getTextA() {
        return textA;
    }


    public final byte[] getTextB() {
        return textB;
    }


    public final byte[] getParams() {
        return params;
    }


    public final byte[] getTextC() {
        return textC;
    }


    /**
     * Reports only whether data is present, never its content.
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer( 512 );
        buffer.append( "movelet=[ " ).append( "MUID=" ).append( this.muid );
        buffer.append( "; FLAG=" ).append( this.flag );
        buffer.append( "; MCNT=" ).append( this.mcnt );
        buffer.append( "; DATA=" ).append( this.data != null ).append( ']' );

        return buffer.toString();
    }


    public final String getName() {
        return name;
    }


    public final byte[] getKey() {
        return key;
    }


    public final byte[] getExtraA() {
        return extraA;
    }

    public final byte[] getExtraB() {
        return extraB;
    }

    /**
     * A flag of 1 hides the decoded maximum and reports 0; any other flag returns maxCount as read
     * by decodeBody, which is 0 before decoding.
     */
    public final short getMaxCount() {
        return this.flag == 1 ? 0: this.maxCount;
    }

    public final byte[] getData() {
        return data;
    }

    // rethrows a checked exception unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
