package com.bridelin.movilizer.client.data;

/**
 * Base record with parts plus start date, end date, initial month, and per-index text, short,
 * byte and flag getters.
 */
public interface ProfileRecord extends PartProvider, BaseRecord {
   boolean isFlagged();

   String getSummary();

   String getRefAt(int index);

   String getStartDate();

   short getShortOf(int index);

   String getTagAt(int index);

   short getShortLimit();

   String getEndDate();

   String getInitialMonth();

   String getStringAt(int index);

   boolean isSetAt(int index);

   int getLength();

   boolean isHidden(int index);

   String getTextOf(int index);

   boolean isPresentAt(int index);

   short getShortCode();

   byte getByteAt(int index);

   boolean isOptionAt(int index);

   String getValueAtIndex(int index);

   String getTextAt(int index);
}
