package com.bridelin.movilizer.client.model;

/**
 * The <code>MasterdataAck</code> class holds the version a masterdata pool group was last
 * downloaded at, and whether that download still has to be acknowledged to the server.
 * The sync code reads it as id/name/version, the store as poolId/poolGroup/timestamp.
 */
public class MasterdataAck
{
	private final long poolId;
	private final String poolGroup;
	private final long timestamp;
	private final boolean needsAck;

	/**
	 * @param poolId long
	 * @param poolGroup String
	 * @param timestamp long version of the downloaded pool group
	 * @param needsAck boolean
	 */
	public MasterdataAck(final long poolId, final String poolGroup, final long timestamp, final boolean needsAck)
	{
		this.poolId = poolId;
		this.poolGroup = poolGroup;
		this.timestamp = timestamp;
		this.needsAck = needsAck;
	}

	/**
	 * Copies pool id and group of another ack, with a new timestamp and flag.
	 *
	 * @param other MasterdataAck
	 * @param timestamp long
	 * @param needsAck boolean
	 */
	public MasterdataAck(final MasterdataAck other, final long timestamp, final boolean needsAck)
	{
		this(other.poolId, other.poolGroup, timestamp, needsAck);
	}

	/**
	 * @return long pool id
	 */
	public final long getPoolId()
	{
		return poolId;
	}

	/**
	 * @return long pool id
	 */
	public final long getId()
	{
		return poolId;
	}

	/**
	 * @return String pool group
	 */
	public final String getPoolGroup()
	{
		return poolGroup;
	}

	/**
	 * @return String pool group
	 */
	public final String getName()
	{
		return poolGroup;
	}

	/**
	 * @return long timestamp
	 */
	public final long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * @return long timestamp
	 */
	public final long getVersion()
	{
		return timestamp;
	}

	/**
	 * @return boolean
	 */
	public final boolean isNeedsAck()
	{
		return needsAck;
	}
}
