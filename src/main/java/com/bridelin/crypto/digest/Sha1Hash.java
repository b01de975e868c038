/*
 * Fixes the wrapped platform digest to SHA-1 at construction.
 */
package com.bridelin.crypto.digest;

/**
 * SHA-1, 20 bytes.
 */
public final class Sha1Hash extends JdkDigest
{
    public Sha1Hash()
    {
        super("SHA-1");
    }
}
