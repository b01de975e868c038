/*
 * Output-feedback stream cipher over a block cipher. transform hashes the per-call IV twice
 * through an Hmac sized to the block and loads the result as the starting register. It then
 * repeatedly encrypts the register to get keystream blocks and XORs them into the data, so
 * encrypting and decrypting are the same call. The register buffers are instance fields reused by
 * every call, so calls on one instance must not overlap.
 */
package com.bridelin.crypto.mode;

import com.bridelin.crypto.digest.Hmac;
import com.bridelin.crypto.cipher.BlockCipher;

public final class OfbCipher extends CipherBase {

    private final BlockCipher cipher;
    private final int blockSize;
    private final Hmac digest;

    /**
     * Two block-sized buffers that are swapped after each round instead of copied.
     */
    private byte[] state, tmp;

    public OfbCipher(final BlockCipher cipher, final byte[] iv) {
        super(iv);
        this.cipher = cipher;
        this.cipher.init(iv);
        blockSize = this.cipher.getBlockSize();
        digest = new Hmac(blockSize);
        state = new byte[blockSize];
        tmp = new byte[blockSize];
    }

    private byte[] hashBytes(final byte[] data) {
        digest.update(data);
        return digest.doFinal();
    }

    @Override
    public final byte[] transform(final byte[] data, final byte[] iv) {
        if (data == null) return null;

        byte[] result = new byte[data.length];

        final byte[] hashedIv = hashBytes(hashBytes(iv));

        final int blockSize = OfbCipher.this.blockSize;

        if (hashedIv.length != blockSize) {
            throw new IllegalArgumentException();
        }

        final int len = data.length;
        if (len != result.length) {
            throw new IllegalArgumentException();
        }

        System.arraycopy(hashedIv, 0, this.state, 0, blockSize);
        final BlockCipher cipher = this.cipher;
        int i = 0;
        int j = 0;
        while (j < len) {
            cipher.encryptBlock(this.state, 0, this.tmp, 0);
            // Example: 20 data bytes with a 16-byte block take two rounds, and the second round
            // XORs only 4 keystream bytes.
            for (int k = 0; k < blockSize && i < len; k++, i++) {
                result[i] = (byte) (this.tmp[k] ^ data[i]);
            }
            j += blockSize;
            // the block just produced becomes the input of the next round
            byte[] previous = this.state;
            this.state = this.tmp;
            this.tmp = previous;
        }


        return result;
    }

    @Override
    public final boolean isPassThrough() {
        return false;
    }
}
