/*
 * Menu tree node whose value is a PathKey; its children are set later, and its expanded flag, once
 * set, is never cleared.
 */
package com.bridelin.movilizer.client.list;

import com.bridelin.movilizer.client.customization.CustomizationManager;

public final class PreparedMenuHierarchy extends PreparedItem {
	private final CustomizationManager source;
	private PreparedMenuHierarchy[] children = null;
	private boolean expanded = false;

	public PreparedMenuHierarchy(CustomizationManager source, PathKey key, String name, String qualifier, byte iconIndex,
			short priority) {
		// The icon index is offset by 228 to form the icon number.
		this(source, key, name, qualifier, (short) (iconIndex + 228), priority);
	}

	public PreparedMenuHierarchy(CustomizationManager source, PathKey key, String name, String qualifier, short icon,
			short priority) {
		super(key, name, qualifier, icon, priority);
		this.source = source;
	}

	public final void setChildren(PreparedMenuHierarchy[] children) {
		this.children = children;
	}

	public final PathKey getKey() {
		return (PathKey) value;
	}

	public final Object getMenuItem() {
		// Resolves the icon number through the customization manager.
		return source.getIcon(icon);
	}

	public final PreparedMenuHierarchy[] getChildren() {
		// Returns an empty array while no children are set.
		return children == null ? new PreparedMenuHierarchy[0] : children;
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public final void expand() {
		expanded = true;
	}

	public final String toString() {
		return "PreparedMenuHierarchy=[name=" + name + "; icon=" + icon + "; priority=" + priority + "]";
	}
}
