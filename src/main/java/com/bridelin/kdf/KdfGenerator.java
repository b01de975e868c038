package com.bridelin.kdf;

/**
 * Superclass of KDF (Key Derivation Function) generators.
 */
public abstract class KdfGenerator
{
    /**
     * Initialise the pseudorandom function.
     *
     * @param seed the seed value
     * @param salt the salt value
     * @param cost the cost value (iteration count)
     */
    public abstract void init(byte[] seed,
                              byte[] salt,
                              int cost);
}
