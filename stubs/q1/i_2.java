/*
 * Stand-in (stubs/): no ad service is rebuilt here. See README.
 */
package q1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** Banner: a plain View whose every load reports a failure to its listener. */
public class i_2 extends View {
    private c_2 listener;

    public i_2(Context context) {
        super(context);
    }

    /** No ad ever loads, so the banner takes no height, as an unloaded one does. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    public void setAdSize(g_2 size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    /** Load: the failure is posted to the main looper, so a listener set after this call gets it. */
    public void b(f_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.e(new m_2());
            }
        });
    }

    /** Destroy. */
    public void a() {
        listener = null;
    }
}
