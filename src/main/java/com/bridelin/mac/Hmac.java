package com.bridelin.mac;

import com.bridelin.crypto.digest.Digest;

/**
 * HMAC-style MAC whose output is truncated to half the digest size.
 */
public class Hmac implements Mac
{
    private byte[] key;

    private final Digest digest;

    private final int macSize;

    /**
     * The tag is half the digest size, e.g. a 32-byte digest gives a 16-byte tag.
     */
    public Hmac(Digest digest)
    {
        this(digest, digest.getDigestSize() / 2);
    }

    private Hmac(Digest digest, int macSize)
    {
        super();

        this.key = null;
        this.digest = digest;
        this.macSize = macSize;
    }

    private void xorWithPad(byte[] in, byte pad)
    {
        int length = in.length;

        for (int i = 0; i < length; ++i)
        {
            digest.update((byte)(in[i] ^ pad));
        }
    }

    @Override
    public final void init(byte[] key)
    {
        // Resets first so earlier input cannot leak in, then feeds the key XOR 0x36 as the inner
        // pad.
        digest.reset();
        this.key = key;
        xorWithPad(key, (byte)0x36);
    }

    @Override
    public final byte[] doFinal()
    {
        // Compute inner digest
        byte[] unOpadDigest = digest.digest();

        // Compute outer digest over key ^ opad and the inner digest
        xorWithPad(key, (byte)0x5C);
        // The key is cleared here, so init must run again before the next doFinal.
        key = null;
        digest.update(unOpadDigest);
        // Reuses the inner digest array. This relies on the digest output being the same length as
        // that array.
        digest.doFinal(unOpadDigest, 0); // Replace first unOpadDigest.length bytes with opadDigest

        byte[] rv = new byte[macSize];
        System.arraycopy(unOpadDigest, 0, rv, 0, macSize);
        return rv;
    }

    @Override
    public final void update(byte[] data)
    {
        digest.update(data);
    }
}
