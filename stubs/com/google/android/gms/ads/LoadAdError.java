/*
 * Stand-in for the Google Mobile Ads SDK (see README, "Stand-ins"): the one release the registry
 * serves has no LoadAdError, and ad services are not rebuilt. Only the members the app calls; no ad
 * server is here, so every load reports "no fill" and an interstitial is never loaded.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;
    private final String domain;
    private final LoadAdError cause;

    LoadAdError(int code, String message, String domain, LoadAdError cause) {
        this.code = code;
        this.message = message;
        this.domain = domain;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    public LoadAdError getCause() {
        return cause;
    }
}
