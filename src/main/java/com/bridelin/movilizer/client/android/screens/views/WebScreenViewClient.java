/*
 * Replaces the web screen's content with an error report when the WebView fails to load a page.
 * The error description is styled like a media link's description, and the failing URL is styled
 * like the link below it. It works through WebScreenView's package-visible fields.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.data.BytePair;

final class WebScreenViewClient extends WebViewClient {

	private WebScreenView screenView;
	
	WebScreenViewClient(WebScreenView view)
	{
		super();
		screenView = view;
	}
	
	@Override
    public final void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {

        if (DebugFlags.enabled) Log.d(screenView.tag, "ReceivedError: " + errorCode + " desc: " + description +
				" failedUrl: " + failingUrl);
        
        // webView is set only by the page-loading branch of openOrLoad; before that, the
        // container's media link or message is left untouched.
        if ( screenView.webView != null )
        {
        	screenView.container.removeAllViews();
            // Mode 10 has no header bar, so the title goes back into the cleared container first,
            // above the two error texts.
            if (screenView.displayMode==10) screenView.addTitleBar(screenView.screenData,screenView.container);

            TextView errorView = DrawableFactory.createStandardTextView(screenView.layoutInflater);
            ViewStyles.styleTextDefault(errorView,new BytePair((byte) 1, (byte) 1), screenView.questionStyle);
            errorView.setPadding(0, 0, 0, screenView.padding);
            errorView.setText(description);

            TextView textView = DrawableFactory.createStandardTextView(screenView.layoutInflater);
            ViewStyles.styleTextDefault(textView,new BytePair((byte) 0, (byte) 1), screenView.questionStyle);
            textView.setPadding(0, 0, 0, screenView.padding);
            textView.setText(failingUrl);

            // The description is added before the URL, so the error text appears above the failing
            // address.
            screenView.container.addView(errorView);
            screenView.container.addView(textView);
        }
	}
}
