/*
 * Tests the public SeldaNia methods in name order, because initialization is static state shared
 * by the whole process. a_ checks argument validation and the errors before initialization. b_
 * initializes and shows that a second initWithAppId changes nothing. c_ to e_ draw each ad view
 * and check the page it loads, and f_ starts the initialization task again. init() initializes
 * only if nothing has yet, so any later test can also run alone.
 */
package com.seldania.sdk;

import static com.seldania.sdk.TestEnv.requests;
import static com.seldania.sdk.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/** SeldaNia keeps static state: the first test runs before initialization, the others after it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeldaNiaTest {

    /**
     * Static, so the activity from the first init stays in use for every later test.
     */
    private static Activity activity;

    private static void init() throws Exception {
        if (!SeldaNia.isInitialized()) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            SeldaNia.initWithAppId(TestEnv.APP_ID, StoreType.GOOGLE_PLAY, activity, TestEnv.debug());
        }
    }

    @Test
    public void a_adViewsNeedInitializationAndItsArgumentsAreChecked() {
        assertThrows(IllegalStateException.class, SeldaNia::getAppWall);
        assertThrows(IllegalStateException.class, SeldaNia::getAppInterstitial);
        assertThrows(IllegalStateException.class, SeldaNia::getBanner);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each bad argument throws IllegalArgumentException: a null activity, a null app id, a
        // null store type, and a 65-character fourth argument. The final assert shows that none of
        // them left the SDK initialized.
        assertThrows(IllegalArgumentException.class,
                () -> SeldaNia.initWithAppId("a", StoreType.GOOGLE_PLAY, (Activity) null));
        assertThrows(IllegalArgumentException.class,
                () -> SeldaNia.initWithAppId(null, StoreType.GOOGLE_PLAY, activity));
        assertThrows(IllegalArgumentException.class,
                () -> SeldaNia.initWithAppId("a", null, activity));
        assertThrows(IllegalArgumentException.class,
                () -> SeldaNia.initWithAppId("a", StoreType.GOOGLE_PLAY, "u".repeat(65), activity));
        assertFalse(SeldaNia.isInitialized());
    }

    @Test
    public void b_initWithAppIdStartsTheSdkOnce() throws Exception {
        init();
        assertTrue(SeldaNia.isInitialized());
        WebView appWall = (WebView) SeldaNia.getAppWall();

        // A second call with another app id and params URL changes nothing: the same app wall
        // comes back, other.params.xml is never requested, and only one launch beacon is sent.
        SeldaNia.initWithAppId("other", StoreType.GOOGLE_PLAY, activity, TestEnv.debug()
                .setDebugUrls(TestEnv.server().paramsUrl("other"), null, null, null, null, null));
        assertSame(appWall, SeldaNia.getAppWall());
        // The two rai requests are the first run's two conversion ids, so seeing both shows that
        // initialization has finished.
        waitFor(() -> requests("GET /w/1.0/rai") == 2);
        assertEquals(1, requests("GET /ma/1.0/arx?"));
        assertEquals(0, requests("GET /other.params.xml"));
    }

    /** Draws the ad view once and checks the page that it then shows. */
    private static void assertShowsPageOnceDrawn(View adView, String path, String kind) throws Exception {
        TestEnv.draw(adView);
        LoadDataWithBaseURL page = TestEnv.waitForPage((WebView) adView);
        assertTrue(page.baseUrl, page.baseUrl.matches("http://127.0.0.1:\\d+" + path));
        assertTrue(page.data.contains("<h1>" + kind + "</h1>"));
    }

    @Test
    public void c_appWallShowsItsPageOnceDrawn() throws Exception {
        init();
        // getAppWall(false) asks for no header, which appears in the URL as header=0.
        assertShowsPageOnceDrawn(SeldaNia.getAppWall(false), "/appwall/android-\\d+x\\d+\\?header=0", "app wall");
    }

    @Test
    public void d_interstitialShowsItsPageOnceDrawn() throws Exception {
        init();
        assertShowsPageOnceDrawn(SeldaNia.getAppInterstitial(), "/interstitial/android-\\d+x\\d+\\?header=0", "interstitial");
    }

    @Test
    public void e_bannerShowsItsPageOnceDrawn() throws Exception {
        init();
        assertShowsPageOnceDrawn(SeldaNia.getBanner(), "/appwall/android-\\d+x\\d+/banner", "banner");
    }

    @Test
    public void f_beginTaskRunsTheInitializationAgain() throws Exception {
        init();
        waitFor(() -> requests("GET /ma/1.0/arx?") == 1);
        // The first wait makes sure the beacon count starts at 1, so the second beacon can only
        // come from __beginTask.
        InitializeTask.__beginTask();
        waitFor(() -> requests("GET /ma/1.0/arx?") == 2);
    }
}
