package com.bridelin.movilizer.client.android.screens.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapResult;

final class CaptureImageRenderHandler extends Handler {
		
		private CaptureImageScreenView view;
		
		CaptureImageRenderHandler(CaptureImageScreenView view){
			
			this.view = view;
		}
		
		@Override
		public final void handleMessage(Message msg)
		{
			// Messages without data are ignored. The bundle carries "imageDataFilePath" and
			// "rotate", and a missing "rotate" reads as false.
			if ( msg != null && msg.getData() != null )
			{
				Bundle data = msg.getData();
				String path = data.getString("imageDataFilePath");
				boolean rotate = data.getBoolean("rotate");

				view.loadImage(path, rotate);
				
				// loadImage is expected to fill imageBytes. If it stays null, the error text is
				// shown and the image is hidden, keeping its space.
				if (view.imageBytes != null) { 
						
					 BitmapResult result = BitmapLoader.decodeScaled(view.imageBytes, 0, view.sizeProvider.getSize());
				  view.showImage(result);
				}
				else
				{
				  view.errorText.setText(view.resources.getString("error-image-render"));
				  view.errorText.setVisibility(View.VISIBLE);
				  view.imageView.setVisibility(View.INVISIBLE);
				}
			  view.layout.invalidate();
			}
		  super.handleMessage(msg);
		}
	};
