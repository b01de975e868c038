package com.bridelin.movilizer.client.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import com.bridelin.movilizer.client.android.activities.CameraActivity;
import com.bridelin.movilizer.client.android.activities.FullSizeImageActivity;
import com.bridelin.movilizer.client.android.activities.callbacks.ActivityResultTag;
import com.bridelin.movilizer.client.android.activities.callbacks.BluetoothCallback;
import com.bridelin.movilizer.client.android.activities.callbacks.CameraCallback;
import com.bridelin.movilizer.client.android.activities.callbacks.EnableCallback;
import com.bridelin.movilizer.client.android.activities.callbacks.LocationCallback;
import com.bridelin.movilizer.client.android.activities.callbacks.ScanCallback;
import com.bridelin.movilizer.client.android.activities.callbacks.VoidCallback;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.util.file.FileStorage;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.util.StringUtils;

/**
 * Helper class to to specialized tasks on behalf of the main activity.
 */
public final class ActivityHelper {
    /** Whether the maps library is available. */
    private boolean mapsAvailable = false;
    /**
     * Set once at construction from FEATURE_CAMERA.
     */
    private boolean hasCamera = false;
    /**
     * Package-private so that BluetoothReceiver can read it directly on each broadcast.
     */
    BluetoothCallback bluetoothCallback = null;
    private EnableCallback enableCallback = null;
    private LocationCallback locationCallback = null;
    private CameraCallback cameraCallback = null;
    private ActivityResultTag resultTag = null;
    private VoidCallback voidCallback = null;
    private ScanCallback scanCallback = null;

    /**
     * Request codes are 0 camera, 1 full-size image, 2 Bluetooth enable, 3 location settings and 4
     * barcode scan. A pending flag is set after startActivityForResult and reset only in onResult
     * for that code.
     */
    private boolean pendingCamera = false;
    private boolean pendingFullSize = false;
    private boolean pendingEnable = false;
    private boolean pendingLocation = false;
    private boolean pendingScan = false;

    /**
     * One receiver per helper. startBluetoothDiscovery registers it; clearBluetoothCallback and
     * releaseCallbacks unregister it.
     */
    private final BroadcastReceiver receiver = new BluetoothReceiver(this);
    /**
     * The activity which called this helper.
     */
    private final AndroidClientMain activity;
    /** The logger. */
	protected final Logger logger;

    /**
     * Supplies the localized labels passed as extras to the camera and scanner activities.
     */
    private final StringMapper mapper;

    /**
     * The flag value to display the screen according to the screen mode.
     */
    private byte flag;

    /**
     * Constructor.
     * 
     * @param activity the activity to use
     * @param cfg the configuration
     * @param map the text resources
     */
    public ActivityHelper(final AndroidClientMain activity, final AppConfig cfg,
            final StringMapper map)
    {
        super();
        this.activity = activity;
        this.logger = cfg.getLogger();
        this.mapper = map;

        // Checked once at construction; a library installed later is not seen.
        this.mapsAvailable  = hasSharedLibrary(this.activity.getBaseContext(), "com.google.android.maps");
        
        PackageManager pm = this.activity.getBaseContext().getPackageManager();
        this.hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

    }

    /**
     * Shows the memory error message box.
     * 
     * @param trace the trace of the thread which threw the error
     * @param activity the context
     */
    public static void showMemoryError(final String trace, final Activity activity) {

        // Both the OK button and cancelling the dialog finish the activity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Java VM Memory exceeded!");
        builder.setMessage(trace + "\n\nPlease shutdown the Movilizer and restart.");
        builder.setPositiveButton("Ok", new ActivityCloser(activity));
        builder.setOnCancelListener(new ActivityCloser(activity));
        builder.show();

    }

