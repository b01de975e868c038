/*
 * Models a reply as plain query counters, 64 PID slots and raw per-entry value bytes, plus a
 * sealed part that holds the page number, nnum, queryCta, date and each entry's own serialized
 * data in encrypted form. The full constructor assigns the fields and then calls seal to encrypt
 * them into encoded. unseal decrypts encoded back into those fields and rebuilds ReplyItem
 * objects, reattaching each entry's value bytes. write emits the whole message. PID slots are
 * compared under a 64-bit mask, and copies can be marked invalid with an id.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Reply message representation.
 */
public class Reply {
    protected short queryCtn;
    
    protected short queryNum;
    
    /**
     * Slot j holds the block for PID j, and a null slot means that PID is absent. There are
     * exactly 64 slots, one per bit of the PID masks.
     */
    protected final byte[][] pidBlocks = new byte[64][];
    
    protected int entryCount = 0;
    
    /**
     * Null means the reply is valid; copyWithInvalidId sets it on a copy.
     */
    protected Long invalidId = null;
    
    /**
     * Holds each entry's reply value outside the sealed part; write sends them separately with an
     * int length each.
     */
    protected byte[][] entryBytes;
    
    protected byte[] encoded;
    
    /* seal of counters and date */
    
    private short pageNum;
    
    /**
     * Like pageNum, this field and the ones below are set only by the full constructor or by
     * unseal. The copy constructors leave them at their defaults until unseal runs.
     */
    private short nnum;
    
    private short queryCta;
    
    private Date date;
    
    private ReplyItem[] entries = null;
    
    protected Reply() {
    }
    
    public Reply(Reply replyToCopy) {
        this(replyToCopy, false);
    }
    
    /**
     * Shares entryBytes, encoded and the individual PID block arrays with the source rather than
     * copying their bytes; only the 64-slot array itself is new.
     */
    public Reply(Reply replyToCopy, boolean dropInvalidId) {
        this.queryNum = replyToCopy.queryNum;
        this.queryCtn = replyToCopy.queryCtn;
        this.entryCount = replyToCopy.entryCount;
        this.entryBytes = replyToCopy.entryBytes;
        if (dropInvalidId) {
            this.invalidId = null;
        } else {
            this.invalidId = replyToCopy.invalidId;
        }
        System.arraycopy(replyToCopy.pidBlocks, 0, this.pidBlocks, 0, replyToCopy.pidBlocks.length);
        this.encoded = replyToCopy.encoded;
    }
    
    public Reply(short qctn, short qcta, short queryNum, short pageNum, short nnum, Date date, byte[][] pidBlocks,
            ReplyItem[] entries, Codec network) throws IOException {
        this.queryNum = queryNum;
        this.queryCtn = qctn;
        // pidBlocks may hold at most 64 slots, or arraycopy throws; a shorter array leaves the
        // remaining slots null.
        System.arraycopy(pidBlocks, 0, this.pidBlocks, 0, pidBlocks.length);
        this.entryCount = entries.length;
        this.entryBytes = new byte[entryCount][];
        for (int i = 0; i < this.entryCount; i++) {
            this.entryBytes[i] = entries[i].getReplyValue(); // copy stored bytes to sent representation
        }
        
        this.pageNum = pageNum;
        this.nnum = nnum;
        this.queryCta = qcta;
        this.date = date;
        this.entries = entries;
        
        // seal reads pageNum, nnum, queryCta, date and entries, so it must run after they are all
        // assigned.
        this.seal(network);
    }
    
