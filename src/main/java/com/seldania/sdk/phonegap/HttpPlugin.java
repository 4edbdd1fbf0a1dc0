/*
 * Lets page script send GET or POST requests through a gzip-capable HTTP client and get back the
 * status, headers and body as JSON. sendRequest reads url, method, body and headers from positions
 * 0 to 3 of the data array. It builds the request with createRequest, then applies the headers.
 * executeRequest then runs the request on the calling thread, blocking until it completes, and
 * responseToJson converts the response.
 */
package com.seldania.sdk.phonegap;

import android.util.Log;

import com.seldania.sdk.phonegap.api.Plugin;
import com.seldania.sdk.phonegap.api.PluginResult;
import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Util;
import com.seldania.sdk.util.http.GzippingHttpClient;

import java.io.IOException;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPlugin extends Plugin {
    private static final String SEND_REQUEST_ACTION = "sendRequest";

    @Override
    public PluginResult execute(String action, JSONArray data, String callbackId) {
        // Bad arguments, such as a wrong type or an unsupported method, reach this catch and come
        // back as ERROR with the exception's message.
        try {
            if (SEND_REQUEST_ACTION.equals(action)) {
                return sendRequest(data);
            }
        }
        catch(Exception e) {
            BtLog.log(Log.WARN, "An exception occurred while invoking the HttpPlugin", e);
            return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
        }
        return new PluginResult(PluginResult.Status.ERROR, 
            String.format("HttpPlugin does not have the specified action, action=\"%s\"", action));
    }

    private PluginResult sendRequest(JSONArray data) throws Exception {
        // The casts throw ClassCastException when url or method is not a string. The method is
        // uppercased, so get and GET both work. JSON null for the body or headers means none.
        final String url = (String)data.get(0);
        final String method = ((String)data.get(1)).toUpperCase();
        final String body = data.get(2) == JSONObject.NULL ? null : (String)data.get(2);
        final JSONObject headers = data.get(3) == JSONObject.NULL ? null : (JSONObject)data.get(3);
        HttpUriRequest request = createRequest(url, method, body);        

        if (headers != null) {
            // Runs after createRequest, so a caller-supplied Content-Type replaces the form
            // default set for POST.
            setHeaders(request, headers);
        }

        return executeRequest(request);
    }

    private PluginResult executeRequest(HttpUriRequest request) {
        // Get an http client with gzip support
        HttpClient httpclient = new GzippingHttpClient();
        try {
            // Connection failures and body read failures both yield the same fixed ERROR message,
            // and the exception itself is not logged.
            HttpResponse httpResponse = httpclient.execute(request);
            return new PluginResult(PluginResult.Status.OK, responseToJson(httpResponse));
        }
        catch (Exception e) {
            return new PluginResult(PluginResult.Status.ERROR, 
                "Connection could not be established");
        }
    }

    private void setHeaders(HttpUriRequest request, JSONObject headers) throws Exception {
        for (Iterator<String> it = headers.keys(); it.hasNext();) {
            String name = it.next();
            // setHeader replaces any earlier value with the same name, and non-string JSON values
            // are sent as their toString text.
            request.setHeader(name, headers.get(name).toString());
        }
    }

    private HttpUriRequest createRequest(String url, String method, String entityString) 
        throws Exception
    {
        HttpUriRequest request;

        if ("GET".equals(method)) {
            request = new HttpGet(url);
        }
        else if ("POST".equals(method)) {
            HttpPost post = new HttpPost(url);
            // A null body posts an empty UTF-8 entity.
            StringEntity entity = new StringEntity(entityString == null ? "" : entityString, "UTF-8");
            post.setEntity(entity);
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            request = post;
        }
        else {
            // Only GET and POST are built; any other method ends the call as an ERROR result
            // through execute.
            throw new IllegalArgumentException(new StringBuilder("Method not supported, method=\"")
                .append(method).append("\"").toString());
        }
        return request;
    }

    private static final JSONObject responseToJson(HttpResponse httpResponse) 
        throws JSONException, IOException {
        JSONObject jsonResponse = new JSONObject();        
        JSONObject jsonHeaders = new JSONObject();

        for (Header header : httpResponse.getAllHeaders()) {
            // JSONObject.put overwrites, so when a header is repeated, only its last value is
            // kept.
            jsonHeaders.put(header.getName(), header.getValue());
        }

        jsonResponse.put("httpCode", httpResponse.getStatusLine().getStatusCode());
        jsonResponse.put("headers", jsonHeaders);
        // The whole body is read into one string, and a response with no entity gives an empty
        // body.
        jsonResponse.put("responseBody", httpResponse.getEntity() == null ? "" : Util.toString(
            httpResponse.getEntity().getContent()));

        return jsonResponse;
    }
}
