/*
 * Adds a header, a column count and per-index text and hints to Record.
 */
package com.bridelin.movilizer.client.data;

public interface TextRecord extends Record {
   String getText(int index);

   int getColumnCount();

   String getHint(int index);

   String getHeader();
}
