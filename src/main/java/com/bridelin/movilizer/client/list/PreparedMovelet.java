/*
 * List entry whose value is the movelet key boxed as Long, with the icon index offset by 228.
 */
package com.bridelin.movilizer.client.list;

public final class PreparedMovelet extends PreparedItem {

	public PreparedMovelet(long key, String name, byte iconIndex, short priority) {
		super(new Long(key), name, null, (short) (iconIndex + 228), priority);
	}

	public final String toString() {
		return "PreparedMovelet=[name=" + name + "; key=" + value + "; icon=" + icon + "; priority=" + priority + "]";
	}
}
