/*
 * Supplies density-dependent image sizes and packaged drawable bytes, and stores or removes a
 * custom splash image. The constructor reads the display metrics and density bucket once. Its
 * switch fills ten icon and logo sizes, which the getters then hand out unchanged. Four fixed
 * sizes and one size built from the screen pixels complete the set. getData turns a short id into
 * a classpath path under a density folder and reads the whole resource through readAll, while
 * setData writes or deletes the splash file.
 */
package com.bridelin.movilizer.client.android.image;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.util.file.FileStorage;
import com.bridelin.movilizer.client.android.ui.util.DensityBucket;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.core.values.ValueSource;
import com.bridelin.util.ImageSize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image resources for Android.
 */
public class ImageResources implements ValueSource {

    /**
     * Logging component.
     */
    private static final String TAG = ImageResources.class.getSimpleName();

    /**
     * Ten per-density icon and logo sizes follow; each is final and assigned once in every branch
     * of the constructor's switch, so a new density case without all ten assignments will not
     * compile.
     */
    private final ImageSize toolbarIconSmall;

    private final ImageSize toolbarIconLarge;

    private final ImageSize menuIconSmall;

    private final ImageSize menuIconLarge;

    private final ImageSize listIconSmall;

    private final ImageSize listIconLarge;

    private final ImageSize logoSmall;

    private final ImageSize logoLarge;

    private final ImageSize buttonIconSmall;

    private final ImageSize buttonIconLarge;

    /**
     * Four sizes that do not depend on density: the two screen entries both hold 480 by 800 with
     * third value 512000, and the two thumbnail entries hold 500 by 500 with 100 * 1024 = 102400.
     */
    private final ImageSize portraitScreenCache = new ImageSize(480, 800, 512000);

    private final ImageSize landscapeScreenCache = new ImageSize(480, 800, 512000);

    private final ImageSize thumbnailCache = new ImageSize(500, 500, 100 * 1024);

    private final ImageSize thumbnailCacheLandscape = new ImageSize(500, 500, 100 * 1024);

    /**
     * The info of the display.
     */
    private final DisplayMetrics displayMetrics;

    /**
     * The current Activity.
     */
    private final Activity activity;

    /**
     * The density bucket of the screen.
     */
    private final DensityBucket screenDensity;

    /**
     * The density of the screen.
     */
    private final float density;

    /**
     * Public, mutable and static, so changing any of these padding values affects every instance
     * and caller.
     */
    public static int paddingSmall = 12;
    public static int paddingMedium = 14;
    public static int paddingLarge = 16;
    public static int paddingXLarge = 18;

    /**
     * Filename for the splash image.
     */
    public static String splashFileName = "splash.png";

    /**
     * Constructor.
     *
     * @param act
     *        the current activity
     */
    public ImageResources(final Activity act) {

        this.activity = act;
        // The metrics are filled only here, so later reads such as getSources reflect the display
        // as it was at construction.
        this.displayMetrics = new DisplayMetrics();
        // getMetrics writes into the object it is given rather than returning one, so the object
        // must be created first.
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);

        density = displayMetrics.density;
        // The bucket chooses both the sizes below and the drawable folder used in getData.
        screenDensity = DensityUtils.getDensityBucket(act);

