/*
 * Holds one validation rule read from a stream: a position, condition and expression blocks, a
 * message text and a type byte, with an optional extras table set afterwards. The text is
 * transformed through a CipherBase using a key built from the caller's key and the position.
 * Instances sort by position.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.movilizer.client.sorting.Sortable;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;
import com.bridelin.crypto.mode.CipherBase;

import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;

public final class Validation implements Sortable {
    private short pos;
    
    private byte[] cond;
    
    private byte[] expr;
    
    private String text;
    
    private byte type;
    
    private Hashtable extras;
    
    protected Validation() {
    }
    
    public Validation(DataInput in, CipherBase keyStore, byte[] key) throws IOException {
        super();
        
        pos = in.readShort();
        // Builds a 3-byte suffix of 'V' plus pos in big-endian order and appends it to key, so
        // each position gets its own text key. Example: pos 258 (0x0102) gives the suffix {'V',
        // 0x01, 0x02}.
        byte[] kb = new byte[3];
        kb[0] = 'V';
        kb[1] = (byte) (pos >> 8);
        kb[2] = (byte) (pos >> 0);
        byte[] textKey = ArrayUtils.concat(key, kb);
        
        cond = Serializer.readBytes(in);
        expr = Serializer.readBytes(in);
        // The text block must follow cond and expr in the stream, and the type byte comes last.
        text = keyStore.transformToText(Serializer.readBytes(in), textKey);
        type = in.readByte();
    }
    
    @Override
    public final int compareTo(Object obj) {
        int ret = 0;
        if (obj != null && obj instanceof Validation) {
            Validation other = (Validation) obj;
            // Orders by pos ascending. A null or non-Validation argument compares as equal.
            ret = this.pos - other.pos;
        }
        return ret;
    }
    
    /**
     * extras is never read from the stream; it stays null until this method is called.
     */
    public final void setExtras(Hashtable extras) {
        this.extras = extras;
    }
    
    public final byte[] getCond() {
        return cond;
    }
    
    public final byte[] getExpr() {
        return expr;
    }
    
    public final String getText() {
        return text;
    }
    
    public final byte getType() {
        return type;
    }
    
    public final Hashtable getExtras() {
        return extras;
    }
    
    @Override
    public final String toString() {
        StringBuffer retval = new StringBuffer();
        
        retval.append("validation=[ COND=").append(StringUtils.lengthAsString(cond));
        retval.append("; TEXT=").append(text);
        retval.append("; TYPE=").append(type);
        retval.append("; POS=").append(pos).append(']');
        
        return retval.toString();
    }
    
}
