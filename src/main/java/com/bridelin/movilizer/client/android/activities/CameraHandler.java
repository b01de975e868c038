/*
 * Routes the camera screen's UI messages and works directly on CameraActivity's fields. An options
 * timeout closes the options. An autofocus message triggers a capture whose result is posted back
 * as an image_data message. That message stores the image string, rotation flag and file name on
 * the activity and resets the viewfinder. On success it returns them as the activity result and
 * finishes.
 */
package com.bridelin.movilizer.client.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bridelin.movilizer.client.android.media.camera.CameraManager;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.orientation.Orientation;

final class CameraHandler extends Handler {

	private CameraActivity cameraActivity;

	CameraHandler(final CameraActivity cameraActivity) {
		super();

		this.cameraActivity = cameraActivity;
	}

	@Override
	public final void handleMessage(final Message msg) {

		if (msg.what == R.id.camera_options_timeout) {
			cameraActivity.closeOptions();
		} else if (msg.what == R.id.auto_focus) {

			final CameraManager previewer;

			previewer = CameraManager.getInstance();

			// The capture result goes to the activity's uiHandler with what = R.id.image_data, the
			// case handled in the branch below.
			previewer.takePicture(cameraActivity.uiHandler, R.id.image_data);

		} else if (msg.what == R.id.image_data) {
			final Bundle data;
			final Intent intent;

			data = msg.getData();
			cameraActivity.imageData = data.getString("ImageDataID");
			// Portrait orientation at delivery time marks the image for rotation by the receiver.
			cameraActivity.imageRotated = cameraActivity.orientation.equals(Orientation.PORTRAIT)? true : false;
			cameraActivity.imageFileName = data.getString("ImageDataFileName");

			// The assignment clears captureInProgress and passes the same false to the viewfinder
			// in one step.
			cameraActivity.viewfinder.setCapturing(cameraActivity.captureInProgress = false);

			cameraActivity.viewfinder.setCaptureMode(false);
			cameraActivity.viewfinder.invalidate();

			// On an error flag or null data nothing is returned, and the activity stays open with
			// capture mode already reset.
			if ((!data.getBoolean("ImageDataError", false)) && (cameraActivity.imageData != null)) {


				intent = new Intent();
				
				intent.putExtra("imageData", cameraActivity.imageData);
				intent.putExtra("rotate", cameraActivity.imageRotated);
				intent.putExtra("imageFileName", cameraActivity.imageFileName);

				cameraActivity.setResult(Activity.RESULT_OK, intent);
				cameraActivity.finish();
			}
		}
	}
}
