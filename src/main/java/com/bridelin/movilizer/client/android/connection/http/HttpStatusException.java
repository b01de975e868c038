/*
 * Signals a GET reply other than 200; the message holds the code and reason.
 */
package com.bridelin.movilizer.client.android.connection.http;

public final class HttpStatusException extends Exception
{

    public HttpStatusException(String s)
    {
        super(s);
    }
}
