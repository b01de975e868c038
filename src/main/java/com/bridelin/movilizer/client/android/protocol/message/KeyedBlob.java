/*
 * Stores a key as the VariableValue name and the bytes, uncopied, as its encoded value.
 */
package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.VariableValue;

public final class KeyedBlob extends VariableValue
{
    public KeyedBlob(String key, byte[] value)
    {
        this.name = key;
        encodedValue = value;
    }
}
