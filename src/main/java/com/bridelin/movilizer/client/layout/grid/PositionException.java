/*
 * An exception carrying two positions, which describe() joins with a colon; for example, 3 and 7
 * give "3:7".
 */
package com.bridelin.movilizer.client.layout.grid;

public final class PositionException extends Exception {

	private final int qPos;
	private final int aPos;


	public PositionException(int qPos, int aPos) {
		this.qPos = qPos;
		this.aPos = aPos;
	}


	public final String describe() {
		return this.qPos + ":" + this.aPos;
	}
}
