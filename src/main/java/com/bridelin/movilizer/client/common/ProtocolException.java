/*
 * Runtime exception carrying a short code, a byte severity and an optional Long extra alongside
 * its message. The many constructors turn a String, long, boolean or Object message into a string
 * by concatenation and all end in the five-argument String constructor, the only one that calls
 * super. Severity defaults to 3 wherever a constructor takes none, and extra defaults to null. The
 * cause is kept in a field of its own and returned by the overridden getCause, which ConsoleLogger
 * follows when printing traces.
 */
package com.bridelin.movilizer.client.common;

public final class ProtocolException extends RuntimeException {
    private short code;
    private byte severity;
    /**
     * Null means no extra value was given; getExtra then reports 0, so a real 0 and an absent
     * value look the same to callers.
     */
    private Long extra;

    public final short getCode() {
        return code;
    }

    public final byte getSeverity() {
        return severity;
    }

    public final long getExtra() {
        return extra == null ? 0 : extra.longValue();
    }

    /**
     * Stored here rather than passed to the superclass constructor; getCause returns this field
     * only.
     */
    private Throwable cause;

    @Override
    public final Throwable getCause() {
        return cause;
    }

    public ProtocolException(short code, String msg, byte severity) {
        this(code, msg, (Throwable) null, severity);
    }

    public ProtocolException(short code, String msg, byte severity, Long extra) {
        this(code, msg, (Throwable) null, severity, extra);
    }

    /**
     * The message goes through the Object path, where it is joined with "", so a null message
     * becomes the text "null".
     */
    public ProtocolException(short code, Object msg) {
        this(code, msg, (Throwable) null, (byte) 3);
    }

    /**
     * A long message becomes its decimal text, for example 42 becomes "42".
     */
    public ProtocolException(short code, long msg, byte severity) {
        this(code, msg, (Throwable) null, severity);
    }

    public ProtocolException(short code, long msg, Throwable cause) {
        this(code, msg + "", cause, (byte) 3);
    }

    public ProtocolException(short code, long msg, Throwable cause, byte severity) {
        this(code, msg + "", cause, severity, null);
    }

    public ProtocolException(short code, long msg, Throwable cause, byte severity, Long extra) {
        this(code, msg + "", cause, severity, extra);
    }

    public ProtocolException(short code, String msg) {
        this(code, msg, (Throwable) null, (byte) 3);
    }

    /**
     * Every other constructor ends here; the message is the only value handed to RuntimeException.
     */
    public ProtocolException(short code, String msg, Throwable wrapped, byte severity, Long extra) {
        super(msg);
        this.code = code;
        this.cause = wrapped;
        this.severity = severity;
        this.extra = extra;
    }

    public ProtocolException(short code, boolean msg, Throwable wrapped, byte severity) {
        this(code, msg + "", wrapped, severity, null);
    }

    /**
     * The null argument picks the Object/Throwable/byte/Long overload, because msg has the static
     * type Object.
     */
    public ProtocolException(short code, Object msg, byte severity, Long extra) {
        this(code, msg, null, severity, extra);
    }

    public ProtocolException(short code, Object msg, Throwable wrapped, byte severity, Long extra) {
        this(code, msg + "", wrapped, severity, extra);
    }

    public ProtocolException(short code, Object msg, byte severity) {
        this(code, msg, (Throwable) null, severity);
    }

    public ProtocolException(short code, Object msg, Throwable wrapped, byte severity) {
        this(code, msg + "", wrapped, severity, null);
    }

    public ProtocolException(short code, Object msg, Throwable wrapped) {
        this(code, msg + "", wrapped, (byte) 3);
    }

    @Override
    public final String toString() {
        // Message "timeout" with code 7 gives "timeout(7)".
        return this.getMessage() + "(" + code + ")";
    }
}
