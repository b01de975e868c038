package com.bridelin.movilizer.client.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapCodec;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapResult;
import com.bridelin.movilizer.client.core.conversion.DataConverter;
import com.bridelin.util.ImageDecoder;
import com.bridelin.util.ImageSize;

/**
 * The {@code ImageProcessor} wraps all lower-level image processing operations and thus wraps
 * recurrent operations like decoding a bitmap from byte[].
 */
public class ImageProcessor implements DataConverter {

    private static final String TAG = ImageProcessor.class.getSimpleName();

    @Override
    public final Object decodeObject(final byte[] source, final ImageSize targetSize) {
        if (DebugFlags.ENABLED) {
            Log.d(TAG, "loadImage");
        }
        Object decoded = null;
        final BitmapResult result = BitmapLoader.decodeByMode(source, 2);
        switch (result.getStatus()) {
            case 0: {
                final Bitmap original = result.getBitmap();
                ImageSize sourceSize = new ImageSize(original.getWidth(), original.getHeight(),
                        source.length);
                final Bitmap scaled;
                int scaledWidth = 0, scaledHeight = 0;
                if (sourceSize.exceeds(targetSize)) {
                    // A square source takes the target width and height directly, without deriving
                    // one side from the other.
                    if (sourceSize.getWidth() == sourceSize.getHeight()) {
                        scaledWidth = targetSize.getWidth();
                        scaledHeight = targetSize.getHeight();
                    } else if (original.getWidth() > original.getHeight()) {
                        scaledWidth = targetSize.getWidth();
                        // Keeps the aspect ratio and truncates toward zero: 2000x1000 into width
                        // 800 gives (800 / 2000) * 1000 = 400.
                        scaledHeight = (int) ((float) scaledWidth / original.getWidth() * original.getHeight());
                        if (scaledHeight > targetSize.getHeight()) {
                            scaledHeight = targetSize.getHeight();
                            scaledWidth = (int) ((float) scaledHeight / original.getHeight() * original.getWidth());
                        }
                    } else {
                        scaledHeight = targetSize.getHeight();
                        scaledWidth = (int) ((float) scaledHeight / original.getHeight() * original.getWidth());
                        if (scaledWidth > targetSize.getWidth()) {
                            scaledWidth = targetSize.getWidth();
                            scaledHeight = (int) ((float) scaledWidth / original.getWidth() * original.getHeight());
                        }
                    }
                    scaled =
                            Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true);
                    // Recycling must come after createScaledBitmap, which still reads the
                    // original's pixels.
                    original.recycle(); // release memory for original Bitmap
                    decoded = BitmapLoader.padToSize(targetSize, scaled);
                } else {
                    // else case is: bitmap fits targetSize
                    decoded = BitmapLoader.padToSize(targetSize, result.getBitmap());
                }
                break;
            }
            case 4:
                throw new RuntimeException("Imagedata is empty");
            case 5:
                throw new RuntimeException("Imagedata is corrupt");
        }

