/*
 * Updates the location screen from the GpsCoordinate sent as the message object. A blank
 * coordinate text shows the localized error and disables the view-switch button; otherwise the
 * label and the formatted coordinates are shown. While the view is listening and not in display
 * mode 10, CaptureLocationRefreshRunnable is posted 100 ms later and calls startCapture again,
 * which forms a polling loop.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.os.Handler;
import android.os.Message;

import com.bridelin.movilizer.client.android.location.GpsCoordinate;
import com.bridelin.util.StringUtils;

final class CaptureLocationHandler extends Handler {

	final CaptureLocationScreenView view;
	
	CaptureLocationHandler(final CaptureLocationScreenView view)
	{
		super();
		this.view = view;
	}
	
	@Override
	public final void handleMessage(Message msg) 
	{
		view.currentLocation = (GpsCoordinate)msg.obj;
		
		if (StringUtils.isBlank(view.currentLocation.toString()))
		{
			view.latitudeText.setText("");
			view.longitudeText.setText(view.appSettings.localize("error-capture-location"));
			view.header.setSwitchViewButtonEnabled(false);
		} 
		else 
		{ 
			view.latitudeText.setText(view.appSettings.localize("label-location"));
			String coord = CaptureLocationScreenView.formatCoordinatesOf(view, view.currentLocation.getLatitude(), view.currentLocation.getLongitude());
			view.longitudeText.setText(coord);
			// Switching is re-enabled only if maps are available.
			if (view.activity.isMapsAvailable()) view.header.setSwitchViewButtonEnabled(true);
		}		
		view.invalidate();
		
		if (view.listening && view.displayMode != 10) 
		{
            try 
            {
            	// new Handler() binds to the current thread's looper; if creating or posting it
            	// throws, the exception is swallowed and no refresh is scheduled from this
            	// message.
            	Handler handler = new Handler();
            	handler.postDelayed(new CaptureLocationRefreshRunnable(this), 100);
            } 
            catch (Exception ex) 
            {
            }    
		}
		
		super.handleMessage(msg);
	}
}
