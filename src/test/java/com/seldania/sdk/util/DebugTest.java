/*
 * Covers Debug's debug-URL overrides, its timing events and listeners, and logging. For logging it
 * checks BtLog's level filter and the HTTP request and response lines that OpenXHttpClient writes
 * while Debug's enableHttpLogging is on. The timing test builds Debug off the main thread, ends an
 * event on a worker thread, and checks that durations are matched to starts and that listeners run
 * later on the main looper. The logging test reads Robolectric's ShadowLog and keeps only the
 * first line of each message.
 */
package com.seldania.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Log;

import com.seldania.sdk.EnvironmentInfo;
import com.seldania.sdk.OpenXHttpClient;
import com.seldania.sdk.TestEnv;
import com.seldania.sdk.UrlBuilder;
import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.util.Debug.EventTimingInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    private static Debug timing() {
        // Gives the flags used here, with timing events recorded and the log level at VERBOSE.
        return new Debug(true, false, false, true, false, true, false, Log.VERBOSE);
    }

    @Test
    public void debugUrlsOverrideEachEndpoint() throws Exception {
        Debug debug = timing();
        assertFalse(debug.hasDebugUrls());
        // The arguments are, in order, the params, app-wall, interstitial, banner, launch-beacon
        // and conversion URLs; each is returned verbatim, whatever the ParamsFile or conversion
        // id.
        debug.setDebugUrls("p", "w", "i", "b", "l", "c");
        assertTrue(debug.hasDebugUrls());
        UrlBuilder urls = debug.getDebugUrlBuilder(TestEnv.envInfo(debug));
        ParamsFile params = new ParamsFile();
        assertEquals("p w i b l c", String.join(" ", urls.getParamsUrl(), urls.getAppWallUrl(params, false),
                urls.getInterstitialUrl(params), urls.getBannerUrl(params),
                urls.getLaunchBeaconUrl(params), urls.getConversionUrl(params, "cv")));

        debug.setDebugUrls(null, null, null, null, null, "c");
        // A null params override falls back to the default params URL, built from the
        // environment's app id.
        assertEquals("https://params.sdk.example/app1.params.xml",
                debug.getDebugUrlBuilder(TestEnv.envInfo(debug)).getParamsUrl());
    }

    @Test
    public void endEventsCarryTheirDurationAndListenersRunOnTheMainThread() throws Exception {
        Debug[] built = new Debug[1];
        // Building Debug on another thread shows that its listeners still run on the main looper,
        // not on the thread that built it.
        Thread builder = new Thread(() -> built[0] = timing());
        builder.start();
        builder.join();
        Debug debug = built[0];
        List<String> heard = new ArrayList<>();
        debug.addTimingEventListener(info -> heard.add(info.name + " "
                + (Looper.myLooper() == Looper.getMainLooper())));
        // This marks the initialization time before any event is recorded.
        debug.markInitializationTime();

        debug.recordStartEvent("Fetch");
        Thread.sleep(30);
        // The end is recorded on a different thread from the start, yet it still finds the start
        // and gets a duration of at least the 30 ms slept.
        Thread worker = new Thread(() -> debug.recordEndEvent("Fetch"));
        worker.start();
        worker.join();
        debug.recordEndEvent("Unstarted");
        debug.recordOneTimeEvent("Once");

        List<EventTimingInfo> events = debug.getTimingEvents();
        assertEquals(EventTimingInfo.Type.END, events.get(1).type);
        assertTrue(events.get(1).duration >= 30);
        // An end with no matching start is still recorded, with a duration of -1.
        assertEquals(-1, events.get(2).duration);
        // Listeners are posted, not called inline, so nothing has been heard until the main looper
        // runs.
        assertTrue(heard.isEmpty());
        TestEnv.waitFor(() -> heard.size() == 4);
        assertEquals(List.of("Fetch true", "Fetch true", "Unstarted true", "Once true"), heard);

        debug.resetTimingEvents();
        assertTrue(debug.getTimingEvents().isEmpty());
        // Recording on DEBUGGING_OFF must simply not throw.
        Debug.DEBUGGING_OFF.recordStartEvent("Off");
    }

    @Test
    public void logLevelAndHttpLoggingDecideWhatIsLogged() throws Exception {
        // At INFO, both DEBUG calls are dropped, whether they go through log or through the
        // formatting d.
        BtLog.setLogLevel(Log.INFO);
        BtLog.log(Log.DEBUG, "hidden");
        BtLog.d("Tag", "hidden %s", "too");
        BtLog.log(Log.INFO, "shown");
        BtLog.w("Tag", "warned %d", 2);
        // The exception's stack trace follows the message after a newline, which is why only each
        // message's first line is compared.
        BtLog.e("Tag", "failed", new RuntimeException("why"));

        Debug debug = new Debug(false, false, false, false, true, true, false, Log.INFO);
        EnvironmentInfo envInfo = TestEnv.envInfo(debug);
        new OpenXHttpClient(envInfo).executeOpenXRequest(new HttpGet(TestEnv.server().url() + "/echo"));
        // The flag is read per request, so clearing it on this Debug silences the next client's
        // request and response lines.
        debug.enableHttpLogging = false;
        new OpenXHttpClient(envInfo).executeOpenXRequest(new HttpGet(TestEnv.server().url() + "/missing"));

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("SeldaNia") || item.tag.equals("Tag")) {
                logged.add(item.msg.split("\n")[0]);
            }
        }
        String server = TestEnv.server().url();
        assertEquals(List.of("shown", "warned 2", "failed",
                "HTTP request, method=GET url=\"" + server + "/echo\"",
                "HTTP response, status=200 url=\"" + server + "/echo\""), logged);
    }
}
