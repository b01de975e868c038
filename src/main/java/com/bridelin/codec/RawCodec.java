/*
 * Leaves bytes unchanged. encode writes the given bytes as they are, decode writes the string's
 * bytes from StringUtils.toUtf8Bytes, and both return the byte count. The string helpers are
 * overridden to convert directly, without a stream, and still return null for null.
 */
package com.bridelin.codec;

import com.bridelin.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Codec that passes bytes through unchanged.
 */
public final class RawCodec extends Codec
{
    @Override
    public final int decode(final String str, final OutputStream out)
        throws IOException
    {
        byte[] bytes = StringUtils.toUtf8Bytes(str);
        out.write(bytes);
        return bytes.length;
    }

    @Override
    public final int encode(final byte[] bytes, final OutputStream out)
        throws IOException
    {
        out.write(bytes);
        return bytes.length;
    }

    @Override
    public final String encodeToString(final byte[] bytes)
    {
        return bytes == null ? null : StringUtils.bytesToUtf8String(bytes);
    }

    @Override
    public final byte[] decodeToBytes(final String str)
    {
        return str == null ? null : StringUtils.toUtf8Bytes(str);
    }
}
