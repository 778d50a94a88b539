/*
 * Holds one app's title, id and HDR flag, fixed at construction; getAppListByReader builds one for
 * each App element of a host's app list.
 */
package com.belmera.cloud.nvstream.http;

/** One app of a host's app list. */
public class NvApp {
    private final String appName;
    /**
     * The trimmed text of the ID tag, kept as a string and not as a number.
     */
    private final String appId;
    private final boolean hdrSupported;

    public NvApp(String appName, String appId, boolean hdrSupported) {
        this.appName = appName;
        this.appId = appId;
        this.hdrSupported = hdrSupported;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isHdrSupported() {
        return hdrSupported;
    }
}
