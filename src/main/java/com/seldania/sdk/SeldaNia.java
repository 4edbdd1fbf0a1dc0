/*
 * Static entry point of the SDK, keeping all of its state in static fields. initWithAppId must run
 * first. It validates its arguments, builds the shared EnvironmentInfo and a UrlBuilder (the debug
 * one when debug.hasDebugUrls()), and creates one BTWebViewDelegate each for the app wall,
 * interstitial and banner templates. It then starts an InitializeTask whose listener passes the
 * fetched params file to all three. The view getters throw before initialization; afterwards they
 * detach the delegate's WebView from any earlier parent and return it. Calls to initWithAppId
 * after the first successful one are ignored.
 */
package com.seldania.sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.phonegap.api.BTWebViewDelegate;
import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Debug;

/**
 * The Blu Trumpet SDK. This class is used to interact with Blu Trumpet servers.
 * <p>
 * Before Blu Trumpet returns any views, the 
 * {@link SeldaNia#initWithAppId(String, StoreType, Activity)}
 * method must be called. This tells the SDK what Blu Trumpet app to use.
 * <p>
 * After the SDK has been initialized using
 * {@link SeldaNia#initWithAppId(String, StoreType, Activity)},
 * the developer can call
 * {@link SeldaNia#getAppWall()} to return an <code>App Wall</code> view.
 * <p>
 * This class is also responsible for sending conversions when the app has been
 * launched for the first time.
 */
public class SeldaNia {

    /**
     * Written into the log line that initWithAppId emits.
     */
    public static final String VERSION = "1.3.7"; //Major.Minor.Patch

    /**
     * Set only at the end of the five-argument initWithAppId, after the task has been started; the
     * view getters throw while it is false.
     */
    private static boolean isInitialized = false;

    private static Application hostApplication;
    private static Activity hostActivity;
    private static String hostAppId;
    /**
     * One delegate per template, created once per initialization; every getter call returns the
     * WebView of the same delegate.
     */
    private static BTWebViewDelegate appWallDelegate;
    private static BTWebViewDelegate appInterstitialDelegate;
    private static BTWebViewDelegate bannerDelegate;
    private static EnvironmentInfo envInfo;
    private static UrlBuilder urlBuilder;

    private SeldaNia() {
        /* not instantiable */
    }

