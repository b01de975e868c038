/*
 * Converts between bytes and Base64 text. encode splits the input into 3-byte groups, turns each
 * group into four 6-bit indexes into encodeTable, and writes a padded group for 1 or 2 leftover
 * bytes. decode maps characters back through decodeTable, which the static block builds from
 * encodeTable. It reads whole groups while skipping whitespace, then treats the last four
 * characters of the trimmed input as the final, possibly padded, group. encode returns the number
 * of characters written and decode the number of bytes produced.
 */
package com.bridelin.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 codec using the standard alphabet and '=' padding. Whitespace in the
 * input is skipped while decoding.
 */
public final class Base64Codec extends Codec
{
    //@formatter:off
    // 64 chars in the Base64 alphabet:
    private static byte[] encodeTable = new byte[] {'A', 'B', 'C', 'D', 'E',
                                                    'F', 'G', 'H', 'I', 'J',
                                                    'K', 'L', 'M', 'N', 'O',
                                                    'P', 'Q', 'R', 'S', 'T',
                                                    'U', 'V', 'W', 'X', 'Y',
                                                    'Z', 'a', 'b', 'c', 'd',
                                                    'e', 'f', 'g', 'h', 'i',
                                                    'j', 'k', 'l', 'm', 'n',
                                                    'o', 'p', 'q', 'r', 's',
                                                    't', 'u', 'v', 'w', 'x',
                                                    'y', 'z', '0', '1', '2',
                                                    '3', '4', '5', '6', '7',
                                                    '8', '9', '+', '/' };
    //@formatter:on

    private static byte[] decodeTable;

    /**
     * Inverts encodeTable: the entry at each alphabet character's ASCII code holds its 6-bit
     * value, e.g. decodeTable['T'] = 19, while entries for all other codes stay zero.
     */
    static
    {
        decodeTable = new byte[128];
        for (int i = 0; i < encodeTable.length; ++i)
        {
            byte value = (byte)i;
            int index = encodeTable[value];
            decodeTable[index] = value;
        }
    }

    /**
     * Returns the number of decoded bytes. The trimmed input needs at least four characters, and
     * its last four are read as the final group with no whitespace skipping, so they must hold no
     * whitespace.
     */
    @Override
    public final int decode(final String str, final OutputStream out)
        throws IOException
    {
        int count = 0;

        // Trim off whitespace at the end.
        int strLength = str.length();
        while (strLength > 0 && isWhitespace(str.charAt(strLength - 1)))
        {
            strLength--;
        }

        // Each group of four 6-bit values is decoded into three bytes.
        // The last group of four chars is handled separately below.
        // Skip over any initial whitespace
        int maxIndex = strLength - 4;
        // maxIndex stops the loop before the last four characters, which are decoded separately
        // below.
        int pos = skipWhitespace(str, 0, maxIndex);
        while (pos < maxIndex)
        {
            byte byte1 = decodeTable[str.charAt(pos++)];
            pos = skipWhitespace(str, pos, maxIndex);
            byte byte2 = decodeTable[str.charAt(pos++)];
            pos = skipWhitespace(str, pos, maxIndex);
            byte byte3 = decodeTable[str.charAt(pos++)];
            pos = skipWhitespace(str, pos, maxIndex);
            byte byte4 = decodeTable[str.charAt(pos++)];
            pos = skipWhitespace(str, pos, maxIndex);
            // With a null stream nothing is written but count still grows, so the call only
            // measures the decoded length.
            if (out != null)
            {
                // Each 6-bit value is at most 63, so the shifts pack them into 8 bits and the byte
                // cast drops bits that spill over; e.g. "TWFu" gives 19, 22, 5, 46 and the bytes
                // 77, 97, 110.
                byte byte7 = (byte)((byte1 << 2) | (byte2 >> 4));
                out.write(byte7);

                byte byte8 = (byte)((byte2 << 4) | (byte3 >> 2));
                out.write(byte8);

                byte byte9 = (byte)((byte3 << 6) | byte4);
                out.write(byte9);
            }
            count += 3;
        }

        // Padding in the last group of 4 chars: if the third char is '='
        // the group holds one byte, if only the last char is '=' it holds
        // two bytes, otherwise all three bytes are decoded.
        char char1 = str.charAt(strLength - 4);
        char char2 = str.charAt(strLength - 3);
        char char3 = str.charAt(strLength - 2);
        char char4 = str.charAt(strLength - 1);
        // Example: "TQ==" gives T=19 and Q=16, so byte7 = (19 << 2) | (16 >> 4) = 77 and one byte
        // is counted.
        if (char3 == '=')
        {
            byte byte1 = decodeTable[char1];
            byte byte2 = decodeTable[char2];

            byte byte7 = (byte)((byte1 << 2) | (byte2 >> 4));
            if (out != null)
            {
                out.write(byte7);
            }
            ++count;
        }
        else if (char4 == '=')
        {
            byte byte1 = decodeTable[char1];
            byte byte2 = decodeTable[char2];
            byte byte3 = decodeTable[char3];

            byte byte7 = (byte)((byte1 << 2) | (byte2 >> 4));
            byte byte8 = (byte)((byte2 << 4) | (byte3 >> 2));
            if (out != null)
            {
                out.write(byte7);
                out.write(byte8);
            }
            count += 2;
        }
        else
        {
            byte byte1 = decodeTable[char1];
            byte byte2 = decodeTable[char2];
            byte byte3 = decodeTable[char3];
            byte byte4 = decodeTable[char4];

            byte byte7 = (byte)((byte1 << 2) | (byte2 >> 4));
            byte byte8 = (byte)((byte2 << 4) | (byte3 >> 2));
            if (out != null)
            {
                out.write(byte7);

                byte byte9 = (byte)((byte3 << 6) | byte4);
                out.write(byte8);

                out.write(byte9);
            }
            count += 3;
        }

        return count;
    }

