/*
 * Shows a map centred on the latitude and longitude passed as intent extras, at zoom 17, with one
 * position marker overlay. Four image buttons switch between satellite and normal tiles, toggle
 * the traffic layer, or animate back to the target. The built-in zoom buttons are routed through
 * onZoom to the map controller.
 */
package com.bridelin.movilizer.client.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomButtonsController.OnZoomListener;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.map.PositionOverlay;

import java.util.List;

public class GoogleMapsActivity extends MapActivity implements OnClickListener, OnZoomListener {

	private MapView mapView;
	private GeoPoint target;
	private MapController mapController;

	private PositionOverlay locationOverlay;

	private LinearLayout buttonBar;
	private ImageView hybridButton;
	private ImageView satelliteButton;
	private ImageView normalButton;
	private ImageView locationButton;

	private boolean paused;

	/**
	 * MapActivity requires this; false reports that no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	public void onClick(final View src) {
		if (src.equals(satelliteButton)) {
			mapView.setSatellite(true);
			mapView.invalidate();
		} else if (src.equals(normalButton)) {
			mapView.setSatellite(false);
			mapView.invalidate();
		} else if (src.equals(hybridButton)) {
			// The hybrid button toggles the traffic layer on each press rather than changing the
			// tile mode.
			mapView.setTraffic(!mapView.isTraffic());
			mapView.invalidate();
		} else if (src.equals(locationButton)) {
			// Pans back to the point set in onCreate after the user has dragged the map.
			mapController.animateTo(target);
		}
	}

	public void onVisibilityChanged(final boolean visible) {
	}

	/**
	 * Registering this listener replaces the zoom buttons' default action, so each press steps one
	 * level through the controller.
	 */
	public void onZoom(final boolean zoomIn) {
		if (zoomIn) {
			mapController.zoomIn();
		} else {
			mapController.zoomOut();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		final double latitude;
		final double longitude;

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.googlemaps_activity);

		final Bundle extras = getIntent().getExtras();

		// Bundle.getDouble returns 0.0 for a missing key, which would centre the map on 0,0.
		latitude = extras.getDouble("latitude");
		longitude = extras.getDouble("longitude");

		buttonBar = (LinearLayout) findViewById(R.id.ButtonBar);
		buttonBar.setBackgroundColor(getResources().getColor(R.color.transparent));
		hybridButton = (ImageView) findViewById(R.id.HybridButton);
		satelliteButton = (ImageView) findViewById(R.id.SatelliteButton);
		normalButton = (ImageView) findViewById(R.id.NormalButton);
		locationButton = (ImageView) findViewById(R.id.LocationButton);

		hybridButton.setOnClickListener(this);
		satelliteButton.setOnClickListener(this);
		normalButton.setOnClickListener(this);
		locationButton.setOnClickListener(this);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		mapView.setStreetView(false);
		mapView.getZoomButtonsController().setOnZoomListener(this);

		// GeoPoint takes microdegrees; 48.137154 becomes 48137154, and the cast truncates toward
		// zero.
		target = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		mapController = mapView.getController();
		mapController.animateTo(target);
		mapController.setZoom(17);

		locationOverlay = new PositionOverlay(latitude, longitude);
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Clearing first leaves the position marker as the only overlay.
		mapOverlays.clear();
		mapOverlays.add(locationOverlay);
		mapView.invalidate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set here and cleared in onResume.
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (paused) {
			paused = false;
		}
	}
}
