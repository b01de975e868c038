/*
 * Extends BaseRecord with a byte blob, a caption, a length and indexed short and text lookups.
 */
package com.bridelin.movilizer.client.data;

public interface BlobRecord extends BaseRecord {
   byte[] getBlob();

   String getCaption();

   short getShortOf(int index);

   int getLength();

   String getTextOf(int index);
}
