/*
 * Base for scrolling single-column lists of clickable rows built from SelectionItem2 values. A
 * subclass inflates and fills each row in bindItem and passes it to addRow. addRow gives the row a
 * state-dependent background and appends it, followed by a 1 dp divider, to the vertical layout
 * inside the ScrollView. Colors come either from explicit values or from a Theme, and fromModel
 * records which. onClick reports the clicked row's id and tag to the SelectionListener.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ListViewContainer extends ScrollView implements
		View.OnClickListener {

	private LinearLayout itemsLayout;
	protected SelectionListener listener;
	protected int backgroundColor;
	protected int textColor;
	private int pressedColor;
	/**
	 * True for theme-built lists; their rows then get a transparent idle background.
	 */
	private boolean fromModel;
	private int dividerColor;
	protected final LayoutInflater inflater;

	public ListViewContainer(final Context context, final int backgroundColor,
			final int textColor, final int pressedColor, final int dividerColor,
			final SelectionListener listener) {
		// Chains to the private constructor first, because the final inflater and the items layout
		// are set there.
		this(context, listener);
		fromModel = false;

		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.pressedColor = pressedColor;
		this.dividerColor = dividerColor;
	}

	public ListViewContainer(final Context context, final Theme model,
			final SelectionListener listener) {
		this(context, listener);
		fromModel = true;

		this.backgroundColor = ViewStyles.stripAlpha(model.getGradient1().getFirst());
		this.textColor = ViewStyles.stripAlpha(model.getColor3());
		this.pressedColor = ViewStyles.stripAlpha(model.getColor6());
		this.dividerColor = ViewStyles.stripAlpha(model.getColor5());
	}

	/**
	 * Shared setup for both public constructors; the colors are assigned after it returns.
	 */
	private ListViewContainer(final Context context,
			final SelectionListener listener) {
		super(context);
		this.listener = listener;

		itemsLayout = new LinearLayout(context);
		itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		itemsLayout.setOrientation(LinearLayout.VERTICAL);

		setSmoothScrollingEnabled(false);
		addView(itemsLayout);

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Removes rows and dividers alike.
	 */
	public final void clear() {
		itemsLayout.removeAllViewsInLayout();
	}

	/**
	 * The row must not already have a parent, or addView throws.
	 */
	public final void addRow(View item) {

		GradientDrawable bckgdSelector = new GradientDrawable();
		if (fromModel) {
			bckgdSelector.setColor(Color.TRANSPARENT);
		} else {
			bckgdSelector.setColor(ViewStyles.stripAlpha(backgroundColor));
		}

		GradientDrawable bckgdPressed = new GradientDrawable();
		bckgdPressed.setColor(ViewStyles.stripAlpha(pressedColor));
		StateListDrawable fadeSelector = new StateListDrawable();
		// StateListDrawable uses the first matching entry, so order matters. The idle entry comes
		// first, then pressed, selected without press, and focused. A final empty entry is a
		// catch-all that shows the idle drawable for any other mix of states.
		fadeSelector.addState(new int[] { -android.R.attr.state_pressed,-android.R.attr.state_selected,-android.R.attr.state_focused }, bckgdSelector);
		fadeSelector.addState(new int[] { android.R.attr.state_pressed },bckgdPressed);
		fadeSelector.addState(new int[] { android.R.attr.state_selected,-android.R.attr.state_pressed }, bckgdPressed);
		fadeSelector.addState(new int[] {android.R.attr.state_focused}, bckgdPressed);
		fadeSelector.addState(new int[] {}, bckgdSelector);

		// Replaces any background the row already had, including a color set in bindItem.
		item.setBackgroundDrawable(fadeSelector);

		itemsLayout.addView(item);

		// A divider follows every row, the last one included.
		LinearLayout divider = new LinearLayout(getContext());
		int pixels = (int) DensityUtils.dpToPx(1, getContext());
		divider.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, pixels));
		divider.setBackgroundColor(ViewStyles.stripAlpha(dividerColor));

		itemsLayout.addView(divider);
	}

	public abstract void bindItem(SelectionItem2 item);

	/**
	 * Every element must be a SelectionItem2, or a ClassCastException is thrown; rows are added in
	 * list order after any existing rows.
	 */
	public final void addItems(final ArrayList list) {
		Iterator iter = list.iterator();
		while( iter.hasNext() ) {
			SelectionItem2 item = (SelectionItem2) iter.next();
			bindItem( item );
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// The id and tag are the ones the subclass set on the row.
			listener.onItemSelected(view.getId(), view.getTag());
		}
	}

}
