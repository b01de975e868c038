/*
 * Holds one question in two stages. The DataInput constructor reads a question number, a raw
 * encrypted block and one raw reference per answer; parse later decrypts the block with a Codec
 * and fills every other field. Texts inside are transformed with a CipherBase under IVs built from
 * the caller's key, the question's keyData and a one-byte suffix, and the same seed is passed to
 * each Answer and Validation. Until parse succeeds the array getters return empty arrays and the
 * text getters null. Several getters unpack bit fields from single bytes read during parse.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.ByteBlock;
import com.bridelin.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class Question {

    /**
     * Unparsed state; the copy constructor carries only these four fields, sharing the array
     * references.
     */
    protected short questionNumber;
    protected int answerCount;
    protected byte[] rawData;
    protected ByteBlock[] answerRefs;

    private byte questionType;
    private byte pageDefault;
    private byte pageType;
    private long pageUse;

    private Validation[] validations = null;
    private Answer[] answers;
    private byte[] keyData;
    private String title;
    private String text;
    private byte icon;
    private short displayOrder;
    private byte attributes;
    private long imageId;
    private byte imageType;
    private byte dispBits;
    private byte layout;
    private String hint;
    private byte[] enaBytes;
    private byte[] loeBytes;
    private byte[] lotBytes;
    private byte[] lvbBytes;
    private byte[] pexpBytes;
    private byte behaviourFlags;
    private boolean scaled;
    private byte syncType;
    private byte selectionMode;
    private QuestionRestriction[] restrictions;
    /**
     * Set only after a complete parse, so a parse that throws runs again from the start on the
     * next call.
     */
    private boolean parsed = false;
    private byte priority;

    public Question() {
        // nop
    }

    /**
     * Copies only the unparsed state, so the copy has parsed false and needs its own parse before
     * answers, restrictions or validations are available.
     */
    public Question(Question lite) {
        this.questionNumber = lite.questionNumber;
        this.answerCount = lite.answerCount;
        this.rawData = lite.rawData;
        this.answerRefs = lite.answerRefs;
    }

    public Question(DataInput in) throws IOException {
        readFrom( in );
    }

    /**
     * answerCount is read unsigned, 0 to 65535, and fixes the length of answerRefs; parse later
     * builds exactly that many answers, the n-th from the n-th reference.
     */
    private void readFrom(DataInput in) throws IOException {
        this.questionNumber = in.readShort();
        this.answerCount = in.readUnsignedShort();
        this.rawData = Serializer.readIntBytes( in );
        this.answerRefs = new ByteBlock[this.answerCount];
        for(int i = 0; i < this.answerCount; i++) {
            this.answerRefs[i] = new ByteBlock(Serializer.readIntBytes( in ) );
        }
    }

    /**
     * Returns a fresh empty array before parse, so callers never get null.
     */
    public final Validation[] getValidations() {
        return this.validations == null ? new Validation[0] : this.validations;
    }


    public final Answer[] getAnswers() {
        return this.answers == null ? new Answer[0] : this.answers;
    }


    /**
     * Returns the next-question number shared by every answer and restriction, or -2 when they
     * differ or there are none. E.g. answers to 5 and 5 plus a restriction to 5 give 5; answers to
     * 5 and 7 return -2 at once; no answers and restrictions to 4 and 4 give 4. Because -2 also
     * means no value yet, an item whose own number is -2 leaves result open and the next item sets
     * it.
     */
    public final short getCommonNextQuestionNo() {
        final Answer[] answers = getAnswers();

        short result = -2;
        for( int i = 0; i < answers.length; i++ ) {
            final Answer item = answers[i];
            final short nextQuestionNo = item.getNextQuestionNo();
            if( result != -2 ) {
                if( result != nextQuestionNo ) {
                    return -2;
                }
            } else {
                result = nextQuestionNo;
            }
        }

        // Same comparison over restrictions, but a mismatch breaks out and returns -2 through
        // result instead of returning directly.
        final QuestionRestriction restrictions[] = getRestrictions( );
        for( int i = 0; i < restrictions.length; i++ ) {
            final QuestionRestriction restriction = restrictions[i];
            final short nextQuestionNo = restriction.getNqid();
            if( result != -2 ) {
                if( result != nextQuestionNo ) {
                    result = -2;
                    break;
                }
            } else {
                result = nextQuestionNo;
            }
        }

        return result;
    }


    public final byte[] getEnaBytes() {
        return enaBytes;
    }


    public final byte[] getLoeBytes() {
        return loeBytes;
    }


    public final byte[] getLotBytes() {
        return lotBytes;
    }

    public final byte[] getLvbBytes() {
        return lvbBytes;
    }


    /**
     * Bit 0 of behaviourFlags; hasAltFlag tests bit 1. E.g. flags 0x03 make both true, 0x02 only
     * hasAltFlag.
     */
    public final boolean hasNavigation() {
        return (this.behaviourFlags & 0x01) > 0;
    }


    public final boolean hasAltFlag() {
        return (this.behaviourFlags & 0x02) > 0;
    }


    public final byte[] getPexpBytes() {
        return pexpBytes;
    }


    /**
     * True unless selectionMode or syncType is -1; before parse both are 0.
     */
    public final boolean isSearchable() {
        return this.selectionMode != -1 && this.syncType != -1;
    }


    public final boolean isScaled() {
        return scaled;
    }


    public final byte getSyncType() {
        return syncType;
    }


    public final byte getSelectionMode() {
        return selectionMode;
    }


    public final byte[] getRawData() {
        return rawData;
    }

    public final byte getPriority() {
        return this.priority;
    }

    /**
     * Returns the first answer whose id equals reply, or null when none matches, which includes
     * any call before parse.
     */
    public final Answer findAnswer(short reply) {
        Answer result = null;
        final Answer[] answers = getAnswers();
        for( Answer answer: answers ) {
            if( answer.getAnswerId() == reply ) {
                result = answer;
                break;
            }
        }

        return result;
    }


    /**
     * Decrypts rawData and reads fields in fixed stream order, which every read must keep. The
     * seed is key followed by keyData, and each text appends its own byte to it: 1 for title, 0
     * for text, 2 for hint, so no two fields share an IV. Any failure is wrapped in a
     * ProtocolException with code 13; fields read before it keep their values while parsed stays
     * false. After one success, later calls do nothing, even with another codec, cipher or key.
     */
    public final void parse( Codec codec, CipherBase cipher, byte[] key ) {
        try {
            if (!this.parsed) {
                final byte[] decryptedData = codec.decrypt(this.rawData);

                final DataInput in = new DataInputStream(new ByteArrayInputStream(decryptedData));


                this.questionType = in.readByte();              // QTYP

                this.pageDefault = in.readByte();              // PDEF

                this.pageType = in.readByte();              // PTYP

                this.pageUse = in.readLong();              // PUSE

                this.keyData = Serializer.readBytes(in);

                final byte[] seed = ArrayUtils.concat(key, this.keyData);

                this.title = cipher.transformToText(Serializer.readBytes(in), ArrayUtils.appendByte(seed, (byte) 1));

                this.text = cipher.transformToText(Serializer.readBytes(in), ArrayUtils.appendByte(seed, (byte) 0));


                this.icon = in.readByte();              // QICO

                this.displayOrder = in.readShort();


                this.attributes = in.readByte();

                this.dispBits = in.readByte();

                this.layout = in.readByte();

                this.hint = cipher.transformToText(Serializer.readNullableBytes(in),
                        ArrayUtils.appendByte(seed, (byte) 2));

                this.behaviourFlags = in.readByte();

                this.imageId = in.readLong();

                this.imageType = in.readByte();

                this.enaBytes = Serializer.readBytes(in);

                this.loeBytes = Serializer.readBytes(in);

                this.lotBytes = Serializer.readBytes(in);
                this.lvbBytes = Serializer.readBytes(in);
                this.pexpBytes = Serializer.readBytes(in);
                this.scaled = in.readBoolean();
                this.syncType = in.readByte();
                this.selectionMode = in.readByte();

                // Both counts are read unsigned, 0 to 255, and size the arrays below; answers come
                // first in the stream, so these arrays are filled only after all answers have been
                // read.
                final int restrictionCount = in.readUnsignedByte();
                final int validationCount = in.readUnsignedByte();
                this.priority = in.readByte();

                // Each answer reads its bytes from the decrypted stream and also takes the raw
                // reference with the same index from answerRefs.
                this.answers = new Answer[this.answerCount];
                for (int nAnswer = 0; nAnswer < this.answerCount; nAnswer++) {
                    final Answer answer = new Answer(in, this.answerRefs[nAnswer].getBytes(), cipher, seed);
                    this.answers[nAnswer] = answer;
                }


                this.restrictions = new QuestionRestriction[restrictionCount];
                for (int loop = 0; loop < restrictionCount; loop++) {
                    this.restrictions[loop] = new QuestionRestriction(in);
                }

                this.validations = new Validation[validationCount];
                for (int loop = 0; loop < validationCount; loop++) {
                    this.validations[loop] = new Validation(in, cipher, seed);
                }

                this.parsed = true;
            }

        } catch (Exception exception) {
            throw new ProtocolException( (short) 13, codec, exception, (byte) 3 );
        }
    }


    public final short getQuestionNumber() {
        return this.questionNumber;
    }


    public final Short getQuestionNumberBoxed() {
        return new Short(this.questionNumber);
    }


    /**
     * Low 7 bits of questionType, e.g. a raw byte 0x85 gives 5; toString prints the raw byte
     * instead.
     */
    public final byte getQuestionType() {
        return (byte) (this.questionType & 0x7F);
    }


    public final byte getPageDefault() {
        return pageDefault;
    }


    /**
     * Single bit for pageDefault, e.g. pageDefault 3 gives 8; any negative value gives 0.
     */
    public final long getPageMask() {
        return this.pageDefault < 0 ? 0L : 1L << this.pageDefault;
    }


    public final long getPageUse() {
        return pageUse;
    }


    /**
     * pageUse with the default page's bit cleared, e.g. pageUse 0b1011 and pageDefault 1 give
     * 0b1001.
     */
    public final long getOtherPageUse() {
        return this.pageUse & ~getPageMask();
    }


    public final byte getPageType() {
        return pageType;
    }

    public final byte[] getKeyData() {
        return keyData;
    }

    public final String getText() {
        return text;
    }

    public final String getTitle() {
        return title;
    }


    public final byte getIcon() {
        return icon;
    }


    public final short getDisplayOrder() {
        return displayOrder;
    }


    /**
     * Low 7 bits of attributes; hasAttributeFlag reports the high bit, which is what makes the
     * byte negative.
     */
    public final byte getAttributeType() {
        return (byte) (this.attributes & 0x7F);
    }


    public final boolean hasAttributeFlag() {
        return this.attributes < 0;
    }


    /**
     * Bits 4 to 6 of dispBits; getDispVariant takes bits 0 to 3 and isDispBit bit 7. E.g. 0xB5
     * gives mode 3, variant 5 and isDispBit true, since the mask drops the sign bits that the
     * shift carries in.
     */
    public final byte getDispMode() {
        return (byte) ((this.dispBits >>> 4) & 0x07);
    }


    public final byte getDispVariant() {
        return (byte) (this.dispBits & 0x0F);
    }

    public final boolean isDispBit() {
        return this.dispBits < 0;
    }

    /**
     * High nibble of layout, while getLayoutY is the low nibble; e.g. 0x2A gives X 2 and Y 10, and
     * the 0xF mask keeps negative bytes in range 0 to 15.
     */
    public final byte getLayoutX() {
        return (byte) ((this.layout >>> 4) & 0xF);
    }


    public final byte getLayoutY() {
        return (byte) (this.layout & 0xF);
    }


    public final String getHint() {
        return hint;
    }

    public final long getImageId() {
        return imageId;
    }

    public final byte getImageType() {
        return imageType;
    }

    public final QuestionRestriction[] getRestrictions() {
        return this.restrictions == null ? new QuestionRestriction[0] : this.restrictions;
    }

    /**
     * Before parse the decoded fields print as null or 0 and the array parts report empty lengths.
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer( 256 );
        buffer.append( "question=[" ).append( "QNUM=" ).append( this.questionNumber );
        buffer.append( "; QTIT=" ).append( this.title );
        buffer.append( "; QTYP=" ).append( this.questionType );
        buffer.append( "; QICO=" ).append( this.icon );
        buffer.append( "; PDEF=" ).append( this.pageDefault );
        buffer.append( "; PUSE=" ).append( this.pageUse );
        buffer.append( "; PTYP=" ).append( this.pageType );
        buffer.append( "; QTXT=" ).append( this.text );
        buffer.append( "; IMID=" ).append( this.imageId );
        buffer.append( "; IMTP=" ).append( this.imageType );

        buffer.append( "; BNAV=" ).append( hasNavigation() );
        buffer.append( "; ENA=" ).append( StringUtils.lengthAsString(this.enaBytes) );
        buffer.append( "; LOE=" ).append( StringUtils.lengthAsString(this.loeBytes) );
        buffer.append( "; LOT=" ).append( StringUtils.lengthAsString(this.lotBytes) );
        buffer.append( "; LVB=" ).append( StringUtils.lengthAsString(this.lvbBytes) );
        buffer.append( "; PEXP=" ).append( StringUtils.lengthAsString(this.pexpBytes) );

        buffer.append( "; SEA=" ).append( isSearchable() );
        buffer.append( "; SCA=" ).append( this.scaled );
        buffer.append( "; STC=" ).append( this.syncType );
        buffer.append( "; SSM=" ).append( this.selectionMode );
        buffer.append( "; RSTR=" ).append( StringUtils.arrayLengthAsString(getRestrictions()) );

        buffer.append( "; VALI=" ).append( StringUtils.arrayLengthAsString(getValidations()) );
        buffer.append( "; ANSW=" ).append( this.getAnswers().length ).append( ']' );

        return buffer.toString();
    }
}
