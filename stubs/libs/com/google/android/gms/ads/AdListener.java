/*
 * Stand-in for the ad service's ad listener (the ad library is not served here). With no ad server,
 * onAdLoaded is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
