/*
 * Gathers the device facts sent with SDK traffic (model, trimmed OS version, package name, Android
 * ID and the portrait screen size in dp) together with the caller's app id, store type, custom
 * user id and debug flags. The public constructor reads all of this from the platform at once. It
 * opens the private preferences, measures the screen and then identifies the device. Identifying
 * the device publishes the id through the InitializeTaskRequirementFuture, so a background task
 * blocked in its getDeviceId can continue. The same preferences hold the first-launch flag that
 * isFirstLaunch reads and setFirstLaunch clears.
 */
package com.seldania.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Debug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EnvironmentInfo is responsible for collecting information (such as device ID)
 * necessary for sending traffic from the current device to an Blu Trumpet server.
 * It is also the central location that stores the app id and custom user id
 * given to the Blu Trumpet SDK.
 *
 */
public class EnvironmentInfo {

    private static final String TAG = EnvironmentInfo.class.getSimpleName();

    /**
     * Name of the SharedPreferences file, opened in MODE_PRIVATE, that keeps the SDK's persisted
     * flags; in this class only FIRST_LAUNCH_PREFS_KEY is stored there.
     */
    private static final String SDK_SHARED_PREFS_NAME = "com.seldania.sdk";
    private static final String FIRST_LAUNCH_PREFS_KEY = "firstLaunch";

    private static final String PLATFORM = "Android";

    /**
     * Created by the public constructor or passed into the protected one, and handed out by
     * __getInitializerRequirementFuture; setDeviceId writes through to it, so it must exist before
     * identifyDevice runs.
     */
    private final InitializeTaskRequirementFuture initializeTaskFuture;

    public final String platform = PLATFORM;
    public final String appPackage;

    /**
     * The device identifier
     */
    public String deviceId;

    /**
     * Identifies the kind of device, e.g. Nexus One
     */
    public final String deviceName;

    /**
     * The version of the operating system
     */
    public final String osVersion;

    /**
     * The Blu Trumpet app id
     */
    public final String seldaNiaAppId;

    public final StoreType storeType;

    /**
     * An optional ID issued by the developer
     */
    public final String customUserId;

    public final Debug debug;

    /**
     * The hosting platform, if different from the actual platform (Android).
     */
    public static String hostingPlatform;

    /**
     * Device's width when in portrait mode
     */
    public int deviceWidthInDp;

    /**
     * Device's height when in portrait mode
     */
    public int deviceHeightInDp;

    /**
     * Current activity
     */
    protected final Activity activity;

    /**
     * Current execution context
     */
    protected final Context context;
    protected final SharedPreferences preferences;



    public EnvironmentInfo(Context context,
                           Activity activity, String seldaNiaAppId,
                           StoreType storeType,
                           String customUserId, Debug debug) {
        this.context = context;
        this.activity = activity;
        this.preferences = context.getSharedPreferences(SDK_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);


        this.seldaNiaAppId = seldaNiaAppId;
        this.storeType = storeType;
        this.customUserId = customUserId;
        this.debug = debug;
        // Assigned before identifyDevice at the end of the constructor, because setDeviceId writes
        // the id into this future; with the order reversed it would still be null there.
        this.initializeTaskFuture = new InitializeTaskRequirementFuture();

        deviceName = Build.MODEL;
        // Build.VERSION.RELEASE is trimmed to major.minor, so for example "4.0.3" becomes "4.0".
        osVersion = getOsVersion(Build.VERSION.RELEASE);
        appPackage = context.getApplicationInfo().packageName;

        // measureScreen and identifyDevice run last because they use context, for the window and
        // content services, and initializeTaskFuture, both assigned above.
        measureScreen();
        identifyDevice();
    }

    /**
     * Builds an instance from given values without touching the platform. measureScreen and
     * identifyDevice are not called, so the future is only filled if the caller does it, and the
     * screen is fixed at 304 x 507 dp, which getScreenSize places in LARGE.
     */
    protected EnvironmentInfo(String deviceId, String deviceName,
            String deviceCodeName, String osVersion, String appPackage,
            String seldaNiaAppId, StoreType storeType, String customUserId,
            Debug debug, Context context, Activity activity,
            SharedPreferences preferences,
            InitializeTaskRequirementFuture initializeTaskFuture) {

        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.osVersion = osVersion;
        this.appPackage = appPackage;
        this.seldaNiaAppId = seldaNiaAppId;
        this.storeType = storeType;
        this.customUserId = customUserId;
        this.deviceWidthInDp = 304;
        this.deviceHeightInDp = 507;
        this.debug = debug;
        this.context = context;
        this.activity = activity;
        this.preferences = preferences;
        this.initializeTaskFuture = initializeTaskFuture;
    }

    /**
     * Indicates if this is the first time the app has been launched.
     *
     * @return true if this is the first launch, otherwise false
     */
    public boolean isFirstLaunch() {
        // A missing key reads as true, so a fresh install counts as a first launch;
        // debug.actLikeFirstRun forces true even after setFirstLaunch has stored false.
        if (!debug.actLikeFirstRun && !preferences.getBoolean(FIRST_LAUNCH_PREFS_KEY, true)) {
            return false;
        }
        return true;
    }

    /**
     * Stores persistently that the first launch of the app has happened.
     * The argument is ignored.
     */
    public void setFirstLaunch(boolean isFirstLaunch) {
        // Retry until the value has been persisted
        while (!preferences.edit().putBoolean(EnvironmentInfo.FIRST_LAUNCH_PREFS_KEY,
                false).commit()) {
        }
    }

    /**
     * Lets InitializeTask block on this instance's device id; the same future object is returned
     * on every call.
     */
    public InitializeTaskRequirementFuture __getInitializerRequirementFuture() {
        return initializeTaskFuture;
    }

