/*
 * Rebuilds an absolute URL from its parts so that query values are percent-encoded consistently
 * before HttpConnection opens it. Android's Uri parses the URL; scheme, host, port, the encoded
 * path and the decoded fragment are copied back unchanged. Each query value is decoded by Uri and
 * re-encoded as UTF-8 with spaces as %20. getQueryKeys supplies the parameter names in first-seen
 * order, and encodeUrl writes every value of each name in turn.
 */
package com.bridelin.movilizer.client.android.connection.http;

import android.net.Uri;
import android.util.Log;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class UriTools {
	
	public static final String encodeUrl(final String url) throws UnsupportedEncodingException, MalformedURLException, Exception {
		if(StringUtils.isBlank(url)) {
			throw new MalformedURLException("Url is null or empty");
		}
		if(DebugFlags.enabled) {
			Log.d("UriTools", "--------------------------");
			Log.d("UriTools", "encodeURL(): " + url);
		}
		final StringBuffer encodedURL = new StringBuffer();
		final Uri uri = Uri.parse(url).buildUpon().build();
		
		final String protocol = uri.getScheme();
		final String host = uri.getHost();
		final int port = uri.getPort();
		final String path = uri.getEncodedPath();
		final String query = uri.getQuery();
		final String fragment = uri.getFragment();
		
		if(DebugFlags.enabled) {
			Log.d("UriTools", "protocol (URI): " + protocol);
			Log.d("UriTools", "host (URI): " + host);
			Log.d("UriTools", "port (URI): " + port);
			Log.d("UriTools", "path (URI): " + path);
			Log.d("UriTools", "query (URI): " + query);
			Log.d("UriTools", "fragment (URI): " + fragment);
		}

		if(StringUtils.isBlank(protocol)){
			throw new MalformedURLException("Url specifies no protocol: " + url.toString());
		}else{
			if(StringUtils.isBlank(host)){
				throw new MalformedURLException("Url specifies no host: " + url.toString());
			}else{
				encodedURL.append(protocol + "://"); // do not encode
				encodedURL.append(host); // do not encode
				// getPort returns -1 when the URL names no port, and then no :port part is
				// written.
				if(port != -1){
					encodedURL.append(":" + port); // do not encode
				}
				if(!StringUtils.isBlank(path)){
					encodedURL.append(path); // do not encode
				}

				// handling query-string
				if(!StringUtils.isBlank(query)){
					encodedURL.append("?");

					final Set<String> queryParamNames = getQueryKeys(uri);
					// count only decides whether an & goes before the pair, so the first pair
					// follows ? directly.
					int count = 0;

					for(String paramName : queryParamNames) {

						if(!StringUtils.isBlank(paramName)){
							final List<String> paramList = uri.getQueryParameters(paramName);
							for(String paramValue : paramList) {
								if(DebugFlags.enabled) {
									Log.d("UriTools", "paramName: " + paramName);
									Log.d("UriTools", "paramValue: " + paramValue);
								}
								try {
									// URLEncoder writes a space as +, and replacing + with %20
									// gives the same result as percent-encoding. A literal + in a
									// value is already %2B at this point, so the replace does not
									// touch it.
									final String paramValueEncoded = URLEncoder.encode(paramValue, "UTF-8").replace("+", "%20");

									if(DebugFlags.enabled) {
										Log.d("UriTools", "paramValue(encoded): " + paramValueEncoded);
									}
									if(count == 0){
										encodedURL.append(paramName + "=" + paramValueEncoded);
									}else{
										encodedURL.append("&" + paramName + "=" + paramValueEncoded);
									}
									count++;
									
								} catch (UnsupportedEncodingException e) {
									throw e;
								}
							}

						}else{
							// An empty name, as in "?=v" or a leading "&", aborts the whole
							// encoding.
							throw new MalformedURLException("ParameterName of url is empty");
						}
					}

				}

				// handling fragment
				if(!StringUtils.isBlank(fragment)){
					encodedURL.append("#" + fragment); // do not encode
				}
			}
		}
		if(DebugFlags.enabled) {
			Log.d("UriTools", "encodedURLToString (URI): " + encodedURL.toString());
		}
		return encodedURL.toString();
	}

	/**
	 * Splits the raw encoded query on &, takes from each segment the text before its first = (or
	 * the whole segment) and decodes it. For "a=1&b&c=3" the names are a, b and c. A trailing &
	 * adds nothing, but a leading or doubled & yields an empty name. The LinkedHashSet drops
	 * repeated names and keeps the order in which they first appear.
	 */
	private static Set getQueryKeys(Uri uri) {
		if (uri.isOpaque()) {
			throw new UnsupportedOperationException("This isn't a hierarchical URI.");
		}
		
		String query = uri.getEncodedQuery();
		if (query == null) {
			return Collections.emptySet();
		}
		
		Set names = new LinkedHashSet();
		int start = 0;
		do {
			int next = query.indexOf('&', start);
			int end = (next == -1) ? query.length() : next;
			int separator = query.indexOf('=', start);
			// An = beyond this segment's end belongs to a later pair, so the name then runs to the
			// segment end.
			if ((separator > end) || (separator == -1)) {
				separator = end;
			}
			String name = query.substring(start, separator);
			names.add(Uri.decode(name));
			start = end + 1;
		} while (start < query.length());
		
		return Collections.unmodifiableSet(names);
	}

}
