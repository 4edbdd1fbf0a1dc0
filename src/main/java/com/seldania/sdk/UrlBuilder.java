/*
 * Builds every URL the SDK requests: the params file location, the launch beacon, conversion
 * tracking, and the app wall, interstitial and banner pages. The constructor picks the params URL
 * format once, from the staging flag in EnvironmentInfo. Every URL except the params one is built
 * from a ParamsFile parsed from that download, so callers need the params before building the
 * rest. getAdRequestParamMap gathers device and app facts from the shared EnvironmentInfo into a
 * query map. appendParams then writes that map as encoded name=value& pairs, with each part UTF-8
 * form-encoded by encodeParamPart.
 */
package com.seldania.sdk;

import android.net.Uri;
import android.util.Log;

import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;

public class UrlBuilder {
    /**
     * This is the in production version of the parameters file.
     */
    private static final String PARAMS_FILE_URL_FORMAT_RELEASE = "https://params.sdk.example/%s.params.xml";

    /**
     * This is from the UAT values for testing the SDK and apps.
     */
    private static final String PARAMS_FILE_URL_FORMAT_DEBUG = "https://uat-params.sdk.example/%s.params.xml";

    /**
     * Leads to a tracked conversion request.
     */
    private static final String CONVERSION_URL_FORMAT = "%s/w/1.0/rai?cvid=%s&cb=%s&xid=%s";

    /**
     * This is the ad request
     */
    private static final String LAUNCH_BEACON_URL_FORMAT = "%s/ma/1.0/arx?%s";

    /**
     * Unique ad identifier
     */
    public static final String AD_UNIT_PARAM_NAME = "auid";

    /**
     * Cookie state
     */
    public static final String COOKIE_STATE_PARAM_NAME = "cs";

    /**
     * Cache-buster - a random number to ensure the webView does not cache ad responses
     */
    public static final String CACHE_BUSTER_PARAM_NAME = "cb";

    /**
     * User's device
     */
    public static final String USER_DEVICE_PARAM_NAME = "c.userdevice";

    /**
     * User's platform, always Android here
     */
    public static final String USER_PLATFORM_PARAM_NAME = "c.userplatform";

    /**
     * User's version of OS
     */
    public static final String USER_OS_PARAM_NAME = "c.useros";

    /**
     * This app's ID
     */
    public static final String APP_ID_PARAM_NAME = "c.app_id";

    /**
     * The version of this SDK
     */
    public static final String SDK_VERSION_PARAM_NAME = "c.sdk_version";

    /**
     * The app wall request type
     */
    public static final String APP_WALL_TYPE_PARAM_NAME = "c.app_wall_type";

    /**
     * Comma-separated list of ad request timings
     */
    public static final String TIMINGS_PARAM_NAME = "c.timing";

    /**
     * Screen size of the device, lowercased
     */
    public static final String SCREEN_SIZE_PARAM_NAME = "c.screen_size";

    /**
     * The host platform, if applicable
     */
    public static final String HOST_PLATFORM_PARAM_NAME = "c.host_platform";

    /**
     * The store type
     */
    public static final String STORE_TYPE_PARAM_NAME = "c.store_type";

    /**
     * The custom userId for this user
     */
    public static final String CUSTOM_USER_ID_PARAM_NAME = "c.custom_xid";

    /**
     * Unique user ID
     */
    public static final String XID_PARAM_NAME = "xid";

    /**
     * The ID of the conversion event
     */
    public static final String CONVERSION_ID_PARAM_NAME = "cvid";
    
    // constants for app wall request types
    private static final String LAUNCH_TYPE = "launch";
    /**
     * Values passed as adRequestType to getAdRequestParamMap; any type other than the private
     * launch type also gets the timings parameter.
     */
    public static final String CUSTOM_APPWALL_TYPE = "custom_appwall";
    public static final String INTERSTITIAL_TYPE = "interstitial";
    public static final String BANNER_TYPE = "banner";

    /**
     * Format with a single %s for the app ID; it is fixed in the constructor, so changing the
     * staging flag later does not affect an existing builder.
     */
    private final String paramsFileUrlFormat;
    private final EnvironmentInfo envInfo;

    /**
     * envInfo and its debug settings must be non-null, since both are dereferenced here.
     */
    public UrlBuilder(EnvironmentInfo envInfo) {
        this.envInfo = envInfo;
        this.paramsFileUrlFormat = this.envInfo.debug.fetchParamsFromStaging ?
            PARAMS_FILE_URL_FORMAT_DEBUG : PARAMS_FILE_URL_FORMAT_RELEASE;
        BtLog.log(Log.INFO, "paramsFileUrlFormat=" + paramsFileUrlFormat);
    }

    /**
     * Substitutes the app ID into the chosen format without URL-encoding it; for example, ID abc
     * gives a file named abc.params.xml on the chosen host.
     */
    public String getParamsUrl() {
        return String.format(this.paramsFileUrlFormat, this.envInfo.seldaNiaAppId);
    }

    /**
     * Uses the launch-type map, which never gets timings, and adds the launch beacon ad unit ID.
     * appendParams leaves a trailing '&', so customRequestArgs from the params file follows
     * directly and is added raw, without encoding. With no custom args, the query ends in '&'.
     */
    public String getLaunchBeaconUrl(ParamsFile params) {
        // build up the request arguments
        StringBuilder requestArgs = new StringBuilder();
        Map<String, String> requestArgPairs = getAdRequestParamMap(LAUNCH_TYPE);
        requestArgPairs.put(UrlBuilder.AD_UNIT_PARAM_NAME, params.launchBeaconAuid);

        appendParams(requestArgs, requestArgPairs);
        if (params.customRequestArgs != null) {
            requestArgs.append(params.customRequestArgs);
        }

        return String.format(LAUNCH_BEACON_URL_FORMAT, params.baseServerUrl, requestArgs.toString());
    }

