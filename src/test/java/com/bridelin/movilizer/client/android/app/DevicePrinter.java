package com.bridelin.movilizer.client.android.app;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** A Bluetooth serial printer: the socket the app connected last. */
@Implements(BluetoothSocket.class)
public class DevicePrinter extends ShadowBluetoothSocket {
    /** The printer's socket that the app connected last, or null. */
    public static volatile DevicePrinter connected;

    @Implementation
    protected void connect() throws IOException {
        super.connect();
        connected = this;
    }
}
