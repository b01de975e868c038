/*
 * Holds one question restriction read from a binary stream: condition and expression byte blocks,
 * an nqid and a position. Instances sort by position through compareTo, and toString reports only
 * the lengths of the two blocks.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.movilizer.client.sorting.Sortable;
import com.bridelin.serial.Serializer;
import com.bridelin.util.StringUtils;

import java.io.DataInput;
import java.io.IOException;

public final class QuestionRestriction implements Sortable {
    
    private short nqid;
    
    private short pos;
    
    private byte[] cond;
    
    private byte[] expr;
    
    public QuestionRestriction() {
    }
    
    /**
     * The stream order is cond, expr, nqid, pos, and it must match whatever wrote the record, or
     * every later field is misread.
     */
    public QuestionRestriction(DataInput in) throws IOException {
        cond = Serializer.readBytes(in);
        expr = Serializer.readBytes(in);
        nqid = in.readShort();
        pos = in.readShort();
    }
    
    @Override
    public final int compareTo(Object obj) {
        int ret = 0;
        if (obj != null && obj instanceof QuestionRestriction) {
            QuestionRestriction other = (QuestionRestriction) obj;
            // Orders by pos ascending. The shorts are widened to int, so the subtraction cannot
            // overflow: pos 3 against 10 gives -7. A null or non-QuestionRestriction argument
            // returns 0, so it compares as equal.
            ret = this.pos - other.pos;
        }
        return ret;
    }
    
    public final byte[] getCond() {
        return cond;
    }
    
    public final byte[] getExpr() {
        return expr;
    }
    
    public final short getNqid() {
        return nqid;
    }
    
    @Override
    public final String toString() {
        StringBuffer retval = new StringBuffer();
        
        retval.append("questionrestriction=[ COND=").append(StringUtils.lengthAsString(cond));
        retval.append("; EXPR=").append(StringUtils.lengthAsString(expr));
        retval.append("; NQID=").append(nqid);
        retval.append("; POS=").append(pos).append(']');
        
        return retval.toString();
    }
}
