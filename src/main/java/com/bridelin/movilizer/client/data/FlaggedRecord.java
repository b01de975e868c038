/*
 * Adds enabled and read-only flags, a menu-hierarchy sort order and per-column path-key types to
 * Record.
 */
package com.bridelin.movilizer.client.data;

import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;

public interface FlaggedRecord extends Record {
   boolean isEnabled();

   boolean isReadOnly();

   PreparedMenuHierarchy getSortOrder();

   PathKey[] getColumnTypes();
}
