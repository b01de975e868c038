package com.bridelin.util;

import java.io.DataInputStream;

/**
 * A DataInputStream over a {@link ByteSliceStream} whose position can be read, reset and
 * sliced (the script interpreter replays loop bodies this way).
 */
public final class DataReader extends DataInputStream {

    private final ByteSliceStream stream;

    /**
     * @param stream the bytes to read
     */
    public DataReader(final ByteSliceStream stream) {
        super(stream);
        this.stream = stream;
    }

    /** @return the current offset in the underlying buffer */
    public int getPosition() {
        return stream.getPosition();
    }

    /** Moves to an offset in the underlying buffer. */
    public void setPosition(final int position) {
        stream.setPosition(position);
    }

    /**
     * @return a reader over the next length bytes; this reader's position does not move
     */
    public DataReader subReader(final int length) {
        return new DataReader(stream.slice(length));
    }
}
