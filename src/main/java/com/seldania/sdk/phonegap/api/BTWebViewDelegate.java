/*
 * Holds one BTWebView and decides when that view may load its ad page. onInitializationComplete
 * supplies the params file and onWebViewFirstShown marks the view as shown. The two can arrive in
 * either order, and both lead into loadAdPageIfReady. That method builds the template's URL with
 * UrlBuilder and starts a LoadAdPageTask. The task reports back through onAdPageLoaded, which puts
 * the HTML into the view, or through onAdPageFailedToLoad, which logs the failure and records an
 * event. Links followed in the page are offered to the PluginManager first.
 */
package com.seldania.sdk.phonegap.api;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldania.sdk.EnvironmentInfo;
import com.seldania.sdk.LoadAdClickUriTask;
import com.seldania.sdk.LoadAdPageTask;
import com.seldania.sdk.UrlBuilder;
import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Debug;

/**
 * The ad view behind one template. It loads the template's ad page once the params file has
 * arrived and the view has been shown (or at once, when the web view is loaded offscreen), lets
 * the page's JavaScript call the native plugins through its PluginManager, and follows a link
 * clicked in the page as an ad click.
 */
public class BTWebViewDelegate implements LoadAdPageTask.CompletionListener {

    public enum Template {
        APP_WALL,
        APP_INTERSTITIAL,
        BANNER
    }

    /**
     * The name under which the page's JavaScript finds the PluginManager.
     */
    public static final String PLUGIN_MANAGER_JS_NAME = "PluginManager";

    private final Activity activity;
    private final UrlBuilder urlBuilder;
    private final EnvironmentInfo envInfo;
    private final Template template;
    private final BTWebView appView;
    private final PluginManager pluginManager;

    /**
     * Read only when the app wall URL is built, so setHeaderShown must be called before the page
     * loads to have any effect.
     */
    private boolean headerShown = true;
    private boolean shown = false;
    private ParamsFile paramsFile;
    /**
     * Compared by identity with paramsFile. A repeated show, or a second delivery of the same
     * object, loads nothing; a new ParamsFile object triggers a reload.
     */
    private ParamsFile loadedParamsFile;
    /**
     * Set just before each page task starts and used both as the base URL and in the failure log,
     * so it always names the latest load.
     */
    private String adPageUrl;

    public BTWebViewDelegate(Activity activity, UrlBuilder urlBuilder,
            EnvironmentInfo envInfo, Template template) {
        this.activity = activity;
        this.urlBuilder = urlBuilder;
        this.envInfo = envInfo;
        this.template = template;

        appView = new BTWebView(activity, this);
        WebSettings settings = appView.getSettings();
        settings.setJavaScriptEnabled(true);
        // With enableWebViewCache off, the view bypasses its cache and always fetches from the
        // network.
        settings.setCacheMode(envInfo.debug.enableWebViewCache ? WebSettings.LOAD_DEFAULT
                : WebSettings.LOAD_NO_CACHE);

        pluginManager = new PluginManager(appView, this);
        // Registered before any page is loaded, because pages see a JavaScript interface only from
        // the next load after it is added.
        appView.addJavascriptInterface(pluginManager, PLUGIN_MANAGER_JS_NAME);
        appView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!pluginManager.onOverrideUrlLoading(url)) {
                    // Any other link followed in the page is an ad click
                    new LoadAdClickUriTask(url, getUserAgent(), BTWebViewDelegate.this.envInfo)
                            .execute();
                }
                // Returning true always stops the web view from navigating by itself, so the ad
                // page stays on screen while the click is followed by the task.
                return true;
            }
        });
    }

    public BTWebView getAppView() {
        return appView;
    }

    public void setHeaderShown(boolean headerShown) {
        this.headerShown = headerShown;
    }

    public void onInitializationComplete(ParamsFile paramsFile) {
        this.paramsFile = paramsFile;
        loadAdPageIfReady();
    }

    public void onWebViewFirstShown(BTWebView view) {
        shown = true;
        loadAdPageIfReady();
    }

    private void loadAdPageIfReady() {
        // Returns early in three cases: no params file yet, the page already loaded for this exact
        // params file, or the view not yet shown while loadOffscreenWebView is off. For example,
        // if the params arrive while shown is false and the flag is off, nothing happens; the
        // first show then starts the load.
        if (paramsFile == null || paramsFile == loadedParamsFile
                || !(shown || envInfo.debug.loadOffscreenWebView)) {
            return;
        }
        // Recorded before the task starts, so a call that arrives while the page is still loading
        // does not start a second task.
        loadedParamsFile = paramsFile;

        // Only APP_WALL uses headerShown; BANNER takes the default branch.
        switch (template) {
        case APP_WALL:
            adPageUrl = urlBuilder.getAppWallUrl(paramsFile, headerShown);
            break;
        case APP_INTERSTITIAL:
            adPageUrl = urlBuilder.getInterstitialUrl(paramsFile);
            break;
        default:
            adPageUrl = urlBuilder.getBannerUrl(paramsFile);
            break;
        }
        // Paired with the end event that onAdPageLoaded records under the same template-based
        // name.
        envInfo.debug.recordStartEvent(loadEventName());
        new LoadAdPageTask(adPageUrl, getUserAgent(), this).execute();
    }

    public void onAdPageLoaded(String html) {
        // Loading the fetched HTML with adPageUrl as the base makes relative links and resources
        // resolve against the ad server and gives the page that URL's origin.
        appView.loadDataWithBaseURL(adPageUrl, html, "text/html", "utf-8", null);
        envInfo.debug.recordEndEvent(loadEventName());
    }

    public void onAdPageFailedToLoad(int errorCode, String description) {
        BtLog.log(Log.ERROR, String.format(
                "Unable to show the ad page, url=\"%s\" errorCode=%d description=\"%s\"",
                adPageUrl, errorCode, description));
        envInfo.debug.recordOneTimeEvent(Debug.EventNames.EVENT_LOAD_ERROR);
    }

    /**
     * Runs the JavaScript in the page, on the UI thread; may be called from any thread.
     */
    public void sendJavascript(final String js) {
        // WebView must be used on the UI thread. runOnUiThread runs the script at once when called
        // on that thread, and queues it when called from any other thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                appView.loadUrl("javascript:" + js);
            }
        });
    }

    private String getUserAgent() {
        return appView.getSettings().getUserAgentString();
    }

    private String loadEventName() {
        // The enum constant's name fills the format, for example APP_WALL, so each template times
        // its loads under its own event name.
        return String.format(Debug.EventNames.EVENT_LOAD_ADS_FORMAT, template);
    }
}
