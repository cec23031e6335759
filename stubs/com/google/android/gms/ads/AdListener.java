/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package com.google.android.gms.ads;

/** Banner listener; onAdFailedToLoad is the failed load. */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
