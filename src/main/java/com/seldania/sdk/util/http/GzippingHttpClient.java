/*
 * Adds nothing to ContentEncodingHttpClient except its two constructors, one with default settings
 * and one with the given HttpParams.
 */
package com.seldania.sdk.util.http;

import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.params.HttpParams;

/**
 * An HttpClient that asks for gzip-encoded answers and unpacks them.
 */
@SuppressWarnings("deprecation")
public class GzippingHttpClient extends ContentEncodingHttpClient {

    public GzippingHttpClient() {
        super();
    }

    public GzippingHttpClient(HttpParams params) {
        super(params);
    }
}
