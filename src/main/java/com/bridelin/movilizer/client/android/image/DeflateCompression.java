package com.bridelin.movilizer.client.android.image;

import com.bridelin.movilizer.client.core.crypto.Codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Implements a ZLIB compression/decompression class.
 * 
 */
public final class DeflateCompression implements Codec {

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBlockSize() {
        return 3;
    }

    /**
     * Implements a ZLIB encoder, used to compress data.
     * @return
     *        the compressed data.
     */
    @Override
    public byte[] encrypt(final byte[] input) {
        // Compresses with zlib. close() writes the final deflate block, so the bytes are read from
        // bos only after it.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            DeflaterOutputStream dfos = new DeflaterOutputStream(bos);

            dfos.write(input);
            dfos.close();

            return bos.toByteArray();

        } catch (Exception e) {
            throw new RuntimeException("Error in CompressionSPIJ2SEDeflate", e);
        }
    }

    /**
     * Implements a ZLIB decoder, used to decompress data.
     * @param input
     *        the compressed data.
     * @return
     *        the uncompressed data.
     */
    @Override
    public byte[] decrypt(final byte[] input) {

        // Reads one byte at a time until end of stream. Corrupt or truncated input raises an
        // exception, wrapped as RuntimeException.
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(input);
            InflaterInputStream dfin = new InflaterInputStream(bin);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            int b = -1;
            while (true) {
                b = dfin.read();
                if (b < 0) {
                    break;
                }
                bout.write(b);

            }
            dfin.close();
            return bout.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("Error in CompressionSPIJ2SEDeflate", e);
        }
    }
}
