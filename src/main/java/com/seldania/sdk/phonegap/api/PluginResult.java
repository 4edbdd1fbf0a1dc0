/*
 * Each constructor turns its message into JSON text once, at construction. A string is quoted and
 * escaped, arrays, objects and booleans use their own toString, and the status-only form quotes
 * the status's fixed message. getJSONString splices that text unchanged into the result object,
 * and the callback methods wrap it in a PhoneGap call with the callback id quoted.
 */
package com.seldania.sdk.phonegap.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result of a plugin call, as the page's JavaScript receives it: the status (the ordinal of
 * {@link Status}), the message and keepCallback as JSON, handed to
 * PhoneGap.callbackSuccess or PhoneGap.callbackError with the call's callback id.
 */
public class PluginResult {

    public enum Status {
        NO_RESULT("No result"),
        OK("OK"),
        CLASS_NOT_FOUND_EXCEPTION("Class not found"),
        JSON_EXCEPTION("JSON error"),
        ERROR("Error");

        private final String message;

        private Status(String message) {
            this.message = message;
        }
    }

    /**
     * Stores the ordinal, so reordering Status changes the numbers the page receives; OK is 1 and
     * ERROR is 4.
     */
    private final int status;
    /** The message as JSON. */
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, status.message);
    }

    public PluginResult(Status status, String message) {
        // The cast selects the private Object constructor. quote adds the surrounding quotes and
        // escapes the content, so a"b becomes "a\"b".
        this(status, (Object) JSONObject.quote(message));
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, boolean message) {
        this(status, (Object) message);
    }

    private PluginResult(Status status, Object message) {
        this.status = status.ordinal();
        // A boolean arrives boxed and becomes true or false, which are both valid JSON.
        this.message = message.toString();
    }

    public int getStatus() {
        return status;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public String getJSONString() {
        // Example: new PluginResult(Status.OK) gives
        // {"status":1,"message":"OK","keepCallback":false}.
        return "{\"status\":" + status + ",\"message\":" + message + ",\"keepCallback\":"
                + keepCallback + "}";
    }

    public String toSuccessCallbackString(String callbackId) {
        // Quoting the id keeps every character in it inside a string literal of the script.
        return "PhoneGap.callbackSuccess(" + JSONObject.quote(callbackId) + "," + getJSONString() + ");";
    }

    public String toErrorCallbackString(String callbackId) {
        return "PhoneGap.callbackError(" + JSONObject.quote(callbackId) + "," + getJSONString() + ");";
    }
}
