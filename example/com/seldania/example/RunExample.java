/*
 * Drives ExampleActivity from start to finish against a local AdServer. The activity is built with
 * the server's params URL, and its app wall is drawn once. The main looper then runs until the web
 * view has received its page. The first link in the page is handed to the web view client, and the
 * looper runs again until the activity has started another activity.
 */
package com.seldania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.AdServer;

/**
 * Runs the example app under Robolectric, doing what the device does: starts the activity, draws
 * its view once, lets the loopers run until the page is there, and taps the page's link.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the server take any free port. paramsUrl builds the params file URL for the
        // same app id that ExampleActivity initializes with.
        AdServer server = AdServer.start(0);
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_PARAMS_URL, server.paramsUrl("example-app"));
        // setup() takes the activity through create, start and resume, so onCreate has already
        // initialized the SDK and set the app wall as content.
        Activity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The app wall is the content frame's first child because onCreate passed it to
        // setContentView.
        WebView appWall = (WebView) content.getChildAt(0);
        appWall.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

        ShadowWebView screen = shadowOf(appWall);
        // The page is posted to the main looper after background work, so the loop alternates
        // between running queued tasks and sleeping in real time.
        while (screen.getLastLoadDataWithBaseURL() == null) {
            runLoopers();
        }
        String html = screen.getLastLoadDataWithBaseURL().data;
        System.out.println("App wall page, base URL: " + screen.getLastLoadDataWithBaseURL().baseUrl);
        System.out.println(html);

        // The first double-quoted href in the page is the link that gets tapped.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        link.find();
        System.out.println("Tapping " + link.group(1));
        // Calling the client directly takes the place of a tap. BTWebViewDelegate's client passes
        // any link the PluginManager does not take to LoadAdClickUriTask, which ends by starting
        // an activity.
        screen.getWebViewClient().shouldOverrideUrlLoading(appWall, link.group(1));
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) == null) {
            runLoopers();
        }
        System.out.println("Started: " + started + " data=" + started.getData());
        server.stop();
    }

    /**
     * Advances the main looper's clock by 50 ms, then sleeps 50 ms of real time so that AsyncTask
     * threads and the server can make progress.
     */
    private static void runLoopers() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }
}
