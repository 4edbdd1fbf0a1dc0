/*
 * Downloads an ad page's HTML on an AsyncTask thread and reports it to a listener on the UI
 * thread. loadAdPage sends a GET with the given User-Agent through a GzippingHttpClient that
 * follows redirects. Retries come from LoadAdPageHttpHelper, which treats any 2xx or 3xx status as
 * success. Any exception becomes a null result, which onPostExecute reports as failure code -1.
 */
package com.seldania.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Util;
import com.seldania.sdk.util.http.GzippingHttpClient;
import com.seldania.sdk.util.http.HttpHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;

public class LoadAdPageTask extends AsyncTask<Void, Void, String> {
	
    public final String adPageUrl;
    
    private final String userAgentString;
    private final HttpHelper httpHelper;
    private final CompletionListener completionListener;

    public static interface CompletionListener {
        void onAdPageLoaded(String html);
        void onAdPageFailedToLoad(int errorCode, String description);
    }
    
    public LoadAdPageTask(String adPageUrl,
                              String userAgentString,
                              CompletionListener completionListener) {
        this.adPageUrl = adPageUrl;
        this.userAgentString = userAgentString;
        this.httpHelper = new LoadAdPageHttpHelper();
        this.completionListener = completionListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return loadAdPage();
        } catch (Exception e) {
            BtLog.log(Log.ERROR, String.format("Unable to load advertisement page, url=\"%s\"", adPageUrl), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Only null means failure; an empty page is a non-null string and goes to onAdPageLoaded.
        // With a null listener the result is dropped.
        if (completionListener != null && result == null) {
            completionListener.onAdPageFailedToLoad(-1, "Unable to load advertisement page");
        } else if (completionListener != null) {
            completionListener.onAdPageLoaded(result);
        }
    }
    
    private String loadAdPage() throws Exception {
        BtLog.log(Log.DEBUG, String.format("Loading ad page (app wall or banner), adPageUrl=\"%s\"", adPageUrl));

        HttpClient httpClient = new GzippingHttpClient();
        // HANDLE_REDIRECTS makes the client follow Location headers itself before the response
        // reaches isSuccessfulResponse.
        httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
        HttpGet fetchAdPage = new HttpGet(adPageUrl);
        fetchAdPage.addHeader("User-Agent", userAgentString);
        HttpResponse response = httpHelper.executeHttpRequest(httpClient, fetchAdPage);

        InputStream htmlInput = response.getEntity().getContent();
        String html = Util.toString(htmlInput);
        try {
            htmlInput.close();
        } catch (Exception e) {
            // We can't do anything useful with this exception, so we'll ignore
            // it as non-critical
        }
        
        return html;
    }

    private static class LoadAdPageHttpHelper extends HttpHelper {
    	
    	/**
    	 * Passed to HttpHelper's constructor: up to 10 attempts with 2 seconds between them.
    	 */
    	private static final int NUM_ATTEMPTS = 10;
    	private static final int SECONDS_BETWEEN_RETRIES = 2;
		
		public LoadAdPageHttpHelper() {
			super(NUM_ATTEMPTS, SECONDS_BETWEEN_RETRIES);
		}
		
		/**
		 * Returns true if the response is in the range [200, 400). If the
		 * status code is 200 or a 3xx code, then the request completed
		 * successfully (for 3xx, the server probably returned a Location header
		 * and the client will follow this header to the new location).
		 * 
		 * @see com.seldania.sdk.util.http.HttpHelper#isSuccessfulResponse(org.apache.http.HttpResponse)
		 */
		@Override
		protected boolean isSuccessfulResponse(HttpResponse response) {
			int sc = response.getStatusLine().getStatusCode();
			// Lower bound inclusive, upper exclusive: 200, 204 and 302 pass, while 199 and 400
			// fail.
			return (HttpURLConnection.HTTP_OK <= sc) && (sc < HttpURLConnection.HTTP_BAD_REQUEST);
		}

	}

}
