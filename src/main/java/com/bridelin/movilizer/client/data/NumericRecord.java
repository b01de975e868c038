package com.bridelin.movilizer.client.data;

/**
 * Base record adding per-index ints, numbers, shorts and strings plus filterable and closed state.
 */
public interface NumericRecord extends BaseRecord {
   int getIntAt(int index);

   boolean isEnabledAt(int i);

   String getStringAt(int index);

   boolean isFilterable();

   boolean isClosed();

   short getShortOf(int index);

   String getTextOf(int index);

   byte getModeA();

   int getNumberAt(int index);

   int getLength();

   byte getModeB();
}
