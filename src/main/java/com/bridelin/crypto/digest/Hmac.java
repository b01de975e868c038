package com.bridelin.crypto.digest;

import java.util.Arrays;

/**
 * A keyless hash (SHA-256) cut to a fixed length, such as a cipher's block size.
 */
public final class Hmac
{
    private final Digest digest = new DefaultDigest();

    private final int length;

    /**
     * @param length the output length in bytes, at most 32
     */
    public Hmac(final int length)
    {
        if (length > digest.getDigestSize())
        {
            throw new IllegalArgumentException("length " + length);
        }
        this.length = length;
    }

    /**
     * Adds the bytes to the message.
     */
    public void update(final byte[] data)
    {
        digest.update(data);
    }

    /**
     * @return the first length bytes of the hash of the message; the message is reset
     */
    public byte[] doFinal()
    {
        return Arrays.copyOf(digest.digest(), length);
    }
}
