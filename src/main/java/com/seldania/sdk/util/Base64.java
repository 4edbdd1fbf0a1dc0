/*
 * Decodes with android.util.Base64's DEFAULT flags; input with bad padding throws
 * IllegalArgumentException.
 */
package com.seldania.sdk.util;

/**
 * Base64 decoding of the SDK's embedded resources, handed on to {@link android.util.Base64}.
 */
public final class Base64 {

    private Base64() {
        /* not instantiable */
    }

    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
