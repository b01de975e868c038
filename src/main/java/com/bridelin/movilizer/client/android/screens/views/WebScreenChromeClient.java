/*
 * Dismisses the web screen's loading dialog once page progress reaches 100; the parameter named
 * view shadows the field, hence this.view.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebScreenChromeClient extends WebChromeClient {

	private WebScreenView view;
	
	WebScreenChromeClient(WebScreenView view)
	{
		this.view = view;
	}
	
	@Override
    public final void onProgressChanged(WebView view, int progress) 
    {
		if ( this.view.dialog != null )
		{
			if ( progress == 100 ) 
			{
				this.view.dialog.dismiss();
			}
		}
	}
}
