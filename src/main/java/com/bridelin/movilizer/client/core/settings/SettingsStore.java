/*
 * Declares a store of named Hashtable tables, with lookup and update of single string keys inside
 * a named table.
 */
package com.bridelin.movilizer.client.core.settings;

import java.util.Hashtable;

public interface SettingsStore {
    public Hashtable getTable(String key);
    
    public void putTable(String key, Hashtable value);
    
    public String lookup(String table, String key);
    
    public void putString(String table, String key, String value);
}
