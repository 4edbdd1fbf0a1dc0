package com.seldania.sdk.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldania.sdk.EnvironmentInfo;
import com.seldania.sdk.UrlBuilder;
import com.seldania.sdk.params.ParamsFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains settings for modifying behaviour during debugging or testing.
 * Should not be used for production code (except {@link #DEBUGGING_PROD_ON}).
 *
 */
public class Debug {

    /**
     * recordEndEvent compares names as exact strings. A name built from EVENT_LOAD_ADS_FORMAT must
     * therefore be formatted the same way for its start and its end.
     */
    public static class EventNames {
        public static final String EVENT_LOAD_ERROR = "Error loading";
        public static final String EVENT_ICONS_LOADED = "Icons loaded";
        public static final String EVENT_SHOW_LOADING_PAGE = "Showing loading page";
        public static final String EVENT_LOAD_ADS_FORMAT = "Loading ads - %s";

        public static final String EVENT_INITIALIZE = "Initialization";
        public static final String EVENT_FETCH_PARAMS_FILE = "Fetch params file";
        public static final String EVENT_SEND_CONVERSIONS = "Send conversions";
        public static final String EVENT_LAUNCH_BEACON = "Send launch beacon";
        public static final String EVENT_INITIALIZE_ERROR = "Error initializing";
    }

    /**
     * SDK in release mode
     */
    public static final Debug DEBUGGING_OFF = new Debug(
        true, false, false, false, false, true, false, Log.WARN);

    /**
     * SDK in development/testing mode
     */
    public static final Debug DEBUGGING_ON = new Debug(
        false, true, true, true, true, false, false, Log.VERBOSE);

    /**
     * Test code which should behave just like production code. Some debugging is, however, included.
     */
    public static final Debug DEBUGGING_PROD_ON = new Debug(
        false, true, false, true, true, false, false, Log.VERBOSE);

    /**
     * If true, the params file cache is enabled.
     */
    public boolean paramsCacheEnabled = true;

    /**
     * If true, the SDK behaves as if it were running for the first time.
     */
    public boolean actLikeFirstRun = false;

    /**
     * If true fetch parameters file from staging server.
     */
    public boolean fetchParamsFromStaging = false;

    /**
     * If true, internal event timings are collected and stored.
     */
    public boolean eventTimingEnabled = false;

    /**
     * If true, then debugging logs of RESTful requests
     * (e.g. Interstitial requests) will be enabled.
     */
    public boolean enableHttpLogging = false;

    /**
     * If true, then the WebViews will be allowed to use a cache.
     */
    public boolean enableWebViewCache = true;

    /**
     * If true, then the webview is loaded offscreen.
     */
    public boolean loadOffscreenWebView = false;

    /**
     * Log level to use when logging events inside the SDK.
     * Uses {@link android.util.Log} level constants.
     */
    public int logLevel;

    /**
     * Listener called when a timing event is recorded.
     */
    public interface TimingEventListener {
        public void onEventAdded(EventTimingInfo info);
    }

    /**
     * Each URL overrides its endpoint on its own. null keeps the UrlBuilder default.
     */
    private String customParamsUrl = null;
    private String customAppWallUrl = null;
    private String customInterstitialUrl = null;
    private String customBannerUrl = null;
    private String customLaunchBeaconUrl = null;
    private String customConversionUrl = null;

    /**
     * Information for timing of SDK events.
     *
     */
    public static class EventTimingInfo {
        /**
         * ONE_TIME and START events have duration 0. END events carry the time since the latest
         * event of the same name, or -1 if there is none.
         */
        public static enum Type {
            ONE_TIME,
            START,
            END
        };

        public Type type;
        public String name;
        public String extra;
        public long eventTime;
        public long duration;

        public EventTimingInfo(Type type, String name, String extra, long eventTime) {
            this(type, name, extra, eventTime, 0L);
        }

        public EventTimingInfo(Type type, String name, String extra,
                               long eventTime, long duration) {
            super();
            this.type = type;
            this.name = name;
            this.extra = extra;
            this.eventTime = eventTime;
            this.duration = duration;
        }
    }

    /**
     * This stays 0 until markInitializationTime runs, so event times recorded before that are
     * absolute epoch milliseconds.
     */
    private long initializationTime;
    /** Only instantiated if {@link #eventTimingEnabled} is true. */
    private List<EventTimingInfo> sequentialEvents;
    /** Only instantiated if {@link #eventTimingEnabled} is true. */
    private List<TimingEventListener> timingEventListeners;
    /** Only instantiated if {@link #eventTimingEnabled} is true. */
    private Handler mainThreadHandler;

    /**
     * See field descriptions in the Debug object.
     */
    public Debug(boolean paramsCacheEnabled, boolean actLikeFirstRun,
                  boolean fetchParamsFromStaging, boolean eventTimingEnabled,
                  boolean enableHttpLogging, boolean enableWebViewCache,
                  boolean loadOffscreenWebView, int logLevel) {
        // Argument order, as used by the constants: paramsCacheEnabled, actLikeFirstRun,
        // fetchParamsFromStaging, eventTimingEnabled, enableHttpLogging, enableWebViewCache,
        // loadOffscreenWebView, logLevel. So DEBUGGING_ON fetches params from staging and
        // DEBUGGING_PROD_ON does not.
        super();
        this.paramsCacheEnabled = paramsCacheEnabled;
        this.actLikeFirstRun = actLikeFirstRun;
        this.fetchParamsFromStaging = fetchParamsFromStaging;
        this.eventTimingEnabled = eventTimingEnabled;
        this.enableHttpLogging = enableHttpLogging;
        this.enableWebViewCache = enableWebViewCache;
        this.loadOffscreenWebView = loadOffscreenWebView;
        this.logLevel = logLevel;

        // The timing lists and the Handler exist only when timing is enabled at construction.
        // Otherwise the listener, reset and getter methods must not be called, and setting
        // eventTimingEnabled to true later makes the record methods fail. The Handler binds to the
        // main thread's Looper, whichever thread builds the instance.
        if (eventTimingEnabled) {
            sequentialEvents = new ArrayList<EventTimingInfo>();
            timingEventListeners = new ArrayList<TimingEventListener>();
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }
    }
    
    /**
     * Set debugging urls. Use null if no replacing url should be used.
     */
    public Debug setDebugUrls(String customParamsUrl,
                                  String customAppWallUrl, String customInterstitialUrl,
                                  String customBannerUrl, String customLaunchBeaconUrl,
                                  String customConversionUrl) {
        // This changes and returns this same instance, so calling it on one of the shared
        // constants changes that constant for every user.
        this.customParamsUrl = customParamsUrl;
        this.customAppWallUrl = customAppWallUrl;
        this.customInterstitialUrl = customInterstitialUrl;
        this.customBannerUrl = customBannerUrl;
        this.customLaunchBeaconUrl = customLaunchBeaconUrl;
        this.customConversionUrl = customConversionUrl;

        return this;
    }

    /**
     * Checks whether to use some debugging URL.
     * @return True if to use debugging URLs.
     */
    public boolean hasDebugUrls() {
        // Any single non-null URL counts.
        if (customParamsUrl != null || customAppWallUrl != null || customInterstitialUrl != null
            || customBannerUrl != null || customConversionUrl != null
            || customLaunchBeaconUrl != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns a custom {@link UrlBuilder} which uses the debugging URLs where specified.
     * Creates the UrlBuilder dynamically (i.e. instantiated every time this method is called).
     * @param envInfo Passed to the UrlBuilder.
     * @return A {@link UrlBuilder}.
     */
    public UrlBuilder getDebugUrlBuilder(EnvironmentInfo envInfo) {
        // The builder reads the custom URL fields on each call, so later setDebugUrls calls also
        // affect builders already handed out.
        return new DebugUrlBuilder(envInfo);
    }

    /**
     * Adds a {@link TimingEventListener} if to get callbacks when timing events occur.
     * @param listener The listener to add.
     */
    public void addTimingEventListener(TimingEventListener listener) {
        timingEventListeners.add(listener);
    }

    /**
     * Removes a {@link TimingEventListener}.
     * Usually done to free resources held by the listener.
     * @param listener The listener to remove.
     */
    public void removeTimingEventListener(TimingEventListener listener) {
        timingEventListeners.remove(listener);
    }

    /**
     * Resets stored events.
     */
    public void resetTimingEvents() {
        sequentialEvents.clear();
    }

    /**
     * Get list of all timing events saved.
     * Should not be modified.
     * @return A list of {@link EventTimingInfo} objects containing timing details.
     */
    public List<EventTimingInfo> getTimingEvents() {
        // Returns the live list, not a copy. Later records appear in it, and changes by the caller
        // alter what findStartEvent sees.
        return sequentialEvents;
    }

    /**
     * Mark time of initialization. Useful for debugging where the marked time is seen as "0".
     */
    public void markInitializationTime() {
        initializationTime = System.currentTimeMillis();
    }

    /**
     * Log event which only is logged once (not a pair of events where duration between them is interesting).
     * Does not log calls if {@link #eventTimingEnabled} is false.
     * @param name The name of the event.
     */
    public void recordOneTimeEvent(String name) {
        if (!eventTimingEnabled) {
            return;
        }
        EventTimingInfo info = new EventTimingInfo(EventTimingInfo.Type.ONE_TIME, name, null, getMsSinceMark());
        recordEvent(info);
    }

    /**
     * Log start event. A corresponding end event should be called for start of timing.
     * Does not log calls if {@link #eventTimingEnabled} is false.
     * @param name The name of the event.
     */
    public void recordStartEvent(String name) {
        if (!eventTimingEnabled) {
            return;
        }
        recordEvent(new EventTimingInfo(EventTimingInfo.Type.START, name, null, getMsSinceMark()));
    }

    /**
     * Log end event. A corresponding start event should have been called.
     * Does not log calls if {@link #eventTimingEnabled} is false.
     * @param name The name of the event.
     */
    public void recordEndEvent(String name) {
        if (!eventTimingEnabled) {
            return;
        }
        // Matches the latest event of that name whatever its type. For example, START at 100 ms
        // and END at 250 ms give duration 150; a second END at 400 ms with no new START gives 150,
        // measured from the first END.
        EventTimingInfo startInfo = findStartEvent(name);
        if (startInfo == null) {
            BtLog.log(Log.WARN, String.format("No start event found, name=\"%s\"", name));
        }
        long eventTime = getMsSinceMark();
        // -1 marks an END with no earlier event of that name.
        recordEvent(new EventTimingInfo(EventTimingInfo.Type.END, name, null, eventTime,
                                        startInfo == null ? -1 : (eventTime - startInfo.eventTime)));
    }

    /**
     * Stores the event information provided and calls {@link TimingEventListener#onEventAdded(EventTimingInfo)}
     * on all {@link #timingEventListeners}.
     * @param info The information of the timing event.
     */
    private void recordEvent(final EventTimingInfo info) {
        // Events are stored in recording order even with no listeners, which findStartEvent relies
        // on when it searches backwards.
        sequentialEvents.add(info);

        // Call listeners on main thread
        if (timingEventListeners.isEmpty()) {
            return;
        }
        // Listeners run later on the Handler's thread, not inside this call, and the list is read
        // at that time. Adding or removing a listener from onEventAdded throws
        // ConcurrentModificationException.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TimingEventListener listener : timingEventListeners) {
                    listener.onEventAdded(info);
                }
            }
        });
    }

    /**
     * Get number of milliseconds since the marked initialization time.
     * @return Time in milliseconds.
     */
    private long getMsSinceMark() {
        // Example: a mark at 1000 and a call at 1250 give 250.
        return System.currentTimeMillis() - initializationTime;
    }

    /**
     * Returns the latest recorded event with the name {@code name}.
     * @param name The name of the event to look for.
     * @return The latest event with name {@code name}, or null if none.
     */
    private EventTimingInfo findStartEvent(String name) {
        // Look from the end to find the latest event
        for (int i = sequentialEvents.size() - 1; i >= 0; i--) {
            EventTimingInfo eventInfo = sequentialEvents.get(i);
            // A recorded event name must not be null, since equals is called on it.
            if (eventInfo.name.equals(name)) {
                return eventInfo;
            }
        }
        return null;
    }

    /**
     * A UrlBuilder which takes the debug URLs into account when building the URLs.
     *
     */
    private class DebugUrlBuilder extends UrlBuilder {

        /**
         * A UrlBuilder which takes the debug URLs into account when building the URLs.
         * @param envInfo Passed to the UrlBuilder.
         */
        public DebugUrlBuilder(EnvironmentInfo envInfo) {
            super(envInfo);
        }

        /**
         * Each override returns its custom URL unchanged and ignores arguments such as paramsFile,
         * showHeader and conversionId.
         */
        @Override
        public String getParamsUrl() {
            if (customParamsUrl != null) {
                return customParamsUrl;
            }
            return super.getParamsUrl();
        }

        @Override
        public String getAppWallUrl(ParamsFile paramsFile, boolean showHeader) {
            if (customAppWallUrl != null) {
                return customAppWallUrl;
            }
            return super.getAppWallUrl(paramsFile, showHeader);
        }

        @Override
        public String getInterstitialUrl(ParamsFile paramsFile) {
            if (customInterstitialUrl != null) {
                return customInterstitialUrl;
            }
            return super.getInterstitialUrl(paramsFile);
        }

        @Override
        public String getBannerUrl(ParamsFile paramsFile) {
            if (customBannerUrl != null) {
                return customBannerUrl;
            }
            return super.getBannerUrl(paramsFile);
        }

        @Override
        public String getConversionUrl(ParamsFile paramsFile, String conversionId) {
            if (customConversionUrl != null) {
                return customConversionUrl;
            }
            return super.getConversionUrl(paramsFile, conversionId);
        }

        @Override
        public String getLaunchBeaconUrl(ParamsFile paramsFile) {
            if (customLaunchBeaconUrl != null) {
                return customLaunchBeaconUrl;
            }
            return super.getLaunchBeaconUrl(paramsFile);
        }

    }


}
