/*
 * Round-trips values through Serializer's plain encodeValue/decodeValue, through its encrypted
 * encode and deserialize with an OFB cipher, and through the nullable field writers and readers on
 * data streams. Input whose first byte names no known type is rejected, and so is input cut short
 * after its tag.
 */
package com.bridelin.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridelin.codec.RawCodec;
import com.bridelin.crypto.cipher.Cipher1;
import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.crypto.mode.OfbCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class SerializerTest {

    @Test
    public void everyWireTypeRoundTrips() {
        final Vector list = new Vector();
        list.addElement(Boolean.TRUE);
        list.addElement(new Double(2.5));
        list.addElement(new Integer(-7));
        final Hashtable table = new Hashtable();
        table.put("text", "Grüße");
        // Long.MIN_VALUE tests the extreme of the long range.
        table.put("long", new Long(Long.MIN_VALUE));
        table.put("bytes", new byte[] { 1, 2, 3 });
        // An array longer than 65535 bytes checks that lengths beyond 16 bits survive encoding.
        table.put("big", new byte[70000]);
        table.put("longs", new long[] { 5, -6 });
        table.put("list", list);

        final Hashtable back = (Hashtable) Serializer.decodeValue(Serializer.encodeValue(table));
        assertEquals("Grüße", back.get("text"));
        assertEquals(new Long(Long.MIN_VALUE), back.get("long"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) back.get("bytes"));
        assertEquals(70000, ((byte[]) back.get("big")).length);
        assertArrayEquals(new long[] { 5, -6 }, (long[]) back.get("longs"));
        // Vector equality compares element by element, so the Boolean, Double and Integer must
        // come back with the same types and values.
        assertEquals(list, back.get("list"));
        // A null value encodes and decodes back to null.
        assertNull(Serializer.decodeValue(Serializer.encodeValue(null)));
    }

    @Test
    public void encryptedTreeRoundTripsAsText() {
        final CipherBase cipher = new OfbCipher(new Cipher1(), new byte[16]);
        final byte[] iv = { 4, 2 };
        final Hashtable table = new Hashtable();
        table.put("qty", new Long(12));
        table.put("photo", new byte[] { 7, 7 });

        // Encoding and decoding must use the same cipher, codec and iv.
        final byte[] sealed = Serializer.encodeEncryptedValue(table, cipher, new RawCodec(), iv);
        final Hashtable back = (Hashtable) Serializer.deserialize(sealed, cipher, new RawCodec(), iv);
        // After the encrypted round trip the number comes back as the text "12", while the byte
        // array stays a byte array.
        assertEquals("12", back.get("qty"));
        assertArrayEquals(new byte[] { 7, 7 }, (byte[]) back.get("photo"));
    }

    @Test
    public void nullableFieldsKeepNullApartFromEmpty() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(out);
        // The reads below must follow this exact order of writes; a null array and an empty array
        // are written differently, so they read back as null and as length 0.
        Serializer.writeNullableBytes(null, data);
        Serializer.writeNullableBytes(new byte[0], data);
        Serializer.writeNullableString(null, data);
        Serializer.writeNullableDate(new Date(1234L), data);
        Serializer.writeIntBytes(null, data);

        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertNull(Serializer.readNullableBytes(in));
        assertEquals(0, Serializer.readNullableBytes(in).length);
        assertNull(Serializer.readNullableString(in));
        assertEquals(new Date(1234L), Serializer.readNullableDate(in));
        assertNull(Serializer.readIntBytes(in));
    }

    @Test(expected = IllegalStateException.class)
    public void unknownTagIsRejected() {
        // A first byte the decoder has no type for raises IllegalStateException.
        Serializer.decodeValue(new byte[] { 42 });
    }

    @Test(expected = RuntimeException.class)
    public void truncatedDataIsRejected() {
        // A tag followed by too few bytes makes the decoder run out of input and throw.
        Serializer.decodeValue(new byte[] { 2, 0, 0 });
    }
}
