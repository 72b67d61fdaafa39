/*
 * Stand-in for the Google Mobile Ads SDK (see README, "Stand-ins"): the one release the registry
 * serves has no LoadAdError, and ad services are not rebuilt. Only the members the app calls; no ad
 * server is here, so every load reports "no fill" and an interstitial is never loaded.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdRequest {
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Logs the request (tag "Ads") and tells the listener, on the main thread, that no ad came. */
    static void noFill(String what, final AdListener listener) {
        Log.i("Ads", what + " request");
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null));
            }
        });
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
