/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package a2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import q1.f_2;
import q1.m_2;

/** Interstitial: every load reports a failure, posted to the main looper. */
public abstract class a_2 {

    public static void b(Context context, String adUnitId, f_2 request, final b_2 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(new m_2());
            }
        });
    }

    /** Show. */
    public abstract void e(Activity activity);
}
