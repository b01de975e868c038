package com.bridelin.crypto.digest;

/**
 * A message digest: feed bytes with update, then take the hash with digest or doFinal, which
 * also reset it for the next message.
 */
public interface Digest
{
    /**
     * @return the length of the hash in bytes
     */
    int getDigestSize();

    /**
     * Adds one byte to the message.
     */
    void update(byte in);

    /**
     * Adds the bytes to the message.
     */
    void update(byte[] in);

    /**
     * Adds len bytes of in from inOff to the message.
     */
    void update(byte[] in, int inOff, int len);

    /**
     * Drops the message fed so far.
     */
    void reset();

    /**
     * @return the hash of the message; the digest is reset
     */
    byte[] digest();

    /**
     * Writes the hash of the message into out from outOff; the digest is reset.
     *
     * @return the number of bytes written
     */
    int doFinal(byte[] out, int outOff);
}
