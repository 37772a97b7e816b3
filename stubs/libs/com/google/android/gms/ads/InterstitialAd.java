/*
 * Stand-in for the ad service's full-screen ad (the ad library is not served here). There is no ad
 * server: loadAd loads nothing, the listener never hears of an ad, and show has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
