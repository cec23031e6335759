/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import q1.f_2;
import q1.l_2;
import q1.m_2;
import q1.v_2;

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

    public abstract v_2 a();

    public abstract void c(l_2 callback);

    public abstract void d(boolean immersive);

    /** Show. */
    public abstract void e(Activity activity);
}
