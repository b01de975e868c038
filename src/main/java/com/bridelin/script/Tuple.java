package com.bridelin.script;

public final class Tuple {
    private final Object value;
    private final boolean flag;

    public Tuple(final Object value, final boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public final Object getValue() {
        return value;
    }

    public final boolean getFlag() {
        return flag;
    }
}
