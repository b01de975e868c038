package com.bridelin.util;

import java.io.ByteArrayInputStream;

/**
 * Subclass of ByteArrayInputStream that exposes the pos member.
 * Useful to keep track of the current offset into the array
 * of any subsequent reading from a ByteSliceStream.
 * 
 */
public final class ByteSliceStream extends ByteArrayInputStream
{
	/**
	 * Creates a Byte slice stream given the <b>source</b>.
	 * 
	 * @param source
	 */
	public ByteSliceStream(byte[] source)
	{
		super(source);
	}

	/**
	 * Set the private internal byte source, start <b>offset</b>,
	 * and <b>length</b>.
	 * 
	 * @param source
	 * @param offset
	 * @param length
	 */
	private ByteSliceStream(byte[] source, int offset, int length)
	{
		super(source, offset, length);
	}

	/**
	 * Gets the current position of the <b>stream</b>. Returns same as
	 * return of ({@link java.io.ByteArrayInputStream#pos}).
	 * 
	 * @return int the <b>offset</b> in {@link #buf}.
	 */
	public final int getPosition()
	{
		// pos counts from the start of buf, not from this slice's offset. ByteArrayInputStream
		// starts pos at the offset it was given.
		return pos;
	}
	
	/**
	 * Sets the <b>current offset</b> of the stream without any
	 * bounds checking.
	 * 
	 * @param newPos the new offset in {@link #buf}.
	 */
	public final void setPosition(int newPos)
	{
		// Nothing here checks newPos against count or mark.
		pos = newPos;
	}

	/**
	 * Returns a new stream over the same buffer, starting at the
	 * current position and spanning <b>length</b> bytes.
	 * 
	 * @param length the length to read from the current position 
	 * @return ByteSliceStream a new stream sharing this stream's buffer.
	 */
	public final ByteSliceStream slice(int length)
	{
		// The slice shares buf rather than copying it. Reading the slice leaves this stream's pos
		// where it was. ByteArrayInputStream caps the slice's end at buf.length.
		return new ByteSliceStream(buf, pos, length);
	}
}
