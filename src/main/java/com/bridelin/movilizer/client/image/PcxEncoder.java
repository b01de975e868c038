/*
 * Turns a packed RGB image into one bit per pixel, either as a PCX file or as bare packed rows.
 * packRow thresholds each pixel's averaged channels and fills a row buffer that is reused for
 * every row. encodePcx writes the header uncompressed and sends each row through a
 * RunLengthWriter. toPackedBits writes the rows as they are.
 */
package com.bridelin.movilizer.client.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PcxEncoder
{
  // Packs one row of RGB pixels into one bit per pixel, most significant bit first.
  private static void packRow(int row, byte[] pixels, byte[] rowBuff, int width, byte bitsPerPixel, boolean negative)
  {
    int offset = row * width * 3;
    byte pixelIndex = 7;
    byte color = 0;
    int rowIndex = 0;
    for (int p = offset; p < offset + width * 3; p += 3) {
      int r = pixels[p];
      int g = pixels[(p + 1)];
      int b = pixels[(p + 2)];
      // Each signed channel byte is remapped before summing: 1..127 stay as they are, negative
      // bytes (unsigned 128..255) become 0..127, and 0 becomes -128. A white channel (-1) thus
      // counts as 127 and a black one as -128.
      int c = (r > 0 ? (byte)(r & 0xFF) : (byte)((r ^ 0xFFFFFF80) & 0xFF)) + (g > 0 ? (byte)(g & 0xFF) : (byte)((g ^ 0xFFFFFF80) & 0xFF)) + (b > 0 ? (byte)(b & 0xFF) : (byte)((b ^ 0xFFFFFF80) & 0xFF));
      // The average's magnitude, cast back to byte, decides the bit. Black gives -384/3 = -128,
      // abs 128, byte -128, which is below 4 and so sets 0 (1 when negative); white gives 381/3 =
      // 127 and so sets 1. Bits fill from bit 7 down.
      color = (byte)(((byte)Math.abs(c / 3) < 4 ? (byte)(negative ? 1 : 0) : (byte)(negative ? 0 : 1)) << pixelIndex | color);
      if (pixelIndex == 0) {
        rowBuff[rowIndex] = color;
        pixelIndex = 7;
        color = 0;

        rowIndex++;
      } else {
        pixelIndex = (byte)(pixelIndex - 1);
      }
    }

    // A row whose width is not a multiple of 8 ends in a partial byte, written with its unused low
    // bits zero.
    if (pixelIndex != 7)
      rowBuff[rowIndex] = color;
  }

  public static byte[] encodePcx(byte[] image, int width, int height)
    throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    RunLengthWriter rle_os = new RunLengthWriter(baos);

    // Rows round up to whole bytes, e.g. width 10 needs (10+7)/8 = 2 bytes.
    int bytesPerLine = (width + 7) / 8;

    // PCX header fields; together with the 54 padding bytes below it makes up the 128-byte header
    byte[] header = { 
      10, 3, 1, 1, 0, 0, 0, 0, 
      (byte)(width - 1 & 0xFF), (byte)(width - 1 >> 8 & 0xFF), (byte)(height - 1 & 0xFF), (byte)(height - 1 >> 8 & 0xFF), 96, 0, 96, 0, -1, -1, -1, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 1, 
      (byte)(bytesPerLine & 0xFF), (byte)(bytesPerLine >> 8 & 0xFF), 0, 0, 0, 0, 0, 0 };

    // The header and the padding go through writeBytes and so are not run-length encoded; only the
    // rows are.
    rle_os.writeBytes(header);

    rle_os.writeBytes(new byte[54]);

    byte[] rowBuff = new byte[bytesPerLine];

    // Each row is packed into the same buffer and encoded right away, so the buffer can be reused
    // for the next row.
    for (int row = 0; row < height; row++) {
      packRow(row, image, rowBuff, width, (byte)4, false);

      rle_os.writeRange(rowBuff, 0, rowBuff.length);
    }

    // Writes any run the writer still holds before the bytes are taken from the stream.
    rle_os.finish();

    return baos.toByteArray();
  }

  /**
   * Output is height rows of (width+7)/8 bytes each, with no header and no compression; negative
   * swaps the dark and light bits.
   */
  public static byte[] toPackedBits(byte[] image, int width, int height, boolean negative)
    throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] rowBuff = new byte[(width + 7) / 8];
    for (int row = 0; row < height; row++) {
      packRow(row, image, rowBuff, width, (byte)4, negative);

      baos.write(rowBuff);
    }

    baos.flush();

    return baos.toByteArray();
  }
}
