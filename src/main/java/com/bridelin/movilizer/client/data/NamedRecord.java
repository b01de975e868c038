/*
 * Adds a name and a selection object to the Record contract.
 */
package com.bridelin.movilizer.client.data;

public interface NamedRecord extends Record {
	String getName();
	Object getSelection();
}
