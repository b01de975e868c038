/*
 * Key made of a path of strings and an optional id, for hash-based lookups. Two keys are equal
 * when their ids are both null or equal and their paths have the same length and equal elements.
 */
package com.bridelin.movilizer.client.list;

public final class PathKey {
	private final String[] path;
	private final Long id;

	public PathKey(String[] path) {
		this.path = path;
		this.id = null;
	}

	public PathKey(String[] path, Long id) {
		this.path = path;
		this.id = id;
	}

	public final Long getId() {
		return id;
	}

	public final String[] getPath() {
		return path;
	}

	public final boolean hasId() {
		return id != null;
	}

	public final boolean equals(Object obj) {
		boolean result = false;
		if (this == obj)
			result = true;
		else if (obj != null && obj instanceof PathKey) {
			final PathKey other = (PathKey) obj;
			// Ids are compared first; a null id matches only a null id.
			if (this.id == null ? other.id == null : this.id.equals(other.id)) {
				if (path.length == other.path.length) {
					result = true;
					for (int i = 0; i < path.length; ++i) {
						if (!path[i].equals(other.path[i])) {
							result = false;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	public final int hashCode() {
		// A key without id starts the hash at 0; with one it starts from the id's low 32 bits.
		int result = id == null ? 0 : (int) id.longValue();
		for (int i = 0; i < path.length; ++i) {
			result = i * 31 + path[i].hashCode();
		}
		return result;
	}
}
