// Stand-in for Google Mobile Ads (not served by the registry): only the members the app calls; no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** There is no ad network here: the request goes nowhere and the listener hears nothing. */
    public void loadAd(AdRequest request) {
    }

    /** No ad ever loads here. */
    public boolean isLoaded() {
        return false;
    }

    /** Nothing to show: no ad is loaded. */
    public void show() {
    }
}
