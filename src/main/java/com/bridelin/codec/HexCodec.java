/*
 * Converts bytes to lower-case hex text, two digits per byte with the high nibble first, and back.
 * decodeTable, built in the static block, maps each ASCII hex digit of either case to its value
 * and every other code to -1, which decode uses to reject characters. encode returns the number of
 * characters written and decode the number of bytes produced; decode only counts when given a null
 * stream.
 */
package com.bridelin.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hex encoding.
 */
public final class HexCodec extends Codec
{

    //@formatter:off
    // 16 chars in the Hex alphabet:
    private static int[] encodeTable = new int[] {'0', '1', 
                                                  '2', '3', 
                                                  '4', '5', 
                                                  '6', '7', 
                                                  '8', '9', 
                                                  'a', 'b', 
                                                  'c', 'd', 
                                                  'e', 'f', 
                                                  };
    //@formatter:on

    private static int[] decodeTable;

    static
    {
        decodeTable = new int[128];

        for (int i = 0; i < decodeTable.length; ++i)
        {
            decodeTable[i] = -1; // Detect illegal characters.
        }

        for (int i = 0; i < encodeTable.length; ++i)
        {
            byte value = (byte)i;
            int index = encodeTable[value];
            decodeTable[index] = value;
        }

        // Add upper case characters as well for decoding.
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }

    @Override
    public final int decode(final String str, final OutputStream out)
        throws IOException
    {
        int count = 0;

        // A null string decodes to nothing and returns 0.
        if (str != null)
        {
            // Trim off whitespace at the end.
            int strLength = str.length();
            while (strLength > 0 && isWhitespace(str.charAt(strLength - 1)))
            {
                strLength--;
            }

            int pos = 0;
            // Each pass reads two digits, skipping whitespace before each. With an odd number of
            // digits the second charAt runs past the end and throws
            // StringIndexOutOfBoundsException.
            while (pos < strLength)
            {
                while (pos < strLength && isWhitespace(str.charAt(pos)))
                {
                    ++pos;
                }
                char char1 = str.charAt(pos++);
                // Codes above 127 would fall outside decodeTable, so they are rejected before the
                // lookup.
                if (char1 < 0 || char1 > 127)
                {
                    throw new IllegalArgumentException();
                }
                int byte1 = decodeTable[char1];
                if (byte1 < 0)
                {
                    throw new IllegalArgumentException();
                }

                while (pos < strLength && isWhitespace(str.charAt(pos)))
                {
                    ++pos;
                }
                char char2 = str.charAt(pos++);
                if (char2 < 0 || char2 > 127)
                {
                    throw new IllegalArgumentException();
                }
                int byte2 = decodeTable[char2];
                if (byte2 < 0)
                {
                    throw new IllegalArgumentException();
                }

                // The high digit comes first: "4F" gives (4 << 4) | 15 = 79.
                byte byte3 = (byte)(byte1 << 4 | byte2);

                if (out != null)
                {
                    out.write(byte3);
                }
                ++count;
            }
        }

        return count;
    }

    @Override
    public final int encode(final byte[] bytes, final OutputStream out)
        throws IOException
    {
        int count = 0;
        // Null input writes nothing and returns 0; otherwise out must be non-null.
        if (bytes != null)
        {
            int length = bytes.length;
            for (int i = 0; i < length; ++i)
            {
                // Masking makes the value 0..255 so the shift yields the high nibble; e.g. byte -1
                // becomes 255 and is written as "ff".
                int byteVal = bytes[i] & 0xFF;

                out.write(encodeTable[byteVal >>> 4]);
                out.write(encodeTable[byteVal & 0xF]);
            }
            count = length * 2;
        }

        return count;
    }

    private static boolean isWhitespace(char character)
    {
        // Only space, tab, carriage return and line feed are skipped.
        return (character == ' ') || (character == '\t') || (character == '\r') || (character == '\n');
    }
}
