package com.bridelin.crypto.digest;

/**
 * The digest of the record MACs: SHA-256, 32 bytes (so the MAC tag is 16 bytes).
 */
public final class DefaultDigest extends JdkDigest
{
    public DefaultDigest()
    {
        super("SHA-256");
    }
}
