/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: the ad callbacks, empty until
 * overridden.
 */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
