/*
 * Shows a full-screen splash image and lets a touch wake the splash timer. A subclass calls
 * startSplash, which starts a SplashTimer thread, while onCreate decodes the splash file from
 * storage into the layout's image view. Each finger-down then notifies on that thread's monitor.
 */
package com.bridelin.movilizer.client.android.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.image.ImageResources;
import com.bridelin.movilizer.client.android.util.file.FileStorage;

/**
 * View class for displaying a splash screen
 *
 */
public class AbstractSplashScreen extends Activity
{
    /**
     * Set only by startSplash, and onTouchEvent locks on it, so startSplash has to run before the
     * first touch arrives.
     */
    private Thread splashThread;

    protected final void startSplash(final AbstractSplashScreen splashScreen, final Class classToLaunch)
    {
        splashThread = new SplashTimer(this, splashScreen, classToLaunch);
        splashThread.start();
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(com.bridelin.movilizer.client.android.demo.app.R.layout.splash_screen);

        // Any failure while finding the view, reading the file or decoding is swallowed, so the
        // screen then shows just the layout.
        try
        {
            ImageView imageView = (ImageView) this.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.SplashImageView);
            byte imgBuffer[] = FileStorage.readFile(getBaseContext(), ImageResources.splashFileName);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(
                imgBuffer, 0, imgBuffer.length));
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // notifyAll needs the monitor of the object it is called on, hence the lock on that
            // same thread object.
            synchronized (splashThread)
            {
                splashThread.notifyAll();
            }
        }
        return true;
    }
}
