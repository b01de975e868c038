package com.bridelin.mac;

import com.bridelin.crypto.digest.DefaultDigest;

/**
 * Trivial wrapper class seeded with the default Digest.
 */
public final class DefaultHmac extends com.bridelin.mac.Hmac
{
    /**
     * The tag length is half the DefaultDigest output size, via the one-argument Hmac constructor.
     */
    public DefaultHmac()
    {
        super(new DefaultDigest());
    }
}
