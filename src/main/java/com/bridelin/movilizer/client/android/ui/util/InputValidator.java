package com.bridelin.movilizer.client.android.ui.util;

import android.util.Patterns;

import com.bridelin.util.StringUtils;

/**
 * Checks a typed value against its validation type: 1 e-mail, 2 whole number, 3 phone number,
 * 4 url, 5 decimal number. Other types (plain text, 7 password, the date types) take any text.
 */
public final class InputValidator {

    private InputValidator() {
    }

    /**
     * @param value the text to check, may be null
     * @param type the validation type, without the read-only bit 0x80
     * @param editable false for a read-only field, whose value the user cannot change
     * @return true when the value fits the type; a blank value and a read-only field always fit
     */
    public static boolean isValid(final String value, final int type, final boolean editable) {
        if (!editable || StringUtils.isBlank(value)) {
            return true;
        }
        final String text = value.trim();
        switch (type) {
        case 1:
            return Patterns.EMAIL_ADDRESS.matcher(text).matches();
        case 2:
            return text.matches("-?\\d+");
        case 3:
            return Patterns.PHONE.matcher(text).matches();
        case 4:
            return Patterns.WEB_URL.matcher(text).matches();
        case 5:
            return text.matches("-?(\\d+([.,]\\d*)?|[.,]\\d+)");
        default:
            return true;
        }
    }
}
