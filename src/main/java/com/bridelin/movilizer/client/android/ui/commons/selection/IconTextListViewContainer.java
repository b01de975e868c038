/*
 * List container whose rows each show an icon and a text. Rows are inflated from a layout resource
 * chosen by the caller, or from the default icon-text layout. bindItem fills each row and hands it
 * to addRow, which adds the press selector and a divider.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

public class IconTextListViewContainer extends ListViewContainer {

	/**
	 * Row layout to inflate; it may lack the icon view or the text view, and bindItem then skips
	 * that part.
	 */
	private final int layoutResId;

	public IconTextListViewContainer( final Context context, final int backgroundColor,
			final int textColor, final int pressedColor, final int dividerColor,
			final SelectionListener listener, final int layoutResId ) {
		super( context, backgroundColor, textColor, pressedColor, dividerColor, listener );
		this.layoutResId = layoutResId;
	}

	/**
	 * Colors come from the theme through the superclass, and rows use the default icon-text item
	 * layout.
	 */
	public IconTextListViewContainer( final Context context, final Theme model,
			final SelectionListener listener, final int backgroundColor ) {
		super( context, model, listener );
		this.layoutResId = R.layout.listview_icon_text_item;
	}
	
	@Override
	public final void bindItem( final SelectionItem2 item ) {
		final LinearLayout listViewRow = (LinearLayout) inflater.inflate( layoutResId, null );
		listViewRow.setBackgroundColor( backgroundColor );

		// icon
		final ImageView image = (ImageView) listViewRow.findViewById( R.id.ListViewItemIcon );
		if (image != null) {
			if (item.getIcon() != null) {
				image.setImageBitmap( item.getIcon() );
			} else {
				// Items without an icon get the placeholder drawable.
				image.setImageResource( R.drawable.icondummy );
			}
		}

		// text
		final TextView text = (TextView) listViewRow.findViewById( R.id.ListViewItemText );
		if (text != null) {
			ViewStyles.styleTextColor( text, BytePair.DEFAULT, textColor );
			text.setText( item.getText() );
		}

		// The id and tag set here are what ListViewContainer.onClick passes to the listener.
		listViewRow.setId( item.getId() );
		listViewRow.setTag( item.getTag());
		listViewRow.setOnClickListener( this );
		listViewRow.setFocusable( true );

		addRow( listViewRow );
	}

}
