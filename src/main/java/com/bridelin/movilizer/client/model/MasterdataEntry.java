package com.bridelin.movilizer.client.model;

import com.bridelin.codec.RawCodec;
import com.bridelin.mac.DefaultHmac;
import com.bridelin.mac.Mac;
import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.serial.Serializer;
import com.bridelin.util.StringUtils;

/**
 * Master data record made of plain key and filter fields plus an encrypted data block with its IV
 * and HMAC.
 */
public class MasterdataEntry implements SecureRecord
{
    private static final RawCodec cryptoContext = new RawCodec();
	//Key values of any master data set
	private long poolId;
	private String poolGroup;
	private String key;
	private String filter1;
    private String filter2;
    private String filter3;
    private String description;
    
    //Encrypted stuff
	private byte encryptionAlgorithm;
    private byte[] encryptionIv;
    private byte[] encryptionHmac;
    private byte[] data;
    private Object decodedData;
    
    /**
     * @param poolId long
     * @param poolGroup String
     * @param key String
     * @param filter1 String
     * @param filter2 String
     * @param filter3 String
     * @param description String
     * @param encryptionAlgorithm byte
     * @param encryptionIv byte[]
     * @param encryptionHmac byte[]
     * @param data byte[]
     */
    public MasterdataEntry(final long poolId, final String poolGroup, final String key, final String filter1, final String filter2, final String filter3, final String description, final byte encryptionAlgorithm,
    		final byte[] encryptionIv, final byte[] encryptionHmac, final byte[] data)
    {
    	// Arrays are stored as given, not copied.
    	this.poolId = poolId;
    	this.poolGroup = poolGroup;
    	this.key = key;
    	this.filter1 = filter1;
    	this.filter2 = filter2;
    	this.filter3 = filter3;
    	this.description = description;
    	this.encryptionAlgorithm = encryptionAlgorithm;
    	this.encryptionIv = encryptionIv;
    	this.encryptionHmac = encryptionHmac;
    	this.data = data;
    }

	/**
	 * @return the poolId
	 */
	public final long getPoolId() 
	{
		return poolId;
	}

	/**
	 * @param filter1 String
	 * @param filter2 String
	 * @param filter3 String
	 * @param description String
	 */
	public final void setFilters(final String filter1, final String filter2, final String filter3, final String description) 
	{
		// Also replaces the description, not only the filters.
		this.filter1 = filter1;
		this.filter2 = filter2;
		this.filter3 = filter3;
		this.description = description;
	}
	
	/**
	 * 
	 * @param iCodec Codec
	 * @param cipher CipherBase
	 */
	public final void decodeData(final Codec iCodec, final CipherBase cipher) 
	{
		try
        {
            // Decoding has two layers: the codec decrypts the block, then the cipher with the
            // stored IV deserializes it. decodedData stays null until this succeeds.
            decodedData = Serializer.deserialize(iCodec.decrypt(data), cipher, cryptoContext, encryptionIv);
        }
        catch (Exception e)
        {
            // Any failure becomes ProtocolException code 16, and decodedData keeps its previous
            // value.
            throw new ProtocolException((short)16, iCodec, e, (byte)3);
        }
	}

	/* (non-Javadoc)
	 * @see com.bridelin.movilizer.client.model.SecureRecord#wrapPayload(byte[])
	 */
	@Override
	public final byte[] wrapPayload(final byte[] secret)
	{
		// The MAC covers the IV, pool group and key in that order. Changing the order or the
		// fields changes every MAC.
		final Mac mac = new DefaultHmac();
		mac.init(secret);
		mac.update(this.encryptionIv);
		mac.update(StringUtils.toUtf8Bytes(this.poolGroup));
		mac.update(StringUtils.toUtf8Bytes(this.key));
		return mac.doFinal();
	}
	
		/**
	 * @return the poolGroup
	 */
	public final String getPoolGroup() 
	{
		return poolGroup;
	}

	/**
	 * @return the key
	 */
	public final String getKey() 
	{
		return key;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.movilizer.client.model.SecureRecord#getFormat()
	 */
	@Override
	public final byte getFormat() 
	{
		// The record format is its encryption algorithm byte.
		return this.encryptionAlgorithm;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.movilizer.client.model.SecureRecord#getIv()
	 */
	@Override
	public final byte[] getIv() 
	{
		return this.encryptionIv;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.movilizer.client.model.SecureRecord#getMac()
	 */
	@Override
	public final byte[] getMac() 
	{
		return this.encryptionHmac;
	}

	/**
	 * @return the filter1
	 */
	public final String getFilter1() 
	{
		return filter1;
	}

	/**
	 * @return the filter2
	 */
	public final String getFilter2() 
	{
		return filter2;
	}

	/**
	 * @return the filter3
	 */
	public final String getFilter3() 
	{
		return filter3;
	}

	/**
	 * @return the description
	 */
	public final String getDescription() 
	{
		return description;
	}

	/**
	 * @return the data
	 */
	public final byte[] getData() 
	{
		return data;
	}

	/**
	 * @return the decodedData
	 */
	public final Object getDecodedData() 
	{
		return decodedData;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() 
	{
		// Prints the data block in hex, together with the IV and HMAC.
		return new StringBuffer()
		.append("MasterdataCBO [poolId=").append(poolId)
		.append(", poolGroup=").append(poolGroup)
		.append(", key=").append(key)
		.append(", filter1=").append(filter1)
		.append(", filter2=").append(filter2)
		.append(", filter3=").append(filter3)
		.append(", description=").append(description)
		.append(", encryptionAlgorithm=").append(encryptionAlgorithm)
		.append(", encryptionIV=").append(StringUtils.toHexString(encryptionIv))
		.append(", encryptionHMAC=").append(StringUtils.toHexString(encryptionHmac))
		.append(", data=").append(StringUtils.toHexString(data))
		.append("]").toString();
	}
}
