/*
 * Checks HttpHelper's retry rule against the test server and an unreachable address. A 200
 * response comes back as is, while a 404, an unfollowed 302 and a refused connection are retried
 * until the try count is used up and then end in RetriesExhaustedException.
 */
package com.seldania.sdk.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.seldania.sdk.TestEnv;
import com.seldania.sdk.except.RetriesExhaustedException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class HttpHelperTest {

    @Test
    public void onlyTwoHundredsSucceedAndFailuresAreRetriedUntilExhausted() throws Exception {
        String server = TestEnv.server().url();
        // The first argument is the number of attempts, as the counts of 3 below show.
        HttpHelper helper = new HttpHelper(3, 0);
        BasicHttpParams noRedirects = new BasicHttpParams();
        // With redirects off, the client gets the 302 itself, which counts as a failure and not as
        // success.
        noRedirects.setBooleanParameter("http.protocol.handle-redirects", false);

        assertEquals(200, helper.executeHttpRequest(new DefaultHttpClient(),
                new HttpGet(server + "/echo")).getStatusLine().getStatusCode());

        // The request log is cleared first, so the counts below cover only these calls.
        TestEnv.server().requests.clear();
        assertThrows(RetriesExhaustedException.class, () -> helper.executeHttpRequest(
                new DefaultHttpClient(), new HttpGet(server + "/missing")));
        assertEquals(3, TestEnv.requests("GET /missing"));

        assertThrows(RetriesExhaustedException.class, () -> helper.executeHttpRequest(
                new DefaultHttpClient(noRedirects), new HttpGet(server + "/click")));
        // Each try of /click is one request, since redirects are not followed.
        assertEquals(3, TestEnv.requests("GET /click"));

        assertThrows(RetriesExhaustedException.class, () -> helper.executeHttpRequest(
                new DefaultHttpClient(), new HttpGet("http://127.0.0.1:1/")));
    }
}