        switch (screenDensity) {

            // These branches use fixed pixel counts, and every size in every branch shares the
            // same third value, 50 * 1024 = 51200.
            case XXHDPI: // Icons 96 * 96x | Logo 240 * 240 | Button icon 140 * 140
                toolbarIconSmall   = new ImageSize(96, 96, 50 * 1024);
                toolbarIconLarge   = new ImageSize(96, 96, 50 * 1024);
                menuIconSmall      = new ImageSize(96, 96, 50 * 1024);
                menuIconLarge      = new ImageSize(96, 96, 50 * 1024);
                listIconSmall      = new ImageSize(96, 96, 50 * 1024);
                listIconLarge      = new ImageSize(96, 96, 50 * 1024);
                logoSmall         = new ImageSize(240, 240, 50 * 1024);
                logoLarge         = new ImageSize(240, 240, 50 * 1024);
                buttonIconSmall      = new ImageSize(140, 140, 50 * 1024);
                buttonIconLarge      = new ImageSize(140, 140, 50 * 1024);
                break;
            case XHDPI: // Icons 64 * 64 | Logo 160 * 160 | Button icon 96 * 96
                toolbarIconSmall   = new ImageSize(64, 64, 50 * 1024);
                toolbarIconLarge   = new ImageSize(96, 96, 50 * 1024);
                menuIconSmall      = new ImageSize(64, 64, 50 * 1024);
                menuIconLarge      = new ImageSize(96, 96, 50 * 1024);
                listIconSmall      = new ImageSize(64, 64, 50 * 1024);
                listIconLarge      = new ImageSize(96, 96, 50 * 1024);
                logoSmall         = new ImageSize(160, 160, 50 * 1024);
                logoLarge         = new ImageSize(240, 240, 50 * 1024);
                buttonIconSmall      = new ImageSize(96, 96, 50 * 1024);
                buttonIconLarge      = new ImageSize(140, 140, 50 * 1024);
                break;
            case HDPI: // Icons 48 x 48 | Logo 120x120 | Button icon 70x70
                toolbarIconSmall   = new ImageSize(48, 48, 50 * 1024);
                toolbarIconLarge   = new ImageSize(64, 64, 50 * 1024);
                menuIconSmall      = new ImageSize(48, 48, 50 * 1024);
                menuIconLarge      = new ImageSize(64, 64, 50 * 1024);
                listIconSmall      = new ImageSize(48, 48, 50 * 1024);
                listIconLarge      = new ImageSize(64, 64, 50 * 1024);
                logoSmall         = new ImageSize(120, 120, 50 * 1024);
                logoLarge         = new ImageSize(160, 160, 50 * 1024);
                buttonIconSmall      = new ImageSize(70, 70, 50 * 1024);
                buttonIconLarge      = new ImageSize(96, 96, 50 * 1024);
                break;
            case TVDPI: // Icons 32 x 32 | Logo 80x80 | Button icon 48x48
                // Only this bucket scales by the reported density and truncates with an int cast:
                // at density 1.33, 32 becomes (int) 42.56 = 42 and 48 becomes (int) 63.84 = 63.
                toolbarIconSmall   = new ImageSize((int) (32 * density), (int) (32 * density), 50 * 1024);
                toolbarIconLarge   = new ImageSize((int) (48 * density), (int) (48 * density), 50 * 1024);
                menuIconSmall      = new ImageSize((int) (32 * density), (int) (32 * density), 50 * 1024);
                menuIconLarge      = new ImageSize((int) (48 * density), (int) (48 * density), 50 * 1024);
                listIconSmall      = new ImageSize((int) (32 * density), (int) (32 * density), 50 * 1024);
                listIconLarge      = new ImageSize((int) (48 * density), (int) (48 * density), 50 * 1024);
                logoSmall         = new ImageSize((int) (80 * density), (int) (80 * density), 50 * 1024);
                logoLarge         = new ImageSize((int) (120 * density), (int) (120 * density), 50 * 1024);
                buttonIconSmall      = new ImageSize((int) (48 * density), (int) (48 * density), 50 * 1024);
                buttonIconLarge      = new ImageSize((int) (70 * density), (int) (70 * density), 50 * 1024);
                break;
            case LDPI: // Icons 24 x 24 | Logo 60x60 | Button icon 35x35
                toolbarIconSmall   = new ImageSize(24, 24, 50 * 1024);
                toolbarIconLarge   = new ImageSize(32, 32, 50 * 1024);
                menuIconSmall      = new ImageSize(24, 24, 50 * 1024);
                menuIconLarge      = new ImageSize(32, 32, 50 * 1024);
                listIconSmall      = new ImageSize(24, 24, 50 * 1024);
                listIconLarge      = new ImageSize(32, 32, 50 * 1024);
                logoSmall         = new ImageSize(60, 60, 50 * 1024);
                logoLarge         = new ImageSize(80, 80, 50 * 1024);
                buttonIconSmall      = new ImageSize(35, 35, 50 * 1024);
                buttonIconLarge      = new ImageSize(48, 48, 50 * 1024);
                break;
            case MDPI: // Icons 32 x 32 | Logo 80x80 | Button icon 48x48
            // MDPI and any bucket not listed share these sizes, so every path assigns all final
            // fields.
            default:
                toolbarIconSmall   = new ImageSize(32, 32, 50 * 1024);
                toolbarIconLarge   = new ImageSize(48, 48, 50 * 1024);
                menuIconSmall      = new ImageSize(32, 32, 50 * 1024);
                menuIconLarge      = new ImageSize(48, 48, 50 * 1024);
                listIconSmall      = new ImageSize(32, 32, 50 * 1024);
                listIconLarge      = new ImageSize(48, 48, 50 * 1024);
                logoSmall         = new ImageSize(80, 80, 50 * 1024);
                logoLarge         = new ImageSize(120, 120, 50 * 1024);
                buttonIconSmall      = new ImageSize(48, 48, 50 * 1024);
                buttonIconLarge      = new ImageSize(70, 70, 50 * 1024);
                break;
        }
    }

    /**
     * Reads 1024-byte blocks until read returns -1, then returns all the bytes. A null stream or
     * an IOException during reading gives null, and a non-null stream is closed either way.
     */
    private static byte[] readAll(final InputStream in) {
        ByteArrayOutputStream outputstream = null;
        byte[] block = new byte[1024];
        byte[] data = null;
        int n = 0;
        if (in != null) {
            outputstream = new ByteArrayOutputStream();
            try {
                while ((n = in.read(block, 0, block.length)) != -1) {
                    // Only the n bytes just read are copied, because a short read leaves stale
                    // bytes at the end of block.
                    outputstream.write(block, 0, n);
                }
                data = outputstream.toByteArray();
            } catch (IOException ioe) {
                // do nothing....
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
                try {
                    outputstream.close();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }

    /**
     * The interface getters pair with the fields in a fixed mapping that does not follow their
     * names: getRoot gives the large toolbar size and getTitles the small one, each returning the
     * same shared instance on every call.
     */
    @Override
    public final ImageSize getRoot() {
        return toolbarIconLarge;
    }

    @Override
    public void setData(final byte[] data) {

        // Non-null bytes replace the stored splash file; null deletes the file of that name
        // through the activity.
        if (data != null) {
            // store custom splash image
            FileStorage.writeFile(this.activity, data, ImageResources.splashFileName);
            if (DebugFlags.debug) { Log.d(TAG, "Stored custom splash image"); }

        } else {
            // delete
            activity.deleteFile(ImageResources.splashFileName);
            if (DebugFlags.debug) { Log.d(TAG, "Delete custom splash image"); }
        }
    }

    @Override
    public byte[] getData(final short name) {

        // The path is built as /res, then a density folder, then /i<name>.png; name 7 on an HDPI
        // screen gives /res/drawable-hdpi/i7.png, and a negative name keeps its minus sign, as in
        // i-7.
        String drawableFileName = "i" + name;

        StringBuilder fileSb = new StringBuilder();
        fileSb.append("/res");

        // Append resolution identification
        switch (screenDensity) {

            // XXHDPI reads from the xhdpi folder and TVDPI from the hdpi folder, so those buckets
            // share packaged files with XHDPI and HDPI.
            case XXHDPI:
                fileSb.append("/drawable-xhdpi");
                break;
            case XHDPI:
                fileSb.append("/drawable-xhdpi");
                break;
            case HDPI:
                fileSb.append("/drawable-hdpi");
                break;
            case TVDPI:
                fileSb.append("/drawable-hdpi");
                break;
            case MDPI:
                fileSb.append("/drawable-mdpi");
                break;
            case LDPI:
                fileSb.append("/drawable-ldpi");
                break;

            // Any other bucket adds no folder, giving /res/i<name>.png.
            default: break;
        }

        fileSb.append("/" + drawableFileName + ".png");
        // getResourceAsStream returns null when no such resource exists, and readAll then returns
        // null as well.
        InputStream stream = ImageResources.class.getResourceAsStream(fileSb.toString());
        return readAll(stream);
    }

    @Override
    public final ImageSize getTitles() {
        return toolbarIconSmall;
    }

    /**
     * getDescriptions and getIcons give the large and small button sizes, getImages and getSounds
     * the large and small menu sizes, and getVideos and getLinks the large and small list sizes.
     */
    @Override
    public final ImageSize getDescriptions() {
        return buttonIconLarge;
    }

    @Override
    public final ImageSize getIcons() {
        return buttonIconSmall;
    }

    @Override
    public final ImageSize getImages() {
        return menuIconLarge;
    }

    @Override
    public final ImageSize getSounds() {
        return menuIconSmall;
    }

    @Override
    public final ImageSize getVideos() {
        return listIconLarge;
    }

    @Override
    public final ImageSize getLinks() {
        return listIconSmall;
    }

    /**
     * getTags and getSummaries give the two fixed screen sizes.
     */
    @Override
    public final ImageSize getTags() {
        return portraitScreenCache;
    }

    @Override
    public final ImageSize getSummaries() {
        return landscapeScreenCache;
    }

    /**
     * Unlike the other getters, this builds a new object on each call from the pixel width and
     * height stored at construction, with -1 as the third value.
     */
    @Override
    public final ImageSize getSources() {
        return new ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels, -1);
    }

    /**
     * getTexts and getThumbnails give the large and small logo sizes; getLayouts and getStyles
     * give the two thumbnail sizes.
     */
    @Override
    public final ImageSize getTexts() {
        return logoLarge;
    }

    @Override
    public final ImageSize getThumbnails() {
        return logoSmall;
    }

    @Override
    public final ImageSize getLayouts() {
        return thumbnailCache;
    }

    @Override
    public final ImageSize getStyles() {
        return thumbnailCacheLandscape;
    }
}
