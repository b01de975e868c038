/*
 * Logger that writes each formatted line to standard output and sends exception trace details to
 * standard error. Both public methods are synchronized on the logger instance, so two calls on the
 * same logger never run at the same time.
 */
package com.bridelin.movilizer.client.common;

public final class ConsoleLogger extends Logger {
    private void printTrace(Throwable ex) {
        if (ex == null) {
            return;
        }

        // A ProtocolException first prints "code:message" (code 4 with message "busy" gives
        // "4:busy"), then recurses into its own getCause() chain, and then still prints its own
        // stack trace; any other throwable only prints its stack trace.
        if (ex instanceof ProtocolException) {
            final ProtocolException pex = (ProtocolException) ex;
            System.err.println(pex.getCode() + ":" + pex.getMessage());
            printTrace(pex.getCause());
        }
        ex.printStackTrace();
    }

    @Override
    public final synchronized void logException(String tag, Exception ex) {
        // The tag line comes from formatLine with the exception's toString, which for a
        // ProtocolException already carries the code in parentheses.
        System.out.println(formatLine(tag, ex.toString()));
        printTrace(ex);
    }

    @Override
    public final synchronized void logMessage(String tag, String text) {
        System.out.println(formatLine(tag, text));
    }


}
