/*
 * Keeps key/value settings in Java properties files in the app's private storage, one file per
 * name. Every read goes through loadProperties, which gives an empty or partial set when the file
 * is missing or unreadable, so a lookup then yields null. putString reads the file, changes one
 * key and writes the whole file back, while putTable overwrites the file with the given table.
 * Failures are logged when a logger is present and never reach the caller.
 */
package com.bridelin.movilizer.client.android.image;

import android.content.Context;

import com.bridelin.movilizer.client.core.settings.SettingsStore;
import com.bridelin.movilizer.client.common.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.Hashtable;
import java.util.Properties;

public final class AndroidPropertyFileSpi implements SettingsStore {
	private final Logger logger;
	private final Context context;

	public AndroidPropertyFileSpi(Context context, Logger logger) {
		this.logger = logger;
		this.context = context;
	}

	/**
	 * Never returns null. On any failure the exception is logged and whatever was loaded so far
	 * comes back, often nothing.
	 */
	private Properties loadProperties(String propertyFileName) {
		BufferedInputStream bufferedInputStream = null;
		Properties properties = new Properties();

		try {
			bufferedInputStream = new BufferedInputStream(this.context.openFileInput(propertyFileName));

			try {
				properties.load(bufferedInputStream);
			} finally {
				bufferedInputStream.close();
			}
		} catch (Exception e) {
			if (this.logger != null) {
				this.logger.logException("PropertyFileSPIAndroid", e);
			}
		}

		return properties;
	}

	@Override
	public final String lookup(String fileName, String key) {
		if (this.logger != null) {
			this.logger
					.logMessage("PropertyFileSPIAndroid", "readProperty(" + fileName + "," + key + ")");
		}

		// The file is read fresh on every call; nothing is cached.
		Hashtable properties = loadProperties(fileName);
		return properties != null ? (String) properties.get(key) : null;
	}

	@Override
	public final Hashtable getTable(String fileName) {
		if (this.logger != null) {
			this.logger.logMessage("PropertyFileSPIAndroid", "readProperties(" + fileName + ")");
		}

		return loadProperties(fileName);
	}

	@Override
	public final void putString(String fileName, String key, String value) {
		if (this.logger != null) {
			this.logger
					.logMessage("PropertyFileSPIAndroid", "writeProperty(" + fileName + "," + key + "," + value + ")");
		}

		try {
			Properties properties = this.loadProperties(fileName);
			// Hashtable rejects a null key or value with an exception. The catch below logs it,
			// and since the file has not been opened yet, it stays unchanged.
			properties.put(key, value);
			// MODE_PRIVATE replaces the file's contents, which is why the full merged set from
			// above is written back.
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					this.context.openFileOutput(fileName, Context.MODE_PRIVATE));

			try {
				properties.store(bufferedOutputStream, "");
				bufferedOutputStream.flush();
			} finally {
				bufferedOutputStream.close();
			}
		} catch (Exception e) {
			if (this.logger != null) {
				this.logger.logException("PropertyFileSPIAndroid", e);
			}
		}

	}

	@Override
	public final void putTable(String fileName, Hashtable dataToStore) {
		if (this.logger != null) {
			this.logger
					.logMessage("PropertyFileSPIAndroid", "writeProperties(" + fileName + "," + dataToStore + ")");
		}

		try {
			Properties properties = new Properties();
			// Entries in the file that are absent from dataToStore are lost, because the file is
			// not read first.
			properties.putAll(dataToStore);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					this.context.openFileOutput(fileName, Context.MODE_PRIVATE));

			try {
				properties.store(bufferedOutputStream, "");
				bufferedOutputStream.flush();
			} finally {
				bufferedOutputStream.close();
			}
		} catch (Exception e) {
			if (this.logger != null) {
				this.logger.logException("PropertyFileSPIAndroid", e);
			}
		}

	}
}
