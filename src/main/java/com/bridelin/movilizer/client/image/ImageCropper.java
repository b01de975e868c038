/*
 * Finds the bounding box of black pixels in a packed RGB image (three bytes per pixel, row by row)
 * and replaces the image with just that box. crop scans the pixels four times to fix the left,
 * top, right and bottom bounds. It then copies the pixels inside them into a new array and updates
 * width, height and pixels, which the getters return.
 */
package com.bridelin.movilizer.client.image;

public final class ImageCropper
{
  private int width;
  private int height;
  private int left;
  private int top;
  private int right;
  private int bottom;
  private byte[] pixels;

  /**
   * The bounds start inverted (left at width, right at 0, top at height, bottom at 0) so each scan
   * in crop can only move them toward found pixels. For a non-empty image, hasContent stays false
   * until a black pixel is found.
   */
  public ImageCropper(int width, int height, byte[] pixels)
  {
    this.width = width;
    this.height = height;
    this.left = width;
    this.top = height;
    this.right = 0;
    this.bottom = 0;
    this.pixels = pixels;
  }

  /**
   * A pixel is black only when all three of its bytes, starting at position, are zero.
   */
  private static boolean isBlack(byte[] pixels, int position) {
    return (pixels[position] == 0) && (pixels[(position + 1)] == 0) && (pixels[(position + 2)] == 0);
  }

  public final void crop()
  {
    // The index advances three bytes per pixel, and this pass keeps the smallest column holding a
    // black pixel in any row.
    int count = 0;
    for (int heightIndex = 0; heightIndex < this.height; heightIndex++) {
      for (int widthIndex = 0; widthIndex < this.width; widthIndex++) {
        if ((isBlack(this.pixels, count)) && (widthIndex < this.left)) {
          this.left = widthIndex;
        }
        count += 3;
      }

    }

    // first row containing a black pixel
    count = 0;
    topSearch:
    for (int heightIndex = 0; heightIndex < this.height; heightIndex++) {
      for (int widthIndex = 0; widthIndex < this.width; widthIndex++) {
        if (isBlack(this.pixels, count)) {
          this.top = heightIndex;
          break topSearch;
        }
        count += 3;
      }
    }

    // Starts at the first byte of the last pixel and walks backwards, keeping the largest column
    // that has a black pixel.
    count = this.width * this.height * 3 - 3;
    for (int heightIndex = this.height - 1; heightIndex >= 0; heightIndex--) {
      for (int widthIndex = this.width - 1; widthIndex >= 0; widthIndex--) {
        if ((isBlack(this.pixels, count)) && (widthIndex > this.right)) {
          this.right = widthIndex;
        }
        count -= 3;
      }

    }

    // last row containing a black pixel
    count = this.width * this.height * 3 - 3;
    bottomSearch:
    for (int heightIndex = this.height - 1; heightIndex >= 0; heightIndex--) {
      for (int widthIndex = this.width - 1; widthIndex >= 0; widthIndex--) {
        if (isBlack(this.pixels, count)) {
          this.bottom = heightIndex;
          break bottomSearch;
        }
        count -= 3;
      }
    }

    // Both bounds are inclusive. For a 4x3 image with black pixels at (1,1) and (2,2), left=1,
    // right=2, top=1 and bottom=2, which gives a 2x2 box and a 12-byte target.
    int newWidth = this.right - this.left + 1;
    int newHeight = this.bottom - this.top + 1;

    byte[] targetImagePixels = new byte[newWidth * newHeight * 3];
    for (int i = 0; i < targetImagePixels.length; i++) {
      targetImagePixels[i] = 1;
    }

    int i = 0;
    int j = 0;

    // Copies in source order, so i fills the target densely row by row while j tracks the position
    // in the full source image.
    for (int yIndex = 0; yIndex < this.height; yIndex++) {
      for (int xIndex = 0; xIndex < this.width; xIndex++) {
        if ((yIndex >= this.top) && (yIndex <= this.bottom) && (xIndex >= this.left) && (xIndex <= this.right))
        {
          System.arraycopy(this.pixels, j, targetImagePixels, i, 3);
          i += 3;
        }

        j += 3;
      }
    }

    this.width = newWidth;
    this.height = newHeight;
    this.pixels = targetImagePixels;
  }

  /**
   * Compares the bounds left by crop; an image without black pixels keeps the inverted start
   * values.
   */
  public final boolean hasContent()
  {
    return (this.left <= this.right) && (this.top <= this.bottom);
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  public final byte[] getPixels() {
    return this.pixels;
  }
}
