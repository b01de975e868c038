/*
 * Turns orientation sensor readings into upright or inverted callbacks on its monitor, firing only
 * when the detected orientation changes.
 */
package com.bridelin.movilizer.client.android.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class OrientationSensorListener implements SensorEventListener {

    /**
     * Associated orientation monitor.
     */
    private OrientationMonitor monitor;

    /**
     * Current orientation.
     */
    private Orientation orientation;

    /**
     * Last orientation.
     */
    private Orientation lastOrientation;

    /**
     * Constructor.
     * @param inOrientationMonitor
     */
    OrientationSensorListener(final OrientationMonitor inOrientationMonitor) {
        this.monitor = inOrientationMonitor;
        orientation = null;
        lastOrientation = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Pitch Degree angle
        float pitch = event.values[1];

        // Roll Degree angle
        float roll = event.values[2];

        // A pitch strictly between 45 and 135 degrees in either direction means portrait;
        // otherwise a roll beyond 45 degrees either way means landscape. If neither holds, the
        // previous value stays, so pitch 10 with roll 20 changes nothing.
        if ((pitch < -45 && pitch > -135) || (pitch > 45 && pitch < 135)) {
            orientation = Orientation.PORTRAIT;

        } else if (roll > 45 || roll < -45) {
            orientation = Orientation.LANDSCAPE;
        }

        if (orientation != null) {
            // The first detected orientation always fires, because lastOrientation starts as null.
            if (!orientation.equals(lastOrientation)) {
                if (orientation.equals(Orientation.PORTRAIT)) {
                    // Without the inverted flag, portrait reports inverted and landscape reports
                    // upright; setting the flag swaps both.
                    if (!monitor.inverted) {
                        monitor.callback.onInverted();
                    } else {
                        monitor.callback.onUpright();
                    }

                } else if (orientation.equals(Orientation.LANDSCAPE)) {
                    if (monitor.inverted) {
                        monitor.callback.onInverted();
                    } else {
                        monitor.callback.onUpright();
                    }
                }
                lastOrientation = orientation;
            }
        }
    }
}
