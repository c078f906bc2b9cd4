// Stand-in for the Google Mobile Ads SDK's interstitial: a load logs and marks it loaded; as there is
// no ad to look at, show() logs and closes it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        request.log("interstitial", adUnitId);
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void show() {
        Log.i(AdRequest.TAG, "interstitial " + adUnitId + " shown");
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
