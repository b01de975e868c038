/*
 * Encodes a byte array to Base64 bytes by running a shared Base64Codec into an in-memory stream,
 * and turns any IOException into a RuntimeException.
 */
package com.bridelin.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Convenience single method Base64 wrapper.
 */
public final class Base64
{
    private static final Codec codec = new Base64Codec();

    /**
     * Encode a byte[] in Base64.
     */
    public static byte[] encode(byte[] bytes)
    {
        // This is the exact output length, padding included; e.g. 5 bytes give ((5 + 2) / 3) * 4 =
        // 8.
        int estimatedSize = ((bytes.length + 2) / 3) * 4;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(estimatedSize);

        try
        {
            codec.encode(bytes, baos);
        }
        catch (IOException x)
        {
            throw new RuntimeException("exception encoding base64 string: " + x);
        }

        return baos.toByteArray();
    }
}
