package com.bridelin.crypto.cipher;

/**
 * Block cipher of record format 2: DES: 8-byte block and key.
 */
public final class Cipher2 extends JdkBlockCipher {

    public Cipher2() {
        super("DES");
    }
}
