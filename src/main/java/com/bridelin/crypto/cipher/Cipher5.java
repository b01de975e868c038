package com.bridelin.crypto.cipher;

/**
 * Block cipher of record format 5: AES-128, as format 1 (the JDK has no fifth block cipher whose
 * key can be one block long).
 */
public final class Cipher5 extends JdkBlockCipher {

    public Cipher5() {
        super("AES");
    }
}
