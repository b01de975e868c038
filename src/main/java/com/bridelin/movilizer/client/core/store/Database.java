/*
 * Record-level storage addressed by timestamp and name, plus saving and looking up masterdata
 * acks, masterdata entries and indexed labels. readRecord returns its match as a raw Hashtable and
 * takes many string and int query parameters.
 */
package com.bridelin.movilizer.client.core.store;

import com.bridelin.movilizer.client.model.IndexedLabel;
import com.bridelin.movilizer.client.model.MasterdataAck;
import com.bridelin.movilizer.client.model.MasterdataEntry;

import java.util.Hashtable;

public interface Database {

	Hashtable readRecord(long id, String ds, String movelet, String as, String key, String mode, int orderby, int limit, int order, int asc, int depth, int offset,
			int start);

	long insertRecord(long timestamp, String name, String as, String type, String key, String value, int flags, int size, int group);

	void updateRecord(long timestamp, String name, String as);

	void deleteRow(long timestamp, String name);

	void saveAck(MasterdataAck record);

	MasterdataAck getChannelByName(long entryId, String ds);

	MasterdataAck[] listChannels(boolean crypted);

	void updateAck(MasterdataAck channel);

	void saveEntry(MasterdataEntry event);

	MasterdataEntry getRow(long timestamp, String as);

	void saveIndex(IndexedLabel index);

	IndexedLabel getIndexAt(int i);

	void updateIndex(IndexedLabel index);

}
