package com.bridelin.movilizer.client.model;

import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.serial.Serializer;
import com.bridelin.util.StringUtils;

/**
 * Named value kept in encoded form, optionally encrypted, with its decoded form cached.
 */
public class VariableValue
{
	//Variable name
	protected String name;
	
	//Encoded Variable
    protected byte[] encodedValue;

    //Decoded Variable
    private Object cachedValue = null;
    
    /**
     * Decodes the value once and caches it.
     * @return Object
     * */
    public final Object decode(final Codec secret, final boolean codec)
    {
        // A null result is not cached, so it is decoded again on every call. The codec flag must
        // match the one used when the value was encoded.
        if (cachedValue == null)
        {
            if (codec)
            {
                cachedValue = Serializer.decodeValue(secret.decrypt(encodedValue));
            }
            else
            {
                cachedValue = Serializer.decodeValue(encodedValue);
            }
        }
        return cachedValue;
    }
    
    
    /**
     * 
     * @return String
     * */
    public final String getName()
    {
    	return name;
    }

    /**
     * Sets variable's value.
     * @param value Object
     * @param secret Codec
     * @param codec boolean
     * */
    public final void setValue(final Object value, final Codec secret, final boolean codec)
    {
        // Caching the given value lets a later decode return it without decoding.
        cachedValue = value;
        if (codec)
        {
            encodedValue = secret.encrypt(Serializer.encodeValue(value));
        }
        else
        {
            encodedValue = Serializer.encodeValue(value);
        }
    }
    
    /**
     * Sets variable's name.
     * @param name String
     * */
    public final void setName(final String name)
    {
        this.name = name;
    }
    
    /**
     * Clears the encoded value.
     * */
    public final void clearEncodedValue(final byte[] value)
    {
        // The argument is ignored. The cached value remains, so decode still returns it.
        encodedValue = null;
    }
    
    /**
     * 
     * @return byte[]
     * */
    public final byte[] getEncodedValue()
    {
    	return encodedValue;
    }
    
    /**
     * 
     * @return String
     * */
    @Override
    public String toString()
    {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("melvar=[");
    	buffer.append(" VNAM=").append(name);
    	buffer.append("; VVAL=").append(StringUtils.lengthAsString(encodedValue)).append(']');
    	return buffer.toString();
    }
}
