/*
 * Identity cipher whose pass-through flag makes CipherBase's split and wrap helpers return data
 * untouched, with no subkey bytes.
 */
package com.bridelin.crypto.mode;

public final class NullCipher extends CipherBase {

    public NullCipher() {
        super(null);
    }

    @Override
    public final byte[] transform(final byte[] data, byte[] iv) {
        return data;
    }

    @Override
    public final boolean isPassThrough() {
        return true;
    }
}