    /**
     * Indicates if the Blu Trumpet SDK has been initialized
     *
     * @see {@link #initWithAppId(String, StoreType, Activity)}
     */
    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Returns an <code>App Wall</code> view that lets the user navigate the ads. The caller needs to
     * render this view using one of Android's layout mechanisms such as
     * {@link android.app.Activity#setContentView(int)} or
     * {@link android.app.Activity#setContentView(android.view.View)}.
     *
     * @return The <code>App Wall</code> view.
     * @throws IllegalStateException if {@link #initWithAppId(String, StoreType, Activity)} has not been called
     */
    public static View getAppWall() {
        // Shows the header by default.
        return getAppWall(true);
    }

    /**
     * Returns an <code>App Wall</code> view that lets the user navigate the ads. The caller needs to
     * render this view using one of Android's layout mechanisms such as
     * {@link android.app.Activity#setContentView(int)} or
     * {@link android.app.Activity#setContentView(android.view.View)}.
     *
     * @param showHeader determines whether or not the Blu Trumpet header portion of the app wall will be
     * displayed at the top of the Android view.
     * @return The <code>App Wall</code> view.
     * @throws IllegalStateException if {@link #initWithAppId(String, StoreType, Activity)} has not been called
     */
    public static View getAppWall(boolean showHeader) {
        if (!isInitialized) {
            throw new IllegalStateException("Blu Trumpet SDK is not initialized. "
                    + "Please call initWithAppId()");
        }
        // The same WebView is handed out on each call, so it is first removed from wherever an
        // earlier call placed it; the header setting is then applied to that instance on every
        // call.
        onRestoreInstanceState(appWallDelegate);
        appWallDelegate.setHeaderShown(showHeader);
        return appWallDelegate.getAppView();
    }
    
    
    /**
     * Returns an <code>App Interstitial</code> view that lets the user navigate the ads. The caller needs to
     * render this view using one of Android's layout mechanisms such as
     * {@link android.app.Activity#setContentView(int)} or
     * {@link android.app.Activity#setContentView(android.view.View)}.
     *
     * @return The <code>App Interstitial</code> view.
     * @throws IllegalStateException if {@link #initWithAppId(String, StoreType, Activity)} has not been called
     */
    public static View getAppInterstitial() {
        if (!isInitialized) {
            throw new IllegalStateException("Blu Trumpet SDK is not initialized. "
                    + "Please call initWithAppId()");
        }
        onRestoreInstanceState(appInterstitialDelegate);
        return appInterstitialDelegate.getAppView();
    }

    /**
     * Returns a <code>Banner</code> view that lets the user navigate the ads. The caller needs to
     * render this view using one of Android's layout mechanisms such as
     * {@link android.app.Activity#setContentView(int)} or
     * {@link android.app.Activity#setContentView(android.view.View)}.
     *
     * @return The <code>Banner</code> view.
     * @throws IllegalStateException if {@link #initWithAppId(String, StoreType, Activity)} has not been called
     */
    public static View getBanner() {
        if (!isInitialized) {
            throw new IllegalStateException("Blu Trumpet SDK is not initialized. "
                    + "Please call initWithAppId()");
        }
        onRestoreInstanceState(bannerDelegate);
        return bannerDelegate.getAppView();
    }

    /**
     * Initializes the Blu Trumpet SDK.
     *
     * @param appId The app id provided by Blu Trumpet
     * @param storeType The Android store on which the app is intended to be sold. 
     * @param activity The current activity
     * @throws IllegalArgumentException if activity is not valid
     * @throws IllegalArgumentException if appId is not valid
     * @throws IllegalArgumentException if storeType is not valid
     */
    public static void initWithAppId(String appId, StoreType storeType,
            Activity activity) {
        // Forwards with no custom user id and debugging off; every overload ends in the
        // five-argument form.
        initWithAppId(appId, storeType, null, activity, Debug.DEBUGGING_OFF);
    }

    /**
     * Initializes the Blu Trumpet SDK and sets the debugging flags.
     *
     * @param appId The app id provided by Blu Trumpet
     * @param storeType The Android store on which the app is intended to be sold. 
     * @param activity The current activity
     * @param debug The debug settings
     * @throws IllegalArgumentException if activity is not valid
     * @throws IllegalArgumentException if appId is not valid
     * @throws IllegalArgumentException if storeType is not valid
     */
    public static void initWithAppId(String appId, StoreType storeType,
            Activity activity, Debug debug) {
        initWithAppId(appId, storeType, null, activity, debug);
    }

    /**
     * Initializes the Blu Trumpet SDK. Customers of Blu Trumpet can use this
     * method if they have their own user ids. It allows Blu Trumpet to correlate
     * the Blu Trumpet user with other data they have about the user. This method
     * should be called on the UI thread.
     *
     * @param appId The ID of the Blu Trumpet app
     * @param storeType The Android store on which the app is intended to be sold. 
     * @param customUserId An optional custom user id issued by the developer
     * (64 characters or less)
     * @param activity The current activity
     * @throws IllegalArgumentException if activity is not valid
     * @throws IllegalArgumentException if appId is not valid
     * @throws IllegalArgumentException if storeType is not valid
     */
    public synchronized static void initWithAppId(String appId,
            StoreType storeType, String customUserId, Activity activity) {
        initWithAppId(appId, storeType, customUserId, activity, Debug.DEBUGGING_OFF);
    }

    /**
     * Initializes the Blu Trumpet SDK. Customers of Blu Trumpet can use this
     * method if they have their own user ids. It allows Blu Trumpet to correlate
     * the Blu Trumpet user with other data they have about the user. This method
     * should be called on the UI thread.
     *
     * @param appId The ID of the Blu Trumpet app
     * @param storeType The Android store on which the app is intended to be sold. 
     * @param customUserId An optional custom user id issued by the developer
     * (64 characters or less)
     * @param activity The current activity
     * @param debug The debug settings
     * @throws IllegalArgumentException if activity is not valid
     * @throws IllegalArgumentException if appId is not valid
     * @throws IllegalArgumentException if storeType is not valid
     */
    public synchronized static void initWithAppId(String appId,
            StoreType storeType, String customUserId, Activity activity,
            Debug debug) {
        // Arguments are checked in this order and before the isInitialized test, so invalid input
        // throws even on a repeated call. customUserId may be null; 64 characters pass and 65
        // throw.
        if (activity == null) {
            throw new IllegalArgumentException(
                    "You must provide a valid activity");
        } else if (appId == null) {
            throw new IllegalArgumentException("You must provide a valid appId");
        } else if (storeType == null) {
            throw new IllegalArgumentException(
                    "You must provide a non-null storeType");
        } else if (customUserId != null && customUserId.length() > 64) {
            throw new IllegalArgumentException(
                    "customUserId parameter must be 64 characters or less in length");
        }

        // A later valid call keeps the first app id, activity and debug settings and only logs.
        if (isInitialized) {
            BtLog.log(Log.INFO, "initWithAppId() called more than once");
            return;
        }

        // debug must be non-null, since it is dereferenced here before any state is assigned.
        debug.markInitializationTime();
        BtLog.setLogLevel(debug.logLevel);

        hostActivity = activity;
        hostAppId = appId;
        // EnvironmentInfo receives the Application as its context and the activity separately; its
        // constructor measures the screen and sets the device id before returning.
        hostApplication = hostActivity.getApplication();
        envInfo = new EnvironmentInfo(hostApplication, hostActivity,
                hostAppId, storeType, customUserId, debug);
        urlBuilder = debug.hasDebugUrls() ? debug
                .getDebugUrlBuilder(envInfo) : new UrlBuilder(envInfo);

        // The delegates are created after the UrlBuilder because each is given it.
        appWallDelegate = new BTWebViewDelegate(hostActivity, urlBuilder,
                envInfo, BTWebViewDelegate.Template.APP_WALL);
        appInterstitialDelegate = new BTWebViewDelegate(hostActivity, urlBuilder,
        		envInfo, BTWebViewDelegate.Template.APP_INTERSTITIAL);
        bannerDelegate = new BTWebViewDelegate(hostActivity, urlBuilder,
                envInfo, BTWebViewDelegate.Template.BANNER);

        BtLog.log(Log.INFO, "Initializing Blu Trumpet SDK " + VERSION
                + ", appId=\"" + hostAppId + "\"");

        // The task runs in the background, so isInitialized becomes true while the params file may
        // still be loading; the delegates receive it later through the listener.
        beginInitializeTask();

        isInitialized = true;
    }

    /**
     * Package-private so InitializeTask.__beginTask can restart initialization. Each call builds a
     * new InitializeTask from the current urlBuilder and envInfo, so it must follow initWithAppId
     * or those fields are still null.
     */
    static void beginInitializeTask() {
        new InitializeTask(urlBuilder, envInfo,
                new InitializeTask.CompletionListener() {
                    // Runs on the UI thread via onProgressUpdate and notifies the delegates in a
                    // fixed order: wall, interstitial, banner.
                    public void onInitializationComplete(ParamsFile paramsFile) {
                        appWallDelegate.onInitializationComplete(paramsFile);
                        appInterstitialDelegate.onInitializationComplete(paramsFile);
                        bannerDelegate.onInitializationComplete(paramsFile);
                    }
                }).execute();
    }

    // if the WebView has already been added we won't be able to parent the
    // WebView again so we
    // will remove it
    private static void onRestoreInstanceState(BTWebViewDelegate delegate) {
        WebView appView = delegate.getAppView();
        if (appView.getParent() != null) {
            ViewGroup parent = (ViewGroup) appView.getParent();
            // removeView detaches the WebView so the caller can add it to a new layout; Android
            // rejects adding a view that already has a parent.
            parent.removeView(appView);
        }
    }

}
