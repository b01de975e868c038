/*
 * Holds a named variable whose value is encrypted in two layers. The building constructor encrypts
 * the object with a cipher and this variable's IV. It then serializes sequence, ciphertext, date,
 * format, IV and MAC, and encrypts that record with a Codec into value. The stream constructor
 * reads only name and value, so decryptFields must run before decryptObject or the format, IV and
 * MAC getters return anything. wrapPayload builds the MAC from the IV and name.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.codec.RawCodec;
import com.bridelin.mac.DefaultHmac;
import com.bridelin.mac.Mac;
import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.serial.Serializer;
import com.bridelin.util.StringUtils;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class Variable implements SecureRecord
{
    /**
     * One RawCodec shared by every instance and passed as context to Serializer.
     */
    private static final RawCodec cryptoContext = new RawCodec();
    
    /**
     * Name of this variable.
     * */
    protected String name;

    private long sequence;
    /**
     * The Codec-encrypted record from the building constructor, or the raw bytes read by the
     * stream constructor.
     */
    protected byte[] value;
    protected short variableType;
    private Date date;
    /**
     * The cipher-level ciphertext that decryptObject deserializes; it is set by the building
     * constructor or by decryptFields.
     */
    private byte[] encryptedObject;
    protected Variable()
    {
    	
    }

    /**
     * @param sequence
     * @param name
     * @param value
     * @param tSK
     * @param cipher
     * @param variableType
     * @param format
     * @param iv
     * @param date
     * @throws IOException
     */
    public Variable(final long sequence, final String name, final Object value, final Codec tSK, final CipherBase cipher, final short variableType, final byte format, final byte[] iv, final Date date) throws IOException 
    {
    	super();
    	
    	this.date = date;
    	this.sequence = sequence;
    	this.name = name;
    	this.variableType = variableType;
        this.format = format;
        
        // Format 0 ignores the iv parameter and uses empty IV and MAC arrays.
        if (this.format == 0)
        {
            this.iv = new byte[0];
            mac = new byte[0];
        }
        else
        {
            this.iv = iv;
            // Name and iv must already be set here, because wrapPayload keys an HMAC with the
            // cipher's IV over these two fields.
            mac = wrapPayload(cipher.getIv());
        }
        // Uses this.iv, so format 0 encrypts with an empty IV.
        encryptedObject = Serializer.encodeEncryptedValue(value, cipher, cryptoContext, this.iv);
        
        ByteArrayOutputStream variableObjectByteStream = new ByteArrayOutputStream();
        DataOutput variableObjectStream = new DataOutputStream(variableObjectByteStream);
        
        // This write order must match the read order in decryptFields exactly.
        variableObjectStream.writeLong(this.sequence);
        Serializer.writeIntBytes(encryptedObject, variableObjectStream);
        Serializer.writeNullableDate(this.date, variableObjectStream);
        variableObjectStream.writeByte(this.format);
        Serializer.writeBytes(this.iv, variableObjectStream);
        Serializer.writeBytes(this.mac, variableObjectStream);
        
        this.value = tSK.encrypt(variableObjectByteStream.toByteArray());
         
    }

    /**
     * Creates an instance of this object from input stream.
     * @param dataInputStream DataInput
     * */
    public Variable(final DataInput dataInputStream)
    {
    	super();
    	
    	// Only name and value are read, and variableType is forced to 0; sequence, date, format,
    	// iv, mac and encryptedObject stay unset until decryptFields.
    	this.name = Serializer.readNonNullString(dataInputStream);
        this.variableType = 0; //NA
        this.value = Serializer.readIntBytes(dataInputStream);
        
    }

    /**
     * Write this Object to a data output stream.
     * @param dataOutputStream DataOutput
     * @return int
     * */
    @SneakyThrows
    public final int writeTo(final DataOutput dataOutputStream) 
    {
        // Lombok's SneakyThrows lets an IOException from these writes propagate without being
        // declared.
        Serializer.writeNonNullString(name, dataOutputStream);
        dataOutputStream.writeShort(variableType);
        Serializer.writeIntBytes(value, dataOutputStream);
        // Returns value.length plus a fixed 20.
        return value.length + 4 + 8 + 4 + 2 + 2; 
    }

    /**
     * Decrypts the encrypted object.
     * @return Object
     * */
    public final Object decryptObject(final CipherBase cipher)
    {
        // Needs encryptedObject and iv, which come from the building constructor or from
        // decryptFields.
        return Serializer.deserialize(encryptedObject, cipher, cryptoContext, iv);
    }

    /**
     * Decrypts the fields of this variable from its value.
     * */
    public final void decryptFields(final Codec tSK)
    {
        try
        {
            // Reverses the last step of the building constructor, then reads the fields back in
            // the order they were written.
            final ByteArrayInputStream fieldDecryptByteStream = new ByteArrayInputStream(tSK.decrypt(this.value));
            final DataInput fieldDecryptStream = new DataInputStream(fieldDecryptByteStream);
            
            this.sequence = fieldDecryptStream.readLong();
            this.encryptedObject = Serializer.readIntBytes(fieldDecryptStream);
            this.date = Serializer.readNullableDate(fieldDecryptStream);
            this.format = fieldDecryptStream.readByte();
            this.iv = Serializer.readBytes(fieldDecryptStream);
            this.mac = Serializer.readBytes(fieldDecryptStream);
        }
        catch(Exception e)
        {
            // Any failure, whether decryption or a short read, is rethrown as ProtocolException
            // with code 17.
            throw new ProtocolException((short)17, tSK, e, (byte)3);
        }
    }
    
    public final byte[] getValue()
    {
        return value;
    }
    
    public final String getName()
    {
        return name;
    }
    
    /**
     * @return short
     */
    public final short getVariableType()
    {
		return this.variableType;
	}

	/**
     * @param payload byte[]
     * */
    @Override
    public final byte[] wrapPayload(final byte[] payload)
    {
        // A null key yields a null MAC rather than an exception.
        if (payload == null)
        {
            return null;
        }
        final Mac dataMAC = new DefaultHmac();
        dataMAC.init(payload);
        // The HMAC covers the IV first and then the UTF-8 bytes of the name.
        dataMAC.update(this.iv);
        dataMAC.update(StringUtils.toUtf8Bytes(name));
        return dataMAC.doFinal();
    }

    private byte format;

    @Override
    public final byte getFormat()
    {
        return this.format;
    }

    private byte[] iv;

    @Override
    public final byte[] getIv() 
    {
        return this.iv;
    }

    private byte[] mac;

    @Override
    public final byte[] getMac() 
    {
        return mac;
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
    	// Prints only the value's length, not its bytes.
    	buffer.append("; VVAL=").append(StringUtils.lengthAsString(value));
    	return buffer.append(']').toString();
    }
}
