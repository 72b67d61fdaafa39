/*
 * Stand-in for the Google Mobile Ads SDK (see README, "Stand-ins"): the one release the registry
 * serves has no LoadAdError, and ad services are not rebuilt. Only the members the app calls; no ad
 * server is here, so every load reports "no fill" and an interstitial is never loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final String adUnitId;
    private final AdListener listener;

    private AdLoader(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /** Asks for count native ads; each is reported as "no fill", so the loaded-listener never hears. */
    public void loadAds(AdRequest request, int count) {
        for (int i = 0; i < count; i++) {
            AdRequest.noFill("native " + adUnitId, listener);
        }
    }

    public static class Builder {
        private final String adUnitId;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * The listener is dropped; the SDK calls it for each ad loaded.
         */
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, listener);
        }
    }
}
