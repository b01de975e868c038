/*
 * Produces a string from a template and an options string.
 */
package com.bridelin.movilizer.client.app;

public interface StringResolver {

	String translate(String template, String options);
}
