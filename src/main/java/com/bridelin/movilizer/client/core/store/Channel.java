package com.bridelin.movilizer.client.core.store;

import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.Question;

import java.io.IOException;

/**
 * Channel block access.
 */
public interface Channel {
	/**
	 * Return channel state information.
	 */
	Movelet getHeader();

	/**
	 * Return stored channel data block.
	 * 
	 * @param blockId
	 *            the block identifier.
	 */
	Question readBlock(short blockId);

	/**
	 * Update channel header.
	 * 
	 * @param header
	 *            data header.
	 */
	void writeHeader(Movelet header);

	/**
	 * Add or replace channel data block.
	 * 
	 * @param data
	 *            data block.
	 */
	void writeBlock(Question data) throws IOException;

	/**
	 * Takes the same block type as writeBlock and can also throw IOException. Channels come from
	 * RecordStore.getChannel or getChannelByKey.
	 */
	void sendBlock(Question data) throws IOException;
}
