/*
 * Posted by CaptureLocationHandler with a 100 ms delay; when run, it restarts capture through that
 * handler's view.
 */
package com.bridelin.movilizer.client.android.screens.views;

final class CaptureLocationRefreshRunnable implements Runnable {
 
  private CaptureLocationHandler handler;

  CaptureLocationRefreshRunnable(CaptureLocationHandler handler){
		this.handler   = handler;
	}

  @Override
	public final void run() {
    handler.view.startCapture();
	}
}
