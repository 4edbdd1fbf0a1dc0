/*
 * Runs each request through DefaultHttpClient.execute and logs it through BtLog before and after.
 * The response body is buffered before the method returns. The logging flag is read from the
 * shared EnvironmentInfo's debug settings on every call, so changing it takes effect at the next
 * request.
 */
package com.seldania.sdk;

import android.util.Log;

import com.seldania.sdk.util.BtLog;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HttpClient of the initialization task. Each answer is read whole, so that the connection
 * is free for the next request, and each request and its status are logged when
 * enableHttpLogging is set.
 */
@SuppressWarnings("deprecation")
public class OpenXHttpClient extends DefaultHttpClient {

    private final EnvironmentInfo envInfo;

    public OpenXHttpClient(EnvironmentInfo envInfo) {
        this.envInfo = envInfo;
    }

    public HttpResponse executeOpenXRequest(HttpUriRequest request) throws IOException {
        if (envInfo.debug.enableHttpLogging) {
            BtLog.log(Log.INFO, String.format("HTTP request, method=%s url=\"%s\"",
                    request.getMethod(), request.getURI()));
        }
        // An IOException from execute reaches the caller, and no response line is logged.
        HttpResponse response = execute(request);
        HttpEntity entity = response.getEntity();
        // A response without a body keeps its null entity. Otherwise BufferedHttpEntity reads a
        // non-repeatable body into memory so that it can be consumed more than once.
        if (entity != null) {
            response.setEntity(new BufferedHttpEntity(entity));
        }
        if (envInfo.debug.enableHttpLogging) {
            BtLog.log(Log.INFO, String.format("HTTP response, status=%d url=\"%s\"",
                    response.getStatusLine().getStatusCode(), request.getURI()));
        }
        return response;
    }
}
