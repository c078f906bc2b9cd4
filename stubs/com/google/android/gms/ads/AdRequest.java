// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a request is only the network
// extras it carries, and loading one logs what would be asked for.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    static final String TAG = "Ads";
    private final Map<Class<?>, Bundle> extras;

    private AdRequest(Map<Class<?>, Bundle> extras) {
        this.extras = extras;
    }

    /** Logs a load of this request for the given ad kind and unit id. */
    void log(String kind, String adUnitId) {
        Bundle admob = extras.get(AdMobAdapter.class);
        boolean npa = admob != null && "1".equals(admob.getString("npa"));
        Log.i(TAG, kind + " " + adUnitId + (npa ? " non-personalized" : " personalized"));
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
            extras.put(adapter, bundle);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(extras));
        }
    }
}
