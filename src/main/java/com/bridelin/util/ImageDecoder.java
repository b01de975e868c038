package com.bridelin.util;

import java.util.Locale;

/**
 * Reads the format and the dimensions of PNG, GIF and JPEG data from their headers, without
 * decoding the pixels.
 */
public final class ImageDecoder {

    private static final byte PNG = 0;
    private static final byte GIF = 1;
    private static final byte JPEG = 2;

    private ImageDecoder() {
    }

    /**
     * @return 0 for PNG, 1 for GIF, 2 for JPEG, or -1 for null or other data
     */
    public static byte detectFormat(final byte[] data) {
        if (data == null || data.length < 4) {
            return -1;
        }
        if ((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return PNG;
        }
        if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8') {
            return GIF;
        }
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            return JPEG;
        }
        return -1;
    }

    /**
     * @return the format code for the name "PNG", "GIF", "JPG" or "JPEG" (any case), else -1
     */
    public static byte parseFormat(final String name) {
        final String upper = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        if (upper.equals("PNG")) {
            return PNG;
        }
        if (upper.equals("GIF")) {
            return GIF;
        }
        return upper.equals("JPG") || upper.equals("JPEG") ? JPEG : -1;
    }

    /**
     * @return width and height from the header and the data length as file size, or null when
     *         the data is no PNG, GIF or JPEG image or its header is cut short
     */
    public static ImageSize readSize(final byte[] data) {
        try {
            switch (detectFormat(data)) {
                case PNG:
                    return new ImageSize(int32(data, 16), int32(data, 20), data.length);
                case GIF:
                    return new ImageSize((data[6] & 0xFF) | (data[7] & 0xFF) << 8,
                            (data[8] & 0xFF) | (data[9] & 0xFF) << 8, data.length);
                case JPEG:
                    return readJpegSize(data);
                default:
                    return null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static ImageSize readJpegSize(final byte[] data) {
        int pos = 2;
        while (true) {
            if ((data[pos] & 0xFF) != 0xFF) {
                return null;
            }
            final int marker = data[pos + 1] & 0xFF;
            if (marker == 0xFF) {
                pos++; // fill byte
            } else if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                pos += 2; // markers without a length
            } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                // start of frame: length(2), precision(1), height(2), width(2)
                return new ImageSize(int16(data, pos + 7), int16(data, pos + 5), data.length);
            } else if (marker == 0xDA || marker == 0xD9) {
                return null; // image data or end before any frame header
            } else {
                pos += 2 + int16(data, pos + 2);
            }
        }
    }

    private static int int16(final byte[] data, final int pos) {
        return (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
    }

    private static int int32(final byte[] data, final int pos) {
        return int16(data, pos) << 16 | int16(data, pos + 2);
    }
}
