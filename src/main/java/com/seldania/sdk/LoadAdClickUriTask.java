/*
 * Resolves an ad click URL on a background thread, then opens the result in an activity. Automatic
 * redirect handling is switched off, so findAdUri follows each 301/302 Location header itself and
 * stops at the first non-redirect status, at a non-http(s) scheme, or at a URI matching the Play
 * pattern. doInBackground turns any exception into null. onPostExecute stores a non-null result in
 * finalAdUri and calls launchAd, which can be called again later once that field is set.
 */
package com.seldania.sdk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.http.GzippingHttpClient;
import com.seldania.sdk.util.http.HttpHelper;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * This task follows redirects from the advertisement URL until it reaches an app store URI or
 * a non-redirecting response, then launches the resulting URI.
 */
public class LoadAdClickUriTask extends AsyncTask<Void, Void, String> {
	
	private final String userAgentString;
	private final EnvironmentInfo envInfo;
	private final HttpHelper httpHelper;
	public final String advertisementUrl;
	private String finalAdUri;

	private static class LoadAdClickUrlHttpHelper extends HttpHelper {
		private static final int NUM_ATTEMPTS = 20; // ~40s
		private static final int SECONDS_BETWEEN_RETRIES = 2;
		
		public LoadAdClickUrlHttpHelper() {
			super(NUM_ATTEMPTS, SECONDS_BETWEEN_RETRIES);
		}
		
		/**
		 * Statuses 200–399 count as success, so 301/302 responses reach findAdUri instead of being
		 * retried by the helper.
		 */
		@Override
		protected boolean isSuccessfulResponse(HttpResponse response) {
			int status = response.getStatusLine().getStatusCode();
			if ((HttpURLConnection.HTTP_OK <= status && status < HttpURLConnection.HTTP_BAD_REQUEST)) {
				return true;
			}
			return false;
		}
	}

	private static final Pattern GOOGLE_PLAY_PATTERN =
			Pattern.compile("(market|play).(google|android).com.*?\\?([^$]*)");
	private static final String MARKET_URI_FORMAT = "market://details?%s";
	private static final int MAX_REDIRECTS = 20;
	
	public LoadAdClickUriTask(String advertisementUrl, String userAgentString,
							  EnvironmentInfo envInfo) {
		this.advertisementUrl = advertisementUrl;
		this.userAgentString = userAgentString;
		this.envInfo = envInfo;
		this.httpHelper = new LoadAdClickUrlHttpHelper();
	}

	@Override
	protected String doInBackground(Void... voids) {
		// This local shadows the field, which is written only in onPostExecute on the UI thread.
		String finalAdUri = null;
		try {
			finalAdUri = findAdUri();
		} catch (Exception e) {
			BtLog.log(Log.ERROR, "Unable to load advertisement URL", e);
		}
		return finalAdUri;
	}

	@Override
	protected void onPostExecute(String finalAdUri) {
		if (finalAdUri == null) {
			return;
		}
		
		// The result is kept so launchAd can be invoked again without repeating the network work.
		this.finalAdUri = finalAdUri;
		
		launchAd();
	}

	/**
	 * Launches the ad.
	 * Google Play URIs are first turned into the market:// scheme; if nothing can handle that,
	 * the finalAdUri is used directly.
	 */
	public void launchAd() {
		if (finalAdUri == null) {
			BtLog.log(Log.WARN, "Cannot launch advertisement if the final URI " +
				 				"has not been found");
			return;
		}

		String targetUri = transformAdUri(finalAdUri);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri));
		PackageManager packageManager = envInfo.context.getPackageManager();
		// An empty list means no activity accepts the rewritten intent, for example when the
		// device has no market app.
		if (packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
			.isEmpty()) {
			// If we cannot handle the intent with the transformed URI, use the finalAdUri and
			// hope someone can handle it.
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalAdUri));
		}
		envInfo.activity.startActivity(i);
	}

	protected String findAdUri() throws Exception {
		String initialUri = advertisementUrl;
	
		BtLog.log(Log.DEBUG, String.format("Finding advertisement URI, initialUri=\"%s\"", initialUri));
		
		// Get the initial redirection to the advertisement URI
		HttpParams params = new BasicHttpParams();
		// Redirects are handled manually so each hop can be checked against the scheme and Play
		// pattern before it is followed.
		params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		HttpClient httpClient = new GzippingHttpClient(params);
		HttpUriRequest httpRequest = new HttpGet(initialUri);
		HttpResponse httpResponse = null;
		
		Uri currentUri = null;
		int redirects = 0;
		// A followed redirect's continue jumps to the while condition. With MAX_REDIRECTS at 20,
		// the exception is thrown only after 21 consecutive redirect responses.
		do {
			
			httpRequest.addHeader("User-Agent", userAgentString);
			httpResponse = httpHelper.executeHttpRequest(httpClient, httpRequest);
			// Make sure we close the content before making another request.
			httpResponse.getEntity().getContent().close();
			
			switch (httpResponse.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
				// Only the first Location header is used. If the header is missing, indexing
				// throws, doInBackground returns null and nothing launches.
				currentUri = Uri.parse(httpResponse.getHeaders("Location")[0].getValue());
				if (currentUri.isRelative()) {
					currentUri = Uri.parse(httpRequest.getURI().resolve(currentUri.toString()).toString());
				}
				if (("https".equals(currentUri.getScheme()) || "http".equals(currentUri.getScheme()))
					  && !GOOGLE_PLAY_PATTERN.matcher(currentUri.toString()).find()) {
					BtLog.log(Log.DEBUG, String.format("Following redirect, uri=\"%s\"", currentUri));
					httpRequest = new HttpGet(currentUri.toString());
					continue;
				}
				BtLog.log(Log.DEBUG, String.format("Found redirect to an appstore. Returning, uri=\"%s\"",
					  currentUri));
				return currentUri.toString();
			default:
				// No redirect at all means the initial URI is the final one
				return currentUri == null ? initialUri : currentUri.toString();
			}
		} while(++redirects <= MAX_REDIRECTS);
		// doInBackground catches this exception, so the task yields null.
		throw new RedirectException(String.format("Maximum redirects (%d) exceeded", MAX_REDIRECTS));
	}

	private String transformAdUri(String adUri) {
		Matcher matcher = GOOGLE_PLAY_PATTERN.matcher(adUri);
		// A URI that doesn't match is launched unchanged.
		if (!matcher.find()) {
			return adUri;
		}

		String query = matcher.group(3);
		return String.format(MARKET_URI_FORMAT, query);
	}

}
