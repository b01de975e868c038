/*
 * Base type for byte/text codecs. Subclasses supply encode and decode over an OutputStream, and
 * encodeToString and decodeToBytes build on them by collecting the output in a
 * ByteArrayOutputStream. Both helpers return null for null input and wrap any exception, runtime
 * ones included, in a RuntimeException whose message shows the input.
 */
package com.bridelin.codec;

import com.bridelin.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract superclass for codecs.
 */
public abstract class Codec
{
    public abstract int decode(String str, OutputStream out)
        throws IOException;

    public abstract int encode(byte[] bytes, OutputStream out)
        throws IOException;

    public String encodeToString(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            encode(bytes, baos);
            // The collected bytes become a String through StringUtils.bytesToUtf8String.
            return StringUtils.bytesToUtf8String(baos.toByteArray());
        }
        catch (Exception x)
        {
            throw new RuntimeException("Error " + x + " while encoding: " + StringUtils.bytesToString(bytes));
        }
    }

    public byte[] decodeToBytes(String str)
    {
        if (str == null)
        {
            return null;
        }

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            decode(str, baos);
            return baos.toByteArray();
        }
        catch (Exception x)
        {
            throw new RuntimeException("Error " + x + " while decoding: " + str);
        }
    }
}
