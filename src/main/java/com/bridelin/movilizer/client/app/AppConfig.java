package com.bridelin.movilizer.client.app;

import com.bridelin.movilizer.client.common.Logger;

import java.util.Date;

/**
 * Controller configuration.
 */
public class AppConfig {

    /**
     * All settings are constants; the getters always return these values, whatever was passed to
     * the constructor.
     */
    private final Logger logger = null;
    private final boolean mockTime = false;
    private final boolean autoSave = true;
    private final int retryCount = 1;
    private final boolean verbose = true;
    private final boolean trackEvents = false;
    private final boolean showDebug = false;
    private final boolean strictMode = false;
    private final boolean cacheEnabled = true;
    private final boolean syncEnabled = true;

    private final byte protocolVersion = 11;

    /**
     * Mock clock; only currentTime advances it, and currentDate does not read it.
     */
    private int clockTicks = 0;

    /**
     * Instantiates a new app config.
     * The arguments are ignored; this configuration uses fixed values.
     * @param _logger the logger
     * @param _mockTime the mock time flag
     * @param _autoSave the autosave flag
     * @param _showDebug the display debug info flag
     * @param _retryCount the retry threshold
     * @param _verbose the verbose flag
     * @param _trackEvents the track events flag
     * @param _strictMode the strict mode flag
     * @param _cacheEnabled the outgoing data cache flag
     * @param _syncEnabled the auto synchronization flag
     * @param _compressData the allow data compression flag
     * @param _encryptData the data encryption flag
     * @param _protocolVersion the protocol version number
     */
    public AppConfig(final Logger _logger, final boolean _mockTime, final boolean _autoSave, final boolean _showDebug, final int _retryCount, final boolean _verbose, final boolean _trackEvents, final boolean _strictMode, final boolean _cacheEnabled, final boolean _syncEnabled, final boolean _compressData, final boolean _encryptData, final byte _protocolVersion) {
    }

    /**
     * Gets the logger or null if logging is disabled.
     * @return the logger
     */
    public final Logger getLogger() {
        // Always null here, which turns off logging and every check that depends on a logger in
        // AppController.
        return logger;
    }

    /**
     * Mock tick time.
     * @return true to increase ticks instead of tracking real time
     */
    public final boolean isMockTime() {
        return mockTime;
    }

    /**
     * Auto save flag.
     * @return true if auto save is enabled
     */
    public final boolean isAutoSave() {
        return autoSave;
    }

    /**
     * Auto retry threshold.
     * @return the retry count
     */
    public final int getRetryCount() {
        return retryCount;
    }

    /**
     * Track events flag.
     * @return true if events are tracked
     */
    public final boolean isTrackEvents() {
        return trackEvents;
    }

    /**
     * Display debug info.
     * @return true to show debug information
     */
    public final boolean isShowDebug() {
        return showDebug;
    }

    /**
     * Strict mode flag.
     * @return true if strict mode is enabled
     */
    public final boolean isStrictMode() {
        return strictMode;
    }

    /**
     * Verbose flag.
     * @return true if verbose mode is enabled
     */
    public final boolean isVerbose() {
        return verbose;
    }

    /**
     * Check if outgoing messages should be cached.
     * @return true if caching is enabled
     */
    public final boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Check if synchronization is enabled.
     * @return true if synchronization is enabled
     */
    public final boolean isSyncEnabled() {
        return syncEnabled;
    }

    /**
     * Gets the protocol version implemented by the client library
     * @return the protocol version
     */
    public final byte getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Current date, or the epoch when time is mocked.
     */
    public final Date currentDate() {
        // Mocked dates stay fixed at the epoch; with mockTime fixed to false, the real clock is
        // always used.
        return mockTime ? new Date(0) : new Date();
    }

    /**
     * Current time in milli seconds, or an increasing tick counter when time is mocked.
     */
    public final long currentTime() {
        // Post-increment: mocked calls would return 0, 1, 2 and so on, widened from int to long.
        return mockTime ? clockTicks++ : System.currentTimeMillis();
    }

}
