/*
 * Base for sortable list entries holding a value, a display name, an optional qualifier, an icon
 * and a priority.
 */
package com.bridelin.movilizer.client.list;

import com.bridelin.movilizer.client.sorting.Sortable;

public abstract class PreparedItem implements Sortable {
	protected final Object value;
	protected final String name;
	protected final short icon;
	protected final short priority;
	private String qualifier;

	public PreparedItem(Object value, String name, String qualifier, short icon, short priority) {
		this.value = value;
		this.name = name;
		this.icon = icon;
		this.priority = priority;
		this.qualifier = qualifier;
	}

	@Override
	public final int compareTo(Object obj) {
		int result;
		if (obj != null) {
			final PreparedItem other = (PreparedItem) obj;
			// Higher priority sorts first: this 5 and other 2 give -3, so this comes before other.
			result = other.priority - priority;
			if (result == 0) {
				result = name.compareTo(other.name);
			}
			// On equal priority and name, movelets sort before categories.
			if (result == 0) {
				if (this instanceof PreparedCategory && obj instanceof PreparedMovelet) {
					result = 1;
				}
				if (this instanceof PreparedMovelet && obj instanceof PreparedCategory) {
					result = -1;
				}
			}
		} else {
			// Null compares as equal.
			result = 0;
		}
		return result;
	}

	public final Object getValue() {
		return value;
	}

	public final String getDisplayName(boolean withQualifier) {
		// Example: name "Orders" with qualifier "12" shows "Orders (12)".
		return withQualifier && qualifier != null ? name + " (" + qualifier + ")" : name;
	}

	public final String getQualifier() {
		return qualifier;
	}

	public final short getIcon() {
		return icon;
	}

	public final short getPriority() {
		return priority;
	}
}
