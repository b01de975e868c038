/*
 * Checks the Base64 encoder against known encodings, including its padding, and the Hex codec in
 * both directions with lowercase and uppercase input, null input and a non-hex digit.
 */
package com.bridelin.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CodecTest {

    private static String base64(final String text) {
        return new String(Base64.encode(text.getBytes()));
    }

    @Test
    public void base64AsInHttpBasicAuth() {
        assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", base64("Aladdin:open sesame"));
        // One input byte gives two padding characters, two bytes give one, and three bytes fill a
        // whole four-character group with none.
        assertEquals("YQ==", base64("a"));
        assertEquals("YWI=", base64("ab"));
        assertEquals("YWJj", base64("abc"));
    }

    @Test
    public void hexRoundTrip() {
        final byte[] data = { 0, 15, 16, (byte) 0xAB, (byte) 0xFF };
        assertEquals("000f10abff", new String(Hex.encode(data)));
        assertArrayEquals(data, Hex.decode("000f10abff"));
        assertArrayEquals(data, Hex.decode("000F10ABFF"));
        // Null input gives null rather than an exception.
        assertNull(Hex.decode(null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void hexRejectsNonHexDigits() {
        Hex.decode("0g");
    }
}
