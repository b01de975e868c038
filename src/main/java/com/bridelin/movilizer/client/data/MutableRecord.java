/*
 * Extends NumericRecord with accessors addressed by one index or by a pair of ints, plus an
 * overall width, height, depth, offset and index array. Every two-int accessor declares the
 * checked PositionException, as does getColumnSizeType; none of the other single-index accessors
 * does.
 */
package com.bridelin.movilizer.client.data;

import com.bridelin.movilizer.client.layout.grid.PositionException;
import com.bridelin.movilizer.client.model.AnswerItem;

public interface MutableRecord extends NumericRecord {
	byte getColPriority(final int p0);

	BytePair getZone(final int p0);

	boolean isMarked(final int p0);

	String getHeaderAt(final int p0);

	byte getColType(final int p0);

	byte getColWidth(final int p0);

	byte getLabelAlignment(final int p0);

	/**
	 * resetAt and clearAt are the only void methods declared here, and both take a single index.
	 */
	void resetAt(final int p0);

	void clearAt(final int p0);

	AnswerItem[] getRanges(final int p0);

	/**
	 * This is the only single-index accessor that declares PositionException, so its callers must
	 * catch it or rethrow it.
	 */
	byte getColumnSizeType(final int p0) throws PositionException;

	byte getValueAlignment(final int p0);

	String getQualifier(final int p0);

	/**
	 * This and every later method taking two ints declares PositionException, so each call needs a
	 * handler or a throws clause.
	 */
	byte getCodeAtPair(final int p0, final int p1) throws PositionException;

	short getShortPair(final int p0, final int p1) throws PositionException;

	String getPairText(final int p0, final int p1) throws PositionException;

	Object getObjectAt(final int p0, final int p1) throws PositionException;

	String getPairLabel(final int p0, final int p1) throws PositionException;

	boolean isPairValid(final int p0, final int p1) throws PositionException;

	int getPairIndex(final int p0, final int p1) throws PositionException;

	boolean isFlaggedAt(final int p0);

	int getWidth();

	int getHeight();

	String getRangeText(final int p0, final int p1) throws PositionException;

	int getOffset();

	AnswerItem[] getSubRanges(final int p0, final int p1) throws PositionException;

	int[] getIndices();

	int getDepth();

	byte getFlagAt(final int p0, final int p1) throws PositionException;

	int getDiffAt(final int p0, final int p1) throws PositionException;

	boolean isBetween(final int p0, final int p1) throws PositionException;

	BytePair getZoneAt(final int p0, final int p1) throws PositionException;

	byte getEdgeAt(final int p0, final int p1) throws PositionException;

	BytePair getHolderAt(final int p0, final int p1) throws PositionException;
}
