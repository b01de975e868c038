/*
 * Journal of ErrorRecords; StartupDelegate.onError reads since a record, truncates and appends.
 */
package com.bridelin.movilizer.client.core.store;

import com.bridelin.movilizer.client.model.ErrorRecord;

import java.io.IOException;

public interface RecordLog {
	void append(ErrorRecord i) throws IOException;

	ErrorRecord[] readAll() throws IOException;

	ErrorRecord[] readSince(ErrorRecord last) throws IOException;

	void truncate(ErrorRecord until);
}