    /**
     * Checks each PID j from 0 to 63 and fails only when the two blocks differ and bit j of
     * pidFilter is set. Example: pidFilter 5 (bits 0 and 2) requires PIDs 0 and 2 to match and
     * ignores a difference at PID 1.
     */
    public static boolean matchesMask(long pidFilter, byte[][] pidRef, byte[][] others) {
        boolean result = true;
        
        for (byte j = 0; j < 64; j++) {
            if (!ArrayUtils.equals(pidRef[j], others[j])) {
                if ((((long) 1 << j) & pidFilter) != 0) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Parses the layout that toPidString emits: a hex PID, 'K', the block as hex byte pairs, then
     * 'V', repeated. Example: "1AK0AFFV" sets slot 26 to {0x0A, 0xFF}. A missing or misplaced K or
     * V makes substring throw, a PID of 64 or more overruns the slot array, and an odd trailing
     * hex digit is dropped.
     */
    public static byte[][] parsePids(String pidsString) {
        byte[][] pidBlocks = new byte[64][];
        String toParse = pidsString.trim();
        
        while (toParse.length() > 0) {
            int kPos = toParse.indexOf('K');
            int vPos = toParse.indexOf('V');
            
            String pidK = toParse.substring(0, kPos);
            String pidV = toParse.substring(kPos + 1, vPos);
            
            int pid = (int) (Long.parseLong(pidK, 16));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
            for (int i = 0, len = pidV.length() / 2; i < len; i++) {
                String hexByte = pidV.substring(i * 2, i * 2 + 2);
                // parseInt yields a value from 0 to 255, and write keeps the low 8 bits, so "FF"
                // stores the byte 0xFF.
                buffer.write((char) Integer.parseInt(hexByte, 16));
            }
            
            pidBlocks[pid] = buffer.toByteArray();
            
            toParse = toParse.substring(vPos + 1);
        }
        
        return pidBlocks;
    }
    
    /**
     * This order must match unseal: three shorts, the nullable date, then each entry's writeTo
     * data. The whole buffer is encrypted as one block into encoded.
     */
    private void seal(Codec network) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
        DataOutput out = new DataOutputStream(buffer);
        out.writeShort(pageNum); // 2
        out.writeShort(nnum); // 2
        out.writeShort(queryCta); // 2
        Serializer.writeNullableDate(date, out);
        
        for (int j = 0; j < entryCount; j++) {
            entries[j].writeTo(out);
        }
        encoded = network.encrypt(buffer.toByteArray());
    }
    
    /**
     * Writes queryNum, queryCtn and entryCount, then each slot from 0 to 63 as its index byte plus
     * a nullable block, the byte 64 after the slots, each entry value with an int length, and
     * finally encoded. The return value starts at 80 and adds the length of every block, value and
     * encoded. encoded must be non-null here.
     */
    public final int write(DataOutput out) throws IOException {
        int retval = 80;
        
        out.writeShort(queryNum);
        out.writeShort(queryCtn);
        out.writeShort(entryCount);
        for (byte j = 0; j < 64; j++) {
            byte[] pidJ = pidBlocks[j];
            out.writeByte(j);
            Serializer.writeNullableBytes(pidJ, out);
            retval += ArrayUtils.lengthOf(pidJ);
        }
        
        out.writeByte(64);
        for (int j = 0; j < entryCount; j++) {
            byte[] valueJ = entryBytes[j];
            Serializer.writeIntBytes(valueJ, out);
            
            retval += ArrayUtils.lengthOf(valueJ);
        }
        Serializer.writeIntBytes(encoded, out);
        retval += encoded.length;
        
        return retval;
    }
    
    /**
     * Returns null if this reply is already invalid, so an existing invalid id is never
     * overwritten. Otherwise it returns a copy that shares this reply's arrays, with the id set:
     * idx 7 gives isValid false and getInvalidValue 7.
     */
    public final Reply copyWithInvalidId(long idx) {
        Reply retval;
        
        if (invalidId != null) {
            retval = null;
        } else {
            retval = new Reply(this);
            retval.invalidId = new Long(idx);
        }
        
        return retval;
    }
    
    /**
     * Decrypts encoded, reads the fields in seal's order, then builds entryCount items, each
     * taking its value from entryBytes. Any exception from decryption or reading is rethrown as
     * ProtocolException.
     */
    public final void unseal(Codec network) {
        try {
            byte[] toDecode = network.decrypt(encoded);
            ByteArrayInputStream buffer = new ByteArrayInputStream(toDecode);
            DataInput in = new DataInputStream(buffer);
            
            pageNum = in.readShort();
            nnum = in.readShort();
            queryCta = in.readShort();
            date = Serializer.readNullableDate(in);
            
            entries = new ReplyItem[entryCount];
            for (int i = 0; i < entryCount; i++) {
                ReplyItem entryI = new ReplyItem();
                
                entryI.readFrom(in);
                entryI.setReplyValue(entryBytes[i]);
                
                entries[i] = entryI;
            }
        } catch (Exception e) {
            throw new ProtocolException((short) 15, network, e, (byte) 3);
        }
    }
    
    public final boolean matchesPidsOf(long pidFilter, Reply reference) {
        return matchesMask(pidFilter, reference.pidBlocks, this.pidBlocks);
    }
    
    public final boolean matchesPids(long pidBitmask, byte[][] pidRef) {
        return matchesMask(pidBitmask, pidRef, this.pidBlocks);
    }
    
    public Long getInvalidId() {
        return invalidId;
    }
    
    public final short getQueryNum() {
        return queryNum;
    }
    
    public final short getPageNum() {
        return pageNum;
    }
    
    public final short getNnum() {
        return nnum;
    }
    
    public final short getQueryCtn() {
        return queryCtn;
    }
    
    public final short getQueryCta() {
        return queryCta;
    }
    
    public final Date getDate() {
        return date;
    }
    
    public final byte[][] getPidBlocks() {
        return pidBlocks;
    }
    
    public final ReplyItem[] getEntries() {
        return entries;
    }
    
    public final boolean isValid() {
        return invalidId == null;
    }
    
    /**
     * Returns 0 for a valid reply, so it cannot tell that case apart from an invalid id of 0; use
     * isValid for that.
     */
    public final long getInvalidValue() {
        return invalidId == null ? 0 : invalidId.longValue();
    }
    
    public final byte[] getEncoded() {
        return encoded;
    }
    
    /**
     * Emits each non-null slot as its hex index, 'K', the hex bytes and 'V'; parsePids reads this
     * layout back.
     */
    public final String toPidString() {
        StringBuffer pcon = new StringBuffer();
        
        for (int i = 0; i < 64; i++) {
            byte[] pl = pidBlocks[i];
            if (pl != null) {
                pcon.append(StringUtils.toHex(i)).append("K").append(StringUtils.toHexString(pl)).append("V");
            }
        }
        
        return pcon.toString();
    }
    
    @Override
    public String toString() {
        StringBuffer retval = new StringBuffer();
        
        retval.append("reply=[QNUM=").append(queryNum);
        retval.append("; PNUM=").append(pageNum);
        retval.append("; NNUM=").append(nnum);
        retval.append("; QCTN=").append(queryCtn);
        retval.append("; QCTA=").append(queryCta);
        retval.append("; INVAL=").append(invalidId);
        
        if (pidBlocks != null) {
            for (int j = 0; j < 64; j++) {
                byte[] pidJ = pidBlocks[j];
                if (pidJ != null) {
                    retval.append("; PID").append(j).append('=').append(StringUtils.toHexString(pidJ));
                }
            }
        }
        retval.append(']');
        
        return retval.toString();
    }
}
