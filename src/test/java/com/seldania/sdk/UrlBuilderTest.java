/*
 * Checks that UrlBuilder turns an EnvironmentInfo and a ParamsFile into the ad server's URLs: the
 * launch beacon's query, the page URLs with their {platform} placeholder filled in, and the
 * conversion URL. It also checks EnvironmentInfo's screen-size bands and its OS-version trimming.
 * Each test builds a fresh environment and params through the two helpers. Only the static
 * hostingPlatform is shared between tests, so tearDown clears it after every test.
 */
package com.seldania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.seldania.sdk.EnvironmentInfo.ScreenSize;
import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.util.Debug;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    /** 304 x 507 dp, as the test constructor sets. */
    private static EnvironmentInfo envInfo(StoreType storeType, String customUserId) {
        // "dev1" is the value that comes back as xid in the conversion URL; storeType and
        // customUserId are the only inputs the tests vary.
        return new EnvironmentInfo("dev1", "Pixel", "code", "14.0", "com.app", "app1", storeType,
                customUserId, Debug.DEBUGGING_OFF, null, null, null, null);
    }

    private static ParamsFile params() {
        ParamsFile params = new ParamsFile();
        // Every URL under test grows from this base or from the two {platform} templates, and
        // customRequestArgs is appended unchanged as the last pair of the beacon query.
        params.baseServerUrl = "http://ads.test";
        params.appWallUrl = "http://ads.test/wall/{platform}";
        params.appIntersitialUrl = "http://ads.test/inter/{platform}";
        params.launchBeaconAuid = "77";
        params.customRequestArgs = "c.extra=1";
        return params;
    }

    @After
    public void tearDown() {
        // hostingPlatform is static, so without this the "unity" set in the beacon test would
        // appear as c.host_platform in every test that runs after it.
        EnvironmentInfo.hostingPlatform = null;
    }

    @Test
    public void launchBeaconCarriesTheAppsParameters() {
        String url = new UrlBuilder(envInfo(StoreType.GOOGLE_PLAY, null)).getLaunchBeaconUrl(params());
        Uri beacon = Uri.parse(url);
        assertTrue(url, url.startsWith("http://ads.test/ma/1.0/arx?") && url.endsWith("&c.extra=1"));
        assertEquals("77", beacon.getQueryParameter("auid"));
        assertEquals("google_play", beacon.getQueryParameter("c.store_type"));
        // The 507 dp height falls in the 471 to 640 band checked in the last test, hence "large".
        assertEquals("large", beacon.getQueryParameter("c.screen_size"));
        assertEquals("launch", beacon.getQueryParameter("c.app_wall_type"));
        // With no custom user id and no hosting platform, these keys are left out entirely rather
        // than sent empty.
        assertNull(beacon.getQueryParameter("c.custom_xid"));
        assertNull(beacon.getQueryParameter("c.host_platform"));

        EnvironmentInfo.hostingPlatform = "unity";
        // This second case flips every optional input: the UNSPECIFIED store drops c.store_type,
        // and the id "user 1", space included, reads back whole after Uri's decoding.
        beacon = Uri.parse(new UrlBuilder(envInfo(StoreType.UNSPECIFIED, "user 1")).getLaunchBeaconUrl(params()));
        assertFalse(beacon.getQueryParameterNames().contains("c.store_type"));
        assertEquals("user 1", beacon.getQueryParameter("c.custom_xid"));
        assertEquals("unity", beacon.getQueryParameter("c.host_platform"));
    }

    @Test
    public void pageUrlsFillInThePlatform() {
        UrlBuilder urlBuilder = new UrlBuilder(envInfo(StoreType.GOOGLE_PLAY, null));
        // {platform} becomes "android-" plus width x height in dp, here 304x507; passing false
        // adds ?header=0, which the interstitial URL always carries.
        assertEquals("http://ads.test/wall/android-304x507", urlBuilder.getAppWallUrl(params(), true));
        assertEquals("http://ads.test/wall/android-304x507?header=0", urlBuilder.getAppWallUrl(params(), false));
        assertEquals("http://ads.test/inter/android-304x507?header=0", urlBuilder.getInterstitialUrl(params()));
        assertEquals("http://ads.test/wall/android-304x507/banner", urlBuilder.getBannerUrl(params()));
        // cb differs from call to call, so only its digits are matched.
        assertTrue(urlBuilder.getConversionUrl(params(), "cv1")
                .matches("http://ads.test/w/1.0/rai\\?cvid=cv1&cb=\\d+&xid=dev1"));
    }

    @Test
    public void screenSizeBandsAndOsVersion() {
        EnvironmentInfo envInfo = envInfo(StoreType.GOOGLE_PLAY, null);
        // Each pair sits on a band edge: below 427 is SMALL, 427 to 470 is NORMAL, 471 to 640 is
        // LARGE, and above 640 is XLARGE.
        int[] heights = {426, 427, 470, 471, 640, 641};
        ScreenSize[] sizes = {ScreenSize.SMALL, ScreenSize.NORMAL, ScreenSize.NORMAL,
                ScreenSize.LARGE, ScreenSize.LARGE, ScreenSize.XLARGE};
        for (int i = 0; i < heights.length; i++) {
            envInfo.deviceHeightInDp = heights[i];
            assertEquals(sizes[i], envInfo.getScreenSize());
        }
        // Only major.minor is kept: "4.0.3" is cut to "4.0", a bare "15" gains ".0", and a
        // non-numeric name falls back to "2.1".
        assertEquals("4.0", envInfo.getOsVersion("4.0.3"));
        assertEquals("15.0", envInfo.getOsVersion("15"));
        assertEquals("2.1", envInfo.getOsVersion("Tiramisu"));
    }
}
