/*
 * Carries a result value with a boolean flag, both fixed at construction and returned unchanged by
 * the getters.
 */
package com.bridelin.script;

public final class ExecutionResult {
    private final Object value;
    /**
     * Read back only through isReturn.
     */
    private final boolean flag;

    public ExecutionResult(final Object value, final boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public final Object getValue() {
        return value;
    }

    public final boolean isReturn() {
        return flag;
    }
}
