package com.bridelin.movilizer.client.android.screens.views;

/**
 * Calls CaptureBarcodeScreenView.launchScanner on whatever thread the runnable is posted to.
 */
final class BarcodeViewRunnable implements Runnable {
	
	private CaptureBarcodeScreenView view;
	
	BarcodeViewRunnable(CaptureBarcodeScreenView view){
		
		this.view = view;
	}

	@Override
	public final void run() {
		
		CaptureBarcodeScreenView.launchScanner(view);
	}
}
