package com.bridelin.movilizer.client.android.db.escape;

/**
 * Provides methods for escaping special characters for matching by LIKE on SQL.
 */
public final class LikeEscaper
{
    /**
     * Escapes backslashes and the characters '_', '%' and '?' with a backslash.
     * 
     * @param value The value to escape.
     * @return the escaped value.
     */
    public static String escape(String value)
    {
        // A null value throws NullPointerException here.
        int length = value.length();
        StringBuilder escapeStringBuilder = new StringBuilder(length);

        for (int i = 0; i < length; ++i)
        {
            char charAt = value.charAt(i);

            switch (charAt)
            {
            // The LIKE clause must declare backslash as its ESCAPE character for these escapes to
            // work. Example: a_b%\ becomes a\_b\%\\.
            case '\\':
                escapeStringBuilder.append("\\\\");
                break;
            case '_':
                escapeStringBuilder.append("\\_");
                break;
            case '%':
                escapeStringBuilder.append("\\%");
                break;
            case '?':
                escapeStringBuilder.append("\\?");
                break;
            default:
                escapeStringBuilder.append(charAt);
                break;
            }
        }

        return escapeStringBuilder.toString();
    }
}
