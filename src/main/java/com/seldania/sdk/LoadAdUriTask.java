package com.seldania.sdk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.seldania.sdk.util.BtLog;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class LoadAdUriTask extends AsyncTask<Void, Void, String> {
	private static final String MARKET_DOMAIN = "market.android.com";
	private static final String MARKET_URL_FORMAT = "market://details?id=%s";
	private static final Pattern MARKET_ID_CAPTURE_PATTERN = Pattern.compile("market\\.android\\.com.*\\bid=([^$&]+)");
	private static final int MAX_REDIRECTS = 20;
	private final String userAgentString;
	public final String advertisementUrl;
	private final HttpHelper httpHelper;
	private final EnvironmentInfo envInfo;

	/**
	 * Set only by onPostExecute, so launchAd does nothing before a background run has succeeded.
	 */
	private String finalAdUri;
	
	public LoadAdUriTask(String advertUri, String userAgentString, EnvironmentInfo envInfo) {
		this.advertisementUrl = advertUri;
		this.userAgentString =  userAgentString;
		this.envInfo = envInfo;
		// This helper counts 3xx responses as success, so each redirect reaches findAdUri instead
		// of being retried.
		this.httpHelper = new LoadAdUrlHttpHelper();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			// Any failure, including retries running out, becomes null, and onPostExecute then
			// launches nothing.
			return findAdUri();
		} catch (Exception e) {
			BtLog.log(Log.ERROR, "Unable to load advertisement URL", e);
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Null means the chain failed, and nothing is launched.
		if (result == null) return;
		// Kept in the field so launchAd can be called again later without another lookup.
		finalAdUri = result;
		launchAd();
	}
	
	/**
	 * Call this once the ad has been found to redirect the user to the ad.
	 */
	public void launchAd() {
		if (finalAdUri == null) {
			BtLog.log(Log.WARN, "Cannot launch advertisement if the final URI has not been found");
			return;
		}
		String adUri = transformAdUri(finalAdUri);
		Intent adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUri));
		PackageManager pkgMgr = envInfo.context.getPackageManager();
		// An empty list means no installed activity accepts the rewritten URI, for example when no
		// market app is present.
		if (pkgMgr.queryIntentActivities(adIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
			// Nothing handles the transformed URI. Just go to the URL
			adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalAdUri));
		}
		envInfo.activity.startActivity(adIntent);
	}
	
	/**
	 * Converts a market.android.com URL into the "market://" form for
	 * use with Intent.ACTION_VIEW.
	 */
	private String transformAdUri(String adUri) {
		Matcher matcher = MARKET_ID_CAPTURE_PATTERN.matcher(adUri);
		if (!matcher.find()) {
			// No match. Just return the original
			return adUri;
		}
		return String.format(MARKET_URL_FORMAT, matcher.group(1));
	}
	
	/**
	 * Determines the final advertisement URL that the advertisement ultimately
	 * redirects to.
	 */
	protected String findAdUri() throws Exception {
		BtLog.log(Log.DEBUG, String.format(
				"Finding advertisement URI, initialUri=\"%s\"",
				advertisementUrl));
		HttpParams httpParams = new BasicHttpParams();
		// Automatic redirects are off so the loop sees every Location header and can stop at the
		// market domain before fetching it.
		httpParams.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpUriRequest request = new HttpGet(advertisementUrl);
		HttpResponse response = null;
		String lastUri = null;
		// Counts from 0 to MAX_REDIRECTS inclusive, so up to 21 requests are sent before giving
		// up.
		for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
			request.addHeader("User-Agent", userAgentString);
			response = httpHelper.executeHttpRequest(httpClient, request);
			// Release the response content
			response.getEntity().getContent().close();
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
				// Got redirected. Grab the URL
				lastUri = response.getHeaders("Location")[0].getValue();
				if (Uri.parse(lastUri).isRelative()) {
					lastUri = request.getURI().resolve(lastUri).toString();
				}
				// This is a substring test on the whole URI, so the domain text appearing in a
				// path or query also counts as a match.
				if (!lastUri.contains(MARKET_DOMAIN)) {
					BtLog.log(Log.DEBUG, String.format("Following redirect, uri=\"%s\"", lastUri));
					// Domain is not the Android market. Try the URL
					request = new HttpGet(lastUri);
					continue;
				} else {
					BtLog.log(Log.DEBUG,
							String.format(
									"Found redirect to Android market. Returning, uri=\"%s\"",
									lastUri));
					return lastUri;
				}
			default:
				// Return what we have; no redirect at all means the advertisement URL is the final one
				return lastUri == null ? advertisementUrl : lastUri;
			}
		}
		// Reached only when all 21 responses were redirects that never pointed into the market
		// domain.
		throw new RedirectException(String.format("Maximum redirects (%d) exceeded", MAX_REDIRECTS));
	}
	
	private static class LoadAdUrlHttpHelper extends HttpHelper {
		private static final int NUM_ATTEMPTS = 20;
		private static final int SECONDS_BETWEEN_RETRIES = 2;

		public LoadAdUrlHttpHelper() {
			super(NUM_ATTEMPTS, SECONDS_BETWEEN_RETRIES);
		}
		
		@Override
		protected boolean isSuccessfulResponse(HttpResponse response) {
			// Any status from 200 to 399 is accepted. 4xx and 5xx responses are retried up to 20
			// times, 2 seconds apart.
			return (HttpURLConnection.HTTP_OK <= response.getStatusLine().getStatusCode()
					&& response.getStatusLine().getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST);
		}
	}
}
