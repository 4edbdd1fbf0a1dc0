package com.seldania.sdk.phonegap;

import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import com.seldania.sdk.phonegap.api.Plugin;
import com.seldania.sdk.phonegap.api.PluginResult;
import com.seldania.sdk.util.BtLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CookiePlugin extends Plugin {
    private static final String GET_COOKIES_ACTION = "getCookies";
    private static final String DELETE_COOKIE_ACTION = "deleteCookie";

    private static final Pattern KEY_VALUE_EXTRACTOR = Pattern.compile("([^=; ]+)=([^;$]*)");

    @Override
    public PluginResult execute(String action, JSONArray data, String callbackId) {
        // Exceptions from the actions, such as a JSONException for a missing argument, are
        // returned as ERROR results with their message instead of propagating.
        try {
            if (GET_COOKIES_ACTION.equals(action)) {
                return getCookies(data);
            }
            else if (DELETE_COOKIE_ACTION.equals(action)) {
                return deleteCookie(data);
            }
        }
        catch(Exception e) {
            BtLog.log(Log.WARN, "An exception occurred while invoking the CookiePlugin", e);
            return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
        }
        return new PluginResult(PluginResult.Status.ERROR, 
            String.format("CookiePlugin does not have the specified action, action=\"%s\"", action));
    }

    private PluginResult getCookies(JSONArray data) throws JSONException {
        String domain = data.getString(0);

        if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = new StringBuilder("http://").append(domain).toString();
        }

        // Every returned cookie is tagged with this host, because the cookie string carries no
        // per-cookie domain.
        String targetDomainName = Uri.parse(domain).getHost();

        String cookieString = CookieManager.getInstance().getCookie(domain);

        JSONArray cookiesJson = new JSONArray();

        if (cookieString == null) {
            return new PluginResult(PluginResult.Status.OK, cookiesJson);
        }            

        // Each match takes a name with no '=', ';' or space, and a value up to the next ';' or
        // '$'; for example, "a=1; b=2" gives a with 1 and b with 2.
        Matcher extractor = KEY_VALUE_EXTRACTOR.matcher(cookieString);
        while (extractor.find()) {
            JSONObject cookieJson = new JSONObject();
            cookieJson.put("name", extractor.group(1));
            cookieJson.put("value", extractor.group(2));
            cookieJson.put("domain", targetDomainName);
            cookiesJson.put(cookieJson);
        }

        return new PluginResult(PluginResult.Status.OK, cookiesJson);
    }

    private PluginResult deleteCookie(JSONArray data) throws JSONException {
        String domain = data.getString(0);
        String cookiePath = data.getString(1);
        String cookieName = data.getString(2);

        if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = new StringBuilder("http://").append(domain).toString();
        }

        if (cookiePath.startsWith("/")) {
            cookiePath = cookiePath.substring(1);
        }
        domain = Uri.withAppendedPath(Uri.parse(domain), cookiePath).toString();

        String cookieString = CookieManager.getInstance().getCookie(domain);

        if (cookieString == null) {
            return new PluginResult(PluginResult.Status.OK, false);
        }

        boolean isCookieInCookieString = false;
        // Each pair must start with the exact name followed by '=', so deleting a does not match
        // ab=1.
        for (String nameValuePair : cookieString.split(";")) {
            if (matchesName(cookieName, nameValuePair.trim())) {
                isCookieInCookieString = true;
                break;
            }
        }

        if (isCookieInCookieString) {
            // Setting the same name with Max-Age=0 at that URL makes CookieManager expire it.
            StringBuilder cookieWithExpiration = new StringBuilder(cookieName).append("=deleted; Max-Age=0");
            CookieManager.getInstance().setCookie(domain, cookieWithExpiration.toString());
        }

        // Tells the caller whether a matching cookie was found and expired.
        return new PluginResult(PluginResult.Status.OK, isCookieInCookieString);
    }

    private boolean matchesName(String cookieName, String nameValuePair) {
        // Pattern.quote keeps regex characters in the cookie name literal.
        Pattern p = Pattern.compile(new StringBuilder("^").append(Pattern.quote(cookieName)).append("=").toString());
        Matcher m = p.matcher(nameValuePair);
        return m.find();
    }
}
