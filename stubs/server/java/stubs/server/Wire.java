package stubs.server;

/*
 * Stands in for: the server side of the sync wire encoding, i.e. the counterpart of the client's
 * com.bridelin.serial.Serializer and of the readFrom/writeTo methods of its model classes
 * (shared/notes/sync.md A3, A7). Big-endian fields, length-prefixed bytes and texts, zlib blocks
 * and tagged values. Written from the client's reading and writing code; it calls no client class.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Readers and writers of the protocol's field types.
 */
final class Wire {

    /** Fills one output buffer. */
    interface Body {
        /**
         * Writes the fields.
         *
         * @param out the buffer
         * @throws IOException never from a byte buffer
         */
        void write(DataOutputStream out) throws IOException;
    }

    private Wire() {
    }

    /**
     * Collects what the body writes.
     *
     * @param body the writer
     * @return the bytes written
     */
    static byte[] build(final Body body) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            body.write(out);
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens bytes for reading.
     *
     * @param bytes the bytes
     * @return a reader over them
     */
    static DataInputStream in(final byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * UTF-8 bytes of a text, null for null.
     *
     * @param text the text
     * @return the bytes
     */
    static byte[] utf8(final String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Text of UTF-8 bytes, null for null.
     *
     * @param bytes the bytes
     * @return the text
     */
    static String text(final byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * zlib (RFC 1950) compression, as the client's DeflateCompression.
     *
     * @param data plain bytes
     * @return compressed bytes
     */
    static byte[] zlib(final byte[] data) {
        return build(out -> {
            DeflaterOutputStream deflater = new DeflaterOutputStream(out);
            deflater.write(data);
            deflater.finish();
        });
    }

    /**
     * Inverse of {@link #zlib(byte[])}.
     *
     * @param data compressed bytes
     * @return plain bytes
     * @throws IOException on corrupt data
     */
    static byte[] unzlib(final byte[] data) throws IOException {
        try (InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(data))) {
            return inflater.readAllBytes();
        }
    }

    /** Writes "bool isNull" then the modified UTF-8 text. */
    static void nstr(final DataOutput out, final String text) throws IOException {
        out.writeBoolean(text == null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    /** Writes "u2 length" then the bytes; null as length 0. */
    static void bytes(final DataOutput out, final byte[] bytes) throws IOException {
        int length = bytes == null ? 0 : bytes.length;
        out.writeShort(length);
        if (length > 0) {
            out.write(bytes);
        }
    }

    /** Writes "u2 (length + 1)" then the bytes; null as 0. */
    static void nbytes(final DataOutput out, final byte[] bytes) throws IOException {
        if (bytes == null) {
            out.writeShort(0);
        } else {
            out.writeShort(bytes.length + 1);
            out.write(bytes);
        }
    }

    /** Writes "i4 length" then the bytes; null as -1. */
    static void ibytes(final DataOutput out, final byte[] bytes) throws IOException {
        if (bytes == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /** Reads "bool isNull" then the text. */
    static String readNstr(final DataInput in) throws IOException {
        return in.readBoolean() ? null : in.readUTF();
    }

    /** Reads "u2 length" then the bytes. */
    static byte[] readBytes(final DataInput in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return bytes;
    }

    /** Reads "u2 (length + 1)" then the bytes; 0 is null. */
    static byte[] readNbytes(final DataInput in) throws IOException {
        int length = in.readUnsignedShort();
        if (length == 0) {
            return null;
        }
        byte[] bytes = new byte[length - 1];
        in.readFully(bytes);
        return bytes;
    }

    /** Reads "i4 length" then the bytes; -1 is null. */
    static byte[] readIbytes(final DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    /** Reads "bool isNull" then epoch milliseconds. */
    static Long readNdate(final DataInput in) throws IOException {
        return in.readBoolean() ? null : in.readLong();
    }

    /** Reads "u2 count" then that many longs. */
    static List<Long> readLongs(final DataInput in) throws IOException {
        int count = in.readUnsignedShort();
        List<Long> longs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            longs.add(in.readLong());
        }
        return longs;
    }

    /**
     * Writes a tagged value as the client's Serializer.deserialize reads it (format 0, so no
     * encryption): a Map is a hashtable (1), a List a vector (6), byte[] bytes (4, or 9 above 64
     * KiB), anything else a string (7).
     *
     * @param out the output
     * @param value the value
     * @throws IOException never from a byte buffer
     */
    static void value(final DataOutput out, final Object value) throws IOException {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte(1);
            out.writeShort(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                bytes(out, utf8(entry.getKey().toString()));
                value(out, entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte(6);
            out.writeShort(list.size());
            for (Object element : list) {
                value(out, element);
            }
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            if (bytes.length <= 0xffff) {
                out.writeByte(4);
                bytes(out, bytes);
            } else {
                out.writeByte(9);
                ibytes(out, bytes);
            }
        } else {
            out.writeByte(7);
            bytes(out, utf8(String.valueOf(value)));
        }
    }

    /**
     * Reads a tagged value: the tags of {@link #value} and the plain ones the client writes for
     * variables (0 text, 2 long, 3 double, 5 boolean, 8 longs, 10 int).
     *
     * @param in the input
     * @return the value
     * @throws IOException on a truncated or unknown value
     */
    static Object readValue(final DataInput in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 0:
                return in.readUTF();
            case 1: {
                int count = in.readUnsignedShort();
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    String key = text(readBytes(in));
                    map.put(key, readValue(in));
                }
                return map;
            }
            case 2:
                return in.readLong();
            case 3:
                return in.readDouble();
            case 4:
                return readBytes(in);
            case 5:
                return in.readBoolean();
            case 6: {
                int count = in.readUnsignedShort();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case 7:
                return text(readBytes(in));
            case 8:
                return readLongs(in);
            case 9:
                return readIbytes(in);
            case 10:
                return in.readInt();
            default:
                throw new IOException("unknown value tag " + tag);
        }
    }

    /**
     * Parses the data file's notation of a typed value: [a, b] a vector, {key: value, ...} a
     * hashtable, hex:0a1b bytes, anything else (optionally in double quotes) a string.
     *
     * @param text the notation
     * @return the value
     */
    static Object parseValue(final String text) {
        int[] pos = {0};
        Object value = parseValue(text, pos, "");
        if (pos[0] < text.length()) {
            throw new IllegalArgumentException("unexpected '" + text.substring(pos[0]) + "' in value " + text);
        }
        return value;
    }

    private static Object parseValue(final String s, final int[] pos, final String stops) {
        skipBlanks(s, pos);
        if (pos[0] < s.length() && (s.charAt(pos[0]) == '[' || s.charAt(pos[0]) == '{')) {
            boolean map = s.charAt(pos[0]++) == '{';
            Map<String, Object> entries = new LinkedHashMap<>();
            List<Object> elements = new ArrayList<>();
            skipBlanks(s, pos);
            while (pos[0] < s.length() && s.charAt(pos[0]) != (map ? '}' : ']')) {
                if (map) {
                    String key = (String) parseValue(s, pos, ":");
                    pos[0]++;
                    entries.put(key, parseValue(s, pos, ",}"));
                } else {
                    elements.add(parseValue(s, pos, ",]"));
                }
                if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                    pos[0]++;
                }
                skipBlanks(s, pos);
            }
            pos[0]++;
            skipBlanks(s, pos);
            return map ? entries : elements;
        }
        StringBuilder token = new StringBuilder();
        boolean quoted = pos[0] < s.length() && s.charAt(pos[0]) == '"';
        if (quoted) {
            pos[0]++;
        }
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            if (quoted ? c == '"' : stops.indexOf(c) >= 0) {
                break;
            }
            token.append(c);
            pos[0]++;
        }
        if (quoted) {
            pos[0]++;
        }
        skipBlanks(s, pos);
        String value = quoted ? token.toString() : token.toString().trim();
        return !quoted && value.startsWith("hex:") ? hex(value.substring(4)) : value;
    }

    private static void skipBlanks(final String s, final int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    /**
     * Bytes of a hex text (blanks ignored).
     *
     * @param hex the text
     * @return the bytes
     */
    static byte[] hex(final String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * A readable form of a decoded value.
     *
     * @param value the value
     * @return the text
     */
    static String show(final Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append(": ").append(show(entry.getValue()));
            }
            return text.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder text = new StringBuilder("[");
            for (Object element : (List<?>) value) {
                text.append(text.length() > 1 ? ", " : "").append(show(element));
            }
            return text.append(']').toString();
        }
        return String.valueOf(value);
    }
}
