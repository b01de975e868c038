/*
 * Declares byte-array conversions: decoding bytes into an object for an ImageSize, wrap operations
 * over a start–end range, packing bytes, and reading bytes as an int array.
 */
package com.bridelin.movilizer.client.core.conversion;

import com.bridelin.util.ImageSize;

public interface DataConverter {
    public Object decodeObject(byte[] asArray, ImageSize size);
    
    public byte[] wrapBytes(byte[] array, int start, int end, byte padWith);
    
    public byte[] wrapRange(byte[] array, int start, int end, int startIn, int endIn);
    
    public byte[] wrapFlag(byte[] array, int start, int end, boolean flag);
    
    public int[] toIntArray(byte[] asArray);
    
    public byte[] packBytes(byte[] data);
}
