/*
 * Packages one interstitial ad load as a Runnable so it can run on whichever thread executes it.
 * run hands the stored request data and callback to y00.f, and an IllegalStateException from that
 * call is passed to k80 with the label "InterstitialAd.load" rather than escaping run.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.k80;
import com.google.android.gms.internal.ads.y00;

import request.AdLoadRequest;

public final class InterstitialLoader implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdLoadRequest adRequest;
    public final AdLoadCallback callback;

    public InterstitialLoader(Context context, String adUnitId, AdLoadRequest adRequest, AdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.callback = callback;
    }

    @Override
    public void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdLoadRequest adRequest = this.adRequest;
        AdLoadCallback callback = this.callback;
        try {
            new y00(context, adUnitId).f(adRequest.getRequestData(), callback);
        } catch (IllegalStateException e) {
            k80.c(context).a(e, "InterstitialAd.load");
        }
    }
}
