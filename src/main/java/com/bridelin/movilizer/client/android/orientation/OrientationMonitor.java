/*
 * Registers a listener on the first orientation sensor and holds the callback and inverted flag
 * that the listener reads on each event. start must run before any event can reach a callback, and
 * stop clears the callback and unregisters the listener.
 */
package com.bridelin.movilizer.client.android.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public final class OrientationMonitor {

    /**
     * The sensor manager.
     */
    private SensorManager sensorManager;

    /**
     * The orientation sensor.
     */
    private Sensor sensor;

    /**
     * Callback instance.
     */
    OrientationCallback callback;

    private final Context context;

    private Boolean sensorPresent;

    /**
     * One listener is created per monitor and reused across start and stop, so registering and
     * unregistering always refer to the same object.
     */
    private final SensorEventListener sensorListener = new OrientationSensorListener(this);

    /**
     * Normal orientation.
     */
    boolean inverted = false;

    public OrientationMonitor(final Context context) {
        this.context = context;
    }

    public void stop() {
        callback = null;

        try {
            if (sensorManager != null && sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
    }

    public void start(final OrientationCallback cb, final boolean inv) {
        this.inverted = inv;
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);

        // The callback is set only when an orientation sensor exists; with none, nothing is
        // registered and the callback keeps its earlier value.
        if (sensors.size() > 0) {
            sensor = sensors.get(0);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            this.callback = cb;
        }
    }

    public final boolean isSensorAvailable() {
        // The result is cached after the first call; a null context caches false, and a lookup
        // also replaces the sensorManager field.
        if (sensorPresent == null) {
            if (this.context != null) {
                this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
                List<Sensor> sl = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
                boolean present = sl.size() > 0;
                sensorPresent = new Boolean(present);
            } else {
                sensorPresent = Boolean.FALSE;
            }
        }
        return sensorPresent.booleanValue();
    }
}
