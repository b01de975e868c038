/*
 * Wraps the platform cipher of the algorithm a subclass names in ECB mode without padding, so each
 * encryptBlock call encrypts exactly one block. init must run before encryptBlock, and checked
 * security exceptions become unchecked ones.
 */
package com.bridelin.crypto.cipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@link BlockCipher} done by the platform's cipher of the given algorithm in ECB mode without
 * padding, one block per call.
 */
abstract class JdkBlockCipher implements BlockCipher {

    private final String algorithm;
    private final Cipher cipher;

    JdkBlockCipher(final String algorithm) {
        this.algorithm = algorithm;
        try {
            // Without padding, doFinal takes only whole blocks and adds nothing.
            this.cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void init(final byte[] key) {
        try {
            // A key the algorithm rejects, such as one of the wrong length, fails here.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

    @Override
    public final void encryptBlock(final byte[] in, final int inOff, final byte[] out, final int outOff) {
        try {
            // doFinal leaves the cipher as it was after init, so calls can repeat with the same
            // key.
            cipher.doFinal(in, inOff, cipher.getBlockSize(), out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