        // Stays null for any status other than 0, 4 or 5.
        return decoded;
    }

    @Override public final byte[] wrapBytes(final byte[] data, final int width, final int height,
                                              final byte targetImageFormat) {
        try {
            // Data must hold 3 * width * height bytes of packed RGB, row by row. Alpha is always
            // forced to opaque, so bytes 0x12, 0x34, 0x56 become 0xFF123456.
            final int[] pixels = new int[width * height];
            int offset = 0;
            int index = 0;
            int i;
            int j;
            int pixel;
            for (i = 0; i < height; i++) {
                for (j = 0; j < width; j++) {
                    pixel = 0;
                    pixel |= 0xFF000000; // ARGB.
                    pixel |= (data[offset++] & 0xFF) << 16; // red.
                    pixel |= (data[offset++] & 0xFF) << 8; // green.
                    pixel |= data[offset++] & 0xFF; // blue.
                    pixels[index++] = pixel;
                }
            }

            final Bitmap bitmap =
                    Bitmap.createBitmap(pixels, width, height, android.graphics.Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                throw new Exception(
                        "Error in renderImageToBinary() on creation of platform-specific Bitmap object.");
            }
            byte[] binary = null;
            // Only 0 (PNG) and 2 (JPEG) are encoded. Any other value recycles the bitmap and then
            // throws.
            switch (targetImageFormat) {
                case 0:
                    binary = BitmapCodec.encodePng(bitmap);
                    break;
                case 2:
                    binary = BitmapCodec.encodeJpeg(bitmap);
                    break;
                default:
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    throw new Exception("Target image format: (" + targetImageFormat + ") is not "
                            + "supported. Can only convert to PNG or " + "JPG.");
            }
            if (bitmap != null) {
                bitmap.recycle();
            }

            return binary;
        } catch (Throwable thrown) {
            // Every throwable, checked ones included, is rethrown unchanged without being
            // declared. Writing "throw" tells the compiler this path ends here.
            throw sneakyThrow(thrown);
        }
    }

    @Override public final byte[] wrapRange(final byte[] data, final int width, final int height,
                                              final int targetWidth, final int targetHeight) {
        // Input is packed as in wrapBytes. Scaling goes to exactly targetWidth by targetHeight
        // with no regard for aspect ratio.
        final int[] pixels = new int[width * height];
        int offset = 0;
        int index = 0;
        int i;
        int j;
        int pixel;
        for (i = 0; i < height; i++) {
            for (j = 0; j < width; j++) {
                pixel = 0;
                pixel |= 0xFF000000; // ARGB.
                pixel |= (data[offset++] & 0xFF) << 16; // red.
                pixel |= (data[offset++] & 0xFF) << 8; // green.
                pixel |= data[offset++] & 0xFF; // blue.
                pixels[index++] = pixel;
            }
        }

        final Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        source.setPixels(pixels, 0, width, 0, 0, width, height);
        
        final Bitmap scaled =
                Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        // The source is recycled only after the scaled copy exists. Everything after this line
        // reads only the scaled bitmap.
        source.recycle();
        
        // Output is 3 bytes per scaled pixel with alpha dropped, so 2x1 gives 6 bytes.
        final byte[] scaledPixels = new byte[scaled.getWidth() * scaled.getHeight() * 3];

        offset = 0;
        pixel = 0;
        for (i = 0; i < scaled.getHeight(); i++) {
            for (j = 0; j < scaled.getWidth(); j++) {
                pixel = scaled.getPixel(j, i);
                scaledPixels[offset++] = (byte) ((pixel >> 16) & 0xFF); // red.
                scaledPixels[offset++] = (byte) ((pixel >> 8) & 0xFF); // green.
                scaledPixels[offset++] = (byte) (pixel & 0xFF); // blue.
            }
        }
        return scaledPixels;
    }

    /**
     * Resize given image to given width and height.
     *
     * @param image          the encoded image
     * @param targetWidth    width of the resulting image
     * @param targetHeight   height of the resulting image
     * @param scaleToMaxSize If true, the image is scaled keeping its aspect ratio so that it fits
     *                       into the target size. If false, the image won't be scaled at all. In
     *                       both cases empty space is filled with white to result in requested
     *                       targetWidth and targetHeight.
     * @return the re-encoded image, or the original image if it could not be resized
     */
    @Override
    public final byte[] wrapFlag(final byte[] image, int targetWidth, int targetHeight,
                                               boolean scaleToMaxSize) {
        Log.d(TAG, "resizeImage() targetWidth=" + targetWidth + ", targetHeight="
                + targetHeight + ", enableScaling=" + scaleToMaxSize);

        final byte type = ImageDecoder.detectFormat(image);
        // unknown format and format 1 are returned unchanged
        if (type == -1 || type == 1) {
            return image;
        }

        final BitmapResult result =
                BitmapLoader.decodeByMode(image, 2);
        final Bitmap original = result.getBitmap();
        if (original == null) {
            // fall back to original image
            return image;
        }
        double origWidth = original.getWidth();
        double origHeight = original.getHeight();

        Bitmap scaled = null;
        if (scaleToMaxSize) {
            // Fit inside the target while keeping the ratio. For 400x200 into 100x100 the ratio is
            // 2, so the height is first 50. Since 50 != 100 the height is tried at 100, which
            // gives width 200. That exceeds 100, so the result is 100x50.
            double aspectRatio = origWidth / origHeight;
            double scaledHeight = targetWidth / aspectRatio;
            double scaledWidth = targetWidth;
            if (scaledHeight != targetHeight) {
                scaledHeight = targetHeight;
                scaledWidth = scaledHeight * aspectRatio;
                if (scaledWidth > targetWidth) {
                    // fitting the height exceeds the target width, fit the width instead
                    scaledHeight = targetWidth / aspectRatio;
                    scaledWidth = targetWidth;
                }
            }

            Log.d(TAG, "resizeImage "
                    + "from origW=" + origWidth + ", origHeight=" + origHeight
                    + " to w=" + scaledWidth + ", h=" + scaledHeight);
            scaled =
                    Bitmap.createScaledBitmap(original, (int) scaledWidth, (int) scaledHeight, true);
            original.recycle(); // free memory
        } else {
            scaled = original;
        }
        double w = scaled.getWidth();
        double h = scaled.getHeight();

        final Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        // use default color 0xFFFFFF means white to fill up empty pixels to
        // result in targetWidth and targetHeight
        int white = 0xFFFFFFFF;
        // The image is anchored top-left. Pixels beyond w or h are white. Without scaling, a
        // larger image is cropped to the target size.
        for (int j = 0; j < targetHeight; j++) {
            for (int i = 0; i < targetWidth; i++) {
                if (j < h) {
                    if (i < w) {
                        // copy target pixels from scaled bitmap as we are within its bounds
                        target.setPixel(i, j, scaled.getPixel(i, j));
                    } else {
                        // outside the width of the scaled bitmap, use default white color
                        target.setPixel(i, j, white);
                    }
                    // we exceeded height of image bitmap, use default color
                    // i.e. out of bounds
                } else {
                    target.setPixel(i, j, white);
                }
            }
        }

        byte[] encoded = null;
        // Only types 0 and 2 are re-encoded. For any other type encoded stays null and the original
        // bytes are returned.
        if (type == 0) {
            encoded = BitmapCodec.encodePng(target);
        } else if (type == 2) {
            encoded = BitmapCodec.encodeJpeg(target);
        }

        // Without scaling, scaled is the original bitmap, so this one recycle releases it.
        if (scaled != null) {
            // free memory
            scaled.recycle();
        }
        // free memory
        if (target != null) {
            target.recycle();
        }

        // if encoded.length == 0, return original image, resizing failed to create
        // an image byte[].
        return (encoded == null || encoded.length == 0) ? image : encoded;
    }

    @Override
    public final int[] toIntArray(final byte[] image) {
        // we want to determine the bitmap's resolution, but not fully
        // load the bitmap
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        // Only the bounds are decoded and no pixel memory is allocated. The first two options have
        // no effect in this mode.
        options.inJustDecodeBounds = true;

        int[] size = null;
        if (image != null) {
            // If decoding fails, BitmapFactory sets outWidth and outHeight to -1, so the result is
            // {-1, -1} rather than null.
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            size = new int[] {options.outWidth, options.outHeight};
        }

        // Returns {width, height}, or null when image is null.
        return size;
    }
    
    @Override
    public final byte[] packBytes(final byte[] data) {

        final Bitmap bitmap = BitmapCodec.decodeArgb8888(data, 1);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // Packs the pixels as RGB, 3 bytes each and row by row, dropping alpha. Each byte cast
        // keeps only the low 8 bits of the shifted channel.
        final byte[] packed = new byte[width * height * 3];
        int k = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int px = bitmap.getPixel(x, y);
                packed[k++] = (byte) (px >>> 16);
                packed[k++] = (byte) (px >>> 8);
                packed[k++] = (byte) px;
            }
        }
        return packed;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime, so the original throwable propagates as is. The
        // return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
