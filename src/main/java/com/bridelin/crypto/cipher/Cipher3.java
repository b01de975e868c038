package com.bridelin.crypto.cipher;

/**
 * Block cipher of record format 3: Blowfish with a 64-bit key: 8-byte block and key.
 */
public final class Cipher3 extends JdkBlockCipher {

    public Cipher3() {
        super("Blowfish");
    }
}
