/*
 * Shows a web question screen for the URL held in the record's first string. The constructor
 * rewrites remote documents to an online viewer and local paths below mnt/, then validates the
 * result with UriTools.encodeUrl. YouTube URLs, existing local videos and local PDFs get a
 * tappable description and link, and outside display mode 10 they open at once through openOrLoad.
 * That method hands media to another app by intent, or loads any other page in an embedded WebView
 * with a progress dialog, which the chrome client, view client and cancel callback then manage.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.connection.http.UriTools;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.ProgressDialog;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.IndexedValues;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.util.StringUtils;

import java.io.File;

public class WebScreenView extends QuestionScreenView implements DialogInterface.OnCancelListener, View.OnClickListener
{
	/**
	 * Created only by the page-loading branch of openOrLoad; the cancel and error callbacks act
	 * only once it is set.
	 */
	WebView                     webView; 
	
	ProgressDialog              dialog;
	
	final String                tag                     = WebScreenView.class.getSimpleName();
	
    final IndexedValues         screenData;
    
    /**
     * 6 dp in pixels for the current density, used as bottom padding of text views and as right
     * padding in mode 10.
     */
    final int                   padding;
    
    ViewGroup                   container;
    
    private TextView            messageView, linkView;
    
    /**
     * url is the working address after the rewrites below; resolvedUrl is its encoded form, which
     * the WebView loads, and when it is blank openOrLoad does nothing.
     */
    private String              url, resolvedUrl;
	
    
	public WebScreenView(View rootView, ActivityHelper helper, Record record, int displayMode, ErrorListener errorListener) 
	{
		super(rootView, helper, record, displayMode, errorListener);
		screenData = (IndexedValues)record;
		
        padding = (int)DensityUtils.dpToPx(6.0F, getContext());

        // Mode 10 builds no header bar; showMediaLink, openOrLoad and the error client add the
        // title inside the container instead.
        switch(this.displayMode)
        {
          default:
            createHeaderBar(screenData);
            container = DrawableFactory.createSimpleContentLayout(layoutInflater);
            addView(container);   	        
        	break;
         case 10:
        	 container = DrawableFactory.createVerticalLinearLayout(getContext());
        	 container.setPadding(0, 0, padding, 0);
        	 addView(container);
        	 break; 
        }  
        
        url = screenData.getStringAt(0);
        if (url == null) url = "";
        
        boolean useUrl = false;
        if ( !StringUtils.isBlank(url) )
        {
        	if ( url.startsWith("http://") || url.startsWith("https://") )
        	{
        		useUrl = true;
        	}
        }
        
        boolean isDocument = false;
        if ( useUrl )
        {
	        // Only the last characters are compared, case-sensitively: a URL ending in .pdf
	        // matches, one ending in .PDF does not.
	        if ( url.endsWith("pdf") || url.endsWith("ppt") || url.endsWith("doc") || url.endsWith("docx") )
	        {
	        	isDocument = true;
	        }
        }
	        
		// remote documents are opened through the online document viewer
		if ( isDocument )
		{
			url = "https://docs.google.com/viewer?url=" + Uri.encode(url);
		}
		else if ( isLocalFileUrl() )
		{
			// local files are addressed below mnt/
			StringBuffer sb = new StringBuffer();
			sb.append("file://").append("mnt/").append(url.substring(7, url.length()));
			url = sb.toString();
		}
        
        // check supported url
    	boolean validUrl = false;
    	// Any exception or empty result from encodeUrl marks the URL invalid.
    	try {
    		resolvedUrl = UriTools.encodeUrl(url);
			if ( !StringUtils.isBlank(resolvedUrl) ) validUrl = true;
		} catch (Exception e1) {
		}
    	
    	// YouTube is tested first, so a URL containing youtube is handled that way even if it ends
    	// in mp4 or pdf. In mode 10 only the link is shown and opening waits for a tap.
    	if ( validUrl && isYoutubeUrl() )
    	{
    		showMediaLink("Youtube", true);
    		if ( this.displayMode == 10 ) return;
    	}
    	else if ( validUrl && isVideoUrl() )
    	{
    		// Only an existing local file reaches playback here; a remote mp4 or 3gp URL, or a
    		// missing local file, gets the non-clickable not-found text and returns.
    		if ( isLocalFileUrl() && localFileExists() )
    		{
    			showMediaLink("Video", true);
    			if ( this.displayMode == 10 ) return;
    		}
    		else
    		{
    			showMediaLink("The provided link is pointing to a file that does not exist.", false);
    			return;
    		}
    	}
    	else if ( validUrl && isLocalPdfUrl() )
    	{
    		if ( localFileExists() )
    		{
    			showMediaLink("PDF", true);
    			if ( this.displayMode == 10 ) return;
    		}
    		else
    		{
    			showMediaLink("The provided link is pointing to a file that does not exist.", false);
    			return;    			
    		}
    	}
    	else if ( !validUrl )
    	{
    		// The link stays clickable, but a tap does nothing, because resolvedUrl is null or
    		// blank and openOrLoad checks it.
    		showMediaLink( this.appSettings.localize("validation-error-url"), true);
    		return;
    	}

        // Reached for valid URLs of other kinds in every mode, and for the media cases above
        // outside mode 10.
        openOrLoad();
	}

	/**
	 * Adds the message only when messageView is still null; once it exists, later calls change
	 * nothing, even after the container was cleared.
	 */
	private void showMessage(String message)
	{
		if ( this.messageView == null )
		{
			this.messageView = new TextView(getContext());
			this.messageView.setText(message);
			ViewStyles.styleTextDefault(this.messageView, new BytePair((byte) 1, (byte) 1), this.questionStyle);
			this.container.addView(this.messageView);
		}
	}
	
	/**
	 * Clears the container and shows a description plus an underlined copy of the URL; with
	 * enableClick, a tap on the link goes to onClick and reruns openOrLoad.
	 */
	private void showMediaLink(String desc, boolean enableClick)
	{
        container.removeAllViews();
        if (displayMode==10)addTitleBar(screenData,container);
        
        TextView descView = DrawableFactory.createStandardTextView(layoutInflater);
        ViewStyles.styleTextDefault(descView,new BytePair((byte) 1, (byte) 1), questionStyle);
        descView.setPadding(0, 0, 0, padding);
        descView.setText(desc);
        container.addView(descView);
        
        SpannableString content;
        if ( isLocalFileUrl() )
        {
        	// Removes the mnt/ that the constructor inserted, so the path is displayed as given.
        	String tmpUrl = this.url.replace("file://mnt/", "file://");
        	content = new SpannableString(tmpUrl);
        }
        else
        {
        	content = new SpannableString(this.url);
        }
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        
        this.linkView = DrawableFactory.createStandardTextView(layoutInflater);
        ViewStyles.styleTextDefault(this.linkView,new BytePair((byte) 0, (byte) 1), questionStyle);
        this.linkView.setPadding(0, 0, 0, padding);
        this.linkView.setText(content);
        if ( enableClick ) this.linkView.setOnClickListener(this);
        container.addView(this.linkView);
	}
	
	private boolean isYoutubeUrl()
	{
		return this.url.contains("youtube");
	}
	
	private boolean isVideoUrl()
	{
		return (!StringUtils.isBlank(this.url) && (isMp4Url() || is3gpUrl()));
	}
	
	private boolean isMp4Url()
	{
		if ( !StringUtils.isBlank(this.url) && this.url.endsWith("mp4") ) return true;
		return false;
	}
	
	private boolean is3gpUrl()
	{
		if ( !StringUtils.isBlank(this.url) && this.url.endsWith("3gp") ) return true;
		return false;
	}
	
	private boolean isLocalFileUrl()
	{
		if ( !StringUtils.isBlank(this.url) && this.url.startsWith("file://") ) return true;
		return false;
	}
	
	private boolean isLocalPdfUrl()
	{
		if ( !StringUtils.isBlank(this.url) && this.url.startsWith("file://") )
		{
			if ( this.url.endsWith("pdf") )
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean localFileExists()
	{
		boolean exists = false;
		
		if ( this.url.startsWith("file://") )
		{
			String filePath = this.url.substring(7, this.url.length());
			System.out.println("filePath: " + filePath);
			File file = new File(filePath);
			exists = file.exists();
		}
		
		return exists;
	}
	
	/**
	 * Runs from the constructor and again on each link tap. Media URLs go to another app by
	 * intent, with a fallback message when no app handles them; every other URL gets a fresh
	 * dialog and WebView.
	 */
	private void openOrLoad()
	{
		if ( !StringUtils.isBlank(this.resolvedUrl) )
    	{
        	if ( isYoutubeUrl() )
        	{
        		Intent nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
        		try 
        		{
        			activity.getActivity().startActivity(nextIntent);
        		}
        		catch (ActivityNotFoundException e)
        		{
        			showMessage("The current media format is not supported on your device, please download and install the Youtube app.");
				}
        	}
        	else if ( isVideoUrl() )
        	{
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		// mp4 is tested before 3gp, and the MIME type lets the system choose an app that
        		// plays that video type.
        		if ( isMp4Url() )
        		{
        			intent.setDataAndType(Uri.parse(this.url), "video/mp4");
        		}
        		else if ( is3gpUrl() )
        		{
        			intent.setDataAndType(Uri.parse(this.url), "video/3gp");
        		}
        		
        		try 
        		{
        			activity.getActivity().startActivity(intent);
        		}
        		catch (ActivityNotFoundException e)
        		{
        			showMessage("The current media format is not supported on your device, please download and install a suitable app to play videos.");
				}      		
        	}
        	else if ( isLocalPdfUrl() )
        	{
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
        		
        		try 
        		{
        			activity.getActivity().startActivity(intent);
        		}
        		catch (ActivityNotFoundException e)
        		{
        			showMessage("The current media format is not supported on your device, please download and install a suitable PDFViewer app.");
				}  
        	}
        	else
        	{
                // This view is the cancel listener, so cancelling the dialog calls onCancel.
                dialog = ProgressDialog.create(getContext(), activity.getScreenSize(), appSettings.localize("webview-loading-page") + " ... " + "\n" + this.url, appSettings.localize("command-cancel"), this);
                
                container.removeAllViews();
                
                webView = new WebView(getContext()); 
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                webView.setLayoutParams(layoutParams);
                
                // The container was cleared just before, so in mode 10 the title bar sits above
                // the WebView added below.
                if (displayMode==10) addTitleBar(screenData,container);
                
                webView.setWebChromeClient( new WebScreenChromeClient(this));

                WebViewClient webViewClient = new WebScreenViewClient(this);
                webView.setWebViewClient(webViewClient);
                container.addView(webView);

                WebSettings webSettings = webView.getSettings();
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setPluginsEnabled(true);
                webSettings.setAllowFileAccess(isLocalFileUrl());
                
                webView.loadUrl(this.resolvedUrl);
        	}
    	}
	}

	/**
	 * The screen only displays content and gives no answer, although isAnswerable reports true.
	 */
	@Override
	public final Object getAnswer() 
	{
		return null;
	}

	@Override
	public final void onOptionsChanged(Size containerSize) 
	{
		// do nothing
	}
	
	@Override
	public final void refreshContent()
	{
		if ( this.dialog != null && this.dialog.isShowing() ) {
		  this.dialog.dismiss();
		}
	}

	@Override
	public final boolean isAnswerable()
	{
		return true;
	}
	
	@Override
	public final void onResume() {
		
	}

	/**
	 * Acts only once a WebView exists: it stops loading and shows the canceled text with a
	 * clickable link, so a tap runs openOrLoad again with a new WebView.
	 */
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		if (DebugFlags.enabled)Log.d(tag, "onCancel Dialog ... webView.stopLoading");
		
		if ( this.webView != null )
		{
			this.webView.stopLoading();
			showMediaLink(this.appSettings.localize("webview-canceled-loading"), true);
		}
	}

	@Override
	public void onClick(View v) 
	{
		// Only the current link view triggers loading, and showMediaLink replaces that view on
		// every call.
		if ( v != null && v.equals(this.linkView) )
		{
			openOrLoad();
		}
	}
}
