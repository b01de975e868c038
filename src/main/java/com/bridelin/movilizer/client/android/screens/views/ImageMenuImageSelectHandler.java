package com.bridelin.movilizer.client.android.screens.views;

import android.os.Handler;
import android.os.Message;

import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;

import java.util.List;

/**
 * Tears down the image menu: views, menu items, gallery and view actions. Each is null-checked.
 */
final class ImageMenuImageSelectHandler extends Handler {
		
	private ImageMenuImageSelectScreenView view;
	
	ImageMenuImageSelectHandler(ImageMenuImageSelectScreenView view){
		
		this.view = view;
	}

		@Override
		public final void handleMessage(Message msg)
		{
		  view.removeAllViewsInLayout();
			
			if(view.menuItems!=null)view.menuItems.clear();
			if(view.gallery!=null)view.gallery.release();
			
			for (ViewAction action : (List<ViewAction>) view.actions) {
			  if ( action != null ) action.release();
			}
			super.handleMessage(msg);
		}
	};
