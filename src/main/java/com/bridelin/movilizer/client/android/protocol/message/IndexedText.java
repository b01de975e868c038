/*
 * An IndexedLabel subtype that only passes a number and its text to the superclass.
 */
package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.IndexedLabel;

public final class IndexedText extends IndexedLabel
{
    public IndexedText(int num, String text)
    {
        super(num, text);
    }
}
