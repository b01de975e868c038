/*
 * Vertical, parent-filling group of SelectionItem views and spacers. The items list keeps each
 * added SelectionItem alongside the child views.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

import android.content.Context;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.ui.commons.spacer.Spacer;

import java.util.ArrayList;

public class CheckBoxContainer extends LinearLayout {

	private final ArrayList items = new ArrayList();

	public CheckBoxContainer( final Context context ) {
		super( context );
		setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
		setOrientation( VERTICAL );
	}

	/**
	 * Empties the child views and items together, so the two stay in step.
	 */
	public final void clear() {
		removeAllViewsInLayout();
		items.clear();
	}

	public final void addItem( final SelectionItem item ) {
		addView( item );
		items.add( item );
	}
	
	/**
	 * Spacers become child views only and never enter items.
	 */
	public final void addSpacer( final Spacer spacer ) {
		addView( spacer );
	}
	
}
