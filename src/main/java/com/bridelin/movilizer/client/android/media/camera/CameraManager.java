package com.bridelin.movilizer.client.android.media.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.util.file.FileStorage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The one camera of the camera activity: opens and releases the device camera, runs its preview,
 * reads and changes its options (flash, focus, zoom, exposure, picture size) and takes the
 * picture, which it writes to a private file and reports to a handler.
 */
public final class CameraManager {

    /** Private file the captured JPEG is written to. */
    public static final String CAPTURE_FILE_NAME = "CaptureTempImage.jpg";

    /** Flash modes in the order of the flash texts handed to openCamera. */
    private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_RED_EYE };

    private static final CameraManager INSTANCE = new CameraManager();

    private Camera camera;

    private Context context;

    /** Texts of the flash modes: off, auto, on, torch, red-eye. */
    private String[] flashTexts = new String[0];

    /** Texts of the focus modes: on (index 0), off (index 1). */
    private String[] focusTexts = new String[0];

    /** Whether a capture focuses first. */
    private boolean autoFocusEnabled = true;

    private Size screenSize;

    private CameraManager() {
        super();
    }

    /**
     * @return the camera manager
     */
    public static CameraManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the camera. Texts given as null keep those of the previous call.
     * 
     * @param ctx the context whose private files and display are used
     * @param flashNames the texts of the flash modes off, auto, on, torch and red-eye
     * @param focusNames the texts of auto focus on and off
     * @return true if the camera is open
     */
    public boolean openCamera(final Context ctx, final String[] flashNames, final String[] focusNames) {
        this.context = ctx;
        if (flashNames != null) {
            this.flashTexts = flashNames;
        }
        if (focusNames != null) {
            this.focusTexts = focusNames;
        }
        final DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        this.screenSize = new Size(dm.widthPixels, dm.heightPixels);
        if (this.camera == null) {
            this.camera = Camera.open();
        }
        return this.camera != null;
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void closeCamera() {
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Shows the preview on the given surface.
     * 
     * @param holder the surface holder
     */
    public void startPreview(final SurfaceHolder holder) {
        if (this.camera != null) {
            try {
                this.camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                return;
            }
            this.camera.startPreview();
        }
    }

    /**
     * Stops the preview.
     */
    public void stopPreview() {
        if (this.camera != null) {
            this.camera.stopPreview();
        }
    }

    /**
     * @return the size of the display in pixels, as at openCamera
     */
    public Size getScreenSize() {
        return this.screenSize;
    }

    /**
     * @return the preview size of the camera
     */
    public Camera.Size getPreviewSize() {
        return this.camera.getParameters().getPreviewSize();
    }

    /**
     * Returns the part of the screen the preview shows in: the preview scaled to the screen height
     * and centred, with right and bottom inclusive.
     * 
     * @return the framing rectangle in screen pixels
     */
    public Rect getFramingRect() {
        final int width = this.screenSize.getWidth();
        final int height = this.screenSize.getHeight();
        final int left = Math.max(0, (width - getScaledPreviewWidth()) / 2);
        return new Rect(left, 0, width - left - 1, height - 1);
    }

    /**
     * @return true if the preview covers the whole width, so the button bars lie over it
     */
    public boolean isTransparentMode() {
        return getScaledPreviewWidth() >= this.screenSize.getWidth();
    }

    private int getScaledPreviewWidth() {
        final Camera.Size preview = getPreviewSize();
        return preview.width * this.screenSize.getHeight() / preview.height;
    }

    /**
     * @return true if the camera has more than one flash mode
     */
    public boolean isFlashSupported() {
        return getSupportedFlashModes().size() > 1;
    }

    /**
     * @return the flash modes of the camera, empty if it has none
     */
    public List<String> getSupportedFlashModes() {
        final List<String> modes = this.camera.getParameters().getSupportedFlashModes();
        return modes != null ? modes : new ArrayList<String>();
    }

    /**
     * @return the index of the current flash mode in the supported flash modes
     */
    public int getFlashModeIndex() {
        return Math.max(0, getSupportedFlashModes().indexOf(this.camera.getParameters().getFlashMode()));
    }

    /**
     * @return the text of the current flash mode
     */
    public String getFlashModeName() {
        final String mode = this.camera.getParameters().getFlashMode();
        for (int i = 0; i < FLASH_MODES.length && i < this.flashTexts.length; i++) {
            if (FLASH_MODES[i].equals(mode)) {
                return this.flashTexts[i];
            }
        }
        return mode;
    }

    /**
     * Turns the flash on or off.
     * 
     * @param on true for flash on
     * @return the text of the flash mode now set
     */
    public String setFlash(final boolean on) {
        final Camera.Parameters params = this.camera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
        this.camera.setParameters(params);
        return getFlashModeName();
    }

    /**
     * @return true if the camera can focus automatically
     */
    public boolean isAutoFocusSupported() {
        final List<String> modes = this.camera.getParameters().getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * @return true if a capture focuses first
     */
    public boolean isAutoFocusEnabled() {
        return this.autoFocusEnabled && isAutoFocusSupported();
    }

    /**
     * @return the number of focus modes: on and off
     */
    public int getFocusModeCount() {
        return 2;
    }

    /**
     * @return 0 if auto focus is on, 1 if off
     */
    public int getFocusModeIndex() {
        return this.autoFocusEnabled ? 0 : 1;
    }

    /**
     * @return the text of the current focus mode
     */
    public String getFocusModeName() {
        final int index = getFocusModeIndex();
        return index < this.focusTexts.length ? this.focusTexts[index] : null;
    }

    /**
     * Turns auto focus on (0) or off (1).
     * 
     * @param index the focus mode index
     * @return the text of the focus mode now set
     */
    public String setFocusMode(final int index) {
        this.autoFocusEnabled = index == 0;
        return getFocusModeName();
    }

    /**
     * @return true if the camera can zoom
     */
    public boolean isZoomSupported() {
        return this.camera.getParameters().isZoomSupported();
    }

    /**
     * @return the current zoom step
     */
    public int getZoom() {
        return this.camera.getParameters().getZoom();
    }

    /**
     * @return the highest zoom step
     */
    public int getMaxZoom() {
        return this.camera.getParameters().getMaxZoom();
    }

    /**
     * @param zoom the zoom step to set
     */
    public void setZoom(final int zoom) {
        final Camera.Parameters params = this.camera.getParameters();
        params.setZoom(zoom);
        this.camera.setParameters(params);
    }

    /**
     * @return true if the exposure can be changed
     */
    public boolean isBrightnessSupported() {
        return getMaxBrightness() > 0;
    }

    /**
     * @return the current exposure step, counted from the lowest
     */
    public int getBrightness() {
        final Camera.Parameters params = this.camera.getParameters();
        return params.getExposureCompensation() - params.getMinExposureCompensation();
    }

    /**
     * @return the number of exposure steps above the lowest
     */
    public int getMaxBrightness() {
        final Camera.Parameters params = this.camera.getParameters();
        return params.getMaxExposureCompensation() - params.getMinExposureCompensation();
    }

    /**
     * @param step the exposure step to set, counted from the lowest
     */
    public void setExposure(final int step) {
        final Camera.Parameters params = this.camera.getParameters();
        params.setExposureCompensation(step + params.getMinExposureCompensation());
        this.camera.setParameters(params);
    }

    /**
     * @return true if the camera offers more than one picture size
     */
    public boolean isResolutionSupported() {
        return getSupportedResolutions().size() > 1;
    }

    /**
     * @return the picture sizes of the camera, empty if it names none
     */
    public List<Camera.Size> getSupportedResolutions() {
        final List<Camera.Size> sizes = this.camera.getParameters().getSupportedPictureSizes();
        return sizes != null ? sizes : new ArrayList<Camera.Size>();
    }

    /**
     * @return the index of the current picture size in the supported sizes
     */
    public int getResolutionIndex() {
        return Math.max(0, getSupportedResolutions().indexOf(getPictureSize()));
    }

    /**
     * @return the current picture size
     */
    public Camera.Size getPictureSize() {
        return this.camera.getParameters().getPictureSize();
    }

    /**
     * @param index the index of the picture size in the supported sizes
     * @return the picture size now set
     */
    public Camera.Size setPictureSize(final int index) {
        final Camera.Size size = getSupportedResolutions().get(index);
        final Camera.Parameters params = this.camera.getParameters();
        params.setPictureSize(size.width, size.height);
        this.camera.setParameters(params);
        return size;
    }

    /**
     * Focuses, then sends the message what to the handler.
     * 
     * @param handler the handler to tell
     * @param what the message code
     */
    public void requestAutoFocus(final Handler handler, final int what) {
        this.camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(final boolean success, final Camera cam) {
                handler.sendEmptyMessage(what);
            }
        });
    }

    /**
     * Takes a picture, writes the JPEG to {@link #CAPTURE_FILE_NAME} and sends the message what to
     * the handler with ImageDataID (the file), ImageDataFileName (a name for the picture) and
     * ImageDataError.
     * 
     * @param handler the handler to tell
     * @param what the message code
     */
    public void takePicture(final Handler handler, final int what) {
        this.camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, final Camera cam) {
                // writeFile does not truncate, so an older, longer picture is removed first.
                CameraManager.this.context.deleteFile(CAPTURE_FILE_NAME);
                final boolean stored = data != null
                        && FileStorage.writeFile(CameraManager.this.context, data, CAPTURE_FILE_NAME);
                final Bundle bundle = new Bundle();
                bundle.putString("ImageDataID", stored ? CAPTURE_FILE_NAME : null);
                bundle.putString("ImageDataFileName",
                        "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
                bundle.putBoolean("ImageDataError", !stored);
                final Message message = Message.obtain(handler, what);
                message.setData(bundle);
                message.sendToTarget();
            }
        });
    }
}
