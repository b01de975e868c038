package com.bridelin.movilizer.client.android.screens.views;

import android.os.Handler;
import android.os.Message;

import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;

import java.util.List;

/**
 * Tears down the image menu: views, menu items, the bitmaps of both mode views and view actions. Each is null-checked.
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
			
			if(view.items!=null)view.items.clear();
			if(view.basicModeView!=null)view.basicModeView.recycleBitmaps();
			if(view.previewModeView!=null)view.previewModeView.recycleBitmaps();
			
			for (ViewAction action : (List<ViewAction>) view.viewActions) {
			  if ( action != null ) action.release();
			}
			super.handleMessage(msg);
		}
	};
