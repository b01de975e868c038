/*
 * Shows a toast at the centre of the screen, using a view inflated from a custom layout that holds
 * the given text. The private constructor builds and attaches that view, and the static
 * showMessage sets the duration and gravity and then shows the toast in one call.
 */
package com.bridelin.movilizer.client.android.ui.commons;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class CustomToast extends Toast {
	
	private CustomToast(Context context, String text) {
		super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(com.bridelin.movilizer.client.android.demo.app.R.layout.custom_toast_layout, null);
        TextView textView = (TextView) view.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.CustomToastText);
        textView.setText(text);
        setView(view);
	}
	
	public static void showMessage(Context context, String text, int duration) {
		 
        CustomToast toast = new CustomToast(context, text);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
}
