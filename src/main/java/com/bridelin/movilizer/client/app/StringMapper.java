/*
 * Turns a raw string into its localized form through one method.
 */
package com.bridelin.movilizer.client.app;

public interface StringMapper {

	String localize(String rawValue);
}