    /**
     * Checks whether a specified library is available to the device.
     * 
     * @param context the context of the launching application
     * @param shared the name (pakage name) of the library
     * @return <code>true</code> if the library is present to the device
     */
    private static boolean hasSharedLibrary(final Context context, final String shared) {
        boolean result = false;

        // A blank name, or a null library list, yields false.
        if (!StringUtils.isBlank(shared)) {
            final String[] list = context.getPackageManager().getSystemSharedLibraryNames();
            if (list != null) {
                for (final String s : list) {
                    if (shared.equals(s)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets the flag value to display the screen according to the screen mode.
     * 
     * @param flag The flag
     */
    public void setFlag(final byte flag) {
        this.flag = flag;
    }

    /**
     * Shuts down an activity when it finishes on itself.
     * 
     * @param requestCode the request code to clear
     */
    public void clearRequest(final int requestCode) {
    	
        // The child activity is finished only while still pending, but the callback is dropped
        // either way, so a late result reaches no one. Pending flags stay set here; only onResult
        // resets them.
        switch (requestCode) {
        case 0:
            if (this.pendingCamera) {
                this.activity.finishActivity(0);
            }
            this.cameraCallback = null;
            break;
        case 1:
            if (this.pendingFullSize) {
                this.activity.finishActivity(1);
            }
            this.resultTag = null;
            // The temp image file is deleted even when no full-size activity was pending.
            this.activity.deleteFile(FullSizeImageActivity.TEMP_FILE_NAME);
            break;
        case 2:
            if (this.pendingEnable) {
                this.activity.finishActivity(2);
            }
            this.enableCallback = null;
            break;
        case 3:
            if (this.pendingLocation) {
                this.activity.finishActivity(3);
            }
            this.locationCallback = null;
            break;
        case 4:
            if (this.pendingScan) {
                this.activity.finishActivity(4);
            }
            this.scanCallback = null;
            break;
        default:
        }
       
    }

    /**
     * Reacts to a result from an activity by dispatching it to the correct
     * callback.
     * 
     * @param requestCode the request code
     * @param resultCode the result code
     * @param intent the intent
     */
    public void onResult(final int requestCode, final int resultCode, final Intent intent) {
        // Other result codes reach no callback, but each case still clears its flag and callback.
        switch (requestCode) {
        case 0:
            switch (resultCode) {
            case Activity.RESULT_OK:
                if (this.cameraCallback != null) {
                    // Reached on RESULT_OK with a callback waiting; the result intent must be
                    // non-null here.
                    final String data = intent.getStringExtra("imageData");
                    final boolean rotate = intent.getBooleanExtra("rotate", false);
                    final String imageFileName = intent.getStringExtra("imageFileName");
                    this.cameraCallback.onPictureTaken(data, imageFileName, rotate);
                }
                break;
            case Activity.RESULT_CANCELED:
                if (this.cameraCallback != null) {
                    // The cancel path reads the error extra, so it expects a result intent as
                    // well.
                    final boolean error = intent.getBooleanExtra("error",false);
                    this.cameraCallback.onCameraResult(error);

                }
                break;
            }
            this.pendingCamera = false;
            this.cameraCallback = null;
            break;
        case 1:
            if (this.resultTag != null) {

            }
            this.pendingFullSize = false;
            this.resultTag = null;
            break;
        case 2:
            switch (resultCode) {
            case Activity.RESULT_OK:
                if (this.enableCallback != null) {
                    this.enableCallback.onEnableResult(true);
                }
                break;
            case Activity.RESULT_CANCELED:
                if (this.enableCallback != null) {
                    this.enableCallback.onEnableResult(false);
                }
                break;
            }
            this.pendingEnable = false;
            this.enableCallback = null;
            break;
        case 3:
        	// resultCode is ignored for location. Only a non-blank allowed-providers value is
        	// reported as enabled.
        	String providers = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        	if(!StringUtils.isBlank(providers)) {
        		if (this.locationCallback != null) {
        			this.locationCallback.onLocationResult(true);
        		}
        	} else {
        		if (this.locationCallback != null) {
        			this.locationCallback.onLocationResult(false);
        		}
        	}
        	this.pendingLocation = false;
            this.locationCallback = null;
            break;
        case 4:
        	switch (resultCode) {
            case Activity.RESULT_OK:
                // Handle successful scan
                final String contents = intent.getStringExtra("SCAN_RESULT");
                final String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
                // When ContainsBitmap is set, the image bytes come from the file
                // BarcodeTempImage.jpg through FileStorage, not from the intent.
                boolean containsBitmap = intent.getBooleanExtra("ContainsBitmap",false);
                byte[] imageData;
                if(containsBitmap){
                	imageData = FileStorage.readFile(this.activity,"BarcodeTempImage.jpg");
                	if(scanCallback != null)
                        this.scanCallback.onScanImage(contents,formatName,imageData);
                }
                else {
                	if(scanCallback != null)
                        this.scanCallback.onScanText(contents);
                }
                break;
            case Activity.RESULT_CANCELED:
                if (this.scanCallback != null) {
                    // A cancelled scan is reported as onScanText(null).
                    this.scanCallback.onScanText(null);
                }
                break;
            }
            // The flag and callback are cleared for every result code, including ones not handled
            // above.
            this.pendingScan = false;
            this.scanCallback = null;
            break;
        default:
        }
    }

    /**
    * Starts the barcode scanning activity.
    * 
    * @param scanCallback the callback that should receive the result from the
    *            barcode scan.
    * @param barcodeType the scan mode; if null, none is passed to the scanner.
    **/
    public void startBarcodeScan(final ScanCallback scanCallback, final String barcodeType) {
        // Replaces any earlier scan callback, so only one scan is tracked at a time.
        this.scanCallback = scanCallback;

        // This is the ZXing scanner's scan action. Its result returns under request code 4, which
        // must match onResult and clearRequest.
        final Intent chooseIntent = new Intent("com.google.zxing.client.android.CaptureActivity.SCAN");
        chooseIntent.putExtra("statusViewText", this.mapper.localize("barcode-scantext"));
        if(barcodeType != null) {
        	chooseIntent.putExtra("SCAN_MODE",barcodeType);
        }
        this.activity.startActivityForResult(chooseIntent, 4);
        this.pendingScan = true;

    }
    /**
     * Clears the callbacks.
     * 
     * @param bluetoothCallbackToClear the specified callback for the bluetooth
     */
    public void clearBluetoothCallback(final BluetoothCallback bluetoothCallbackToClear) {
        // The receiver is unregistered even when the given callback was not the current one.
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so call
        // this only after startBluetoothDiscovery.
        if (this.bluetoothCallback != null) {
            if (this.bluetoothCallback.equals(bluetoothCallbackToClear)) {
                this.bluetoothCallback = null;
            }
        }
        this.activity.unregisterReceiver(this.receiver);
    }
    /**
     * Clears the callbacks.
     * 
     * @param enableCallbackToClear the specified callback for the bluetooth
     */
    public void clearEnableCallback(final EnableCallback enableCallbackToClear) {
        // Clears only when the given callback is the current one, so a newer request's callback is
        // kept.
        if (this.enableCallback != null) {
            if (this.enableCallback.equals(enableCallbackToClear)) {
                this.enableCallback = null;
            }
        }

    }

    /**
     * Starts the camera
     * 
     * @param camCallback the callback that should receive the result from the
     *            camera
     */
    public void startCamera(final CameraCallback camCallback) {
        // Replaces any earlier camera callback. The localized option labels travel to
        // CameraActivity as extras.
        this.cameraCallback = camCallback;
        final Intent cIntent = new Intent(Intent.ACTION_VIEW);
        cIntent.setClassName(this.activity, CameraActivity.class.getName());
        cIntent.putExtra("cameraOptionsFlashText", this.mapper.localize("camera-options-flash"));
        cIntent.putExtra("cameraOptionsAutoFocusText", this.mapper.localize("camera-options-autofocus"));
        cIntent.putExtra("cameraOptionsZoomText", this.mapper.localize("camera-options-zoom"));
        cIntent.putExtra("cameraOptionsBrightnessText",
                this.mapper.localize("camera-options-brightness"));
        cIntent.putExtra("cameraOptionsResolutionText",
                this.mapper.localize("camera-options-resolution"));
        cIntent.putExtra("cameraOptionsFlashOffText", this.mapper.localize("feature-off"));
        cIntent.putExtra("cameraOptionsFlashAutoText",
                this.mapper.localize("camera-options-flash-mode-auto"));
        cIntent.putExtra("cameraOptionsFlashOnText", this.mapper.localize("feature-on"));
        cIntent.putExtra("cameraOptionsFlashTorchText",
                this.mapper.localize("camera-options-flash-mode-torch"));
        cIntent.putExtra("cameraOptionsFlashRedEyeText",
                this.mapper.localize("camera-options-flash-mode-redeye"));
        cIntent.putExtra("cameraOptionsAutoFocusOnText", this.mapper.localize("feature-on"));
        cIntent.putExtra("cameraOptionsAutoFocusOffText", this.mapper.localize("feature-off"));
        // Request code 0 must match the camera cases in onResult and clearRequest.
        this.activity.startActivityForResult(cIntent, 0);
        this.pendingCamera = true;
    }

    /**
     * Sets the VoidCallback.
     * 
     * @param voidCall the callback to store for release
     */
    public void setVoidCallback(final VoidCallback voidCall) {
        this.voidCallback = voidCall;
    }

    /**
     * Calls the device settings for location.
     * 
     * @param locationCall the callback that should receive the result from the
     *            settings
     */
    public void startLocationSettings(final LocationCallback locationCall) {
        this.locationCallback = locationCall;
        final Intent iIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 3 must match the location cases in onResult and clearRequest.
        this.activity.startActivityForResult(iIntent, 3);
        this.pendingLocation = true;
    }

    /**
     * Displays a loaded image, from an Intent. It creates an Activity (to show the image).
     * 
     * @param base64ImageData the binary image data
     * @param expectedExtraBinaryResult the result tag
     */
    public void showFullSizeImage(final byte[] base64ImageData, final ActivityResultTag expectedExtraBinaryResult) {
        // The bytes go to a temp file rather than into the intent. The extra carries whatever
        // FileStorage.writeFile returns, and clearRequest(1) deletes that file.
        this.resultTag = expectedExtraBinaryResult;
        final Intent fsiIntent = new Intent(this.activity, FullSizeImageActivity.class);
        fsiIntent.putExtra("fullSizeImageStored",
                FileStorage.writeFile(this.activity, base64ImageData, FullSizeImageActivity.TEMP_FILE_NAME));
        this.activity.startActivityForResult(fsiIntent, 1);
        this.pendingFullSize = true;
    }
    
    /**
     * Checks if the maps library is available.
     * 
     * @return true if available
     */
    public boolean isMapsAvailable() {
        return this.mapsAvailable;
    }
    /**
     * Sets the callback that should receive the result from the
     * Bluetooth discovery
     * 
     * @param discoveryCallback the callback that should receive the result from the
     *            discovery
     */
    public void setBluetoothCallback(final BluetoothCallback discoveryCallback) {
        this.bluetoothCallback = discoveryCallback;
    }

    /**
     * Prompts the user to enable bluetooth
     * 
     * @param enableCall the callback that should receive the result from the
     *            enable request
     */
    public void requestBluetoothEnable(final EnableCallback enableCall) {
        this.enableCallback = enableCall;
        final Intent cIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 2 must match the enable cases in onResult and clearRequest.
        this.activity.startActivityForResult(cIntent, 2);
        this.pendingEnable = true;
    }
    /**
     * Checks if the camera is present.
     * 
     * @return true if present
     */
    public boolean hasCamera() {
        return this.hasCamera;
    }
   
    /**
     * Returns the hosting Activity.
     * 
     * @return the Activity
     */
    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Returns the hosting contexts base context.
     * 
     * @return the base context
     */
    public Context getContext() {
        return this.activity.getBaseContext();
    }

    /**
     * Returns the hosting contexts base context.
     * 
     * @return the base context
     */
    public Context getBaseContext() {
        return this.activity.getBaseContext();
    }

    /**
     * Gets the flag value to display the screen according to the screen mode.
     * 
     * @return The flag
     */
    public byte getFlag() {
        return this.flag;
    }
    /**
     * @return the smaller side of the display in pixels
     */
    public int getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Returns the smaller side, so 480x800 gives 480 in either orientation.
        return dm.widthPixels < dm.heightPixels ? dm.widthPixels
                                                        : dm.heightPixels;
    }

    /**
     * @return the display metrics
     */
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
    /**
     * @return the size of the current display
     */
    public Size getDisplaySize() {
    	DisplayMetrics dm = getDisplayMetrics();
    	return new Size(dm.widthPixels,dm.heightPixels);
    }
    /**
     * Clears the callbacks.
     */
    public void releaseCallbacks() {
        // The receiver is unregistered only while a Bluetooth callback is still set.
        if (this.bluetoothCallback != null) {
            this.activity.unregisterReceiver(this.receiver);
        }
        
        final VoidCallback voidCallbackToClear = this.voidCallback;
        if(this.voidCallback != null)
        	if (this.voidCallback.equals(voidCallbackToClear)) {
        		this.voidCallback = null;
        	}
    }
   

    /**
     * Utility method to start bluetooth discovery.
     */
    public void startBluetoothDiscovery() {
        // Only registers the receiver for device-found and discovery-finished broadcasts; it does
        // not start discovery on the adapter.
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.activity.registerReceiver(this.receiver, filter);
    }

    /**
     * This method is used to get the appropriate LayoutInflater.
     * 
     * @return the LayoutInflater
     */
    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this.activity);
    }

    /**
     * Returns the string mapper.
     * @return the string mapper
     */
    public StringMapper getStringMapper() {
        return this.mapper;
    }

    /**
     * Called by the view factories before they build a view from record data. The helper holds no
     * per-view state, so there is nothing to prepare.
     */
    public void prepare() {
        // nothing to prepare
    }

    /**
     * Utility method to notify registered callbacks of a changed configuration.
     */
    public void onOrientationChanged() {
        // Both orientations notify the same callback. Other values, such as undefined, notify
        // nothing.
        final Configuration config = this.activity.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.voidCallback != null) {
                this.voidCallback.onConfigurationUpdate();
            }
        }
        else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (this.voidCallback != null) {
                this.voidCallback.onConfigurationUpdate();
            }
        }
    }
}
