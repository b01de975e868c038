/*
 * Trie of path segments where each node stores the movelet muids registered at that path plus a
 * state and a flags byte. addPath walks or creates one node per segment until the path ends or a
 * blank segment appears, raises state and flags up the ancestor chain when the new state is
 * higher, and records the muid once at the final node. removeEntry removes the muid along the path
 * and prunes children left empty. The root has depth 0 and is never changed by setState or
 * setFlags.
 */
package com.bridelin.movilizer.client.list;

import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PathTrie {
	private final Hashtable children;
	private final Vector ids;
	private final PathTrie parent;
	private short state;
	private final String name;
	private final int depth;
	private byte flags;

	public PathTrie() {
		this("", (byte) 0, null, (short) 0, 0);
	}

	private PathTrie(String name, byte flags, PathTrie parent, short state, int depth) {
		this.children = new Hashtable();
		this.ids = new Vector();
		this.state = Short.MIN_VALUE;
		this.parent = parent;
		this.name = name;
		this.flags = flags;
		this.state = state;
		this.depth = depth;
	}

	private void setState(short state) {
		PathTrie t = this;
		// Sets the state on this node and every ancestor, stopping before the depth-0 root.
		while (t.depth > 0) {
			t.state = state;
			if (t.parent == null) {
				break;
			}
			t = t.parent;
		}
	}

	private void setFlags(byte[] flags) {
		PathTrie t = this;
		while (t.depth > 0) {
			// A node at depth d takes flags[d - 1], so flags are indexed by path level.
			t.flags = flags[t.depth - 1];
			if (t.parent == null) {
				break;
			}
			t = t.parent;
		}
	}

	private void removeEntry(String[] path, Long id) {
		// A blank segment ends the descent, as in addPath.
		if (depth < path.length) {
			final String myPart = path[depth];
			if (!StringUtils.isBlank(myPart)) {
				PathTrie nextTrie = getChild(myPart);
				if (nextTrie == null) {
					return;
				}
				nextTrie.removeEntry(path, id);
				// Prunes a child that holds no ids and no children.
				if (nextTrie.ids.isEmpty() && nextTrie.children.isEmpty()) {
					children.remove(myPart);
				}
			}
		}
		// The id is removed from every node on the path, not only the last one.
		this.ids.removeElement(id);
	}

	public final PathTrie getChild(String name) {
		return (PathTrie) children.get(name);
	}

	public final Vector getIds() {
		return ids;
	}

	public final void removeMovelet(String[] path, Movelet movelet) {
		removeEntry(path, new Long(movelet.getMuid()));
	}

	public final void addPath(String[] path, byte[] flags, Movelet movelet, short state) {
		PathTrie currentTrie = this;
		PathTrie nextTrie;
		for (; currentTrie.depth < path.length; currentTrie = nextTrie) {
			String myPart = path[currentTrie.depth];
			if (StringUtils.isBlank(myPart)) {
				break;
			}
			nextTrie = currentTrie.getChild(myPart);
			if (nextTrie == null) {
				// A new node takes the flags for its level and the incoming state.
				byte childFlags = flags[currentTrie.depth];
				int depth = currentTrie.depth + 1;
				nextTrie = new PathTrie(myPart, childFlags, currentTrie, state, depth);
				currentTrie.children.put(myPart, nextTrie);
			}
			if (currentTrie.depth > 0) {
				if (state > nextTrie.state) {
					currentTrie.state = state;
					currentTrie.flags = flags[currentTrie.depth - 1];
				}
				if (state > nextTrie.parent.state) {
					nextTrie.parent.setState(state);
					nextTrie.parent.setFlags(flags);
				}
			}
		}
		// The final node is raised too, taking its flags from the movelet's kinds when there are
		// any.
		if (state > currentTrie.state) {
			currentTrie.setState(state);
			if (movelet.getKinds().length > 0) {
				currentTrie.setFlags(movelet.getKinds());
			}
		}
		Long movId = new Long(movelet.getMuid());
		// A muid already stored at this node is not added again.
		if (!currentTrie.ids.contains(movId)) {
			currentTrie.ids.addElement(movId);
		}
	}

	/**
	 * Counts ids over the whole subtree; a muid stored on several nodes is counted each time.
	 */
	public final int countEntries() {
		int result = ids.size();
		for (Enumeration en = children.keys(); en.hasMoreElements();) {
			PathTrie child = (PathTrie) children.get(en.nextElement());
			result += child.countEntries();
		}
		return result;
	}

	public final Hashtable getChildren() {
		return children;
	}

	public final String getName() {
		return name;
	}

	public final byte getFlags() {
		return flags;
	}

	public final short getState() {
		return state;
	}
}
