/*
 * Extends BaseRecord with raw byte arrays, a length, a short field and text accessors, including
 * one by index.
 */
package com.bridelin.movilizer.client.data;

public interface BinaryRecord extends BaseRecord {
   int getLength();

   byte[] getRawBytes();

   short getShortField();

   String getText();

   byte[] getBytes();

   String getTextAtIndex(int index);
}
