package com.bridelin.script;

/**
 * Hands out the decimal digits of a number's absolute value one by one, least significant
 * first; zero has the one digit "0".
 */
final class Digits {

    private long rest;
    private boolean started;

    /**
     * @param value the number whose digits are read
     */
    Digits(final long value) {
        this.rest = Math.abs(value);
    }

    /**
     * @return the next digit, or null when all were read
     */
    String next() {
        if (started && rest == 0) {
            return null;
        }
        started = true;
        final String digit = String.valueOf(rest % 10);
        rest /= 10;
        return digit;
    }

    /**
     * @return true when next() has more digits to give
     */
    boolean hasMore() {
        return !started || rest != 0;
    }
}
