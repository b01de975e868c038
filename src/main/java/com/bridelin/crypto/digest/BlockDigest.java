package com.bridelin.crypto.digest;

/**
 * The digest of the key derivation: a 160-bit digest (SHA-1).
 */
public final class BlockDigest extends JdkDigest
{
    public BlockDigest()
    {
        super("SHA-1");
    }
}
