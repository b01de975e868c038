/*
 * List entry whose value is the given number boxed as Integer, with no qualifier.
 */
package com.bridelin.movilizer.client.list;

public final class PreparedInteger extends PreparedItem {

	public PreparedInteger(String name, short icon, short priority, int number) {
		super(new Integer(number), name, null, icon, priority);
	}
}
