/*
 * Checks how a click URL becomes an activity start. The task follows the local AdServer's
 * redirects and starts ACTION_VIEW for the final URL. It starts a market link when an activity
 * resolves that link, keeps a URL that does not redirect, and stops a redirect loop with
 * RedirectException. Most tests call findAdUri and onPostExecute directly on the test thread
 * instead of execute, so they need no waiting. LoadAdUriTask is held to the same results.
 */
package com.seldania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.apache.http.client.RedirectException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class LoadAdClickUriTaskTest {

    private EnvironmentInfo envInfo;
    private String clickUrl;

    @Before
    public void setUp() throws Exception {
        envInfo = TestEnv.envInfo(TestEnv.debug());
        clickUrl = TestEnv.server().url() + "/click?ad=7";
    }

    /**
     * getNextStartedActivity also removes the intent from the shadow's queue, so each call sees
     * the next start.
     */
    private Intent startedIntent() {
        return shadowOf(envInfo.activity).getNextStartedActivity();
    }

    @Test
    public void adClickFollowsTheRedirectsToTheStore() throws Exception {
        new LoadAdClickUriTask(clickUrl, "UA", envInfo).execute();
        // Uses peek rather than get so the intent stays queued for startedIntent.
        TestEnv.waitFor(() -> shadowOf(envInfo.activity).peekNextStartedActivity() != null);

        Intent intent = startedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AdServer.STORE_URL, intent.getDataString());
    }

    @Test
    public void storeLinkOpensInTheMarketWhereSomethingHandlesIt() throws Exception {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.store";
        store.activityInfo.name = "com.store.Details";
        // Registering an activity for the market URI makes the package manager report a handler
        // for it, which is the case in which the market link is expected.
        shadowOf(envInfo.context.getPackageManager()).addResolveInfoForIntent(new Intent(
                Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game")), store);

        LoadAdClickUriTask task = new LoadAdClickUriTask(clickUrl, "UA", envInfo);
        task.onPostExecute(task.findAdUri());
        assertEquals("market://details?id=com.example.game", startedIntent().getDataString());
    }

    @Test
    public void urlWithoutRedirectIsTheAdItself() throws Exception {
        String url = TestEnv.server().url() + "/echo";
        LoadAdClickUriTask task = new LoadAdClickUriTask(url, "UA", envInfo);
        task.onPostExecute(task.findAdUri());
        assertEquals(url, startedIntent().getDataString());

        LoadAdUriTask olderTask = new LoadAdUriTask(url, "UA", envInfo);
        olderTask.onPostExecute(olderTask.findAdUri());
        assertEquals(url, startedIntent().getDataString());
    }

    @Test(timeout = 20000)
    public void redirectCycleEndsAfterTheLimit() throws Exception {
        // Every request to this server answers 302 to /loop on the same server, so the redirects
        // never end. The 20 s timeout bounds the test.
        String loop = TestEnv.answering(302, "/loop");
        assertThrows(RedirectException.class, () -> new LoadAdClickUriTask(loop, "UA", envInfo).findAdUri());
        assertThrows(RedirectException.class, () -> new LoadAdUriTask(loop, "UA", envInfo).findAdUri());
    }
}
