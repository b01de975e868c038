/*
 * Holds one answer's id, client key, reply text, raw data and acknowledged flag, and can be built
 * empty, from another instance or from a model answer. buildKey and getKey join the id and client
 * key into a string key, and getReplyText and hasReplyText treat a null reply text as empty.
 */
package com.bridelin.movilizer.client.cycle;

import com.bridelin.util.StringUtils;

public class Answer {
	private short answerId = 0;

	protected String clientKey = null;
	protected String replyText = null;

	protected boolean acked = false;

	private byte[] data = null;

	public Answer() {
		this.answerId = 0;
	}

	public Answer(Answer source) {
		// The copy keeps the source's acked flag and its data array reference, and turns a null
		// reply text into an empty one.
		this(source.answerId, source.getClientKey(), StringUtils.nullToEmpty(source.replyText), source.acked, source.data);
	}


	public Answer(com.bridelin.movilizer.client.model.Answer source) {
		// Answers built from the model start unacknowledged, since this goes through the
		// four-argument constructor.
		this(source.getAnswerId(), source.getClientKey(), source.getPredefinedValue(), source.getPayload());
	}

	private Answer(short answerIdIn, String clientKeyIn, String replyTextIn, boolean acked, byte[] dataIn) {
		this.answerId = answerIdIn;
		this.clientKey = clientKeyIn;
		this.replyText = replyTextIn;
		this.data = dataIn;
		this.acked = acked;
	}

	public Answer(short answerIdIn, String clientKeyIn, String replyTextIn, byte[] dataIn) {
		this.answerId = answerIdIn;
		this.clientKey = clientKeyIn;
		this.replyText = replyTextIn;
		this.data = dataIn;

		this.acked = false;
	}

	public static String buildKey(short answerId, String clientKey) {
		// A null client key adds nothing after the underscore, so the key always holds the hex id
		// followed by an underscore.
		return StringUtils.toHex(answerId) + "_" + StringUtils.nullToEmpty(clientKey);
	}

	public final boolean hasReplyText() {
		return !StringUtils.isBlank(replyText);
	}

	public final boolean isAcked() {
		return this.acked;
	}

	public final String getKey() {
		return buildKey(answerId, this.getClientKey());
	}

	public final void setReplyText(String replyText) {
		this.replyText = replyText;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	public final void markAcked(boolean bool) {
		this.acked = bool;
	}

	public String getClientKey() {
		return clientKey;
	}

	public String toString() {
		// Unlike getReplyText, this prints the raw field, so an unset reply text shows as null.
		return "answerId=" + answerId + "; clientKey=" + clientKey + "; replyText=" + replyText;
	}


	public final short getAnswerId() {
		return answerId;
	}

	public final Short getAnswerIdShort() {
		return new Short(answerId);
	}

	public final byte[] getData() {
		return data;
	}

	public final String getReplyText() {
		return StringUtils.nullToEmpty(replyText);
	}

}
