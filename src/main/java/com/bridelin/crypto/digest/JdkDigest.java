/*
 * Forwards each Digest call to a platform MessageDigest of the algorithm a subclass names, so
 * digest and doFinal reset it for the next message. An unknown algorithm fails at construction
 * with IllegalStateException, and checked exceptions become unchecked.
 */
package com.bridelin.crypto.digest;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A {@link Digest} done by the platform's MessageDigest of the given algorithm.
 */
abstract class JdkDigest implements Digest
{
    private final MessageDigest digest;

    JdkDigest(final String algorithm)
    {
        try
        {
            this.digest = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final int getDigestSize()
    {
        // For example 20 for SHA-1 and 32 for SHA-256.
        return digest.getDigestLength();
    }

    @Override
    public final void update(final byte in)
    {
        digest.update(in);
    }

    @Override
    public final void update(final byte[] in)
    {
        digest.update(in);
    }

    @Override
    public final void update(final byte[] in, final int inOff, final int len)
    {
        digest.update(in, inOff, len);
    }

    @Override
    public final void reset()
    {
        digest.reset();
    }

    @Override
    public final byte[] digest()
    {
        return digest.digest();
    }

    @Override
    public final int doFinal(final byte[] out, final int outOff)
    {
        try
        {
            // Asks for exactly the digest length; if out has fewer bytes from outOff, the
            // DigestException comes back as IllegalArgumentException.
            return digest.digest(out, outOff, digest.getDigestLength());
        }
        catch (DigestException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
