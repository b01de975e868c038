package com.bridelin.crypto.mode;

import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

public abstract class CipherBase {

    private final byte[] iv;

    public CipherBase(final byte[] iv) {
        this.iv = iv;
    }

    public final byte[] getIv() {
        return iv;
    }

    public final byte[] transformText(final String data, final byte[] iv) {
        if (data == null) return null;

        return transform(StringUtils.toUtf8Bytes(data), iv);
    }


    public abstract byte[] transform(final byte[] data, final byte[] iv);

    /**
     * @param data  Source data to transform
     * @param iv    IV bytes, not including the subkey bytes
     * @param split Position of the split between the subkey bytes and the remaining IV bytes
     * @return Transformed data
     */
    public final byte[] transformSplit(byte[] data, byte[] iv, int split) {
        if (!isPassThrough()) {
            byte[] subkey = new byte[split];
            System.arraycopy(data, 0, subkey, 0, split);

            byte[] remaining = new byte[data.length - split];
            System.arraycopy(data, split, remaining, 0, remaining.length);

            data = transform(remaining, ArrayUtils.concat(iv, subkey));
        }

        return data;
    }


    /**
     * @param data    Source data to transform
     * @param iv      IV bytes, not including the subkey bytes
     * @param subkey  Prepended subkey that differentiates the IV bytes
     * @return Wrapped transformed data
     */
    public final byte[] transformWrapped(byte[] data, byte[] iv, byte[] subkey) {
        if (!isPassThrough()) {
            data = ArrayUtils.concat(subkey, transform(data, ArrayUtils.concat(iv, subkey)));
        }

        return data;
    }

    /**
     * @param data Source data to transform
     * @param iv   IV bytes
     * @return Transformed text
     */
    public final String transformToText(byte[] data, byte[] iv) {
        if (data == null) return null;

        return StringUtils.bytesToUtf8String(transform(data, iv));
    }

    public abstract boolean isPassThrough();

}
