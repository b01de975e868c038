package com.bridelin.movilizer.client.android.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RemoteViews;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.image.AndroidPlatform;
import com.bridelin.movilizer.client.android.screens.KeyEventListener;
import com.bridelin.movilizer.client.android.screens.ScreenFactory;
import com.bridelin.movilizer.client.android.screens.ScreenManager;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.Lifecycle;
import com.bridelin.movilizer.client.app.StartupDelegate;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.util.StringUtils;

import java.util.Date;

/**
 * The main activity in the Bridelin client application.
 */
public abstract class AndroidClientMain
        extends Activity
        implements Lifecycle  {
		private static final String TAG = AndroidClientMain.class.getSimpleName();

    /** The screen factory. */
    private ScreenFactory screenFactory;

    /** The screen manager. */
    private ScreenManager screenManager;

    /** The key listener. */
    private KeyEventListener keyListener;

    /** The activity helper. */
    private ActivityHelper helper;

    /** The platform. */
    private AndroidPlatform platform;

    /** The startup. */
    private StartupDelegate startup;

    /** The record store. */
    private RecordStore recordStore;

    /** The screen listener. */
    private ScreenListener screenListener;

    /** The main handler. */
    private final Handler mainHandler = new Handler();

    /** The notification manager. */
    private NotificationManager notificationManager;

    /**
     * Gets the main handler.
     * 
     * @return the main handler
     */
    public final Handler getMainHandler() {
        return this.mainHandler;
    }

    /** The text resources. */
    private TextResources textResources;

    /**
     * Creates the platform allowing different implementations for each flavor.
     * 
     * @param helper the helper to use
     * @return the android platform to use
     */
    protected abstract AndroidPlatform createPlatform(final ActivityHelper helper);

    /**
     * Sets the screen listener.
     * 
     * @param listener the listener to set
     */
    public final void setScreenListener(final ScreenListener listener) {
        this.screenListener = listener;
    }

    /**
     * Sets the key listener.
     * 
     * @param listener the listener to set
     */
    public final void setKeyListener(final KeyEventListener listener) {
        this.keyListener = listener;
    }

    /**
     * Shows a notification based on the given message.
     * 
     * @param message the message to display
     */
    public final void showNotification(final String message) {

        // A blank message posts nothing and only clears notification 1.
        if (!StringUtils.isBlank(message)) {
            this.notificationManager.cancelAll(); // Cancels all old
                                                  // notifications

            // Create the notification
            final Notification notification = new Notification(R.drawable.statusbar_icon, message,
                    System.currentTimeMillis());

            final RemoteViews contentView = new RemoteViews(getPackageName(),
                    R.layout.notification_layout);
            contentView.setImageViewResource(R.id.notificationImage, R.drawable.statusbar_icon);
            contentView.setTextViewText(R.id.notificationText, message);
            notification.contentView = contentView;

            // Tapping the notification targets this activity class; onNewIntent then cancels
            // notification 1.
            final Intent notificationIntent = new Intent(this, this.getClass());
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            notification.contentIntent = contentIntent;

            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(getApplicationContext(), message, "",
                    notification.contentIntent);
            // Send the notification.
            this.notificationManager.notify(1, notification);
        } else {
            // Uses ID 1, the same ID that notify uses, so only this app's single notification is
            // removed.
            this.notificationManager.cancel(1);
        }

    }

    /**
     * Creates the screen allowing different implementations for each flavor.
     * 
     * @param helper the helper to use
     * @return the screen factory
     */
    protected abstract ScreenFactory createScreen(final ActivityHelper helper);

    /**
     * Constructor setting the configuration.
     * 
     * @param cfg the configuration
     */
    protected AndroidClientMain(final AppConfig cfg) {
        super();
        this.config = cfg;
        // The config must be non-null. The logger taken from it may be null and is checked before
        // each use.
        this.logger = this.config.getLogger();
    }

    /** The config. */
    private AppConfig config;
    
    private Logger logger;

    /**
     * Finishes the main activity.
     */
    @Override
    public final void exit() {
    	finish();
    }

    /**
     * Starts the startup delegate again.
     */
    @Override
    public final void restart() {
        // Failures are only logged and not rethrown, so a failed restart leaves the activity
        // running.
        try {
            this.startup.start();
        } catch (Exception e) {
            StackTraceElement[] stack = e.getStackTrace();
            Log.e("bridelin", e.toString());

            for (int i = 0; i < stack.length; i++) {
                Log.e("bridelin", "" + stack[i]);
            }
        }
    }

    @Override
    public void finish() {
    	Log.v("bridelin", "MovilizerAndroidClient finish");
        super.finish();
    }

    /**
     * Handles the result from the calling/request activity.
     * 
     * @param requestCode the request code
     * @param resultCode the result code
     * @param intent the intent
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The helper dispatches by request code before the default framework handling runs.
        this.helper.onResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the orientation by deferring it to the activity helper.
     * 
     * @param newConfig the new configuration.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The helper reads the orientation from the activity resources, not from newConfig.
        this.helper.onOrientationChanged();
    }
    /**
     * Initializes/creates the central elements of the Bridelin Android client application.
     * 
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any content view is set, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            this.textResources = new TextResources(this.config);
        // The helper comes first because the screen factory, screen manager and platform are all
        // built from it.
        this.helper = new ActivityHelper(this, this.config, this.textResources);
        this.screenFactory = createScreen(this.helper);

        this.screenManager = new ScreenManager(this.helper, this.screenFactory,
                this.helper.getScreenSize(), this.config);

        // The helper's flag mirrors the mode chosen by the screen manager.
        this.helper.setFlag(this.screenManager.getMode());

        this.platform = createPlatform(this.helper);

        // The record store belongs to the platform, so the platform must exist first; onDestroy
        // compacts this store.
        this.recordStore = this.platform.getRecordStore();

        // The same TextResources instance is passed twice, once as the string resolver and once as
        // the string mapper.
        this.startup = new StartupDelegate(this.config, true, 50L, this.screenManager,
                this.textResources, this.textResources, this, this.platform);
        // The startup delegate becomes the current screen state before it is started.
        this.screenManager.setState(this.startup);

        // Startup errors are only logged, so onCreate still goes on to fetch the notification
        // manager.
        try {
            this.startup.start();
        } catch (Exception e) {
            StackTraceElement[] stack = e.getStackTrace();
            Log.e("bridelin", e.toString());

            for (int i = 0; i < stack.length; i++) {
                Log.e("bridelin", "" + stack[i]);
            }
        }
        
        // The config may carry no logger.
        if(logger != null) {
        	
            logger.logMessage("AndroidScreen", "MovilizerAndroidClient erstellt");
            
            // Ten separator lines before and after mark the start of each session in the log.
            for(int i=0; i<10; i++)
            	logger.logMessage("AndroidScreen", "---");
            
            logger.logMessage("AndroidScreen", "Starting Movilizier - "+ new Date().toGMTString());
            
            for(int i=0; i<10; i++)
            	logger.logMessage("AndroidScreen", "---");
        }
      
        
        // notificationManager is null until this line, so showNotification must not be reached
        // from startup.start() above.
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Release all resources.
     */
    @Override
    protected void onDestroy() {
    	Log.v("bridelin", "MovilizerAndroidClient onDestroy");
        // Clears every notification of this app, not only ID 1.
        this.notificationManager.cancelAll(); // Cancels all notifications on
                                              // exit
        this.helper.releaseCallbacks();

        // The record store is compacted while the references are still set; the fields are dropped
        // only afterwards.
        this.recordStore.compact();
        this.startup = null;
        this.screenManager = null;
        // After release, localize and translate (with a non-null key) throw NullPointerException.
        this.textResources.release();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    /**
     * On key down.
     * 
     * @param keyCode the key code
     * @param event the event
     * @return true, if successful
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // super.onKeyDown is never called. With no listener set, every key is reported as
        // unhandled.
        return this.keyListener != null ? this.keyListener.onKeyEvent(keyCode) : false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    /**
     * On new intent.
     * 
     * @param intent the intent
     */
    @Override
    public void onNewIntent(final Intent intent) {
    	if(DebugFlags.enabled)
    	Log.d(TAG,"onNewIntent() ");
    	
        // Null check needed because the manager is assigned only at the end of onCreate.
        if (this.notificationManager != null) {
            this.notificationManager.cancel(1); // Cancels the notifications NO. 1 when the user makes
                                                // a click
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        final ScreenListener listener = this.screenListener;
        if (listener != null) {
            listener.onPause();
        }
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    /**
     * On resume.
     */
    @Override
    protected void onResume() {
        final ScreenListener listener = this.screenListener;
        if (listener != null) {
            listener.onResume();
        }
        super.onResume();
    }
    /**
     * On stop.
     */
    @Override
    protected void onStop() {
    	Log.v("bridelin", "MovilizerAndroidClient onStop");
        super.onStop();
    }
}
