/*
 * Adds a string code and an integer level to the Record contract.
 */
package com.bridelin.movilizer.client.data;

public interface CodedRecord extends Record{
	String getCode();
	int getLevel();
}
