/*
 * Clears the capture image screen when a message arrives. It removes the content layout's children
 * without requesting a layout pass, then releases each view action in the images list before the
 * base handler runs.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.os.Handler;
import android.os.Message;

import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;

import java.util.List;

final class CaptureImageLayoutHandler extends Handler {
		
		private CaptureImageScreenView view;
		
		CaptureImageLayoutHandler(CaptureImageScreenView view){
			
			this.view = view;
		}
		
		@Override
		public final void handleMessage(Message msg)
		{
		  view.contentLayout.removeAllViewsInLayout();
			
			// The cast assumes images holds only ViewAction entries. Null entries are skipped.
			for (ViewAction action : (List<ViewAction>) view.images) {
				if ( action != null )  {
				  action.release();
				}
			}
		  super.handleMessage(msg);
		}
	};