    /**
     * Logs the id, stores it in the public field and then wakes any thread blocked in the future's
     * getDeviceId. A null id would leave those threads waiting, which identifyDevice prevents by
     * substituting a fallback.
     */
    protected void setDeviceId(String deviceId) {
        BtLog.d(TAG, String.format("Device identified, id=\"%s\"", deviceId));
        this.deviceId = deviceId;
        this.initializeTaskFuture.setDeviceId(deviceId);
    }

    /**
     * Extracts the &lt;major&gt;.&lt;minor&gt; version from a raw version
     * string. If unable to extract the version string, a default (2.1) is used.
     *
     * @param rawVersion the raw OS version string
     * @return a {major}.{minor} version string; otherwise "2.1"
     */
    protected String getOsVersion(String rawVersion) {
        // The pattern takes the first run of digits plus at most one dotted group. find() searches
        // anywhere in the string, so a prefix like "REL 9" still yields "9". A null rawVersion
        // makes Pattern.matcher throw NullPointerException.
        Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
        Matcher matcher = pattern.matcher(rawVersion);
        if (!matcher.find()) {
            // Fall back to 2.1 when no version can be extracted
            BtLog.w(TAG, "Unable to extract {major}.{minor} from rawVersion. "
                    + "Using 2.1, rawVersion=\"%s\"", rawVersion);
            return "2.1";
        } else {
            BtLog.d(TAG, "Extracted version, version=\"%s\"", matcher.group(0));
            // group(1) is the optional ".minor" part: "4.4.2" matches "4.4" and is returned
            // unchanged, while "9" has no group(1) and becomes "9.0".
            return matcher.group(0)
                    + (matcher.group(1) == null ? ".0" : "");
        }
    }

    /**
     * Stores the screen size in dp with the width as the shorter side. For example, 1080 x 1920
     * pixels at density 3.0 gives 360 x 640. The same screen measured in landscape, 1920 x 1080,
     * gives 640 x 360 and is swapped to 360 x 640. The int cast truncates, so 800 px at density
     * 1.5 gives 533.
     */
    protected void measureScreen() {
        DisplayMetrics displayMetrics = getDisplayMetrics();

        // Divide by the screen's density in order to get the value in Device
        // Independent Pixels (dp)
        deviceWidthInDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
        deviceHeightInDp = (int) (displayMetrics.heightPixels / displayMetrics.density);

        // From our server's point of view, height should always be greater than
        // width. (Otherwise we can get clipping)
        if (deviceWidthInDp > deviceHeightInDp) {
            // Swap width and height
            int temp = deviceHeightInDp;
            deviceHeightInDp = deviceWidthInDp;
            deviceWidthInDp = temp;
        }
    }

    /**
     * The Android SDK does not contain an API to determine the "screen size"
     * (i.e. small, large, xlarge). Instead, we will estimate the screen size
     * based off of the height of the screen in DPs.
     *
     * @return the estimated ScreenSize of this device
     */
    public ScreenSize getScreenSize() {
        // Only the longer, portrait-height side is tested, and the bounds are inclusive: 426 dp is
        // SMALL, 470 is NORMAL, 533 is LARGE and 641 is XLARGE.
        if (deviceHeightInDp <= 426) {
            return ScreenSize.SMALL;
        } else if (deviceHeightInDp <= 470) {
            return ScreenSize.NORMAL;
        } else if (deviceHeightInDp <= 640) {
            return ScreenSize.LARGE;
        } else {
            return ScreenSize.XLARGE;
        }
    }

    protected DisplayMetrics getDisplayMetrics() {
        // This is how you get the dimensions of the screen in DPs (density
        // independent pixels)
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Fills the metrics of the default display through the WindowManager service of the stored
        // context; these follow the current orientation, which is why measureScreen normalises
        // width and height afterwards.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics;
    }

    protected void identifyDevice() {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null. The literal "emulator" replaces it so that setDeviceId always
        // receives a non-null id and any waiters on the future are released.
        if (androidId == null) {
            androidId = "emulator";
        }

        setDeviceId(androidId);
    }

    @Override
    public String toString() {
        // debug is formatted with %b, which prints true for any non-null object rather than its
        // settings.
        return String.format(
                "EnvironmentInfo(deviceId=\"%s\" deviceName=\"%s\" "
                        + "osVersion=\"%s\" appPackage=\"%s\" platform=\"%s\" debug=%b)",
                deviceId, deviceName, osVersion, appPackage, platform, debug);
    }

    public enum ScreenSize {
        SMALL,

        NORMAL,

        LARGE,

        XLARGE
    }

    /**
     * The InitializeTask requires a device ID before it can complete.
     * InitializeTaskRequirementFuture provides the ability for InitializeTask
     * to wait until EnvironmentInfo has obtained a device ID.
     *
     */
    public class InitializeTaskRequirementFuture {

        /**
         * Written by setDeviceId and read by getDeviceId, both only while holding lock.
         */
        private String deviceId;
        private Object lock = new Object();

        public String getDeviceId() {
            synchronized (lock) {
                // The loop checks again after every wake-up or interrupt, so the call returns only
                // once a non-null id has been set. The public constructor sets it before
                // returning, so later callers pass straight through.
                while (deviceId == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // There is nothing we can do here
                    }
                }
                return deviceId;
            }
        }

        public void setDeviceId(String deviceId) {
            synchronized (lock) {
                this.deviceId = deviceId;
                // notifyAll releases every thread waiting in getDeviceId, so each of them returns
                // the new id.
                lock.notifyAll();
            }
        }

    }

}
