/*
 * Renders a captured image on the handler's thread. The file path and rotate flag come from the
 * message bundle, and CaptureImageScreenView.processCapturedImage loads the file into imageData.
 * The result is decoded to a bitmap scaled to the size provider's width and handed to
 * deliverResult. A message without data skips all of this but still reaches the base handler.
 */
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
			if ( msg != null && msg.getData() != null )
			{
				Bundle data = msg.getData();
				String path = data.getString("imageDataFilePath");
				// Bundle.getBoolean yields false when the key is absent, so a message without this
				// flag means no rotation.
				boolean rotate = data.getBoolean("rotate");

				CaptureImageScreenView.processCapturedImage(view, path, rotate);
				
				// processCapturedImage is expected to fill imageData. If it stays null, the error text is
				// shown and the image is hidden, keeping its space.
				if (view.imageData != null) { 
						
					 BitmapResult result = BitmapLoader.decodeScaled(view.imageData, 0, view.sizeProvider.getWidth());
				  CaptureImageScreenView.deliverResult(view, result);
				}
				else
				{
				  view.statusText.setText(view.appSettings.localize("error-image-render"));
				  view.statusText.setVisibility(View.VISIBLE);
				  view.imageView.setVisibility(View.INVISIBLE);
				}
			  // Invalidated in both outcomes so the layout redraws with either the image or the
			  // error text.
			  view.contentLayout.invalidate();
			}
		  super.handleMessage(msg);
		}
	};
