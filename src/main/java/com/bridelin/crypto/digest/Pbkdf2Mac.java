package com.bridelin.crypto.digest;

import java.io.ByteArrayOutputStream;

/**
 * The PBKDF2 function F (RFC 8018, block 1) over HMAC with the wrapped digest, seen as a
 * {@link Digest}: the bytes fed through update are the password, salt and iteration count are
 * fixed at construction, and the output is one digest long.
 */
public final class Pbkdf2Mac implements Digest
{
    private static final int BLOCK = 64;

    private final Digest digest;

    private final int cost;

    private final byte[] salt;

    private final ByteArrayOutputStream password = new ByteArrayOutputStream();

    /**
     * @param digest the digest of the HMAC (a 64-byte block one, such as SHA-1 or SHA-256)
     * @param cost the iteration count
     * @param salt the salt; null counts as empty
     */
    public Pbkdf2Mac(final Digest digest, final int cost, final byte[] salt)
    {
        this.digest = digest;
        this.cost = cost;
        this.salt = salt == null ? new byte[0] : salt;
    }

    @Override
    public int getDigestSize()
    {
        return digest.getDigestSize();
    }

    @Override
    public void update(final byte in)
    {
        password.write(in);
    }

    @Override
    public void update(final byte[] in)
    {
        password.write(in, 0, in.length);
    }

    @Override
    public void update(final byte[] in, final int inOff, final int len)
    {
        password.write(in, inOff, len);
    }

    @Override
    public void reset()
    {
        password.reset();
    }

    @Override
    public byte[] digest()
    {
        final byte[] out = new byte[getDigestSize()];
        doFinal(out, 0);
        return out;
    }

    @Override
    public int doFinal(final byte[] out, final int outOff)
    {
        byte[] key = password.toByteArray();
        reset();
        if (key.length > BLOCK)
        {
            digest.reset();
            digest.update(key);
            key = digest.digest();
        }
        final byte[] u = new byte[salt.length + 4];
        System.arraycopy(salt, 0, u, 0, salt.length);
        u[salt.length + 3] = 1;
        byte[] next = hmac(key, u);
        final byte[] result = next.clone();
        for (int i = 1; i < cost; i++)
        {
            next = hmac(key, next);
            for (int j = 0; j < result.length; j++)
            {
                result[j] ^= next[j];
            }
        }
        System.arraycopy(result, 0, out, outOff, result.length);
        return result.length;
    }

    private byte[] hmac(final byte[] key, final byte[] message)
    {
        digest.reset();
        pad(key, (byte) 0x36);
        digest.update(message);
        final byte[] inner = digest.digest();
        pad(key, (byte) 0x5C);
        digest.update(inner);
        return digest.digest();
    }

    private void pad(final byte[] key, final byte pad)
    {
        for (int i = 0; i < BLOCK; i++)
        {
            digest.update((byte) ((i < key.length ? key[i] : 0) ^ pad));
        }
    }
}
