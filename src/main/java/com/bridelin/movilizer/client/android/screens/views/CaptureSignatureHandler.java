package com.bridelin.movilizer.client.android.screens.views;

import android.os.Handler;
import android.os.Message;

import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;

/**
 * Tears down the signature screen: clears its views without a layout pass, then releases every
 * view action and the bitmaps of the drawing view.
 */
final class CaptureSignatureHandler extends Handler {
	
	private CaptureSignatureScreenView view;
		
	CaptureSignatureHandler(CaptureSignatureScreenView view){
		
		this.view = view;
	}
		
	@Override
	public final void handleMessage(Message msg)
		{
		  view.removeAllViewsInLayout();
			for (ViewAction action : view.images) {
			  if ( action != null ) action.release();
			}
			if(view.signatureView!=null)view.signatureView.recycleBitmaps();
			super.handleMessage(msg);
		}
	};
