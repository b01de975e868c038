/*
 * Models one answer of a question. The stream constructor reads fields in a fixed order and
 * decrypts the text fields and the separately passed payload, each with a key built from a user
 * secret and the answer's position. It then unpacks three flag bytes into layout and column
 * settings and reads the items, giving each one the answer's sort flag. The copy constructor
 * clones every scalar setting but takes a caller-supplied item array. Answers order among
 * themselves by position through compareTo, and the getters only return stored values.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.sorting.Sortable;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;

import java.io.DataInput;
import java.io.IOException;

public final class Answer implements Sortable
{
	private short answerId;
	private String clientKey;
    private short position;
    private short nextQuestionNo;
    private byte action;
    private String answerText;
    private String predefinedValue;
    private byte attributeType = 0;
    private byte columnSizeType;
    private boolean isDummyAnswer;
    /**
     * Null only after the default constructor or when the copy constructor is given null; getItems
     * hides this by returning an empty array.
     */
    private AnswerItem[] items;
    /**
     * Set by the stream constructor from a byte array passed in as a parameter, never from the
     * stream itself.
     */
    private byte[] payload; 
    
	private boolean sortItemsByClientKey;
    /**
     * Both explicit constructors set 127 again; the stream and copy constructors then replace it
     * with the read or copied value.
     */
    private byte maxLength = 127;
    private byte labelAlignment;
    private byte valueAlignment;
    private byte labelFontSize;
    private byte labelFontStyle;
    private byte valueFontSize;
    private byte valueFontStyle;
    private boolean colSortDesc;
    private byte colWidth;
    private byte colIndex;
    private boolean colSearchable;
    private byte colPriority;
    private byte groupId;
    
    /**
     * Instantiates a new answer object.
     * */
    public Answer()
    {
    	super();
    	this.attributeType = 0;
    	this.maxLength = 127;
    }
    
    
    /**
     * Copy-constructor
     * */
    public Answer(final Answer answer, final AnswerItem[] answerItems)
    {
    	super();
        this.attributeType = 0;
    	this.maxLength = 127;
    	
    	// Strings and the payload array are shared with the source, not copied, and the items come
    	// from the parameter rather than from the source answer.
    	this.answerId = answer.answerId;
    	this.clientKey = answer.clientKey;
        this.position = answer.position;
        this.nextQuestionNo = answer.nextQuestionNo;
        this.action = answer.action;
        this.answerText = answer.answerText;
        this.payload = answer.payload;
        this.predefinedValue = answer.predefinedValue;
        this.attributeType = answer.attributeType;
        this.isDummyAnswer = answer.isDummyAnswer;
        this.columnSizeType = answer.columnSizeType;
        this.maxLength = answer.maxLength;
		this.sortItemsByClientKey = answer.sortItemsByClientKey;
		this.labelAlignment = answer.labelAlignment;
	    this.valueAlignment = answer.valueAlignment;
	    this.labelFontSize = answer.labelFontSize; 
	    this.labelFontStyle = answer.labelFontStyle;
	    this.valueFontSize = answer.valueFontSize;
	    this.valueFontStyle = answer.valueFontStyle;
	    this.colIndex = answer.colIndex;
	    this.colSortDesc = answer.colSortDesc;
	    this.colWidth = answer.colWidth;
	    this.colSearchable = answer.colSearchable;
	    this.colPriority = answer.colPriority;
	    this.groupId = answer.groupId;
	    //Items:
        this.items = answerItems;
    }
    
    /**
     * Creates an instance of this object from input stream.
     * @throws IOException
     * */
    public Answer(final DataInput dataInputStream, final byte[] payload, final CipherBase cipher, final byte[] tUserPW) throws IOException
    {
    	super();
    	
        this.attributeType = 0;
    	this.maxLength = 127;
    	
    	// The stream layout is fixed; moving any read shifts every field after it.
    	this.answerId = dataInputStream.readShort();
        this.position = dataInputStream.readShort();
        // Per-answer key input is the user secret, then the byte 65, then position's high and low
        // bytes; position 258 appends 1 and 2. Position must be read before this line, which is
        // why it comes second in the stream.
        byte[] tPW = ArrayUtils.concat(tUserPW,new byte[]{65,(byte)(position>>8), (byte)(position >>0)});
        // Each field decrypts with tPW plus its own last byte: 3 for the client key, 0 for the
        // text, 1 for the predefined value and 2 for the payload, so the fields use distinct key
        // inputs.
        this.clientKey = cipher.transformToText(Serializer.readNullableBytes(dataInputStream), ArrayUtils.appendByte(tPW,(byte)3));
        this.nextQuestionNo = dataInputStream.readShort();
        this.answerText = cipher.transformToText(Serializer.readBytes(dataInputStream), ArrayUtils.appendByte(tPW,(byte)0));
        this.attributeType = dataInputStream.readByte();
        this.predefinedValue = cipher.transformToText(Serializer.readNullableBytes(dataInputStream), ArrayUtils.appendByte(tPW,(byte)1));
        this.payload = cipher.transform(payload, ArrayUtils.appendByte(tPW,(byte)2));
        this.maxLength = dataInputStream.readByte();
        
        // The item count comes before the flags, but the items themselves are read only after
        // groupId and colPriority.
        final short numItems = dataInputStream.readShort();
        final byte flags1 = dataInputStream.readByte();
        final byte flags2 = dataInputStream.readByte();
        
        this.colIndex = dataInputStream.readByte();
        this.colWidth = dataInputStream.readByte();
        
        final byte flags3 = dataInputStream.readByte();
        
        this.groupId = dataInputStream.readByte();
        this.colPriority = dataInputStream.readByte();
        
        //Unpack the bit fields of the three flag bytes
        this.isDummyAnswer = ((flags1 & 1)==1);
        // In flags1, bit 0 is the dummy flag, bits 1-2 are the label alignment, bits 3-4 are the
        // value alignment and bits 5-7 are the action. For example, 0xA5 gives dummy true, label
        // alignment 2, value alignment 0 and raw action 5.
        this.labelAlignment = (byte)((flags1 & 0xff) >>> 1 & 3);
        this.valueAlignment = (byte)((flags1 & 0xff) >>> 3 & 3);
        this.action = (byte)((flags1 & 0xff) >>> 5 & 7);
        // The three action bits give 0 to 7. Values 0 to 4 are kept, while 5 to 7 become 17 to 19,
        // so the raw 5 above becomes 17.
        if(this.action >= 5) {
        	this.action += 12;
        }
        // In flags2, bit 7 is the item sort flag, bits 5-6 the column size type, bits 3-4 the
        // label font size and bits 1-2 the label font style.
        this.sortItemsByClientKey = (((flags2 & 0xff) >>> 7 & 1) == 1);
        this.columnSizeType = (byte)((flags2 & 0xff) >>> 5 & 3);
        this.labelFontSize = (byte)((flags2 & 0xff) >>> 3 & 3);
        this.labelFontStyle = (byte)((flags2 & 0xff) >>> 1 & 3);        
        // In flags3, bit 0 is searchable, bit 1 is descending sort, bits 4-5 are the value font
        // style and bits 6-7 the value font size; bits 2 and 3 are not read.
        this.colSortDesc = (((flags3 & 0xff) >>> 1 & 1) == 1);
		this.colSearchable = ((flags3 & 0xff & 1) == 1);
		this.valueFontSize = (byte)((flags3 & 0xff) >>> 6 & 3);
		this.valueFontStyle = (byte)((flags3 & 0xff) >>> 4 & 3);
				
		// The two-bit field gives 0 to 3, which is stored as 1 to 4.
		this.columnSizeType = (byte)(this.columnSizeType + 1);
		
		// A negative count read from the stream makes array creation throw
		// NegativeArraySizeException.
		this.items = new AnswerItem[numItems];
		for (int i = 0; i < numItems; i++)
		{
		    items[i] = new AnswerItem(dataInputStream, cipher, tPW);
		    // Each item receives the answer's flag so that AnswerItem.compareTo orders all items
		    // by key or all by value.
		    items[i].setSortByKey(this.sortItemsByClientKey);
		}
    }

    /**
     * Compares this and some other answer.<br />
     * They are equal if their position is the same.
     * @param someObject
     * */
    @Override
    public final int compareTo(final Object someObject)
    {
        // Null or non-Answer arguments compare as equal rather than throwing.
        if (someObject == null || !(someObject instanceof Answer))
        {
            return 0;
        }
        Answer melAnswObj = (Answer)someObject;
        // Both shorts are promoted to int, so the difference cannot overflow; positions 3 and 10
        // give -7, which sorts this answer first.
        return position - melAnswObj.position;
    }
    
    public final short getAnswerId()
    {
        return answerId;
    }

    public final short getPosition()
    {
        return position;
    }

    public final String getClientKey()
    {
    	return clientKey;
    }

    /**
     * Next question number
     * @return short
     * */
    public final short getNextQuestionNo()
    {
        return nextQuestionNo;
    }
    
    /**
     * Action of this answer.
     * @return byte
     * */
    public final byte getAction() 
    {
        return action;
    }

    /**
     * Retrieves the answer text.
     * @return String
     * */
    public final String getAnswerText() 
    {
    	return answerText;
    }
    
    /**
     * Predefined value.
     * @return String
     * */
    public final String getPredefinedValue()
    {
        return predefinedValue;
    }
    
    /**
     * Attribute type.
     * @return byte
     * */
    public final byte getAttributeType()
    {
    	return attributeType;
    }
    
    /**
     * Gets answer items.
     * @return <code>AnswerItem[]</code>
     * */
    public final AnswerItem[] getItems()
    {
        // Returns the internal array itself, so changes to its elements are visible to this
        // answer.
        return (items == null) ? new AnswerItem[0] : items; 
    }
    
    /**
     * @return boolean
     * */
    public final boolean isDummyAnswer()
    {
    	return isDummyAnswer;
    }
    
	/**
	 * Size of Column
	 * @return byte
	 * 
	 * */
	public final byte getColumnSizeType()
	{
		return columnSizeType;
	}

	/**
     * @return byte[]
     * */
    public final byte[] getPayload()
    {
    	return payload;
    }
    
    /**
     * Indicates that items have to be sorted by key.<br />
     * @return boolean
     * */
    public final boolean isSortItemsByClientKey()
    {
    	return sortItemsByClientKey;
    }
    
    
    /**
	 * @return byte
	 */
	public final byte getMaxLength()
	{
		return maxLength;
	}

	/**
	 * Label alignment.
	 * @return byte
	 */
	public final byte getLabelAlignment()
	{
		return labelAlignment;
	}
	
	/**
	 * Value alignment.
	 * @return byte
	 */
	public final byte getValueAlignment()
	{
		return valueAlignment;
	}
	
	
	/**
	 * Label font size.
	 * @return byte
	 */
	public final byte getLabelFontSize()
	{
		return labelFontSize;
	}
	
	/**
	 * Label font style.
	 * @return byte
	 */
	public final byte getLabelFontStyle()
	{
		return labelFontStyle;
	}
	
	
	/**
	 * Value font size.
	 * @return byte
	 */
	public final byte getValueFontSize()
	{
		return valueFontSize;
	}
	
	/**
	 * Value font style.
	 * @return byte
	 */
	public final byte getValueFontStyle()
	{
		return valueFontStyle;
	}
	
	/**
	 * Column should be sorted descending.<br />
     * @return boolean
	 */
	public final boolean isColSortDesc()
	{
		return colSortDesc;
	}
	
	/**
	 * Column width.<br />
     * @return byte
	 */
	public final byte getColWidth()
	{
		return colWidth;
	}
	
	/**
	 * Column order.<br />
     * @return byte
	 */
	public final byte getColIndex()
	{
		return colIndex;
	}
	
	/**
	 * Column is searchable.<br />
     * @return boolean
     */
	public final boolean isColSearchable()
	{
		return colSearchable;
	}
	
	
	/**
	 * Column priority.<br />
     * @return byte
     */
	public final byte getColPriority()
	{
		return colPriority;
	}
    
    
	/**
     * Identifier for grouped instances of columns<br />
     * @return byte
	 */
	public final byte getGroupId()
	{
		return groupId;
	}
	
	@Override
	public final String toString()
	{
	    StringBuffer buffer = new StringBuffer();
		buffer.append("answer=[answerID=").append(this.answerId);
        buffer.append("; clientKey=").append(this.clientKey);
		buffer.append("; isDummyAnswer=").append(isDummyAnswer);
        buffer.append("; position=").append(this.position);
        buffer.append("; nextQuestionNo=").append(this.nextQuestionNo);
        buffer.append("; action=").append(this.action);
		buffer.append("; answerText=").append(this.answerText);
        buffer.append("; attributeType=").append(this.attributeType);
		buffer.append("; predefinedValue=").append(this.predefinedValue);
        buffer.append("; columnSizeType=").append(columnSizeType);
        
		buffer.append("; sortItemsByClientKey=").append(sortItemsByClientKey);
		buffer.append("; labelAlignment=").append(labelAlignment);
		buffer.append("; valueAlignment=").append(valueAlignment);
	    buffer.append("; labelFontSize=").append(labelFontSize); 
	    buffer.append("; labelFontStyle=").append(labelFontStyle);
	    buffer.append("; valueFontSize=").append(valueFontSize);
	    buffer.append("; valueFontStyle=").append(valueFontStyle);
	    buffer.append("; colSortDesc=").append(colSortDesc);
	    buffer.append("; colWidth=").append(colWidth);
	    buffer.append("; colIndex=").append(colIndex);
	    buffer.append("; colSearchable=").append(colSearchable);
	    buffer.append("; colPriority=").append(colPriority);
	    buffer.append("; groupId=").append(groupId);
	    
		// Uses getItems, so a null item array shows as 0.
		buffer.append("; numAnswerItems=").append(getItems().length).append(']');
		return buffer.toString();
	}
}
