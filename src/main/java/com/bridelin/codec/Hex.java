/*
 * Static helpers that hex-encode bytes and decode hex text through a shared HexCodec, collecting
 * the output in memory and returning null for null input.
 */
package com.bridelin.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Convenience Hex wrapper.
 */
public final class Hex
{
    private static final Codec codec = new HexCodec();

    public static byte[] decode(String str)
    {
        if (str == null)
        {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            codec.decode(str, baos);
        }
        catch (IOException x)
        {
            // Only IOException is wrapped; an IllegalArgumentException from an invalid character
            // reaches the caller unchanged.
            throw new RuntimeException("exception decoding Hex string: " + x);
        }

        return baos.toByteArray();
    }

    /**
     * Encode a byte[] in Hex.
     */
    public static byte[] encode(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            codec.encode(bytes, baos);
        }
        catch (IOException x)
        {
            throw new RuntimeException("exception encoding Hex string: " + x);
        }

        return baos.toByteArray();
    }
}