    /**
     * Each call makes a new cache buster. The device ID is encoded, but the base URL and
     * conversionId are inserted verbatim.
     */
    public String getConversionUrl(ParamsFile paramsFile, String conversionId) {
        return String.format(CONVERSION_URL_FORMAT, paramsFile.baseServerUrl, conversionId, generateCacheBuster(),
            encodeParamPart(this.envInfo.deviceId));
    }

    public String getAppWallUrl(ParamsFile paramsFile, boolean showHeader) {
        // replace swaps every {platform} in the server-supplied template; for example, a 360 by
        // 640 dp screen gives android-360x640.
        String appWallUrl = paramsFile.appWallUrl
            .replace("{platform}", encodeParamPart(this.getAndroidPlatformPathPart()));
        if (showHeader) {
            return appWallUrl;
        } else {
            // Uri.Builder encodes the new value and keeps any query the template already has,
            // adding header=0 after it.
            Uri noHeader = Uri.parse(appWallUrl).buildUpon().appendQueryParameter("header", "0").build();
            return noHeader.toString();
        }
    }

    public String getInterstitialUrl(ParamsFile paramsFile) {
        String interstitialUrl = paramsFile.appIntersitialUrl
            .replace("{platform}", encodeParamPart(this.getAndroidPlatformPathPart()));
        // Interstitials always get header=0, unlike the app wall, where it depends on showHeader.
        return Uri.parse(interstitialUrl).buildUpon().appendQueryParameter("header", "0").build()
            .toString();
    }

    public String getBannerUrl(ParamsFile paramsFile) {
        // Starts from the app wall URL with its header on and appends a banner path segment; for
        // example, path /wall becomes /wall/banner, and any template query stays after it.
        Uri baseUrl = Uri.parse(this.getAppWallUrl(paramsFile, true));
        return baseUrl.buildUpon().appendPath("banner").build().toString();
    }

    /**
     * Returns a mutable map, which this method and getLaunchBeaconUrl both add to. cs and cb come
     * from separate generateCacheBuster calls, so they usually differ. Store type, custom user ID
     * and host platform are added only when their source is non-null. getScreenSize must not
     * return null, because its text is lowercased.
     */
    public Map<String, String> getAdRequestParamMap(String adRequestType, Long... timings) {
        Map<String, String> adRequestMap = Util.mapWithKeysValues(
            COOKIE_STATE_PARAM_NAME, generateCacheBuster(),
            CACHE_BUSTER_PARAM_NAME, generateCacheBuster(),
            USER_DEVICE_PARAM_NAME, this.envInfo.deviceName,
            USER_OS_PARAM_NAME, this.envInfo.osVersion,
            USER_PLATFORM_PARAM_NAME, this.envInfo.platform,
            APP_ID_PARAM_NAME, this.envInfo.seldaNiaAppId,
            SDK_VERSION_PARAM_NAME, SeldaNia.VERSION,
            APP_WALL_TYPE_PARAM_NAME, adRequestType,
            XID_PARAM_NAME, this.envInfo.deviceId,
            SCREEN_SIZE_PARAM_NAME, this.envInfo.getScreenSize().toString().toLowerCase());
        if (this.envInfo.storeType.parameterValue != null) {
            adRequestMap.put(STORE_TYPE_PARAM_NAME, this.envInfo.storeType.parameterValue);
        }

        String customUserId = this.envInfo.customUserId;
        if (customUserId != null) {
            adRequestMap.put(CUSTOM_USER_ID_PARAM_NAME, customUserId);
        }

        String hostingPlatform = EnvironmentInfo.hostingPlatform;
        if (hostingPlatform != null) {
            adRequestMap.put(HOST_PLATFORM_PARAM_NAME, hostingPlatform);
        }
        // Non-launch requests join the timings varargs with commas; for example, timings 120 and
        // 45 give 120,45.
        if (!LAUNCH_TYPE.equals(adRequestType)) {
            adRequestMap.put(TIMINGS_PARAM_NAME, Util.join(",", timings));
        }
        return adRequestMap;
    }

    /**
     * Joins the dp width and height with x; for example, 360 and 640 give android-360x640.
     */
    protected String getAndroidPlatformPathPart() {
        return "android-" + this.envInfo.deviceWidthInDp + 'x' + this.envInfo.deviceHeightInDp;
    }

    /**
     * Uses a new Random on each call; the result is a decimal string from 0 to 9999999.
     */
    protected static String generateCacheBuster() {
        return "" + new Random().nextInt(10000000);
    }

    /**
     * Appends each entry as encoded name=value followed by '&', so non-empty output always ends
     * with '&'. Order follows the map's iteration order.
     */
    protected static void appendParams(StringBuilder sb, Map<String, String> namesAndValues) {
        for (Map.Entry<String, String> nvp : namesAndValues.entrySet()) {
            sb.append(encodeParamPart(nvp.getKey())).append('=').append(encodeParamPart(nvp.getValue())).append('&');
        }
    }

    /**
     * UTF-8 form encoding turns spaces into '+' and reserved characters into percent escapes; for
     * example, a b&c becomes a+b%26c.
     */
    protected static String encodeParamPart(String param) {
        try {
            return URLEncoder.encode(param, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Not possible with UTF-8
            return "";
        }
    }
}
