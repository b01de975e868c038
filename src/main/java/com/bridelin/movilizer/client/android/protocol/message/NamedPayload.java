/*
 * A Variable subtype that sets the name, type and value directly; the byte array is kept by
 * reference, not copied.
 */
package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.Variable;

public final class NamedPayload extends Variable
{
    public NamedPayload() { }

    public NamedPayload(String name, short variableType, byte[] value)
    {
        this.name = name;
        this.variableType = variableType;
        this.value = value;
    }
}
