/*
 * Encodes and decodes trees of Hashtable, Vector and leaf values as a tagged, big-endian byte
 * format over DataOutput and DataInput. The plain path runs encodeValue into writeValue, and
 * decodeValue into readValueTyped. The encrypted path runs encodeEncryptedValue through
 * writeEncrypted into writeEncryptedValue, and deserialize into readValue. On that path each key
 * and leaf becomes bytes (through the Codec unless it is already a byte array), goes through
 * CipherBase.transformWrapped with a 2-byte subkey, and is later split back at position 2 by
 * transformSplit, so reading needs the same cipher, codec and iv used for writing. The other
 * helpers encode single nullable values with a leading flag or a length+1 prefix, and checked
 * IOExceptions are either wrapped in a RuntimeException carrying only their text or rethrown
 * unchecked through rethrowUnchecked.
 */
package com.bridelin.serial;

import com.bridelin.codec.Codec;
import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Serializer {

    /**
     * Tag byte written before each value. readValueTyped accepts every tag writeValue emits, and
     * readValue accepts every tag writeEncryptedValue emits: hash, vector, byte array, wrapped
     * binary and encrypted string.
     */
    private static final byte tagStringNonNull = 0;
    private static final byte tagStringHash = 1;
    private static final byte tagLong = 2;
    private static final byte tagDouble = 3;
    private static final byte tagByteArray = 4;
    private static final byte tagBoolean = 5;
    private static final byte tagVector = 6;
    private static final byte tagStringEncrypted = 7;
    private static final byte tagLongArray = 8;
    private static final byte tagWrappedDwordBinary = 9;
    private static final byte tagInteger = 10;

    // -----

    public static int readUnsignedByte(DataInput input) {
        try {
            // Masking the signed byte makes 0xff read as 255 rather than -1.
            return input.readByte() & 0xff;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public static int readIntAt(byte[] bytes, int pos) {
        // Big-endian: the bytes 00 00 01 02 at pos give 258. The caller must make sure pos+3 is
        // inside the array.
        return (bytes[pos + 0] & 0xff) << 24 | (bytes[pos + 1] & 0xff) << 16 | (bytes[pos + 2] & 0xff) << 8 | (bytes[pos + 3] & 0xff) << 0;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is
     * unchecked under erasure. The RuntimeException return type only lets callers write throw
     * rethrowUnchecked(...) so the compiler sees the branch end; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // -----

    private static Object readValue(DataInput input, CipherBase cipher, Codec codec, byte[] iv) throws IOException {
        Object result;

        // readByte is signed, but every tag is small and non-negative, so any other byte,
        // including a negative one, reaches default.
        int tag = input.readByte();

        switch (tag) {
            case tagStringHash: {
                int count = input.readUnsignedShort();
                Hashtable ht = new Hashtable(count);

                for (int i = 0; i < count; ++i) {
                    // Each key blob starts with the 2-byte subkey that transformWrapped prepended.
                    // transformSplit peels it off and appends it to iv, and the codec then turns
                    // the plain bytes back into the key string that writeEncryptedValue had
                    // decoded.
                    byte[] keyBytes = cipher.transformSplit(readBytes(input), iv, 2);
                    Object key = codec.encodeToString(keyBytes);

                    // The recursion mirrors writeEncryptedValue, which writes each key immediately
                    // followed by its value.
                    Object value = readValue(input, cipher, codec, iv);

                    ht.put(key, value);
                }

                result = ht;
                break;
            }

            case tagVector: {
                int count = input.readUnsignedShort();
                Vector v = new Vector(count);
                for (int i = 0; i < count; ++i) v.addElement(readValue(input, cipher, codec, iv));

                result = v;
                break;
            }

            case tagByteArray: {
                // Uses the same split at 2 as keys. With a pass-through cipher the bytes come back
                // untouched, because no subkey was written either.
                result = cipher.transformSplit(readBytes(input), iv, 2);
                break;
            }

            case tagStringEncrypted: {
                byte[] encryptedBytes = readBytes(input);
                byte[] payloadBytes = cipher.transformSplit(encryptedBytes, iv, 2);
                result = codec.encodeToString(payloadBytes);
                break;
            }

            case tagWrappedDwordBinary: {
                // 32-bit length form, used when the wrapped bytes exceeded 0xffff on write.
                result = cipher.transformSplit(readIntBytes(input), iv, 2);
                break;
            }

            default: {
                // Plain tags such as tagLong are not accepted on this path, and meeting one
                // throws.
                throw new IllegalStateException();
            }
        }

        return result;
    }

    public static Object deserialize(byte[] src, CipherBase cipher, Codec codec, byte[] iv) {
        Object result;

        // Empty input decodes to null, matching the zero-length result encodeEncryptedValue gives
        // for null.
        if (ArrayUtils.isEmpty(src)) {
            result = null;
        } else {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(src);

                DataInputStream dis = new DataInputStream(bais);
                result = readValue(dis, cipher, codec, iv);

            } catch (IOException e) {
                // Rewraps the exception with only its toString text as the message.
                throw new RuntimeException(e.toString());
            }
        }

        return result;
    }

    // -----

    public static void writeUnsignedByte(int value, DataOutput output) {
        try {
            // Only the low 8 bits are written, so 256 writes 0.
            output.writeByte(value & 0xff);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Recursive plain encoder that writes a tag byte, then the body. Counts are written in 16 bits
     * and read back unsigned, so only collections of up to 65535 entries round-trip. Any type not
     * matched below, String included, falls to the last branch and is stored as its toString text,
     * so a null value fails there.
     */
    private static void writeValue(Object value, DataOutput output) throws IOException {
        if (value instanceof Hashtable) {
            Hashtable ht = (Hashtable) value;

            output.writeByte(tagStringHash);
            output.writeShort((short) ht.size());

            for (Enumeration keys = ht.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                Object valueObj = ht.get(key);

                // Keys are stored as their toString text, so every key comes back as a String.
                writeNonNullString(key.toString(), output);
                writeValue(valueObj, output);
            }

        } else if (value instanceof Vector) {
            Vector v = (Vector) value;

            output.writeByte(tagVector);
            output.writeShort((short) v.size());

            for (int i = 0; i < v.size(); ++i) writeValue(v.elementAt(i), output);
        } else if (value instanceof Boolean) {
            Boolean b = (Boolean) value;

            output.writeByte(tagBoolean);
            output.writeBoolean(b);
        } else if (value instanceof Long) {
            Long longObj = (Long) value;

            output.writeByte(tagLong);
            output.writeLong(longObj);
        } else if (value instanceof Integer) {
            Integer intObj = (Integer) value;

            output.writeByte(tagInteger);
            output.writeInt(intObj);
        } else if (value instanceof Double) {
            Double doubleObj = (Double) value;

            output.writeByte(tagDouble);
            output.writeDouble(doubleObj);
        } else if (value instanceof byte[]) {
            byte[] byteArray = (byte[]) value;

            // Example: 65535 bytes keep the 16-bit length form, while 70000 bytes switch to tag 9
            // with a 32-bit length.
            if (byteArray.length <= 0xffff) {
                output.writeByte(tagByteArray);
                writeBytes(byteArray, output);
            } else {
                output.writeByte(tagWrappedDwordBinary);
                writeIntBytes(byteArray, output);
            }
        } else if (value instanceof long[]) {
            output.writeByte(tagLongArray);
            writeLongArray((long[]) value, output);
        } else {
            output.writeByte(tagStringNonNull);
            writeNonNullString(value.toString(), output);
        }
    }

    /**
     * Allocates one 2-byte subkey buffer per top-level call and threads it through the whole
     * recursion.
     */
    private static void writeEncrypted(Object value, DataOutput output, CipherBase cipher, Codec codec, byte[] iv) throws IOException {
        writeEncryptedValue(value, output, cipher, codec, iv, new byte[2]);
    }

    /**
     * Encrypted counterpart of writeValue. Only Hashtable, Vector and byte[] keep their type.
     * Every other value, Long or Boolean included, is sent through the codec as text and decrypts
     * back as a String.
     */
    private static void writeEncryptedValue(Object value, DataOutput output, CipherBase cipher, Codec codec, byte[] iv, byte[] tmp) throws IOException {
        if (value instanceof Hashtable) {
            Hashtable ht = (Hashtable) value;

            output.writeByte(tagStringHash);
            output.writeShort((short) ht.size());

            for (Enumeration keys = ht.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                Object valueObj = ht.get(key);

                // transformWrapped returns subkey plus ciphertext, or the key bytes alone for a
                // pass-through cipher, and readValue later splits this at 2.
                byte[] encryptedKey = cipher.transformWrapped(codec.decodeToBytes(key.toString()), iv, tmp);
                writeBytes(encryptedKey, output);

                // ArrayUtils.wipe is applied to the shared subkey buffer after each use, before
                // the next item reuses it.
                ArrayUtils.wipe(tmp);

                writeEncryptedValue(valueObj, output, cipher, codec, iv, tmp);
            }
        } else if (value instanceof Vector) {
            Vector v = (Vector) value;

            output.writeByte(tagVector);
            output.writeShort((short) v.size());

            for (int i = 0; i < v.size(); ++i) writeEncryptedValue(v.elementAt(i), output, cipher, codec, iv, tmp);

        } else if (value instanceof byte[]) {
            byte[] byteArray = (byte[]) value;
            byte[] encryptedBytes = cipher.transformWrapped(byteArray, iv, tmp);

            // Size is judged after wrapping, so the 2 subkey bytes count: a 65534-byte array
            // becomes 65536 bytes and takes the 32-bit form.
            if (encryptedBytes.length <= 0xffff) {
                output.writeByte(tagByteArray);
                writeBytes(encryptedBytes, output);
            } else {
                output.writeByte(tagWrappedDwordBinary);
                writeIntBytes(encryptedBytes, output);
            }

            ArrayUtils.wipe(tmp);
        } else {
            output.writeByte(tagStringEncrypted);

            // The codec turns the text into bytes here, and readValue reverses it with
            // encodeToString.
            byte[] valueBytes = codec.decodeToBytes(value.toString());
            byte[] encryptedBytes = cipher.transformWrapped(valueBytes, iv, tmp);
            writeBytes(encryptedBytes, output);
            ArrayUtils.wipe(tmp);
        }
    }


    /**
     * Leading flag: true means null and nothing follows. Otherwise writeUTF adds a 2-byte length
     * and modified UTF-8, and throws UTFDataFormatException past 65535 encoded bytes.
     */
    public static void writeNullableString(String value, DataOutput output) throws IOException {
        if (value == null) output.writeBoolean(true);
        else {
            output.writeBoolean(false);
            output.writeUTF(value);
        }
    }

    public static void writeNullableDate(Date date, DataOutput output) throws IOException {
        if (date == null) output.writeBoolean(true);
        else {
            output.writeBoolean(false);
            output.writeLong(date.getTime());
        }
    }


    /**
     * Null is written like an empty vector, with count 0. Every element must be a Long or the cast
     * throws.
     */
    public static void writeLongVector(Vector value, DataOutput output) throws IOException {

        int len = 0;

        if (null != value)
            len = value.size();

        if (len > 0xffff)
            throw new IllegalArgumentException();

        output.writeShort(len);

        for (int i = 0; i < len; ++i) {
            Long longObj = (Long) value.elementAt(i);
            output.writeLong(longObj.longValue());
        }
    }

    /**
     * The length is stored as len+1 so that 0 can mean null: an empty array writes 1 and a 3-byte
     * array writes 4. The cap of 0xfffe keeps len+1 within 16 bits.
     */
    public static void writeNullableBytes(byte[] value, DataOutput output) throws IOException {
        if (value == null) output.writeShort(0);
        else {
            int len = value.length;

            if (len > 0xfffe)
                throw new IllegalArgumentException();

            output.writeShort(len + 1);
            output.write(value);
        }
    }

    /**
     * Null becomes count 0 and reads back as an empty array, not null.
     */
    public static void writeLongArray(long[] value, DataOutput output) throws IOException {
        int len = 0;

        if (null != value)
            len = value.length;

        if (len > 0xffff)
            throw new IllegalArgumentException();

        output.writeShort(len);

        for (int i = 0; i < len; ++i)
            output.writeLong(value[i]);
    }

    // -----

    public static byte[] encodeNullableLong(Long value) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutput dataOutput = new DataOutputStream(baos);

            // Produces 1 byte for null, or 9 bytes (the flag plus a big-endian long), which is the
            // layout decodeNullableLong reads.
            if (value == null) {
                dataOutput.writeBoolean(true);
            } else {
                dataOutput.writeBoolean(false);
                dataOutput.writeLong(value);
            }

            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

    }

    public static byte[] encodeValue(Object value) {
        byte[] result;
        try {
            // Null maps to a zero-length array instead of a tag, and decodeValue maps empty input
            // back to null.
            if (value == null) {
                result = new byte[0];
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                writeValue(value, new DataOutputStream(baos));
                result = baos.toByteArray();
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static byte[] encodeEncryptedValue(Object value, CipherBase cipher, Codec codec, byte[] iv) {
        byte[] result;

        if (value == null) {
            result = new byte[0];
        } else {

            try {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutput output = new DataOutputStream(baos);
                writeEncrypted(value, output, cipher, codec, iv);

                result = baos.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }

        return result;
    }

    // -----

    public static byte[] encodeNullableString(String value) {
        byte[] result;

        try {

            // Null becomes a zero-length array rather than the true flag writeNullableString would
            // give. decodeNullableString treats empty input as null, so both forms decode the same
            // way.
            if (value == null) {
                result = new byte[0];
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                writeNullableString(value, new DataOutputStream(baos));

                result = baos.toByteArray();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

        return result;
    }

    // -----

    public static byte[] encodeLongVector(Vector value) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeLongVector(value, new DataOutputStream(baos));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // -----

    public static byte[] encodeBoolean(boolean value) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(baos);

            output.writeBoolean(value);

            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static long[] decodeLongArray(byte[] src) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(src);

            DataInputStream dis = new DataInputStream(bais);
            return readLongArray(dis);

        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static short decodeShort(byte[] src) {
        short result;

        // Big-endian pair: 01 02 gives 258, and ff ff gives -1 after the cast to short. src needs
        // at least 2 bytes.
        result = (short) ((short) (src[0] & 0xff) << 8 | (short) (src[1] & 0xff) << 0);

        return result;
    }

    // -----

    public static void writeNonNullString(String value, DataOutput output) {
        // Declared without throws: both the IOException from writeUTF and the explicit
        // NullPointerException leave through rethrowUnchecked.
        try {
            if (value == null)
                throw new NullPointerException();

            output.writeUTF(value);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public static void writeBytes(byte[] value, DataOutput output) throws IOException {

        // A null array writes length 0 and no payload, so it reads back as an empty array.
        int len = 0;

        if (null != value)
            len = value.length;

        if (len > 0xffff)
            throw new IllegalArgumentException();

        output.writeShort(len);

        if (null != value)
            output.write(value);
    }

    // -----

    public static byte[] readNullableBytes(DataInput input) throws IOException {

        // Mirrors writeNullableBytes: a stored 0 becomes -1 and means null, and any other value
        // loses one to give the real length.
        int len = input.readUnsignedShort();
        len--;
        byte[] value = null;
        if (len < 0)
            return null;

        value = new byte[len];
        input.readFully(value);
        return value;
    }

    // -----

    public static Long decodeNullableLong(byte[] src) {
        Long result;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(src);

            DataInput dataInput = new DataInputStream(bais);

            if (dataInput.readBoolean()) {
                result = null;
            } else {
                result = new Long(dataInput.readLong());
            }

        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

        return result;
    }

    public static void writeIntBytes(byte[] value, DataOutput output) throws IOException {
        // Length -1 marks null, and readIntBytes returns null for any negative length.
        if (null == value)
            output.writeInt(-1);
        else {
            int len = value.length;
            output.writeInt(len);
            output.write(value);
        }
    }

    public static byte[] readBytes(DataInput input) throws IOException {
        int len = input.readUnsignedShort();

        byte[] value = new byte[len];
        input.readFully(value);
        return value;
    }

    // -----

    public static boolean decodeBoolean(byte[] src) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(src);

            DataInputStream dis = new DataInputStream(bais);
            return dis.readBoolean();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static byte[] readIntBytes(DataInput input) {
        try {
            final int i = input.readInt();
            byte[] result = null;

            if (i < 0) {
                result = null;
            } else {
                // Large declared lengths are read in pieces rather than allocated all at once.
                result = readChunked(input, i);
            }

            return result;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static byte[] readChunked(DataInput input, int length) throws IOException {
        // The buffer holds at most 8192 bytes, and the output grows only as bytes actually arrive,
        // so a length field larger than the stream ends in EOFException rather than in one huge
        // allocation. Example: 20000 bytes are read as 8192, 8192 and 3616, and length 0 skips the
        // loop and returns an empty array.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static Date readNullableDate(DataInput input) throws IOException {


        // A true flag means null, matching writeNullableDate; otherwise the long holds epoch
        // milliseconds.
        if (input.readBoolean())
            return null;


        return new Date(input.readLong());


    }

    // -----

    public static String decodeNullableString(byte[] src) {
        String result;

        try {
            // readNullableString rethrows I/O failures unchecked; this lets the catch below still handle them
            if (false) throw new IOException();

            // Empty input means null, which is the form encodeNullableString gives for null.
            if (ArrayUtils.isEmpty(src)) {
                result = null;
            } else {

                ByteArrayInputStream bais = new ByteArrayInputStream(src);

                DataInputStream dis = new DataInputStream(bais);
                result = readNullableString(dis);
            }

        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

        return result;
    }

    public static Object decodeValue(byte[] src) {
        Object result;

        try {
            if (ArrayUtils.isEmpty(src)) {
                result = null;
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(src);

                // Reads exactly one tagged value and ignores any bytes after it.
                result = readValueTyped(new DataInputStream(bais));
            }

        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

        return result;
    }

    public static String readNullableString(DataInput input) {
        try {
            // A true flag means null, as written by writeNullableString.
            return input.readBoolean() ? null : input.readUTF();
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public static String readNonNullString(DataInput input) {
        try {
            String value = input.readUTF();

            if (value == null)
                throw new NullPointerException();

            return value;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static long[] readLongArray(DataInput input) throws IOException {
        // The count is unsigned 16 bits, from 0 to 65535, matching the limit in writeLongArray.
        int count = input.readUnsignedShort();

        long[] result = new long[count];
        for (int i = 0; i < count; ++i)
            result[i] = input.readLong();

        return result;
    }

    /**
     * Plain decoder that mirrors writeValue tag for tag. tagStringEncrypted is handled only by
     * readValue and lands in default here.
     */
    private static Object readValueTyped(DataInput input) throws IOException {
        Object result;

        int tag = input.readByte();

        switch (tag) {
            case tagStringHash: {
                int count = input.readUnsignedShort();
                Hashtable ht = new Hashtable(count);

                for (int i = 0; i < count; ++i) {
                    // Keys are read as Strings because writeValue stored their toString text.
                    Object key = Serializer.readNonNullString(input);
                    Object value = readValueTyped(input);
                    ht.put(key, value);
                }

                result = ht;
                break;
            }

            case tagVector: {
                int count = input.readUnsignedShort();
                Vector v = new Vector(count);
                for (int i = 0; i < count; ++i) v.addElement(readValueTyped(input));

                result = v;
                break;
            }

            case tagStringNonNull: {
                result = Serializer.readNonNullString(input);
                break;
            }

            case tagLong: {
                result = new Long(input.readLong());
                break;
            }

            case tagDouble: {
                result = new Double(input.readDouble());
                break;
            }

            case tagByteArray: {
                result = readBytes(input);
                break;
            }

            case tagBoolean: {
                result = new Boolean(input.readBoolean());
                break;
            }

            case tagLongArray: {
                result = readLongArray(input);
                break;
            }

            case tagWrappedDwordBinary: {
                // Can return null when the stored length is negative, which is what writeIntBytes
                // writes for null.
                result = readIntBytes(input);
                break;
            }

            case tagInteger: {
                result = new Integer(input.readInt());
                break;
            }

            default: {
                throw new IllegalStateException();
            }
        }

        return result;
    }
}
