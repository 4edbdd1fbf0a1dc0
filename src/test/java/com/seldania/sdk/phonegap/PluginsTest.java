/*
 * Drives the Http and Cookie plugins through PluginManager.exec with JSON argument arrays, as page
 * script would. The Http tests send real requests to the test server's /echo route, which answers
 * with the method, the request headers and the body. From that reply they check what the plugin
 * sent and the fields it reports back: httpCode, headers and responseBody. They also check the
 * failure results for an unsupported method and an unreachable host. The cookie test seeds the
 * WebView CookieManager directly, then lists and deletes cookies through the plugin.
 */
package com.seldania.sdk.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.seldania.sdk.TestEnv;
import com.seldania.sdk.phonegap.api.BTWebViewDelegate;
import com.seldania.sdk.phonegap.api.PluginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Http and Cookie plugins, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Built anew for each test in setUp, so loaded URLs from one test never reach the next.
     */
    private BTWebViewDelegate delegate;
    private PluginManager pluginManager;

    @Before
    public void setUp() throws Exception {
        delegate = TestEnv.adView(TestEnv.debug(), BTWebViewDelegate.Template.APP_WALL);
        pluginManager = TestEnv.pluginManager(delegate);
    }

    /** A synchronous call: the result's JSON. */
    private JSONObject call(String service, String action, Object... args) throws Exception {
        // Passing false makes exec hand the result's JSON straight back; the first test passes
        // true instead and reads the result from the javascript: URL the page receives.
        return new JSONObject(pluginManager.exec(service, action, "cb", new JSONArray(args).toString(), false));
    }

    @Test
    public void httpRequestAnswersTheResponse() throws Exception {
        // The arguments are positional: URL, method, body and a headers object. Here the body is
        // JSON null, and the method is lower-case "get", which the echo still reports as GET.
        String args = new JSONArray().put(TestEnv.server().url() + "/echo").put("get")
                .put(JSONObject.NULL).put(new JSONObject().put("X-Test", "1")).toString();
        pluginManager.exec("Http", "sendRequest", "cb1", args, true);
        // The asynchronous call returns before the response arrives, so the test polls until the
        // plugin has pushed a callback URL into the view.
        TestEnv.waitFor(() -> shadowOf(delegate.getAppView()).getLastLoadedUrl() != null);

        String js = shadowOf(delegate.getAppView()).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:PhoneGap.callbackSuccess(\"cb1\","));
        // The JSON argument of callbackSuccess runs from the first '{' up to the closing ')' of
        // the call; its message field holds the response the plugin built.
        JSONObject response = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf(')')))
                .getJSONObject("message");
        assertEquals(200, response.getInt("httpCode"));
        assertTrue(response.getJSONObject("headers").has("Content-type"));
        String body = response.getString("responseBody");
        // The echo returns header names with only their first letter capitalised, which is why the
        // test looks for "X-test" and "Content-type".
        assertTrue(body, body.startsWith("GET\n") && body.contains("X-test: 1"));

        JSONObject noContent = call("Http", "sendRequest", TestEnv.answering(204, null), "GET",
                JSONObject.NULL, JSONObject.NULL).getJSONObject("message");
        assertEquals(204, noContent.getInt("httpCode"));
        // A 204 with no body is reported as an empty string, not as a missing field.
        assertEquals("", noContent.getString("responseBody"));
    }

    @Test
    public void httpPostSendsItsBodyAndOtherMethodsOrHostsFail() throws Exception {
        String echo = TestEnv.server().url() + "/echo";
        // The body includes a non-ASCII euro sign, and it is echoed back intact, so the plugin
        // encodes the body the same way the server decodes it.
        JSONObject post = call("Http", "sendRequest", echo, "POST", "a=1&b=\u20ac", JSONObject.NULL);
        String body = post.getJSONObject("message").getString("responseBody");
        // The form content type appears in the echo although the arguments gave no headers, so the
        // plugin adds it to a POST.
        assertTrue(body, body.startsWith("POST\n") && body.endsWith("\n\na=1&b=\u20ac")
                && body.contains("Content-type: application/x-www-form-urlencoded"));

        JSONObject put = call("Http", "sendRequest", echo, "PUT", "x", JSONObject.NULL);
        // An unsupported method fails inside the plugin with status 4, the same status an
        // unreachable host gets below; only the message tells them apart.
        assertEquals(4, put.getInt("status"));
        assertEquals("Method not supported, method=\"PUT\"", put.getString("message"));

        // Port 1 on the loopback address is expected to refuse the connection.
        JSONObject unreachable = call("Http", "sendRequest", "http://127.0.0.1:1/", "GET",
                JSONObject.NULL, JSONObject.NULL);
        assertEquals(4, unreachable.getInt("status"));
        assertEquals("Connection could not be established", unreachable.getString("message"));
    }

    @Test
    public void cookiesAreListedByNameAndDeleted() throws Exception {
        CookieManager.getInstance().setCookie("http://shop.test", "a=b");
        CookieManager.getInstance().setCookie("http://shop.test", "c=d");
        CookieManager.getInstance().setCookie("http://shop.test", "e=f");

        // getCookies lists the cookies in the order they were set, each with the host passed in as
        // its domain.
        assertEquals("[{\"name\":\"a\",\"value\":\"b\",\"domain\":\"shop.test\"},"
                + "{\"name\":\"c\",\"value\":\"d\",\"domain\":\"shop.test\"},"
                + "{\"name\":\"e\",\"value\":\"f\",\"domain\":\"shop.test\"}]",
                call("Cookie", "getCookies", "shop.test").getJSONArray("message").toString());

        // The arguments are domain, path and name; the result is true only for a cookie that
        // exists, so the unknown "x" gives false.
        assertEquals(true, call("Cookie", "deleteCookie", "shop.test", "/", "c").getBoolean("message"));
        assertEquals(false, call("Cookie", "deleteCookie", "shop.test", "/", "x").getBoolean("message"));
        // The host's CookieManager keeps a cookie set with Max-Age=0 under its new value; a
        // device's drops it
        assertEquals("a=b; e=f; c=deleted", CookieManager.getInstance().getCookie("http://shop.test"));
    }
}
