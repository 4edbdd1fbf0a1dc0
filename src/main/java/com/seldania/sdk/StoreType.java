/*
 * Each constant fixes its parameterValue when the enum loads: GOOGLE_PLAY sends "google_play" and
 * UNSPECIFIED sends nothing.
 */
package com.seldania.sdk;

/**
 * The Android store on which the app is sold. Its parameterValue is sent to the ad server as
 * c.store_type, and left out when null.
 */
public enum StoreType {
    GOOGLE_PLAY("google_play"),

    UNSPECIFIED(null);

    public final String parameterValue;

    private StoreType(String parameterValue) {
        this.parameterValue = parameterValue;
    }
}
