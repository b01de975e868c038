package com.bridelin.crypto.cipher;

/**
 * Block cipher of record format 4: RC2 with a 64-bit key: 8-byte block and key.
 */
public final class Cipher4 extends JdkBlockCipher {

    public Cipher4() {
        super("RC2");
    }
}
