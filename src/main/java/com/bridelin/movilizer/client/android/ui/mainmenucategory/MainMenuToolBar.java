/*
 * Lays out one equal-width cell per MainMenuItem in a horizontal bar. Each cell holds a compound
 * button with the item's state drawable and label. On click, the bar forwards the item's id to the
 * registered listener.
 */
package com.bridelin.movilizer.client.android.ui.mainmenucategory;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;

import java.util.ArrayList;

public class MainMenuToolBar extends LinearLayout implements
		View.OnClickListener {

	private final Context context;
	/**
	 * A raw list, and every element must be a MainMenuItem because of the cast in the constructor
	 * loop.
	 */
	private final ArrayList items;
	private MainMenuToolBarListener listener;

	public MainMenuToolBar(Context context, ArrayList items) {
		super(context);
		this.context = context;
		this.items = items;

		setGravity(Gravity.CENTER_VERTICAL);
		this.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		LayoutParams lpChild = null;
		for (int i = 0; i < this.items.size(); i++) {
			MainMenuItem item = (MainMenuItem) this.items.get(i);

			LinearLayout layout = new LinearLayout(this.context);
			// A width of 0 with weight 1 gives each cell an equal share, so four items get a
			// quarter of the width each.
			lpChild = new LayoutParams(
					0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			layout.setLayoutParams(lpChild);
			layout.setGravity(Gravity.CENTER);

			MovilizerCompoundButton imgButton = new MovilizerCompoundButton(this.context);

			imgButton.setBackgroundDrawable(DrawableFactory.createStateDrawable(getContext(),
					item.getIcon(), item.getPressedIcon()));
			imgButton.setText(item.getName());

			layout.addView(imgButton);

			imgButton.setOnClickListener(this);
			// The tag carries the item's id for onClick. The view id is only the list index, which
			// can differ from the item's id.
			imgButton.setTag(Integer.valueOf(item.getId()));
			imgButton.setId(i);
			addView(layout);
		}
	}

	@Override
	public void onClick(View v)

	{
		// Clicks are dropped until setMainMenuToolBarListener has been called, and clicks from
		// views other than a MovilizerCompoundButton are ignored.
		if ((v == null) || (!(v instanceof MovilizerCompoundButton))
				|| (this.listener == null))
			return;
		v.setPressed(true);
		// The tag set in the constructor is read back as an Integer and unboxed into the item id.
		this.listener.onItemSelected(((Integer) v.getTag()).intValue());
	}

	public void setMainMenuToolBarListener(MainMenuToolBarListener listener) {
		this.listener = listener;
	}
}
