package com.bridelin.crypto.cipher;

/**
 * A block cipher used in the encrypt direction only (OFB needs no more): init with a key as
 * long as a block, then encrypt block by block.
 */
public interface BlockCipher {

    /**
     * Sets the key.
     */
    void init(byte[] key);

    /**
     * @return the block length in bytes (also the key length the callers derive)
     */
    int getBlockSize();

    /**
     * Encrypts one block of in from inOff into out at outOff.
     */
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff);
}
