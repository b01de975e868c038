/*
 * Holds two ints and an alpha byte, read and written through DataInput and DataOutput as 4, 4 and
 * 1 bytes in the same order. A positive alpha marks the value as visible. In that case blend
 * averages both ints byte by byte. Otherwise the value resolves to the first non-negative int,
 * with first preferred over second.
 */
package com.bridelin.movilizer.client.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class RangeValue {
	private int first;
	private int second;
	private byte alpha;

	public RangeValue(int theFirst, int theSecond, byte theAlpha) {
		this.first = theFirst;
		this.second = theSecond;
		this.alpha = theAlpha;
		// Only the case where both ints are negative is rejected. The stream constructor and the
		// setters do not repeat this check.
		if (theFirst < 0 && theSecond < 0) {
			throw new IllegalArgumentException();
		}
	}

	public RangeValue(DataInput stream) throws IOException {
		this.first = stream.readInt();
		this.second = stream.readInt();
		this.alpha = stream.readByte();
	}

	public final byte getAlpha() {
		return this.alpha;
	}

	public final void setAlpha(byte alphaVal) {
		this.alpha = alphaVal;
	}

	public final void setFirst(int first) {
		this.first = first;
	}

	public final void write(DataOutput stream) throws IOException {
		stream.writeInt(this.first);
		stream.writeInt(this.second);
		stream.writeByte(this.alpha);
	}

	public final int getFirst() {
		return this.first;
	}

	public final void setSecond(int second) {
		this.second = second;
	}

	public final int getSecond() {
		return this.second;
	}

	public final boolean isVisible() {
		return this.alpha > 0;
	}

	public final int resolve() {
		if (this.isVisible() == true) {
			throw new IllegalStateException();
		} else {
			// This is reached only when alpha is 0 or negative. For example, first -1, second 7
			// and alpha 0 give 7; both ints negative throw.
			if (this.first >= 0) {
				return this.first;
			} else {
				if (this.second >= 0) {
					return this.second;
				}
			}

			throw new IllegalStateException();
		}
	}

	// When visible, averages both values byte by byte over the low three bytes; otherwise returns the resolved value.
	public final int blend() {
		int blended = 0;
		if (this.isVisible()) {
			for (int ii = 0; ii < 3; ++ii) {
				int col1 = this.first >> ii * 8 & 255;
				int col2 = this.second >> ii * 8 & 255;
				// Integer division rounds down: bytes 0x10 and 0x21 average to 0x18. The top byte
				// is never set, so the high byte of a blended result is 0.
				int colour = (col1 + col2) / 2;
				colour &= 255;
				colour <<= ii * 8;
				blended |= colour;
			}
		} else {
			blended = this.resolve();
		}

		return blended;
	}
}
