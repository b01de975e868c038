/*
 * Builds the platform services once in the constructor and hands out the same instances through
 * the CoreContext getters, so every caller shares them. getSettings returns the HTTP channel,
 * getSession the connection handler, getNetwork the property store and getSync the UDP transport.
 * getCrypto returns the compression codec, getDelivery the image processor, getTable the options
 * and getValueSource the image resources. The remaining methods copy stack traces into an error
 * record and build description strings from Build fields and system properties.
 */
package com.bridelin.movilizer.client.android.image;

import android.content.Context;
import android.os.Build;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.database.SqliteStorage;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.conversion.DataConverter;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.connection.PacketTransport;
import com.bridelin.movilizer.client.connection.StreamChannel;
import com.bridelin.movilizer.client.core.settings.ConnectionSettings;
import com.bridelin.movilizer.client.core.settings.SettingsStore;
import com.bridelin.movilizer.client.core.values.ColumnTable;
import com.bridelin.movilizer.client.core.values.ValueSource;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.model.ErrorRecord;
import com.bridelin.movilizer.client.common.Logger;

public final class AndroidPlatform implements CoreContext {
    //ImageResources implements ValueSource
    private final ValueSource imageResources;
    //AndroidOptionsSpi implements ColumnTable
    private final ColumnTable optionsSpi;
    private final Codec compression;
    private final RecordStore recordStore;
    //AndroidConnectionSpi implements ConnectionSettings
    private final ConnectionSettings connectionSpi;
    //HttpConnection implements StreamChannel
    private final StreamChannel httpConnection;
    //UdpConnectSpi implements PacketTransport
    private final PacketTransport udpConnection;
    //AndroidPropertyFileSpi implements SettingsStore
    private final SettingsStore propertyFileSpi;
    //ImageProcessor implements DataConverter
    private final DataConverter imageProcessor;

    private Logger logger;
    private final Context context;

    public AndroidPlatform(ActivityHelper application, AppConfig configHandler) {
        this.logger = configHandler.getLogger();
        this.context = application.getContext();

        this.connectionSpi = new AndroidConnectionSpi(application, configHandler, "");
	    // Created before the record store because SqliteStorage takes it as a constructor
	    // argument.
	    this.compression = new DeflateCompression();
	    this.recordStore = new SqliteStorage(this.context, "data", configHandler, this.compression);
	    this.httpConnection = new HttpConnection();
	    this.udpConnection = new UdpConnectSpi(this.logger);
	    this.propertyFileSpi = new AndroidPropertyFileSpi(this.context, configHandler.getLogger());
	    this.imageResources = new ImageResources(application.getActivity());
	    this.imageProcessor = new ImageProcessor();
	    // AndroidOptionsSpi writes its entry into a static table, so building a platform also
	    // resets that shared option.
	    this.optionsSpi = new AndroidOptionsSpi(application);
    }

    @Override
    public final RecordStore getRecordStore() {
        return this.recordStore;
    }

    @Override
    public final void logError(Throwable innerException, Throwable outerException, ErrorRecord errorReport) {
        if (outerException != null) {
            for (StackTraceElement element : outerException.getStackTrace()) {
                errorReport.addOuterTrace(element.toString());
            }
        }
        if (innerException != null) {
            for (StackTraceElement element : innerException.getStackTrace()) {
                errorReport.addOuterTrace(element.toString());
            }
        }
    }

    @Override
    public final StreamChannel getSettings() {
        return this.httpConnection;
    }

    @Override
    public final ConnectionSettings getSession() {
        return this.connectionSpi;
    }

    @Override
    public final SettingsStore getNetwork() {
        return this.propertyFileSpi;
    }

    @Override
    public final PacketTransport getSync() {
        return this.udpConnection;
    }

    @Override
    public final Codec getCrypto() {
        return this.compression;
    }

	@Override
	public final boolean isOnline() {
		// Always false; no connectivity check is made.
		return false;
	}

    @Override
    public final String getDeviceId() {
        // Built from the OS release, the os.version property, the incremental build and the SDK
        // string, so the text changes when the OS is updated.
        return "Android-" + Build.VERSION.RELEASE + " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ") OS API Level: " + Build.VERSION.SDK;
    }

    @Override
    public final String getServerUrl() {
        // Describes the hardware: the os.arch property followed by the device, model and product
        // names. No URL is read.
        return System.getProperty("os.arch") + " Device: " + Build.DEVICE + " Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
    }

    @Override
    public final ValueSource getValueSource() {
        return this.imageResources;
    }

    @Override
    public final ColumnTable getTable() {
        return this.optionsSpi;
    }

    @Override
    public final DataConverter getDelivery() {
        return this.imageProcessor;
    }
}
