/*
 * Turns a long seed into the requested number of key bytes. ArrayUtils.putLong writes the seed
 * into an 8-byte array, a generator over BlockDigest is initialised with no salt and cost 1000,
 * and generateBytes produces the output.
 */
package com.bridelin.kdf;

import com.bridelin.crypto.digest.BlockDigest;
import com.bridelin.util.ArrayUtils;

/**
 * Derives key bytes from a long seed.
 */
public final class LongKeyGenerator extends Pbkdf2Generator
{
    public LongKeyGenerator()
    {
        super(new BlockDigest());
    }

    public static byte[] deriveBytes(long seed, int length)
    {
        try
        {
            byte[] bytes = new byte[8];
            ArrayUtils.putLong(seed, bytes, 0);
            LongKeyGenerator generator = new LongKeyGenerator();
            generator.init(bytes, null, 1000);
            return generator.generateBytes(length);
        }
        catch (Exception x)
        {
            throw new RuntimeException(x.toString());
        }
    }
}
