/*
 * Sets the ad unit and loads an interstitial ad when constructed, then loads a new one each time
 * an ad is closed. Load failures are logged with their error code. The other callbacks only call
 * the base class.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.vk.api.ErrorLogger;

public final class InterstitialAdListener extends AdListener {

    private Context context;
    private InterstitialAd interstitialAd;

    public InterstitialAdListener(Context context, InterstitialAd interstitialAd) {
        this.context = context;
        this.interstitialAd = interstitialAd;
        this.interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadAd();
    }

    private void loadAd() {
        // Settings.Secure.ANDROID_ID is read through the application context.
        String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // For the three listed ids, the request marks this device as a test device, passing the
        // upper-cased result of android.support.a.a.c applied to the id.
        if (androidId.equals("TEST_DEVICE_ID_1") || androidId.equals("TEST_DEVICE_ID_2") || androidId.equals("TEST_DEVICE_ID_3")) {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(android.support.a.a.c(androidId).toUpperCase()).build();
            interstitialAd.loadAd(adRequest);
            return;
        }
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // An interstitial is shown once, so a new one is loaded right after closing to have the
        // next ad ready.
        loadAd();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        // Only the error code is logged; no retry is made here.
        ErrorLogger.logError(ErrorLogger.tagAla, "errorCode " + errorCode, "");
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
    }
}
