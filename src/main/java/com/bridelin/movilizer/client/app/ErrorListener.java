package com.bridelin.movilizer.client.app;

/**
 * Exception handler delegate that handles application error cases.
 */
public interface ErrorListener {

    /**
     * Error handler callback.
     * @param _throwable the exception
     */
    void onError( Exception _throwable);
}
