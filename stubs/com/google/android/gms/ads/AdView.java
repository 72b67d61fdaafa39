/*
 * Stand-in for the Google Mobile Ads SDK (see README, "Stand-ins"): the one release the registry
 * serves has no LoadAdError, and ad services are not rebuilt. Only the members the app calls; no ad
 * server is here, so every load reports "no fill" and an interstitial is never loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The banner slot: stays empty, since no ad is ever filled. */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad is fetched, unlike the SDK.
     */
    public void loadAd(AdRequest request) {
        AdRequest.noFill("banner", null);
    }
}
