/*
 * Holds one table's rows and its ReplySet schema: rows can be tested, inserted, removed, listed,
 * paged or queried by timestamp and a byte[][] argument.
 */
package com.bridelin.movilizer.client.core.store;

import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplySet;

import java.io.IOException;

/**
 * Container for all rows of a table.
 */
public interface Table {

	ReplySet getSchema();

	void setSchema(ReplySet table);

	boolean contains(Reply row);

	Reply[] queryRows(short startRowIndex, long timestamp, byte[][] ds);

	Reply[] findRows(long timestamp, byte[][] ds, short subentry);

	void removeRow(Reply row);

	Reply insertRow(Reply row) throws IOException ;

	Reply[] getRows(short pageIndex);

	Reply[] listRows();

}
