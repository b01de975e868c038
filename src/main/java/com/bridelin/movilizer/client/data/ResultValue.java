package com.bridelin.movilizer.client.data;

/**
 * One answer value as a question screen reports it: the answer id, the answer's client key, the
 * entered or chosen text and, for captures and signatures, the raw data. QuestionState turns these
 * into replies.
 */
public final class ResultValue {
	private final short id;
	private final String key;
	private final String text;
	private final byte[] data;

	/**
	 * A value without data.
	 */
	public ResultValue(short theId, String theKey, String theText) {
		this(theId, theKey, theText, null);
	}

	/**
	 * A value with data, e.g. image or signature bytes; data may be null.
	 */
	public ResultValue(short theId, String theKey, String theText, byte[] theData) {
		this.id = theId;
		this.key = theKey;
		this.text = theText;
		this.data = theData;
	}

	/**
	 * The answer id.
	 */
	public final short getId() {
		return this.id;
	}

	/**
	 * The client key of the answer; may be null.
	 */
	public final String getKey() {
		return this.key;
	}

	/**
	 * The text; may be null, e.g. for an empty signature or an unselected drop-down.
	 */
	public final String getText() {
		return this.text;
	}

	/**
	 * The data; null when the value has none.
	 */
	public final byte[] getData() {
		return this.data;
	}
}
