/*
 * Base for log sinks: subclasses choose where messages and exceptions go, and share formatLine to
 * build a line with a fixed-width tag column, then " # ", then the text.
 */
package com.bridelin.movilizer.client.common;

public abstract class Logger {
    public abstract void logMessage(String tag, String text);

    public abstract void logException(String tag, Exception ex);

    // Pads or cuts the tag to 12 characters, right aligned.
    protected static final String formatLine(String tag, String text) {
        StringBuffer result = new StringBuffer();
        if (tag == null) {
            tag = "";
        }

        // Longer tags are cut to their first 12 characters with no marker that text was dropped.
        if (tag.length() > 12) {
            result.append(tag.substring(0, 12));
        } else if (tag.length() < 12) {
            // Left-pads with spaces: tag "net" gets 12 - 3 = 9 spaces, giving "         net #
            // text"; a null tag has become empty above and so yields 12 spaces.
            for (int i = 12 - tag.length(); i > 0; i--) {
                result.append(' ');
            }

            result.append(tag);
        } else {
            result.append(tag);
        }

        result.append(" # ").append(text);
        return result.toString();
    }
}
