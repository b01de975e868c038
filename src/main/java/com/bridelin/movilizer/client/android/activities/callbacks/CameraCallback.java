/*
 * Receives the camera activity's picture, or its cancel result with an error flag.
 */
package com.bridelin.movilizer.client.android.activities.callbacks;

public interface CameraCallback {
	public void onPictureTaken(String base64ImageData,String imageFileName,boolean rotate);
	
	public void onCameraResult(boolean error);
}