    /**
     * Returns the number of Base64 characters written; every group is written unconditionally, so
     * out must not be null here.
     */
    @Override
    public final int encode(final byte[] bytes, final OutputStream out)
        throws IOException
    {
        int count = 0;
        int nrBytes = bytes.length;
        // paddingIterations is the 0, 1 or 2 bytes left after the last whole 3-byte group; e.g. 5
        // bytes leave 2, and multipleOfThreeBytes is 3.
        int paddingIterations = nrBytes % 3;
        int multipleOfThreeBytes = nrBytes - paddingIterations;

        for (int n = 0; n < multipleOfThreeBytes; n += 3)
        {
            // Convert each chunk of 3 bytes into 4 six-bit characters.
            int byte1 = bytes[n] & 0xFF;
            int byte2 = bytes[n + 1] & 0xFF;
            int byte3 = bytes[n + 2] & 0xFF;

            int index1 = byte1 >>> 2;
            // The bytes were masked to 0..255 so the unsigned shifts bring in zeros; the & 63
            // steps below keep only the low six bits of each combination.
            int index2 = ((byte1 << 4) | (byte2 >>> 4));
            int index3 = ((byte2 << 2) | (byte3 >>> 6));
            int index4 = byte3;

            index1 = index1 & 63;
            index2 = index2 & 63;
            index3 = index3 & 63;
            index4 = index4 & 63;

            out.write(encodeTable[index1]);
            out.write(encodeTable[index2]);
            out.write(encodeTable[index3]);
            out.write(encodeTable[index4]);
        }

        switch (paddingIterations)
        {
            // One leftover byte gives its top six bits, then its low two bits shifted up, then two
            // '=' pads; e.g. 77 gives 19 and 16, which is "TQ==".
            case 1:
                {
                    int byte1 = bytes[multipleOfThreeBytes] & 0xFF;
                    int index1 = byte1 >>> 2;
                    int index2 = byte1 << 4;

                    index1 = index1 & 63;
                    index2 = index2 & 63;

                    out.write(encodeTable[index1]);
                    out.write(encodeTable[index2]);

                    out.write('=');
                    out.write('=');
                }
                break;

            // Two leftover bytes fill three characters, the last holding byte2's low four bits
            // followed by two zero bits, then one '=' pad.
            case 2:
                {
                    int byte1 = bytes[multipleOfThreeBytes] & 0xFF;
                    int byte2 = bytes[multipleOfThreeBytes + 1] & 0xFF;

                    int index1 = byte1 >>> 2;
                    int index2 = ((byte1 << 4) | (byte2 >>> 4));
                    int index3 = (byte2 << 2);

                    index1 = index1 & 63;
                    index2 = index2 & 63;
                    index3 = index3 & 63;

                    out.write(encodeTable[index1]);
                    out.write(encodeTable[index2]);
                    out.write(encodeTable[index3]);
                    out.write('=');
                }
                break;

            default:
                break;
        }

        // Account for the padded final group of 4 chars.
        count = (paddingIterations != 0 ? count + 4 : count);

        // Whole groups add four characters each; e.g. 5 bytes give 4 + (3 / 3) * 4 = 8.
        count += ((multipleOfThreeBytes / 3) * 4);

        return count;
    }

    /**
     * Skip whitespace characters in a String starting from fromIndex
     *
     * @param s a String to traverse
     * @param from index to start from
     * @param toExcl index to end at (exclusive)
     */
    private int skipWhitespace(String s, int from, int toExcl)
    {
        // Returns the first non-whitespace index from from onward, or toExcl when everything up to
        // it is whitespace.
        int ix = from;

        while (ix < toExcl && isWhitespace(s.charAt(ix)))
        {
            ix++;
        }

        return ix;
    }

    private static boolean isWhitespace(char character)
    {
        // Only space, tab, carriage return and line feed count here, a narrower set than
        // Character.isWhitespace.
        return (character == ' ') || (character == '\t') || (character == '\r') || (character == '\n');
    }
}
