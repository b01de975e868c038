/*
 * Captures a GPS position as the answer. The constructor lays out two text lines and rebuilds the
 * stored coordinate from the record label. When the record's short value is positive, it opens the
 * location settings if GPS is off, or starts capturing. Capture runs this object on a background
 * thread: run takes a coordinate from a LocationFinder, closes the progress dialog on the UI
 * thread, closes the finder and passes the coordinate to locationHandler. The volatile idle flag
 * allows one thread at a time. refreshContent drops the handler so a late result is discarded.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.activities.GoogleMapsActivity;
import com.bridelin.movilizer.client.android.activities.callbacks.LocationCallback;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.location.GpsCoordinate;
import com.bridelin.movilizer.client.android.location.LocationFinder;
import com.bridelin.movilizer.client.android.screens.ScreenCallback;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.ProgressDialog;
import com.bridelin.movilizer.client.android.ui.complex.ComplexScreenViewToolBar;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonControl;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;
import com.bridelin.movilizer.client.android.ui.header.HeaderSwitchControl;
import com.bridelin.movilizer.client.android.ui.header.SwitchViewListener;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ShortRecord;
import com.bridelin.util.StringUtils;

/**
 * Shows a location (long/lat) and optionally, a map.
 */
public class CaptureLocationScreenView extends QuestionScreenView implements LocationCallback, ActionButtonListener,
		SwitchViewListener, Runnable {

	private final ShortRecord model;
	private Handler locationHandler;

	/**
	 * Built from the record label; a blank toString means no location. It feeds the display, the
	 * map switch and getAnswer.
	 */
	GpsCoordinate currentLocation = null;
	/**
	 * Volatile because the UI thread creates it and the location thread reads and clears it.
	 */
	private volatile LocationFinder locationProvider;
	private Thread locationThread = null;
	/**
	 * True while no location thread runs; startLocationThread sets it false and run or
	 * refreshContent set it back.
	 */
	private volatile boolean idle = true;
	TextView latitudeText;
	TextView longitudeText;
	HeaderSwitchControl header;
	private ProgressDialog waitingForGps;
	/**
	 * Taken from the record's short value; a value above 0 starts capture on its own.
	 * LocationFinder gets it in milliseconds, e.g. 30 becomes 30000.
	 */
	private short intervalSeconds;
	ViewGroup contentLayout;
	boolean listening = false;
	private ActionButtonControl footerView;
	final ScreenCallback listener;

	public CaptureLocationScreenView(View layoutInflater, ActivityHelper activityCallback, Record moveletScreenModel,
			int displayMode, ErrorListener errorListener, ScreenCallback listener) {
		super(layoutInflater, activityCallback, moveletScreenModel, displayMode, errorListener);

		this.model = (ShortRecord) moveletScreenModel;
		this.listener = listener;
		this.locationHandler = new CaptureLocationHandler(this);

		ViewGroup content;
		switch (this.displayMode) {
		case 10: {

			content = DrawableFactory.createVerticalLinearLayout(getContext());
			addView(content);
			contentLayout = content;

			header = this.addTitleBarWithSwitch(model, content,
					(Bitmap) this.questionImages.getMapIcon(false), (Bitmap) this.questionImages.getMapIcon(true),
					this);
			// The map switch stays disabled until a stored coordinate exists and maps are
			// available.
			header.setSwitchViewButtonEnabled(false);

			footerView = this.createToolBar((Bitmap) this.questionImages.getLocationIcon(false),
					(Bitmap) this.questionImages.getLocationIcon(true), this);
			footerView.setActionButtonEnabled(true);

			break;
		}
		default: {
			header = this.createHeaderBar(model);
			header.setSwitchViewImages((Bitmap) this.questionImages.getMapIcon(false),
					(Bitmap) this.questionImages.getMapIcon(true));
			header.setSwitchViewButtonEnabled(false);
			header.setSwitchViewButtonListener(this);
			contentLayout = DrawableFactory.createSimpleContentScrollView(this.layoutInflater);
			addView(contentLayout);

			content = (ViewGroup) contentLayout.findViewById(R.id.MoveletScreenContent);
			footerView = getFooterBar();
			footerView.setActionButtonImages((Bitmap) this.questionImages.getLocationIcon(false),
					(Bitmap) this.questionImages.getLocationIcon(true));
			footerView.setActionButtonListener(this);
			break;
		}
		}
		String summary = model.getLabelText();
		addQuestionText(summary, content, questionStyle);

		currentLocation = new GpsCoordinate(model.getLabel(), this.errorListener);

		latitudeText = DrawableFactory.createStandardTextView(this.layoutInflater);
		ViewStyles.styleTextDefault(latitudeText, new BytePair((byte) 1, (byte) 1), questionStyle);
		longitudeText = DrawableFactory.createStandardTextView(this.layoutInflater);
		ViewStyles.styleTextDefault(longitudeText, BytePair.DEFAULT, questionStyle);

		content.addView(latitudeText);
		content.addView(longitudeText);

		if (this.displayMode == 10) {
			content.addView((ComplexScreenViewToolBar) footerView);
		}

		// A blank coordinate string leaves both lines empty and the map switch off.
		if (!StringUtils.isBlank(currentLocation.toString())) {
			latitudeText.setText(appSettings.localize("label-location"));
			longitudeText.setText(formatCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude()));
			if (activity.isMapsAvailable()) {
				header.setSwitchViewButtonEnabled(true);
			}
		}

		this.intervalSeconds = model.getShortValue();

		if (intervalSeconds > 0) {
			// With GPS off, the user is sent to the settings; onLocationResult continues from
			// there.
			if (!isGpsEnabled()) {

				openLocationSettings();
			} else {

				createLocationProvider();
				this.startCapture();
			}
		}

	}

	private String formatCoordinates(double latitude, double longitude) {
		String coordinatesText;
		try {
			// Each value has four decimals. Commas from a locale's decimal separator become dots,
			// e.g. "48,1374:11,5755" becomes "48.1374:11.5755". If formatting throws, the raw
			// coordinate string is shown.
			coordinatesText = String.format("%.4f", latitude) + ":" + String.format("%.4f", longitude);
			coordinatesText = coordinatesText.replace(",", ".");
		} catch (Exception ex) {
			coordinatesText = currentLocation.toString();
		}
		return coordinatesText;
	}

	/**
	 * Static access to the private formatter for code that only holds the view.
	 */
	static String formatCoordinatesOf(CaptureLocationScreenView view, double latitude, double longitude) {
		return view.formatCoordinates(latitude, longitude);
	}

	private void openLocationSettings() {
		activity.startLocationSettings(this);
	}

	private void createLocationProvider() {
		// The interval is passed in milliseconds along with a true flag; each call replaces any
		// earlier finder.
		locationProvider = new LocationFinder((LocationManager) this.getContext().getSystemService(
				Context.LOCATION_SERVICE), intervalSeconds * 1000, true);
	}

	/**
	 * Does nothing unless the interval is positive; an existing finder is reused rather than
	 * recreated.
	 */
	void startCapture() {
		if (intervalSeconds > 0) {
			listening = true;
			if (locationProvider == null) {
				createLocationProvider();
			}
			startLocationThread();
		}
	}

	private boolean isGpsEnabled() {
		LocationManager locationManager = (LocationManager) activity.getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		return false;
	}

	private void startLocationThread() {

		// The idle check stops a second thread while one is running. The dialog is shown before
		// the thread starts, and run cancels it.
		if (idle) {
			waitingForGps = ProgressDialog.create(getContext(), activity.getScreenSize(),
					appSettings.localize("label-capturing"), null, null);
			idle = false;
			locationThread = new Thread(this);
			locationThread.start();
		}
	}

	@Override
	public final Object getAnswer() {
		return currentLocation.toString();
	}

	@Override
	public final void onOptionsChanged(Size sizeProvider) {
	}

	@Override
	public final void onLocationResult(boolean found) {
		// On success, a fresh finder is made. A positive interval goes through startCapture,
		// otherwise a single thread is started. On failure, the coordinate lines are replaced by
		// an error message.
		if (found) {
			createLocationProvider();
			if (this.intervalSeconds > 0) {
				this.startCapture();
			} else {
				startLocationThread();
			}
		} else {
			latitudeText.setText("");
			longitudeText.setText("\n" + appSettings.localize("error-capture-location"));
		}

	}

	@Override
	public final void refreshContent() {
		// Nulling the handler makes a running thread drop its result; exceptions from closing the
		// finder are ignored.
		idle = true;
		locationHandler = null;
		if (waitingForGps != null) {
			waitingForGps.cancel();
		}
		activity.clearRequest(3);
		if (locationProvider != null) {
			try {
				locationProvider.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void onSwitchViewClicked() {

		// Opens the map activity only when a coordinate exists, passing it as "latitude" and
		// "longitude" extras.
		if (!StringUtils.isBlank(currentLocation.toString())) {
			Intent gm = new Intent(getContext(), GoogleMapsActivity.class);
			gm.putExtra("latitude", currentLocation.getLatitude());
			gm.putExtra("longitude", currentLocation.getLongitude());
			getContext().startActivity(gm);

		}

	}

	@Override
	public final boolean isAnswerable() {
		return true;
	}

	@Override
	public final void onResume() {
	}

	@Override
	public final void onActionPressed() {

		// With GPS off, only the settings are opened. Otherwise a new finder is made and the
		// thread is started while holding this object's lock.
		if (!isGpsEnabled()) {
			openLocationSettings();

			return;
		} else {
			createLocationProvider();
			synchronized (this) {
				startLocationThread();
			}
		}

	}

	@Override
	public void run() {
		// A local copy keeps the finder this thread used, even if another call replaces the field
		// meanwhile.
		LocationFinder provider = locationProvider;
		GpsCoordinate currentLocationFix = provider.getCoordinate();
		if (waitingForGps != null) {
			// The dialog's views belong to the UI thread, so it is cancelled there.
			post(waitingForGps::cancel);
		}
		// The field is cleared only if it still holds this thread's finder, so a newer finder
		// created meanwhile is kept.
		if (locationProvider == provider) {
			locationProvider = null;
		}
		idle = true;
		try {
			if (provider != null) {
				provider.close();
			}
		} catch (Exception e) {
		}
		// The coordinate, which may be whatever getCoordinate returned, goes to the handler as the
		// message object; it is dropped if refreshContent has nulled the handler.
		Message message = new Message();
		message.obj = currentLocationFix;
		if (locationHandler != null) {
			locationHandler.sendMessage(message);
		}
	}
}
