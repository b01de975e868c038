package com.bridelin.movilizer.client.android.screens.views;

import android.os.Handler;
import android.os.Message;

import com.bridelin.movilizer.client.android.location.GpsCoordinate;
import com.bridelin.util.StringUtils;

/**
 * Shows each location update and, with auto refresh on, schedules the next poll.
 */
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
		// msg.obj must be a non-null GpsCoordinate, or this cast or the next line fails.
		view.location = (GpsCoordinate)msg.obj;
		
		// An empty string form means no fix: an error text is shown and view switching is
		// disabled.
		if (StringUtils.isEmpty(view.location.toString()))
		{
			view.labelView.setText("");
			view.locationView.setText(view.resources.getString("error-capture-location"));
			view.controls.setSwitchViewButtonEnabled(false);
		} 
		else 
		{ 
			view.labelView.setText(view.resources.getString("label-location"));
			String coord = view.formatLocation(view.location.getLatitude(), view.location.getLongitude());
			view.locationView.setText(coord);
			// Switching is re-enabled only if the app allows it.
			if (view.app.isSwitchViewAllowed()) view.controls.setSwitchViewButtonEnabled(true);
		}		
		view.rootView.invalidate();
		
		if (view.autoRefresh && view.displayMode != 10) 
		{
            try 
            {
            	// The new Handler binds to the calling thread's looper. The refresh runs after 100
            	// ms, never in mode 10, and errors while posting are ignored.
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
