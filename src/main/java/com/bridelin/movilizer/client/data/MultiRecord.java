/*
 * Combines PartProvider, NumericRecord and ZSource, adding per-index priority, hint, kind, object,
 * byte and AnswerItem parts, byte-keyed flags that can be set and queried, and int arrays keyed by
 * a byte.
 */
package com.bridelin.movilizer.client.data;

import com.bridelin.movilizer.client.model.AnswerItem;

public interface MultiRecord extends PartProvider, NumericRecord, ZSource {
	byte getPriority(final int p0);

	void setFlag(byte aByte, boolean aBool);

	boolean isFlagSet(byte aByte);

	int[] getIntsFor(byte aByte);

	String getHint(final int p0);

	byte getKindAt(final int p0);

	AnswerItem[] getParts(final int p0);

	Object getObjectAt(final int p0);

	byte getByteAt(final int p0);

	byte getByteAtIndex(final int p0);
}
