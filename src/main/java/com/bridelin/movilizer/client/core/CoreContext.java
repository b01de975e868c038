/*
 * Gives access to core services: the record store, error logging, settings, session, network, sync
 * transport, codec, online state, device id, server URL, values, column table and data converter.
 */
package com.bridelin.movilizer.client.core;

import com.bridelin.movilizer.client.core.settings.ConnectionSettings;
import com.bridelin.movilizer.client.core.settings.SettingsStore;
import com.bridelin.movilizer.client.connection.PacketTransport;
import com.bridelin.movilizer.client.connection.StreamChannel;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.core.conversion.DataConverter;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.model.ErrorRecord;
import com.bridelin.movilizer.client.core.values.ColumnTable;
import com.bridelin.movilizer.client.core.values.ValueSource;

public interface CoreContext {

	RecordStore getRecordStore();
	
	/**
	 * StartupDelegate passes the original exception, the innermost link of its chain and the
	 * filled ErrorRecord.
	 */
	void logError(Throwable root, Throwable cause, ErrorRecord data);
	StreamChannel getSettings();
	
	ConnectionSettings getSession();
	SettingsStore getNetwork();
	PacketTransport getSync();
	Codec getCrypto();
	
	boolean isOnline();
	String getDeviceId();	
	String getServerUrl();
	
	ValueSource getValueSource();
	
	ColumnTable getTable();
	
	DataConverter getDelivery();
}
