package com.bridelin.movilizer.client.model;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.sorting.Sortable;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Key/value choice of an answer. Ordering uses the key or the value, depending on sortByKey.
 */
public final class AnswerItem implements Sortable
{    
    private String key;
    private String value;
    private boolean sortByKey;
    
    /**
     * Instantiates this object.
     * */
    public AnswerItem()
    {
    	super();
    }
    
    /**
     * Creates an instance of this object from input stream
     * @throws IOException
     * */
    public AnswerItem(final DataInput dataInputStream, final CipherBase cipher, final byte[] tAW) throws IOException
    {
    	super();
    	
    	// Uses sub-keys 13 and 14 of the owning answer's derived key. The key may be null, while
    	// the value is read as non-nullable.
    	this.key = cipher.transformToText(Serializer.readNullableBytes(dataInputStream), ArrayUtils.appendByte(tAW,(byte)13));
        this.value = cipher.transformToText(Serializer.readBytes(dataInputStream), ArrayUtils.appendByte(tAW,(byte)14));
    }
    
    /**
     * Constructor.
     * Instanciates this object.
     * @param key String
     * @param value String
     * @param sortByKey boolean
     * */
    public AnswerItem(final String key, final String value, final boolean sortByKey)
    {
        this.key = key;
        this.value = value;
        this.sortByKey = sortByKey;
    }
    
    /**
     * Get array of answer items created from a Hashtable.
     * @param answerItems Hashtable
     * @return <code>AnswerItem[]</code>
     * */
    public static AnswerItem[] toArray(final Hashtable answerItems) 
    {
        // Holds the table's values in enumeration order, which Hashtable does not define. Every
        // value must be an AnswerItem or the cast fails.
        AnswerItem[] result = new AnswerItem[answerItems.size()];
        Enumeration e = answerItems.elements();
        
        for (int i = 0; e.hasMoreElements(); i++)
        {
            result[i] = (AnswerItem)e.nextElement();
        }
        
        return result;
    }
    
    /**
     * Compares this and some other answer item,<br />
     * by key if sorting by key, else by value.<br />
     * 
     * @see Sortable
     * */
    @Override
    public final int compareTo(final Object receivedItem)
    {
        // Null or another type compares as equal.
        if (receivedItem == null || !(receivedItem instanceof AnswerItem))
        {
            return 0;
        }
        
        AnswerItem someAnswerItem = (AnswerItem)receivedItem;
        return this.sortByKey ? StringUtils.compareStrings(key, someAnswerItem.key) : StringUtils.compareStrings(value, someAnswerItem.value);
    }
    
    /**
     * Get the key, or the value if the key is blank.
     * @return String
     * */
    public final String getDisplayText()
    {
        // Falls back to the value when the key is null or blank.
        return StringUtils.isBlank(key) ? value : key;
    }
    
    /**
     * 
     * @param sortByKeyFlag boolean
     * */
    public final void setSortByKey(final boolean sortByKeyFlag)
    {
        this.sortByKey = sortByKeyFlag;
    }
    
    /**
     * Get key, as stored (may be null or blank).
     * @return String
     * */
    public final String getKey()
    {
        return key;
    }

    /**
     * Get value.
     * @return String
     * */
    public final String getValue()
    {
        return value;
    }
    
    /**
     * Get objects string representation.
     * @return String
     * */
    @Override
    public final String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("answerItem=[ KEY=").append(key);
        buffer.append("; VAL=").append(value);
        return buffer.append(']').toString();
    }
}
