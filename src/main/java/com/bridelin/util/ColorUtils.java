package com.bridelin.util;

/**
 * Reads 24-bit RGB colours written as six hex digits, with an optional "#" or "0x" in front
 * (for example "#FC9200").
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * @return true when text is a colour in the form described above
     */
    public static boolean isValidColor(final String text) {
        final String digits = stripPrefix(text);
        if (digits == null || digits.length() != 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (Character.digit(digits.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the colour as 0xRRGGBB
     * @throws NumberFormatException when text is no colour
     */
    public static int parseColor(final String text) {
        if (!isValidColor(text)) {
            throw new NumberFormatException("Invalid color: " + text);
        }
        return Integer.parseInt(stripPrefix(text), 16);
    }

    /**
     * @return the colour as 0xRRGGBB, or defaultValue when text is null or no colour
     */
    public static int parseColor(final String text, final int defaultValue) {
        return isValidColor(text) ? parseColor(text) : defaultValue;
    }

    private static String stripPrefix(final String text) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        if (trimmed.startsWith("#")) {
            return trimmed.substring(1);
        }
        return trimmed.startsWith("0x") || trimmed.startsWith("0X") ? trimmed.substring(2) : trimmed;
    }
}
