/*
 * Stand-in for the Google Mobile Ads SDK (see README, "Stand-ins"): the one release the registry
 * serves has no LoadAdError, and ad services are not rebuilt. Only the members the app calls; no ad
 * server is here, so every load reports "no fill" and an interstitial is never loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.noFill("interstitial " + adUnitId, listener);
    }

    /**
     * Always false; in the SDK, true once loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
