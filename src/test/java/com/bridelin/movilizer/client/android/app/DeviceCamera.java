package com.bridelin.movilizer.client.android.app;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** A device camera that focuses at once and takes a small blue JPEG; it may lack a back camera. */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /** Set by a test for a device without a back camera. */
    public static boolean noBackCamera;

    @Implementation
    protected static Camera open() {
        return noBackCamera ? null : ShadowCamera.open(0);
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(true, null);
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        final Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), null);
    }
}
