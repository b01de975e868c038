/*
 * Produces key bytes by chaining a Pbkdf2Mac. init stores the seed and builds the MAC from the
 * digest, cost and salt, and generateBytes then fills the output block by block. init must run
 * before generateBytes, which reads the seed, the MAC and the digest size that init sets.
 */
package com.bridelin.kdf;

import com.bridelin.crypto.digest.Digest;
import com.bridelin.crypto.digest.Pbkdf2Mac;

/**
 * Key derivation generator built on a {@link Pbkdf2Mac}.
 */
public class Pbkdf2Generator extends KdfGenerator
{
    private byte[] seed;

    private int digestSize;

    private Digest prf;

    private final Digest digest;

    public Pbkdf2Generator(Digest digest)
    {
        super();

        this.prf = null;
        this.digest = digest;
    }

    @Override
    public final void init(byte[] seed,
                           byte[] salt,
                           int cost)
    {
        this.seed = seed;
        this.prf = new Pbkdf2Mac(digest, cost, salt);
        this.digestSize = prf.getDigestSize();
    }

    public final byte[] generateBytes(int len)
    {
        byte[] buffer = new byte[digestSize];
        byte[] generatedBytes = new byte[len];
        int generatedBytesOffset = 0;

        prf.reset();
        do
        {
            // Each further block is derived from the previous block's output.
            prf.update(seed, 0, seed.length);
            prf.doFinal(buffer, 0);

            // Whole blocks are copied until the remainder is shorter; e.g. a 32-byte digest and
            // len 40 copy 32 bytes, then 8. A len of 0 still runs one block and returns an empty
            // array.
            int l = (len > digestSize ? digestSize : len);
            System.arraycopy(buffer, 0, generatedBytes, generatedBytesOffset, l);
            generatedBytesOffset += l;
            len -= l;

            if (len > 0)
            {
                prf.reset();
                prf.update(buffer, 0, digestSize);
            }
        } while (len > 0);

        return generatedBytes;
    }
}
