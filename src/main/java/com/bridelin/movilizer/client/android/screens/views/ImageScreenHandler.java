/*
 * Tears down the image screen when a message arrives. It removes the content view's children
 * without a layout pass, then releases each non-null view action, and the cast assumes viewActions
 * holds only ViewAction entries.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.os.Handler;
import android.os.Message;

import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;

import java.util.List;

final class ImageScreenHandler extends Handler {
	
	private ImageScreenView view;
	
	ImageScreenHandler(ImageScreenView view){
		
		this.view = view;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		view.contentView.removeAllViewsInLayout();
		for (ViewAction action : (List<ViewAction>) view.viewActions) {
			if ( action != null ) {
			  action.release();
			}
		}
		 
		super.handleMessage(msg);
	}
};
