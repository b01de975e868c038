/*
 * Adds a short value and a label to BaseRecord.
 */
package com.bridelin.movilizer.client.data;

public interface ShortRecord extends BaseRecord {
   short getShortValue();

   String getLabel();
}
