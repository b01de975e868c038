/*
 * Parses text into a Date according to a type code: 65 calls DateTimeUtils.parseDate, 66 calls
 * parseTime and 67 calls parseDateTime, each with true as the second argument. A RuntimeException
 * is handed to errorListener and null is returned, so errorListener must be non-null whenever
 * parsing can fail.
 */
package com.bridelin.movilizer.client.android.ui.util;

import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.util.DateTimeUtils;

import java.util.Date;

public final class DateParser {

    /**
     * @param textValue value to parse
     * @param type type
     * @param errorListener listener for parsing errors
     * @return date
     */
    public static Date parseDate(final String textValue, final int type, final ErrorListener errorListener) {
        switch (type) {
        case 67:
            try {
                return DateTimeUtils.parseDateTime(textValue, true);
            } catch (RuntimeException e) {
                errorListener.onError(e);
            }
            break;
        case 66:
            try {
                return DateTimeUtils.parseTime(textValue, true);
            } catch (RuntimeException e) {
                errorListener.onError(e);
            }
            break;
        case 65:
            try {
                return DateTimeUtils.parseDate(textValue, true);
            } catch (RuntimeException e) {
                errorListener.onError(e);
            }
            break;
        // Unknown codes return null without calling errorListener.
        default:
            return null;
        }
        return null;
    }

}
