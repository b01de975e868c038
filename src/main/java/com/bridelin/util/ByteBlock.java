package com.bridelin.util;

/**
 * Holds a byte array so that arrays of byte arrays can be typed.
 */
public final class ByteBlock {

    private final byte[] bytes;

    /**
     * @param bytes the bytes held
     */
    public ByteBlock(final byte[] bytes) {
        this.bytes = bytes;
    }

    /** @return the bytes held */
    public byte[] getBytes() {
        return bytes;
    }
}
