/*
 * Tests the app-wall web view delegate under Robolectric against a local test server. Each test
 * builds a delegate, passes a params file to onInitializationComplete, and then checks three
 * things: the requests the server logged, the data loaded into the web view, and the timing events
 * recorded in Debug. setUp clears the request log before each test, so request counts start at
 * zero.
 */
package com.seldania.sdk.phonegap.api;

import static com.seldania.sdk.TestEnv.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import com.seldania.sdk.TestEnv;
import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.phonegap.api.BTWebViewDelegate.Template;
import com.seldania.sdk.util.Debug;
import com.seldania.sdk.util.Debug.EventTimingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTWebViewDelegateTest {

    private Debug debug;

    @Before
    public void setUp() throws Exception {
        TestEnv.server().requests.clear();
        debug = TestEnv.debug();
    }

    private BTWebViewDelegate appWall() {
        return TestEnv.adView(debug, Template.APP_WALL);
    }

    private static ParamsFile params() throws Exception {
        ParamsFile params = new ParamsFile();
        // The app-wall URL points at the test server, with the {platform} placeholder left as is.
        params.appWallUrl = TestEnv.server().url() + "/appwall/{platform}";
        return params;
    }

    @Test
    public void pageLoadsOnceForEachParamsFileAfterTheFirstDraw() throws Exception {
        BTWebViewDelegate delegate = appWall();
        ParamsFile params = params();
        delegate.onInitializationComplete(params);
        TestEnv.waitFor(() -> true);
        // Initialization alone loads nothing, because no draw has happened yet.
        assertNull(shadowOf(delegate.getAppView()).getLastLoadDataWithBaseURL());

        TestEnv.draw(delegate.getAppView());
        TestEnv.waitForPage(delegate.getAppView());
        // A second draw, and a repeat call with the same params object, must not add a request, so
        // the count stays at one.
        TestEnv.draw(delegate.getAppView());
        delegate.onInitializationComplete(params);
        assertEquals(1, requests("GET /appwall/"));

        // A new ParamsFile instance starts another load even though it has the same URL.
        delegate.onInitializationComplete(params());
        TestEnv.waitFor(() -> requests("GET /appwall/") == 2);

        // get() throws if no END event exists for the app-wall load, so the test also proves that
        // the event was recorded.
        EventTimingInfo end = debug.getTimingEvents().stream()
                .filter(e -> e.type == EventTimingInfo.Type.END && e.name.equals("Loading ads - APP_WALL"))
                .findFirst().get();
        assertTrue(end.duration >= 0);
    }

    @Test
    public void offscreenViewLoadsWithoutADrawAndWebViewCacheCanBeOff() throws Exception {
        // With offscreen loading on, the page loads without any draw. With the cache off, the
        // view's settings use LOAD_NO_CACHE from the start.
        debug.loadOffscreenWebView = true;
        debug.enableWebViewCache = false;
        BTWebViewDelegate delegate = appWall();
        assertEquals(WebSettings.LOAD_NO_CACHE, delegate.getAppView().getSettings().getCacheMode());

        delegate.onInitializationComplete(params());
        assertTrue(TestEnv.waitForPage(delegate.getAppView()).data.contains("app wall"));
    }

    @Test
    public void pageThatFailsRecordsALoadError() throws Exception {
        BTWebViewDelegate delegate = appWall();
        ParamsFile params = new ParamsFile();
        // The server answers 204 with no body, so the load fails and records a load error as the
        // second timing event.
        params.appWallUrl = TestEnv.answering(204, null) + "{platform}";
        delegate.onInitializationComplete(params);
        TestEnv.draw(delegate.getAppView());
        TestEnv.waitFor(() -> debug.getTimingEvents().size() == 2);
        assertNull(shadowOf(delegate.getAppView()).getLastLoadDataWithBaseURL());
        assertEquals(Debug.EventNames.EVENT_LOAD_ERROR, debug.getTimingEvents().get(1).name);
    }
}
