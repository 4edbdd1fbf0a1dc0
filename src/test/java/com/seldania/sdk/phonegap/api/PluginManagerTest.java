/*
 * Exercises PluginManager with RecordingPlugin, registered as the external service "Recording".
 * The tests cover the page's call path, where exec parses the JSON arguments and runs the plugin's
 * action. The result is returned directly, pushed to the view as a PhoneGap.callbackSuccess or
 * callbackError javascript: URL, or both. They also cover how URL prefixes are routed to plugins,
 * and how lifecycle events reach only plugins that exec has already created. RecordingPlugin's
 * static calls list is the shared record, and setUp clears it before each test.
 */
package com.seldania.sdk.phonegap.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seldania.sdk.TestEnv;
import com.seldania.sdk.phonegap.api.BTWebViewDelegate.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /** A page's plugin, added as an external service; it records what reaches it. */
    public static class RecordingPlugin extends Plugin {
        /**
         * Static because the manager creates the plugin itself from its class name, so the test
         * never holds the instance. It is synchronized because callbacks may arrive off the test
         * thread.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public boolean isSynch(String action) {
            // Only the "sync" action is synchronous; as the tests show, exec then returns the
            // result JSON at once, even when asked for a callback.
            return action.equals("sync");
        }

        @Override
        public PluginResult execute(String action, JSONArray args, String callbackId) {
            // This throw tests the error path: its message becomes the message of a status 4 error
            // result.
            if (action.equals("fail")) {
                throw new IllegalStateException("boom");
            }
            return new PluginResult(PluginResult.Status.OK, action + " " + args.optString(0));
        }

        @Override
        public boolean onOverrideUrlLoading(String url) {
            calls.add("override " + url);
            return true;
        }

        @Override
        public void onPause(boolean multitasking) {
            calls.add("pause " + multitasking);
        }

        @Override
        public void onResume(boolean multitasking) {
            calls.add("resume " + multitasking);
        }

        @Override
        public void onNewIntent(Intent intent) {
            calls.add("intent " + intent.getAction());
        }

        @Override
        public void onDestroy() {
            calls.add("destroy");
        }
    }

    private BTWebViewDelegate delegate;
    private PluginManager pluginManager;

    @Before
    public void setUp() throws Exception {
        RecordingPlugin.calls.clear();
        // The service is registered by class name before the view and manager are built, so a name
        // given here becomes callable from the page.
        PluginManager.addExternalService("Recording", RecordingPlugin.class.getName());
        delegate = TestEnv.adView(TestEnv.debug(), Template.BANNER);
        pluginManager = TestEnv.pluginManager(delegate);
    }

    private String pageGets() throws Exception {
        // This waits for a javascript: callback URL to reach the view and returns the latest one.
        TestEnv.waitFor(() -> shadowOf(delegate.getAppView()).getLastLoadedUrl() != null);
        return shadowOf(delegate.getAppView()).getLastLoadedUrl();
    }

    @Test
    public void pageCallsAPluginAndItsCallbackAnswers() throws Exception {
        // An asynchronous action returns an empty string at once; its result of status 1 reaches
        // the page only through the callback URL.
        assertEquals("", pluginManager.exec("Recording", "echo", "cb1", "[\"hi\"]", true));
        assertEquals("javascript:PhoneGap.callbackSuccess(\"cb1\","
                + "{\"status\":1,\"message\":\"echo hi\",\"keepCallback\":false});", pageGets());
    }

    @Test
    public void synchronousCallReturnsItsResultAndAFailureGoesToTheErrorCallback() throws Exception {
        assertEquals("{\"status\":1,\"message\":\"sync x\",\"keepCallback\":false}",
                pluginManager.exec("Recording", "sync", "cb2", "[\"x\"]", true));
        assertTrue(pageGets().startsWith("javascript:PhoneGap.callbackSuccess(\"cb2\","));

        pluginManager.exec("Recording", "fail", "cb3", "[]", true);
        // The cb2 URL is still the last loaded one, so the test waits for one that names cb3
        // before reading it.
        TestEnv.waitFor(() -> shadowOf(delegate.getAppView()).getLastLoadedUrl().contains("cb3"));
        assertEquals("javascript:PhoneGap.callbackError(\"cb3\","
                + "{\"status\":4,\"message\":\"boom\",\"keepCallback\":false});", pageGets());
    }

    @Test
    public void unknownServiceAndBadJsonAnswerTheErrorCallback() throws Exception {
        // An unknown service gives status 2, both as the returned string and through the error
        // callback.
        assertTrue(pluginManager.exec("Nothing", "a", "cb4", "[]", true).startsWith("{\"status\":2,"));
        assertTrue(pageGets().startsWith("javascript:PhoneGap.callbackError(\"cb4\",{\"status\":2,"));
        // With false, the same unknown service returns this fixed text instead of an error.
        assertEquals("{ status: 0, message: 'all good' }", pluginManager.exec("Nothing", "a", "cb5", "[]", false));

        // The unparseable "[" gives status 3, and the error callback fires in both modes.
        pluginManager.exec("Recording", "echo", "cb6", "[", true);
        assertTrue(pageGets().startsWith("javascript:PhoneGap.callbackError(\"cb6\",{\"status\":3,"));
        assertTrue(pluginManager.exec("Recording", "echo", "cb7", "[", false).startsWith("{\"status\":3,"));
        TestEnv.waitFor(() -> shadowOf(delegate.getAppView()).getLastLoadedUrl().contains("cb7"));
        assertTrue(pageGets().startsWith("javascript:PhoneGap.callbackError(\"cb7\",{\"status\":3,"));
    }

    @Test
    public void urlFilterPrefixGoesToItsPlugin() {
        pluginManager.urlMap.put("recording:", "Recording");
        assertTrue(shadowOf(delegate.getAppView()).getWebViewClient()
                .shouldOverrideUrlLoading(delegate.getAppView(), "recording:go"));
        // Index 0 holds the "resume true" recorded when the plugin was created, as the lifecycle
        // test shows, so the routed URL is the second entry.
        assertEquals(Collections.singletonList("override recording:go"), RecordingPlugin.calls.subList(1, 2));
        assertFalse(pluginManager.onOverrideUrlLoading("http://elsewhere/"));
        pluginManager.urlMap.put("nothing:", "Nothing");
        // A prefix mapped to a service that was never registered is not handled, and the URL goes
        // through as unhandled.
        assertFalse(pluginManager.onOverrideUrlLoading("nothing:go"));
    }

    @Test
    public void lifecycleCallsReachTheCreatedPlugins() throws Exception {
        pluginManager.onPause(true);
        // No plugin exists yet because plugins are created on their first exec, so this pause
        // reaches nobody.
        assertTrue(RecordingPlugin.calls.isEmpty());

        pluginManager.exec("Recording", "sync", "cb7", "[]", false);
        pluginManager.onPause(true);
        pluginManager.onResume(true);
        pluginManager.onNewIntent(new Intent("NEW"));
        pluginManager.onDestroy();
        pluginManager.reinit();
        pluginManager.exec("Recording", "sync", "cb8", "[]", false);
        // The first "resume true" comes from creation. reinit pauses with false and destroys the
        // plugin again, and the exec after it records "resume true" once more, as at the first
        // creation.
        assertEquals(List.of("resume true", "pause true", "resume true", "intent NEW", "destroy",
                "pause false", "destroy", "resume true"), RecordingPlugin.calls);
    }
}
