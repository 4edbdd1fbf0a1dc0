/*
 * Holds the settings parsed from the params XML together with its raw text. setFileExpiryInterval
 * is the way to set the interval, because it keeps validUntil in step with it.
 */
package com.seldania.sdk.params;

import java.io.Serializable;
import java.util.List;

public class ParamsFile implements Serializable {
    private static final long serialVersionUID = -3303224300247033233L;

    // The number of seconds this object stays valid after it was received.
    public long fileExpiryInterval;

    // This value is the absolute time that this object should be considered expired.
    // It is computed on the client side using fileExpiryInterval plus the current time.
    public long validUntil;

    public String baseServerUrl;

    public String appWallUrl;

    // TODO - remove this extra t
    public String appIntersitialUrl;

    public String launchBeaconAuid;

    public List<String> conversionIds;

    public String customRequestArgs;

    public String xmlString;

    /**
     * Converts seconds to milliseconds from now; for example, 3600 set at time T gives validUntil
     * T + 3600000, and 0 makes the file expire at once.
     */
    public void setFileExpiryInterval(long fileExpiryInterval) {
        this.fileExpiryInterval = fileExpiryInterval;
        this.validUntil = System.currentTimeMillis() + 1000L * fileExpiryInterval;
    }
}
