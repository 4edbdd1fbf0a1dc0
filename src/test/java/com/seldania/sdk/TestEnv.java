/*
 * Gives every test the same lazily started AdServer, along with new Debug and EnvironmentInfo
 * objects pointed at it. It also builds ad views, reads their PluginManager, and counts the
 * requests the server has logged. waitFor polls the Robolectric main looper, with a 30 s limit,
 * until a condition holds. answering starts a separate single-route server for status tests.
 */
package com.seldania.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.seldania.sdk.phonegap.api.BTWebViewDelegate;
import com.seldania.sdk.phonegap.api.PluginManager;
import com.seldania.sdk.util.Debug;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import stubs.AdServer;

/** What the tests share: the stand-in ad server, an app's environment, waiting and drawing. */
public final class TestEnv {

    public static final String APP_ID = "app1";

    /**
     * Shared by every test in the JVM, so request counts add up until a test clears the log.
     */
    private static AdServer server;

    /**
     * synchronized so that two threads asking at once still get a single server; port 0 takes any
     * free port.
     */
    public static synchronized AdServer server() throws Exception {
        if (server == null) {
            server = AdServer.start(0);
        }
        return server;
    }

    /** Params cache off, event timing on, the params file from the stand-in. */
    public static Debug debug() throws Exception {
        // A new Debug on every call, so a test may change its fields without affecting any other
        // test.
        return new Debug(false, false, false, true, false, true, false, Log.VERBOSE)
                .setDebugUrls(server().paramsUrl(APP_ID), null, null, null, null, null);
    }

    public static EnvironmentInfo envInfo(Debug debug) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new EnvironmentInfo(activity.getApplication(), activity, APP_ID,
                StoreType.GOOGLE_PLAY, null, debug);
    }

    /** An ad view as SeldaNia creates it, with the release URL builder. */
    public static BTWebViewDelegate adView(Debug debug, BTWebViewDelegate.Template template) {
        EnvironmentInfo envInfo = envInfo(debug);
        return new BTWebViewDelegate(envInfo.activity, new UrlBuilder(envInfo), envInfo, template);
    }

    /** The PluginManager that the ad view's page calls. */
    public static PluginManager pluginManager(BTWebViewDelegate adView) {
        // Reads the object registered under PLUGIN_MANAGER_JS_NAME from the shadow web view; this
        // is the object the page's JavaScript would call.
        return (PluginManager) shadowOf(adView.getAppView())
                .getJavascriptInterface(BTWebViewDelegate.PLUGIN_MANAGER_JS_NAME);
    }

    /** The requests the stand-in has had that start with the prefix, e.g. "GET /w/1.0/rai". */
    public static int requests(String prefix) throws Exception {
        // Holds the list's lock while counting, so a writer that locks the same list cannot change
        // it during the count.
        synchronized (server().requests) {
            return (int) server().requests.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }

    /** Runs the main looper until the condition holds, and once more. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one that already holds needs only the
        // final idle. Otherwise each round runs 20 ms of looper time and sleeps 20 ms of real
        // time, failing with "timed out" after 30 s.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // What was posted before the condition held, e.g. the params file, reaches the views now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the view once, as the screen would. */
    public static void draw(View view) {
        // A 10x10 bitmap is enough, because what matters is that the view is drawn, not the size.
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    /** A server on this machine that answers every request with the status, and the Location if given. */
    public static String answering(int status, String location) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (location != null) {
                ex.getResponseHeaders().set("Location", location);
            }
            // A length of -1 sends the status with no body; closing the exchange ends the
            // response.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static LoadDataWithBaseURL waitForPage(WebView view) throws Exception {
        // Returns the most recently loaded page as soon as any page has loaded; later loads are
        // not waited for.
        waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return shadowOf(view).getLastLoadDataWithBaseURL();
    }
}
