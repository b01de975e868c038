package com.bridelin.util;

/**
 * Width, height and byte size of an image, or the limits for them; -1 marks a value as unknown
 * (as a limit: none).
 */
public final class ImageSize {

    private final int width;
    private final int height;
    private final int fileSize;

    /**
     * @param width the width in pixels
     * @param height the height in pixels
     * @param fileSize the size in bytes
     */
    public ImageSize(final int width, final int height, final int fileSize) {
        this.width = width;
        this.height = height;
        this.fileSize = fileSize;
    }

    /** @return the width in pixels */
    public int getWidth() {
        return width;
    }

    /** @return the height in pixels */
    public int getHeight() {
        return height;
    }

    /** @return the size in bytes */
    public int getFileSize() {
        return fileSize;
    }

    /** @return width times height */
    public long getPixelCount() {
        return (long) width * height;
    }

    /**
     * @return true when width, height or byte size is above the limit's; a negative limit sets
     *         no bound
     */
    public boolean exceeds(final ImageSize limit) {
        return above(width, limit.width) || above(height, limit.height) || above(fileSize, limit.fileSize);
    }

    private static boolean above(final int value, final int limit) {
        return limit >= 0 && value > limit;
    }
}
