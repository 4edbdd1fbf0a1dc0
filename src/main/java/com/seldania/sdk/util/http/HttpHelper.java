/*
 * Wraps HttpClient.execute in a retry loop. Attempts stop at the first response that
 * isSuccessfulResponse accepts, after numAttempts tries, or when the thread is interrupted.
 * Subclasses can change what counts as success, and can replace the call itself through
 * _executeHttpRequest.
 */
package com.seldania.sdk.util.http;

import android.util.Log;

import com.seldania.sdk.except.RetriesExhaustedException;
import com.seldania.sdk.util.BtLog;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
	private static final int DFLT_NUM_ATTEMPTS = 3;
	private static final int DFLT_SECONDS_BETWEEN_RETRIES = 10;

	private int numAttempts, secondsBetweenRetries;

	public HttpHelper() {
		this(DFLT_NUM_ATTEMPTS, DFLT_SECONDS_BETWEEN_RETRIES);
	}

	public HttpHelper(int numAttempts, int secondsBetweenRetries) {
		// With zero attempts the loop would never run, and every call would fail without sending
		// anything.
		if (numAttempts <= 0) {
			throw new IllegalArgumentException("numAttempts must be positive");
		}
		this.numAttempts = numAttempts;
		this.secondsBetweenRetries = secondsBetweenRetries;
	}

	public HttpResponse executeHttpRequest(HttpClient httpClient, HttpUriRequest request) throws RetriesExhaustedException {
		// Exceptions from an attempt are logged and retried, and are never rethrown to the caller.
		for (int i = 0; i < numAttempts; i ++) {
			try {
				HttpResponse response = _executeHttpRequest(httpClient, request);
				if (isSuccessfulResponse(response)) {
					return response;
				}
				// Frees the client's connection for the next attempt
				EntityUtils.consumeQuietly(response.getEntity());
			} catch (Exception e) {
				BtLog.log(Log.ERROR, Log.getStackTraceString(e));
			}
			// The delay also follows the last failed attempt, so the defaults wait up to 3 × 10 =
			// 30 seconds before throwing.
			try { Thread.sleep(secondsBetweenRetries * 1000); } catch (InterruptedException e) {
				// Cancelled: keep the interrupt and stop retrying
				Thread.currentThread().interrupt();
				break;
			}
		}
		throw new RetriesExhaustedException();
	}

	/**
	 * Subclasses can override this to change how a request is sent.
	 */
	protected HttpResponse _executeHttpRequest(HttpClient httpClient, HttpUriRequest request) throws Exception {
		return httpClient.execute(request);
	}

	protected boolean isSuccessfulResponse(HttpResponse response) {
		@SuppressWarnings("deprecation")
		int sc = response.getStatusLine().getStatusCode();
		// Only 2xx counts by default, so a 3xx response here is discarded and retried.
		return (HttpURLConnection.HTTP_OK <= sc && sc < HttpURLConnection.HTTP_MULT_CHOICE);
	}
}
