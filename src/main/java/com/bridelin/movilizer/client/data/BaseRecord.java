/*
 * Declares a record's layout position, display settings, label, kind code and column queries, on
 * top of ExtendedBase.
 */
package com.bridelin.movilizer.client.data;

public interface BaseRecord extends ExtendedBase {
   byte getLayoutY();

   byte getDispVariant();

   String getLabelText();

   byte getKind();

   boolean hasColumn(int index);

   byte getLayoutX();

   byte getDispMode();

   boolean isDispBit();

   int getColumnCount();
}
