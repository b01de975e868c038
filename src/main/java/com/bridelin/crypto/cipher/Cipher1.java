package com.bridelin.crypto.cipher;

/**
 * Block cipher of record format 1: AES-128: 16-byte block and key.
 */
public final class Cipher1 extends JdkBlockCipher {

    public Cipher1() {
        super("AES");
    }
}
