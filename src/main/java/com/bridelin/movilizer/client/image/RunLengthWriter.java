/*
 * Writes bytes to a stream, either verbatim through writeBytes or run-length encoded through
 * writeRange. In the encoded form, each run of up to 63 equal bytes becomes a count byte with the
 * top two bits set, followed by the value. finish writes any held run and resets the run state.
 */
package com.bridelin.movilizer.client.image;

import java.io.IOException;
import java.io.OutputStream;

public final class RunLengthWriter
{
  private byte runValue;
  private int runCount;
  private OutputStream out;

  public RunLengthWriter(OutputStream stream)
  {
    this.out = stream;
  }

  // A single value with both top bits set still needs a count byte (0xC0 | count).
  private void writeRun(int count, byte value)
    throws IOException
  {
    // The count sits in the low six bits, so a run never exceeds 63. A run of five zeros gives C5
    // 00; a lone 05 is written as just 05, while a lone C5 needs C1 C5 so it is not read as a
    // count.
    byte b = (byte)(0xFFFFFFC0 | (byte)count);
    if ((count != 1) || ((value & 0xFFFFFFC0) == -64)) {
      this.out.write(b);
    }
    this.out.write(value);
  }

  /**
   * synchronized serializes concurrent calls on the same writer.
   */
  private synchronized void encodeRuns(byte[] buff, int offset, int len)
    throws IOException
  {
    // Example: for 7 7 7 3, the run of three sevens is written when the 3 arrives (C3 07), and the
    // final lone 3 is written after the loop as 03.
    byte lastValue = buff[offset];
    int count = 0;
    for (int i = offset; i < len; i++) {
      byte d = buff[i];

      if (d == lastValue) {
        count++;

        // A run reaching 63 is written and counting restarts, so a longer stretch of equal bytes
        // splits into several runs.
        if (count == 63) {
          writeRun(count, lastValue);
          count = 0;

          lastValue = d;
        }
      } else {
        if (count > 0) {
          writeRun(count, lastValue);
        }
        count = 1;
      }

      lastValue = d;
    }

    if (count > 0) {
      writeRun(count, lastValue);
    }
    this.runCount = 0;
    this.runValue = lastValue;
  }

  public final void finish()
    throws IOException
  {
    if (this.runCount > 0) {
      writeRun(this.runCount, this.runValue);
    }
    this.runCount = 0;
    this.runValue = -1;
  }

  public final void writeBytes(byte[] b)
    throws IOException
  {
    this.out.write(b);
  }

  public final void writeRange(byte[] buff, int off, int len)
    throws IOException
  {
    // Encodes buff from index 0 up to len.
    encodeRuns(buff, 0, len);
  }
}
