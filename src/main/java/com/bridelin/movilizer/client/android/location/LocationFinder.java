package com.bridelin.movilizer.client.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.bridelin.movilizer.client.android.link.stream.Connection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements a means to request new locations
 * from a LocationManager and provides them as a stream.
 */
public final class LocationFinder implements LocationListener, Connection, Runnable {

    /**
     * The last location.
     */
    private volatile Location location = null;

    /**
     * The thread for listening for locations, when in blocking mode.
     */
    private Thread thread;

    /**
     * The location manager to listen on.
     */
    private final LocationManager locationManager;

    /**
     * Flag to notify if listening.
     */
    private volatile boolean listening = false;

    /**
     * Flag to make calls block.
     */
    private final boolean blocking;

    /**
     * Start time.
     */
    private long startTime = 0;

    /**
     * Flag to note the GPS status.
     */
    private volatile boolean gpsEnabled = true;

    /**
     * Flag to note the Network status.
     */
    private volatile boolean networkEnabled = true;

    /**
     * The timeout.
     */
    private long timeoutMillis = 30000;

    /**
     * Constructor.
     * @param locationManager
     *      The location manager to hook into
     */
    public LocationFinder(final LocationManager locationManager, final long timeout, final boolean blocking) {
        // Provider flags are read once here, and the listener callbacks keep them current
        // afterwards. Only blocking mode starts the thread whose run() requests updates. A
        // non-blocking finder never listens.
        this.blocking = blocking;
        this.locationManager = locationManager;

        if (timeout > 0) {
            this.timeoutMillis = timeout;
        }
        this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        this.networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (this.blocking) {
            this.listening = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Request location updates.
     * @param enable enable or disable?
     */
    private void toggleUpdates(final boolean enable) {
        // Does nothing until run() has set listening. Updates come from each enabled provider with
        // minimum time 0 and minimum distance 0, delivered on the main looper.
        if (this.listening) {
            if (enable) {
                if (this.gpsEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
                }
                if (this.networkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
                }
            } else {
                locationManager.removeUpdates(this);
            }
        }
    }

    /**
     * Get a location.
     * @return a new location.
     */
    public GpsCoordinate getCoordinate() {
        // Polls every 100 ms. It stops when both providers are off, listening is false, the
        // timeout passes, or a fix with accuracy of 75 m or better is held. With the default 30000
        // ms, that is about 300 polls.
        if (this.blocking) {
            startTime = System.currentTimeMillis();

            // listening is set before the worker thread starts, so this loop does not exit early.
            while (!(!this.gpsEnabled && !this.networkEnabled)
                    && this.listening && startTime + this.timeoutMillis > System.currentTimeMillis()
                    && !(location != null && location.getAccuracy() <= 75.0f)) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Returns the held fix even if it is less accurate than 75 m. Returns an empty
            // coordinate when there is none.
            if (location != null) {
                return new GpsCoordinate(location.getLatitude(), location.getLongitude());
            } else {
                return new GpsCoordinate();
            }

        } else {
            return new GpsCoordinate();
        }
    }

    @Override
    public void close() {
        if (this.blocking) {
            // Runs before listening is cleared, because toggleUpdates ignores every call once
            // listening is false.
            toggleUpdates(false);
            listening = false;
            location = null;
        }
    }

    @Override
    public InputStream getInputStream() {
        // The stream holds "lat:lon" in the platform default charset, or no bytes when there is no
        // fix.
        String lat_lon = getCoordinate().toString();

        return new ByteArrayInputStream(lat_lon.getBytes());
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // The first fix is taken only at 100 m or better. Later fixes replace it only when
        // strictly more accurate, so the held accuracy never worsens until stop() clears it.
        if (location == null) {
            // Check for accurate data
            if (newLocation.getAccuracy() <= 100.0f) {
                location = newLocation;
            }

        } else {
            if (newLocation.getAccuracy() < location.getAccuracy()) {
                location = newLocation;
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            this.gpsEnabled = false;

        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            this.networkEnabled = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            this.gpsEnabled = true;

        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            this.networkEnabled = true;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Every status other than AVAILABLE marks the provider off. With both off, getCoordinate
        // stops waiting.
        switch (status) {
            case LocationProvider.AVAILABLE:
                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    this.gpsEnabled = true;

                } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    this.networkEnabled = true;
                }
                break;

            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
            default:
                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    this.gpsEnabled = false;

                } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    this.networkEnabled = false;
                }
                break;
        }

    }

    @Override
    public void run() {
        try {
            // Throwables are swallowed. A request that throws ends the listening, so getCoordinate
            // stops waiting.
            Looper.prepare();
            listening = true;
            toggleUpdates(true);
        } catch (Throwable t) {
            listening = false;
        }
    }
}
