package com.bridelin.movilizer.client.android.activities.callbacks;

public interface ScanCallback {
	/**
	 * onScanText receives null when the scan is cancelled (result code 0 in ActivityHelper).
	 */
	public void onScanText(String text);
	
	/**
	 * Delivers a scan result together with the bytes of the stored barcode image.
	 * @param text the scanned text
	 * @param format the barcode format
	 * @param imageData the bytes of the stored barcode image
	 */
	public void onScanImage(String text,String format,byte[] imageData);
}
