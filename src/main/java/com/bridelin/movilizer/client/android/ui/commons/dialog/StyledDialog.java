/*
 * Base for themed dialogs without a title bar. The constructor reads two text colors from
 * resources. Subclasses then call the final helpers to fill a title bar from a layout and to style
 * buttons, edit fields and text the same way.
 */
package com.bridelin.movilizer.client.android.ui.commons.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.data.BytePair;

public abstract class StyledDialog extends Dialog {
	
	protected final int textColor;
	private int listTextColor;
	
	public StyledDialog(Context context) {
		super(context, R.style.DialogThemeNoTitle);
		textColor = context.getResources().getColor(R.color.dialog_text);
		listTextColor = context.getResources().getColor(R.color.dialog_listview_text);
	}
	
	/**
	 * Fills the logo and title views found in the given layout. The layout must contain both IDs,
	 * or the cast lookups fail.
	 */
	protected final void setupTitle(View layout, int logoResourceID, String title) {
		((ImageView) layout.findViewById(R.id.OptionDialogLogo)).setImageResource(logoResourceID);
		TextView titleView = (TextView) layout.findViewById(R.id.OptionDialogTitle);
		titleView.setText(title);
		
		BytePair titleStyle = new BytePair((byte) 0, (byte) 2);
		ViewStyles.styleTextColor(titleView, titleStyle, textColor);
	}
	
	/**
	 * Buttons and edit fields use the list text color, while titles and plain text use the dialog
	 * text color.
	 */
	protected final void styleButton(Button button) {
		button.setBackgroundDrawable(DrawableFactory.createDialogButtonBackground(getContext()));
		ViewStyles.styleTextWithColor(button, BytePair.DEFAULT, (byte) 2, listTextColor);
	}
	
	protected final void styleEditText(EditText editText) {
		editText.setBackgroundDrawable(DrawableFactory.createThemedTextFieldBackground(getContext()));
		ViewStyles.styleTextWithColor(editText, BytePair.DEFAULT, (byte) 0, listTextColor);
	}
	
	protected final void styleText(TextView textView, BytePair textStyle) {
		ViewStyles.styleTextColor(textView, textStyle, textColor);
	}
		
}
