/*
 * Combines PartProvider with NumericRecord, adding per-index kind, grant flag, object and byte
 * getters.
 */
package com.bridelin.movilizer.client.data;

public interface KeyedRecord extends PartProvider, NumericRecord {
   byte getKindAt(int index);

   boolean isGranted(int index);

   Object getObjectAt(int index);

   byte getByteAt(int index);
}
