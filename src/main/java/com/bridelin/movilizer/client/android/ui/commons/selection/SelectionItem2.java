package com.bridelin.movilizer.client.android.ui.commons.selection;

import android.graphics.Bitmap;

import com.bridelin.movilizer.client.data.BytePair;

/**
 * One row of a list or grid container: what ListViewContainer.bindItem and GridViewContainer show
 * for it, and the id and tag they hand to the SelectionListener when it is clicked.
 */
public final class SelectionItem2 {

	private final int id;
	private final String text;
	private final String caption;
	private final String badge;
	private final Object tag;
	private final Bitmap icon;
	private final BytePair textStyle;
	private final byte textSize;

	/**
	 * @param id the row's view id, passed to the listener
	 * @param text the list row text
	 * @param caption the text under a grid tile
	 * @param badge the number drawn onto a grid tile's icon, or null for none
	 * @param tag the object passed to the listener
	 * @param icon the row or tile icon, or null
	 * @param textStyle style and size pair of the row text
	 * @param textSize the alignment byte of the row text
	 */
	public SelectionItem2(final int id, final String text, final String caption, final String badge,
			final Object tag, final Bitmap icon, final BytePair textStyle, final byte textSize) {
		this.id = id;
		this.text = text;
		this.caption = caption;
		this.badge = badge;
		this.tag = tag;
		this.icon = icon;
		this.textStyle = textStyle;
		this.textSize = textSize;
	}

	/** @return the row's view id */
	public int getId() {
		return id;
	}

	/** @return the list row text */
	public String getText() {
		return text;
	}

	/** @return the text under a grid tile */
	public String getCaption() {
		return caption;
	}

	/** @return the badge number of a grid tile, or null */
	public String getBadge() {
		return badge;
	}

	/** @return the object passed to the listener */
	public Object getTag() {
		return tag;
	}

	/** @return the icon, or null */
	public Bitmap getIcon() {
		return icon;
	}

	/** @return style and size pair of the row text */
	public BytePair getTextStyle() {
		return textStyle;
	}

	/** @return the alignment byte of the row text */
	public byte getTextSize() {
		return textSize;
	}
}
